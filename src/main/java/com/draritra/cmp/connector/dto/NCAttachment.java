/*
 * Records an attachment to a network as a network id and an attachment state string, both null
 * until set.
 */
package com.draritra.cmp.connector.dto;

public class NCAttachment {

    private String networkId;
    private String state;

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
