/*
 * Mutable bean for one VPN connection: its own id, the ids of the customer gateway and VPN gateway
 * it joins, the customer gateway configuration text, its state and a VPNConnectionOptions holder.
 * The id accessors spell VPN in capitals (getVPNConnectionId, getVPNGatewayId), so callers must
 * use those spellings rather than ones derived from the field names.
 */
package com.draritra.cmp.connector.dto;

public class VPNConnection {

    private String vpnConnectionId;
    private String customerGatewayId;
    private String vpnGatewayId;
    private String customerGatewayConfiguration;
    private String state;
    /**
     * Held by reference and null until set, so a caller must check it before reading
     * staticRoutesOnly through it.
     */
    private VPNConnectionOptions options;

    public String getVPNConnectionId() {
        return vpnConnectionId;
    }

    public void setVPNConnectionId(String vpnConnectionId) {
        this.vpnConnectionId = vpnConnectionId;
    }

    public String getCustomerGatewayId() {
        return customerGatewayId;
    }

    public void setCustomerGatewayId(String customerGatewayId) {
        this.customerGatewayId = customerGatewayId;
    }

    public String getVPNGatewayId() {
        return vpnGatewayId;
    }

    public void setVPNGatewayId(String vpnGatewayId) {
        this.vpnGatewayId = vpnGatewayId;
    }

    public String getCustomerGatewayConfiguration() {
        return customerGatewayConfiguration;
    }

    public void setCustomerGatewayConfiguration(String customerGatewayConfiguration) {
        this.customerGatewayConfiguration = customerGatewayConfiguration;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public VPNConnectionOptions getOptions() {
        return options;
    }

    public void setOptions(VPNConnectionOptions options) {
        this.options = options;
    }

}
