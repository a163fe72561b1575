/*
 * Describes where a router is attached: the attachment, router, network, subnet and port ids, the
 * IP address and two status fields, all as Strings.
 */
package com.draritra.cmp.connector.dto;

public class RouterAttachment {

    private String attachmentId;
    private String routerId;
    private String networkId;
    private String subnetId;
    private String portId;
    private String ipAddress;
    /**
     * isExternal is a String, not a Boolean, so it holds whatever text is set and getIsExternal
     * returns that text unparsed; null means unset.
     */
    private String isExternal;
    /**
     * State is free text as well and is not mapped through NetworkState here.
     */
    private String state;

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getRouterId() {
        return routerId;
    }

    public void setRouterId(String routerId) {
        this.routerId = routerId;
    }

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public String getSubnetId() {
        return subnetId;
    }

    public void setSubnetId(String subnetId) {
        this.subnetId = subnetId;
    }

    public String getPortId() {
        return portId;
    }

    public void setPortId(String portId) {
        this.portId = portId;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getIsExternal() {
        return isExternal;
    }

    public void setIsExternal(String isExternal) {
        this.isExternal = isExternal;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

}
