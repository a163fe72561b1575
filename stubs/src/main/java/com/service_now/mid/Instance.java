/* Stand-in for the agent program that loads the probe (the agent is not available): called members only. */
package com.service_now.mid;

import com.draritra.commons.MIDConfigParameter;
import com.service_now.mid.services.Config;

/** The instance the agent talks to; its proxy comes from the agent's configuration. */
public class Instance {

    public String getProxyHost() {
        return Config.get().getProperty(MIDConfigParameter.MID_PROXY_HOST);
    }

    public int getProxyPort() {
        return Config.get().getIntProperty(MIDConfigParameter.MID_PROXY_PORT, 0);
    }

    public String getProxyUserName() {
        return Config.get().getProperty(MIDConfigParameter.MID_PROXY_USERNAME);
    }

    public String getProxyPassword() {
        return Config.get().getProperty(MIDConfigParameter.MID_PROXY_PASSWORD);
    }
}
