/*
 * Holds the Firewall list taken from one JSON answer.
 */
package com.draritra.cmp.connector.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Read by Jackson 2 from the compute API's {"security_groups": [...]} answer.
 */
public class SecGroupContainer {

    /**
     * The annotation maps the JSON key to this field, and the list starts empty, so an answer
     * without the key leaves an empty list rather than null.
     */
    @JsonProperty("security_groups")
    private List<Firewall> firewalls = new ArrayList<Firewall>();

    public List<Firewall> getFirewalls() {
        return firewalls;
    }

    public void setFirewalls(List<Firewall> firewalls) {
        this.firewalls = firewalls;
    }
}
