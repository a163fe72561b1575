/*
 * Wraps one gateway identifier; RouteTable keeps a list of these that starts empty.
 */
package com.draritra.cmp.connector.dto;

public class PropagatingVgw {

    private String gatewayId;

    public String getGatewayId() {
        return gatewayId;
    }

    public void setGatewayId(String gatewayId) {
        this.gatewayId = gatewayId;
    }

}
