/*
 * Mutable bean for a network: its id, name, CIDR block, state and location, three boolean flags,
 * its subnets and route tables, gateway references by id, tags, counts and a container. Values are
 * stored as given. Nothing derives subnets from the CIDR block or keeps the lists and counts in
 * step with each other.
 */
package com.draritra.cmp.connector.dto;

import java.util.List;

/**
 * Only the Infoblox IPAM sets the gateway; elsewhere getGateway() returns null.
 */
public class Network {

    private String networkId;
    private String networkName;
    private String cidrBlock;
    private String state;
    private String location;
    /**
     * The three flags are primitive booleans, so an unset flag reads as false, and a source that
     * omits a flag cannot be told apart from one that says false.
     */
    private boolean adminStateUp;
    private boolean external;
    private boolean shared;
    /**
     * subnets, routeTables and tags are null until set, and their getters return the stored lists
     * themselves, so changes made through a getter alter this network.
     */
    private List<Subnet> subnets;
    private List<RouteTable> routeTables;
    /**
     * Each gateway is kept as a single string rather than a nested object, so only one internet
     * gateway and one virtual private gateway can be referenced.
     */
    private String internetGateway;
    private String virtualPrivateGateway;
    private List<Tag> tags;
    /**
     * vmCount and hostCount are strings, so a caller must parse them before comparing or adding
     * them; null means not set.
     */
    private String vmCount;
    private String hostCount;
    /**
     * container is a free string with no link to the location field.
     */
    private String container;
    private String gateway;

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public String getCidrBlock() {
        return cidrBlock;
    }

    public void setCidrBlock(String cidrBlock) {
        this.cidrBlock = cidrBlock;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public boolean isAdminStateUp() {
        return adminStateUp;
    }

    public void setAdminStateUp(boolean adminStateUp) {
        this.adminStateUp = adminStateUp;
    }

    public boolean isExternal() {
        return external;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    public boolean isShared() {
        return shared;
    }

    public void setShared(boolean shared) {
        this.shared = shared;
    }

    public List<Subnet> getSubnets() {
        return subnets;
    }

    public void setSubnets(List<Subnet> subnets) {
        this.subnets = subnets;
    }

    public List<RouteTable> getRouteTables() {
        return routeTables;
    }

    public void setRouteTables(List<RouteTable> routeTables) {
        this.routeTables = routeTables;
    }

    public String getInternetGateway() {
        return internetGateway;
    }

    public void setInternetGateway(String internetGateway) {
        this.internetGateway = internetGateway;
    }

    public String getVirtualPrivateGateway() {
        return virtualPrivateGateway;
    }

    public void setVirtualPrivateGateway(String virtualPrivateGateway) {
        this.virtualPrivateGateway = virtualPrivateGateway;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public String getVmCount() {
        return vmCount;
    }

    public void setVmCount(String vmCount) {
        this.vmCount = vmCount;
    }

    public String getHostCount() {
        return hostCount;
    }

    public void setHostCount(String hostCount) {
        this.hostCount = hostCount;
    }

    public String getContainer() {
        return container;
    }

    public void setContainer(String container) {
        this.container = container;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

}
