/*
 * Describes one attachment of a gateway to a network: the network id, the attachment state and an
 * external network id. All three are unvalidated strings that stay null until set.
 */
package com.draritra.cmp.connector.dto;

public class InternetGatewayAttachment {

    private String networkId;
    private String state;
    private String externalNetworkId;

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

    public String getExternalNetworkId() {
        return externalNetworkId;
    }

    public void setExternalNetworkId(String externalNetworkId) {
        this.externalNetworkId = externalNetworkId;
    }

}
