/*
 * Describes one route of a route table: a destination block, the targets it may point at, its
 * state, and the table and network it belongs to. Each field is a String that stays null until
 * set.
 */
package com.draritra.cmp.connector.dto;

public class Route {

    private String destinationCidrBlock;
    /**
     * Gateway, instance and network interface ids are separate fields that can be set together or
     * not at all; nothing here picks one target or clears the others when one is set.
     */
    private String gatewayId;
    private String instanceId;
    private String instanceOwnerId;
    private String networkInterfaceId;
    private String state;
    /**
     * The owning table's id is repeated on each route, so a Route still names its table when it is
     * read outside RouteTable.getRoutes().
     */
    private String routeTableId;
    private String networkId;

    public String getDestinationCidrBlock() {
        return destinationCidrBlock;
    }

    public void setDestinationCidrBlock(String destinationCidrBlock) {
        this.destinationCidrBlock = destinationCidrBlock;
    }

    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getInstanceOwnerId() {
        return instanceOwnerId;
    }

    public void setInstanceOwnerId(String instanceOwnerId) {
        this.instanceOwnerId = instanceOwnerId;
    }

    public String getNetworkInterfaceId() {
        return networkInterfaceId;
    }

    public void setNetworkInterfaceId(String networkInterfaceId) {
        this.networkInterfaceId = networkInterfaceId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getRouteTableId() {
        return routeTableId;
    }

    public void setRouteTableId(String routeTableId) {
        this.routeTableId = routeTableId;
    }

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

}
