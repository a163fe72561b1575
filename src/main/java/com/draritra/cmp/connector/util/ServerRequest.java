/*
 * Request body for creating a server, holding its name, image and flavor references, key name,
 * user data, availability zone, networks, metadata and security groups, and written out by
 * Jackson. The lists and the map start out empty, so callers can build a request with the add
 * methods without creating collections first. @JsonRootName wraps the body in a "server" object
 * when the ObjectMapper has root wrapping turned on.
 */
package com.draritra.cmp.connector.util;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@JsonRootName("server")
public class ServerRequest {
    private String name;
    private String imageRef;
    private String flavorRef;
    private String keyName;
    private String userData;
    private String networkId;
    private String subnetId;
    private String availabilityZone;
    private String fixedIp;
    private List<Network> networks = new ArrayList<Network>();
    private Map<String, String> metadata = new HashMap<String, String>();
    private List<Map<String, String>> securityGroups = new ArrayList<Map<String, String>>();

    public String getUserData() {
        return userData;
    }

    /**
     * Jackson joins a getter and setter into one property, so this name also applies on output:
     * userData is written as "user_data", and key_name, security_groups and availability_zone work
     * the same way.
     */
    @JsonProperty("user_data")
    public void setUserData(String userData) {
        this.userData = userData;
    }

    public List<Map<String, String>> getSecurityGroups() {
        return securityGroups;
    }

    @JsonProperty("security_groups")
    public void setSecurityGroups(List<Map<String, String>> securityGroups) {
        this.securityGroups = securityGroups;
    }

    /**
     * Each group is sent as an object with a single "name" entry, e.g. addSecurityGroup("web")
     * adds {"name": "web"}; adding the same name twice lists it twice.
     */
    public void addSecurityGroup(String groupName) {
        Map<String, String> securityGroup = new HashMap<String, String>();
        securityGroup.put("name", groupName);
        securityGroups.add(securityGroup);
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    /**
     * A repeated key replaces the earlier value.
     */
    public void addMetaData(String key, String value) {
        metadata.put(key, value);
    }

    public String getFixedIp() {
        return fixedIp;
    }

    @JsonIgnore
    public void setFixedIp(String fixedIp) {
        this.fixedIp = fixedIp;
    }

    public List<Network> getNetworks() {
        return networks;
    }

    public void setNetworks(List<Network> networks) {
        this.networks = networks;
    }

    /**
     * Every addNetwork overload and addNetworkWithFixedIp builds one entry and appends it through
     * addNetwork(Network), so entries keep the order of the calls.
     */
    public void addNetwork(String uuid) {
        Network network = new Network();
        network.setUuid(uuid);
        addNetwork(network);
    }

    public void addNetwork(String uuid, String port) {
        Network network = new Network();
        network.setUuid(uuid);
        network.setPort(port);
        addNetwork(network);
    }
    public void addNetworkWithFixedIp(String uuid, String fixedIp) {
        Network network = new Network();
        network.setUuid(uuid);
        network.setFixedIp(fixedIp);
        addNetwork(network);
    }

    public void addNetwork(Network network) {
        networks.add(network);
    }

    public String getKeyName() {
        return keyName;
    }

    @JsonProperty("key_name")
    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageRef() {
        return imageRef;
    }

    public void setImageRef(String imageRef) {
        this.imageRef = imageRef;
    }

    public String getFlavorRef() {
        return flavorRef;
    }

    public void setFlavorRef(String flavorRef) {
        this.flavorRef = flavorRef;
    }

    public String getAvailabilityZone() {
        return availabilityZone;
    }

    @JsonProperty("availability_zone")
    public void setAvailabilityZone(String availabilityZone) {
        this.availabilityZone = availabilityZone;
    }

    public String getNetworkId() {
        return networkId;
    }

    @JsonIgnore
    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public String getSubnetId() {
        return subnetId;
    }

    @JsonIgnore
    public void setSubnetId(String subnetId) {
        this.subnetId = subnetId;
    }

    /**
     * Replaces the list instead of emptying it, so a list obtained earlier from getNetworks keeps
     * its entries.
     */
    public void clearNetworkInfo() {
        this.networks = new ArrayList<Network>();
    }


    @Override
    public String toString() {
        // Non-blank user data is replaced by a marker and blank user data by empty text, which
        // keeps it out of logs; fixedIp, networkId and subnetId are left out.
        return "ServerRequest{" +
                "name='" + name + '\'' +
                ", imageRef='" + imageRef + '\'' +
                ", flavorRef='" + flavorRef + '\'' +
                ", keyName='" + keyName + '\'' +
                ", userData='" + (StringUtils.isNotBlank(userData) ? "-- SNIPPED FOR BREVITY --" : "") + '\'' +
                ", availabilityZone='" + availabilityZone + '\'' +
                ", networks=" + networks +
                ", metadata=" + metadata +
                ", securityGroups=" + securityGroups +
                '}';
    }
}
