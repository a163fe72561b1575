/* Stand-in for the agent program that loads the probe (the agent is not available): called members only. */
package com.glide.communications;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

/** An HTTP request to one URL through the agent's proxy settings (commons-httpclient). */
public class HTTPRequest {

    private final String url;
    private final HttpClient httpClient = new HttpClient();

    public HTTPRequest(String url) {
        this.url = url;
    }

    public String getURL() {
        return url;
    }

    /** The client, with the proxy set up, that sends requests to this URL. */
    public HttpClient getHttpClient() {
        return httpClient;
    }

    public void setupProxy(String host, int port) {
        httpClient.getHostConfiguration().setProxy(host, port);
    }

    public void setupNTLM(String user, String password, String host, String domain) {
        httpClient.getState().setProxyCredentials(AuthScope.ANY, new NTCredentials(user, password, host, domain));
    }

    public void setupProxyUsernamePassword(String user, String password) {
        httpClient.getState().setProxyCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, password));
    }

    public HTTPResponse post(String body) {
        PostMethod post = new PostMethod(url);
        try {
            post.setRequestEntity(new StringRequestEntity(body, "application/x-www-form-urlencoded", "UTF-8"));
            int status = httpClient.executeMethod(post);
            return new HTTPResponse(status, post.getResponseBodyAsString());
        } catch (IOException e) {
            throw new UncheckedIOException("POST " + url + " failed", e);
        } finally {
            post.releaseConnection();
        }
    }
}
