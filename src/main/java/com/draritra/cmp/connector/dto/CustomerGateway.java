/*
 * Holds one customer gateway's id, state, type, IP address and BGP ASN as strings.
 */
package com.draritra.cmp.connector.dto;

public class CustomerGateway {

    private String customerGatewayId;
    private String state;
    private String type;
    private String ipAddress;
    private String bgpAsn;

    public String getCustomerGatewayId() {
        return customerGatewayId;
    }

    public void setCustomerGatewayId(String customerGatewayId) {
        this.customerGatewayId = customerGatewayId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getBgpAsn() {
        return bgpAsn;
    }

    /**
     * Unlike the other fields, bgpAsn is set through this fluent method, which returns this so
     * calls chain, as in new CustomerGateway().withBgpAsn("65000"); there is no setBgpAsn, so
     * setter-based lookups won't find it.
     */
    public CustomerGateway withBgpAsn(String bgpAsn) {
        this.bgpAsn = bgpAsn;
        return this;
    }

}
