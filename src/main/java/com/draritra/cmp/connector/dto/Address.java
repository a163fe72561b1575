/*
 * Carries one IP address record as plain strings, tying a public IP to allocation and association
 * identifiers, a network interface and its owner, a private IP, a node and a network. Each field
 * has a getter and setter pair. Nothing is checked or derived, so a partly filled record is normal
 * and any field may be null.
 */
package com.draritra.cmp.connector.dto;

public class Address {

    private String allocationId;
    private String publicIp;
    /**
     * The interface, its owner and the private IP are stored independently, and nothing checks
     * that privateIpAddress belongs to networkInterfaceId, so callers that need them to agree must
     * set them together.
     */
    private String networkInterfaceId;
    private String networkInterfaceOwnerId;
    private String privateIpAddress;
    private String nodeId;
    private String associationId;
    private String domain;
    private String uuid;
    private String networkId;
    /**
     * state is free text with no fixed set of values, so tests against it are plain string
     * comparisons and are case-sensitive with equals.
     */
    private String state;

    public String getAllocationId() {
        return allocationId;
    }

    public void setAllocationId(String allocationId) {
        this.allocationId = allocationId;
    }

    public String getPublicIp() {
        return publicIp;
    }

    public void setPublicIp(String publicIp) {
        this.publicIp = publicIp;
    }

    public String getNetworkInterfaceId() {
        return networkInterfaceId;
    }

    public void setNetworkInterfaceId(String networkInterfaceId) {
        this.networkInterfaceId = networkInterfaceId;
    }

    public String getNetworkInterfaceOwnerId() {
        return networkInterfaceOwnerId;
    }

    public void setNetworkInterfaceOwnerId(String networkInterfaceOwnerId) {
        this.networkInterfaceOwnerId = networkInterfaceOwnerId;
    }

    public String getPrivateIpAddress() {
        return privateIpAddress;
    }

    public void setPrivateIpAddress(String privateIpAddress) {
        this.privateIpAddress = privateIpAddress;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getAssociationId() {
        return associationId;
    }

    public void setAssociationId(String associationId) {
        this.associationId = associationId;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

}
