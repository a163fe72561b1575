/*
 * Mutable bean for one vServer: its name, type, UUID, state and size, its root volume with that
 * volume's aggregate and security style, a user name and password, and the lists of aggregates and
 * protocols it uses. Each field has a bare getter and setter with no checks, and both lists are
 * stored and returned by reference, so edits made through them change this object.
 */
package com.draritra.cmp.connector.dto;

import java.util.List;

public class VServer {

    private String vServerName;
    private String type;
    private String uuid;
    private String state;
    /**
     * Text, not a number, so any unit or format the source supplies passes through unchanged and
     * nothing here parses it.
     */
    private String size;
    private String rootVolume;
    /**
     * Names the one aggregate holding the root volume; it is set separately from the aggregates
     * list, and nothing keeps the two consistent.
     */
    private String rootVolumeAggregate;
    private String rootVolumeSecurityStyle;
    private String userName;
    private String password;
    /**
     * Aggregate names in the order given; null until set, which callers must tell apart from an
     * empty list.
     */
    private List<String> aggregates;
    private List<String> protocols;

    public String getvServerName() {
        return vServerName;
    }

    public void setvServerName(String vServerName) {
        this.vServerName = vServerName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getRootVolume() {
        return rootVolume;
    }

    public void setRootVolume(String rootVolume) {
        this.rootVolume = rootVolume;
    }

    public String getRootVolumeAggregate() {
        return rootVolumeAggregate;
    }

    public void setRootVolumeAggregate(String rootVolumeAggregate) {
        this.rootVolumeAggregate = rootVolumeAggregate;
    }

    public String getRootVolumeSecurityStyle() {
        return rootVolumeSecurityStyle;
    }

    public void setRootVolumeSecurityStyle(String rootVolumeSecurityStyle) {
        this.rootVolumeSecurityStyle = rootVolumeSecurityStyle;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public List<String> getAggregates() {
        return aggregates;
    }

    public void setAggregates(List<String> aggregates) {
        this.aggregates = aggregates;
    }

    public List<String> getProtocols() {
        return protocols;
    }

    public void setProtocols(List<String> protocols) {
        this.protocols = protocols;
    }
}
