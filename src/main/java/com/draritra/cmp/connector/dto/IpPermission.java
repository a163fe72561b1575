/*
 * Holds one firewall rule filled by Jackson. The id maps to uuid, protocol and ports arrive under
 * snake_case names, and the nested range object is flattened into ipRanges by a private setter.
 * Ports are nullable Integers, so an absent port stays null.
 */
package com.draritra.cmp.connector.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One security-group rule. isOutBound is 0 for inbound, 1 for outbound. The Jackson 2 names map a
 * rule of the compute API's security groups.
 */
public class IpPermission {

    @JsonProperty("id")
    private String uuid;
    @JsonProperty("ip_protocol")
    private String ipProtocol;
    @JsonProperty("from_port")
    private Integer fromPort;
    @JsonProperty("to_port")
    private Integer toPort;
    /**
     * ipRanges is null until it is set, either by setIpRanges or by the ip_range setter below.
     */
    private List<String> ipRanges;
    /**
     * This is a primitive int, so a rule whose direction was never set reads as 0, the inbound
     * value.
     */
    private int isOutBound;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getIpProtocol() {
        return ipProtocol;
    }

    public void setIpProtocol(String ipProtocol) {
        this.ipProtocol = ipProtocol;
    }

    public Integer getFromPort() {
        return fromPort;
    }

    public void setFromPort(Integer fromPort) {
        this.fromPort = fromPort;
    }

    public Integer getToPort() {
        return toPort;
    }

    public void setToPort(Integer toPort) {
        this.toPort = toPort;
    }

    public List<String> getIpRanges() {
        return ipRanges;
    }

    public void setIpRanges(List<String> ipRanges) {
        this.ipRanges = ipRanges;
    }

    /**
     * The rule's "ip_range" object: its cidr, if any, becomes the only range.
     */
    @JsonProperty("ip_range")
    private void setIpRange(Map<String, Object> ipRange) {
        ipRanges = new ArrayList<>();
        if (ipRange != null && ipRange.get("cidr") != null) {
            // String.valueOf turns a cidr value that is not a string into its text form instead of
            // failing on a cast.
            ipRanges.add(String.valueOf(ipRange.get("cidr")));
        }
    }

    public int getIsOutBound() {
        return isOutBound;
    }

    public void setIsOutBound(int isOutBound) {
        this.isOutBound = isOutBound;
    }

}
