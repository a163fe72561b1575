/*
 * Holds the outcome of one execution: the host, the captured standard output and error, the exit
 * code kept as a string, and a response object of any type. The four-argument constructor passes a
 * null response to the full one, and the no-argument constructor leaves every field null. host has
 * no setter, so it can only be set at construction.
 */
package com.draritra.cmp.connector.util.model;

/**
 * What a script or command run gives back: the host it ran on, its output, error output and exit
 * code, and the value a script returned (response).
 */
public class ExecutionResponse {

    private String host;
    private String stdOut;
    private String stdErr;
    private String exitCode;
    /**
     * Typed as Object so that any returned value fits; toString prints it through the value's own
     * toString.
     */
    private Object response;

    public ExecutionResponse() {
    }

    public ExecutionResponse(String host, String stdOut, String stdErr, String exitCode) {
        this(host, stdOut, stdErr, exitCode, null);
    }

    public ExecutionResponse(String host, String stdOut, String stdErr, String exitCode, Object response) {
        this.host = host;
        this.stdOut = stdOut;
        this.stdErr = stdErr;
        this.exitCode = exitCode;
        this.response = response;
    }

    public String getHost() {
        return host;
    }

    public String getStdOut() {
        return stdOut;
    }

    public void setStdOut(String stdOut) {
        this.stdOut = stdOut;
    }

    public String getStdErr() {
        return stdErr;
    }

    public void setStdErr(String stdErr) {
        this.stdErr = stdErr;
    }

    public String getExitCode() {
        return exitCode;
    }

    public void setExitCode(String exitCode) {
        this.exitCode = exitCode;
    }

    public Object getResponse() {
        return response;
    }

    public void setResponse(Object response) {
        this.response = response;
    }

    @Override
    public String toString() {
        return "ExecutionResponse [host=" + host + ", exitCode=" + exitCode + ", stdOut=" + stdOut + ", stdErr="
                + stdErr + ", response=" + response + "]";
    }
}
