/*
 * Plain data holder for a node: name, URL, environment, run list and content, all kept as strings
 * through getters and setters that perform no validation or conversion.
 */
package com.draritra.cmp.connector.cloud.cfgmgmt.dto;

/**
 * A node on the Chef server; content holds the whole node document as JSON.
 */
public class NodeDTO {

    private String name;
    private String url;
    private String environment;
    /**
     * The run list is held as a single string rather than a list; nothing in this class parses or
     * splits it.
     */
    private String runlist;
    private String content;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getRunlist() {
        return runlist;
    }

    public void setRunlist(String runlist) {
        this.runlist = runlist;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
