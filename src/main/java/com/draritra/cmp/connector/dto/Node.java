/*
 * Describes one node as a mutable bean of nine String fields, each null until set.
 */
package com.draritra.cmp.connector.dto;

public class Node {

    private String nodeName;
    private String uuid;
    /**
     * Uptime is kept as text rather than a number or duration, so no arithmetic or comparison
     * happens here; whatever format the source gives is stored unchanged.
     */
    private String upTime;
    private String version;
    private String model;
    private String systemId;
    private String serialNo;
    private String location;
    /**
     * State is a free String, not one of the enum types in this package, so any value the source
     * returns is accepted and its case is kept as given.
     */
    private String state;

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUpTime() {
        return upTime;
    }

    public void setUpTime(String upTime) {
        this.upTime = upTime;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
