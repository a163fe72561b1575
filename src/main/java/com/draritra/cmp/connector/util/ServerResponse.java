/*
 * Holds one compute server record as Jackson binds it. Plain fields come from keys of the same
 * name, two extension keys fill hostName and locationId, and the nested flavor object binds to the
 * Flavor class. The addresses map is never stored: its setter sorts each entry into the privateIPs
 * or publicIPs set by its type, so these sets fill up while Jackson reads. toString prints the
 * flavor only by its id.
 */
package com.draritra.cmp.connector.util;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The compute API's {"server": {...}} answer, read by Jackson 2 with root unwrapping. Addresses
 * of type "fixed" become private IPs, those of type "floating" public IPs.
 */
@JsonRootName("server")
public class ServerResponse {
    private String id;
    private String name;
    private String status;
    @JsonProperty("OS-EXT-SRV-ATTR:host")
    private String hostName;
    @JsonProperty("OS-EXT-AZ:availability_zone")
    private String locationId;
    private Flavor flavor;
    /**
     * Both sets start empty rather than null, so setAddresses and addPublicIp can add to them
     * without a check. A HashSet keeps one copy of an address that is listed twice, for example
     * under two networks.
     */
    private Set<String> privateIPs = new HashSet<String>();
    private Set<String> publicIPs = new HashSet<String>();
    private String portId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public Flavor getFlavor() {
        return flavor;
    }

    public void setFlavor(Flavor flavor) {
        this.flavor = flavor;
    }

    public Set<String> getPrivateIPs() {
        return privateIPs;
    }

    /**
     * Replaces the whole set, so any fixed addresses that setAddresses gathered earlier are
     * dropped.
     */
    public void setPrivateIPs(Set<String> privateIPs) {
        this.privateIPs = privateIPs;
    }

    public Set<String> getPublicIPs() {
        return publicIPs;
    }

    public void addPublicIp(String publicIp) {
        publicIPs.add(publicIp);
    }

    public String getPortId() {
        return portId;
    }

    public void setPortId(String portId) {
        this.portId = portId;
    }

    /**
     * Reads {"net": [{"addr": ..., "OS-EXT-IPS:type": "fixed" | "floating"}, ...], ...}.
     */
    @JsonProperty("addresses")
    public void setAddresses(Map<String, List<Map<String, Object>>> addresses) {
        // A missing or null addresses key leaves both sets as they are.
        if (addresses == null) {
            return;
        }
        for (List<Map<String, Object>> entries : addresses.values()) {
            if (entries == null) {
                continue;
            }
            for (Map<String, Object> entry : entries) {
                Object addr = entry.get("addr");
                Object type = entry.get("OS-EXT-IPS:type");
                if (addr == null) {
                    continue;
                }
                if ("fixed".equals(type)) {
                    privateIPs.add(addr.toString());
                } else if ("floating".equals(type)) {
                    publicIPs.add(addr.toString());
                }
            }
        }
    }

    @Override
    public String toString() {
        return "ServerResponse{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", status='" + status + '\'' +
                ", hostName='" + hostName + '\'' +
                ", locationId='" + locationId + '\'' +
                ", flavor=" + (flavor != null ? flavor.getId() : null) +
                ", privateIPs=" + privateIPs +
                ", publicIPs=" + publicIPs +
                ", portId='" + portId + '\'' +
                '}';
    }

    /**
     * The server's {"flavor": {"id": ...}}.
     */
    public static class Flavor {
        private String id;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }
    }
}
