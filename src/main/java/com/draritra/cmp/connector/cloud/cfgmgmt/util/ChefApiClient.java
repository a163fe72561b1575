/*
 * Builds request objects for a Chef server REST API. Each verb method joins the stored endpoint
 * with a path and wraps the matching commons-httpclient method in a Get, Post, Put or Delete. It
 * then gives that object the user id and PEM key held since construction, plus an HTTPRequest
 * produced by running the "ConfigApiUtil" script include. Callers such as ChefApiUtil then add a
 * body if needed and call execute.
 */
package com.draritra.cmp.connector.cloud.cfgmgmt.util;

import com.glide.communications.HTTPRequest;
import com.service_now.mid.script.MIDScript;
import com.service_now.mid.script.MIDScriptIncludes;
import com.service_now.mid.script.MIDScriptType;
import com.draritra.cmp.connector.cloud.cfgmgmt.util.method.Delete;
import com.draritra.cmp.connector.cloud.cfgmgmt.util.method.Get;
import com.draritra.cmp.connector.cloud.cfgmgmt.util.method.Post;
import com.draritra.cmp.connector.cloud.cfgmgmt.util.method.Put;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.methods.DeleteMethod;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.lang3.StringUtils;

/**
 * A Chef API client
 */
public class ChefApiClient {

    /**
     * Prefix joined to every path with no separator, so base "B" and path "/nodes" give "B/nodes";
     * paths must start with "/" unless the endpoint ends with one.
     */
    private String endpoint;
    private String userId;
    private String pemKey;
    private static final Logger fLogger = LoggerFactory.getLogger(ChefApiClient.class);

    public ChefApiClient(final String userId, final String pemKey, final String endpoint) {
        this.userId = userId;
        this.pemKey = pemKey;
        this.endpoint = endpoint;
    }

    public Get get(String path) {

        String uri = endpoint + path;
        Get get = new Get(new GetMethod(uri));
        get.setPemKey(pemKey);
        get.setUserId(userId);
        get.setRequest(fetchHttpRequest(uri));
        return get;
    }

    public Post post(String path) {

        String uri = this.endpoint + path;
        Post post = new Post(new PostMethod(uri));
        post.setPemKey(pemKey);
        post.setUserId(userId);
        post.setRequest(fetchHttpRequest(uri));
        return post;
    }

    public Put put(String path) {

        String uri = this.endpoint + path;
        Put put = new Put(new PutMethod(uri));
        put.setPemKey(pemKey);
        put.setUserId(userId);
        put.setRequest(fetchHttpRequest(uri));
        return put;
    }

    public Delete delete(String path) {

        String uri = this.endpoint + path;
        Delete del = new Delete(new DeleteMethod(uri));
        del.setPemKey(pemKey);
        del.setUserId(userId);
        del.setRequest(fetchHttpRequest(uri));
        return del;
    }

    public String getEndpoint() {
        return endpoint;
    }

    /**
     * Returns null; no headers are built here.
     */
    public Header[] buildHeaders() {
        return null;
    }


    /**
     * A blank or missing script include makes this return null, so the request objects get a null
     * HTTPRequest; otherwise the script's result is cast to HTTPRequest.
     */
    private HTTPRequest fetchHttpRequest(String endpoint) {

        final String CONFIGURATION_SCRIPT_INCLUDE_NAME = "ConfigApiUtil";

        String script = new MIDScriptIncludes().getScriptInclude(CONFIGURATION_SCRIPT_INCLUDE_NAME);
        Object httpRequest = null;

        if (StringUtils.isNotBlank(script)) {

            Map<String, String> parameterMap = new HashMap<>();

            // The parameter holds the full request URI rather than the base endpoint; a blank URI
            // leaves the map empty.
            if (StringUtils.isNotBlank(endpoint)) {
                parameterMap.put("Endpoint", endpoint);
            }

            MIDScript midScript = new MIDScript(MIDScriptType.AD_HOC, CONFIGURATION_SCRIPT_INCLUDE_NAME, script);
            midScript.setGlobal("parameters", parameterMap);

            httpRequest = midScript.evaluate();

            // An evaluation error is logged and rethrown as a RuntimeException, so the verb method
            // fails before returning a request object.
            if (midScript.isEvaluateError()) {
                fLogger.error("Error executing configuration util script : {}", new Object[]{midScript.getLogMessage()});
                throw new RuntimeException(midScript.getLogMessage());
            }
        }
        return (HTTPRequest) httpRequest;
    }

}
