/* Stand-in for the agent program that loads the probe (the agent is not available): called members only. */
package com.draritra.commons;

/** Names of the agent's configuration properties. */
public class MIDConfigParameter {

    public static final String CAPI_CHUNK_SIZE = "mid.capi.chunk_size";
    public static final String CAPI_USE_TOKEN_OVERRIDE = "mid.capi.use_token_override";
    public static final String MID_INSTANCE_USE_PROXY = "mid.instance.use_proxy";
    public static final String MID_PROXY_USE_PROXY = "mid.proxy.use_proxy";
    public static final String MID_PROXY_HOST = "mid.proxy.host";
    public static final String MID_PROXY_PORT = "mid.proxy.port";
    public static final String MID_PROXY_USERNAME = "mid.proxy.username";
    public static final String MID_PROXY_PASSWORD = "mid.proxy.password";
}
