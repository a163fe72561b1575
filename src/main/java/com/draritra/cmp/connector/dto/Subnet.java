/*
 * Mutable bean describing one subnet: its id and name, the network it belongs to, its CIDR block,
 * state, zone and gateway, DHCP and DNS settings, allocation pools, IPAM provider, address
 * assignment mode and tags. Every field has a bare getter and setter with no validation or
 * conversion, and the list setters keep the list they are given rather than copying it.
 */
package com.draritra.cmp.connector.dto;

import java.util.List;

public class Subnet {

    private String subnetId;
    private String subnetName;
    private String networkId;
    private String cidrBlock;
    private String state;
    /**
     * An Integer rather than an int, so null means the count was never set, which a reader must
     * tell apart from a real count of 0.
     */
    private Integer availableIpAddressCount;
    private String availabilityZone;
    /**
     * Plain text with no check that the address lies inside cidrBlock.
     */
    private String gatewayIP;
    /**
     * Kept as text rather than a boolean, so callers compare the string and must agree on its
     * spelling; null means not set.
     */
    private String dhcpEnable;
    /**
     * Server addresses in the order given; the same list object is stored and returned, so edits
     * through it change this subnet.
     */
    private List<String> dnsNameServers;
    private List<AllocationPool> allocationPools;
    private String ipamProvider;
    private String ipAssignMode;
    private List<Tag> tags;

    public String getSubnetId() {
        return subnetId;
    }

    public void setSubnetId(String subnetId) {
        this.subnetId = subnetId;
    }

    public String getSubnetName() {
        return subnetName;
    }

    public void setSubnetName(String subnetName) {
        this.subnetName = subnetName;
    }

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public String getCidrBlock() {
        return cidrBlock;
    }

    public void setCidrBlock(String cidrBlock) {
        this.cidrBlock = cidrBlock;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public Integer getAvailableIpAddressCount() {
        return availableIpAddressCount;
    }

    public void setAvailableIpAddressCount(Integer availableIpAddressCount) {
        this.availableIpAddressCount = availableIpAddressCount;
    }

    public String getAvailabilityZone() {
        return availabilityZone;
    }

    public void setAvailabilityZone(String availabilityZone) {
        this.availabilityZone = availabilityZone;
    }

    public String getGatewayIP() {
        return gatewayIP;
    }

    public void setGatewayIP(String gatewayIP) {
        this.gatewayIP = gatewayIP;
    }

    public String getDhcpEnable() {
        return dhcpEnable;
    }

    public void setDhcpEnable(String dhcpEnable) {
        this.dhcpEnable = dhcpEnable;
    }

    public List<String> getDnsNameServers() {
        return dnsNameServers;
    }

    public void setDnsNameServers(List<String> dnsNameServers) {
        this.dnsNameServers = dnsNameServers;
    }

    public List<AllocationPool> getAllocationPools() {
        return allocationPools;
    }

    public void setAllocationPools(List<AllocationPool> allocationPools) {
        this.allocationPools = allocationPools;
    }

    public String getIpamProvider() {
        return ipamProvider;
    }

    public void setIpamProvider(String ipamProvider) {
        this.ipamProvider = ipamProvider;
    }

    public String getIpAssignMode() {
        return ipAssignMode;
    }

    public void setIpAssignMode(String ipAssignMode) {
        this.ipAssignMode = ipAssignMode;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

}
