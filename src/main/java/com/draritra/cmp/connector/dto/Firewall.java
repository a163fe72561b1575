/*
 * Describes a security group by its id, name, network, permission rules and tags. The three
 * annotated fields take their JSON names from the annotations, while networkId, networkName and
 * tags use their Java names.
 */
package com.draritra.cmp.connector.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * A security group. The Jackson 2 names map one group of the compute API's "security_groups"
 * list (read through SecGroupContainer).
 */
public class Firewall {

    /**
     * Jackson binds this field under the JSON key "id" for both reading and writing, so renaming
     * the Java field or its accessors leaves the key unchanged.
     */
    @JsonProperty("id")
    private String firewallId;
    @JsonProperty("name")
    private String firewallName;
    private String networkId;
    private String networkName;
    /**
     * Each element of the JSON "rules" array is read into an IpPermission; a missing key leaves
     * the list null rather than empty.
     */
    @JsonProperty("rules")
    private List<IpPermission> ipPermissions;
    private List<Tag> tags;

    public String getFirewallId() {
        return firewallId;
    }

    public void setFirewallId(String firewallId) {
        this.firewallId = firewallId;
    }

    public String getFirewallName() {
        return firewallName;
    }

    public void setFirewallName(String firewallName) {
        this.firewallName = firewallName;
    }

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

    public List<IpPermission> getIpPermissions() {
        return ipPermissions;
    }

    public void setIpPermissions(List<IpPermission> ipPermissions) {
        this.ipPermissions = ipPermissions;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

}
