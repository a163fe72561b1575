/*
 * Mutable bean for an internet gateway: its id, network and state, plus lists of attachments and
 * tags. Both lists start as empty ArrayLists, so a fresh instance returns empty lists, not null.
 */
package com.draritra.cmp.connector.dto;

import java.util.ArrayList;
import java.util.List;

public class InternetGateway {

    private String internetGatewayId;
    private String networkId;
    private String state;
    /**
     * The setters replace the list reference outright, so passing null makes the getter return
     * null again. The getter hands out the live list, so adding to it changes this object.
     */
    private List<InternetGatewayAttachment> attachments = new ArrayList<>();
    private List<Tag> tags = new ArrayList<>();

    public String getInternetGatewayId() {
        return internetGatewayId;
    }

    public void setInternetGatewayId(String internetGatewayId) {
        this.internetGatewayId = internetGatewayId;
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

    public List<InternetGatewayAttachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<InternetGatewayAttachment> attachments) {
        this.attachments = attachments;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

}
