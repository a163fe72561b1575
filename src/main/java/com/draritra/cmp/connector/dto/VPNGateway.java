package com.draritra.cmp.connector.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Mutable bean for one VPN gateway: its id, type, state, availability zone, the network it sits
 * in, its NCAttachment list and its tags. Both lists start as empty ArrayLists, so getTags never
 * returns null and getNCAttachments only does after setNCAttachments(null). Tags have a getter but
 * no setter, so changing the returned list in place is the only way to add or remove tags.
 */
public class VPNGateway {

    private String vpnGatewayId;
    private String type;
    private String state;
    private String availabilityZone;
    private String networkId;
    /**
     * Replaced wholesale by setNCAttachments, which keeps the given reference rather than copying
     * it.
     */
    private List<NCAttachment> ncAttachments = new ArrayList<>();
    private List<Tag> tags = new ArrayList<>();

    public String getVPNGatewayId() {
        return vpnGatewayId;
    }

    public void setVPNGatewayId(String vpnGatewayId) {
        this.vpnGatewayId = vpnGatewayId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getAvailabilityZone() {
        return availabilityZone;
    }

    public void setAvailabilityZone(String availabilityZone) {
        this.availabilityZone = availabilityZone;
    }

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public List<NCAttachment> getNCAttachments() {
        return ncAttachments;
    }

    public void setNCAttachments(List<NCAttachment> ncAttachments) {
        this.ncAttachments = ncAttachments;
    }

    public List<Tag> getTags() {
        return tags;
    }

}
