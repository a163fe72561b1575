/* Stand-in for the agent program that loads the probe (the agent is not available): called members only. */
package com.glide.communications;

public class HTTPResponse {

    private final int statusCode;
    private final String body;

    public HTTPResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }
}
