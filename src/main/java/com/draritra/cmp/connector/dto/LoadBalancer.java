/*
 * Mutable bean gathering everything about one load balancer: its identity (name, ARN, type), its
 * addressing (DNS name, FQDN, hosted zone name and id, IP addresses) and its placement (location,
 * network, zones, subnets, security groups). Its configuration and members are held as nested
 * beans for listeners, cookie policies, the health check, connection draining and instance health.
 * Setters store references as given and getters hand them back. No list is copied, defaulted or
 * checked, and every unset field, lists included, reads as null.
 */
package com.draritra.cmp.connector.dto;

import java.util.List;

public class LoadBalancer {

    private String loadBalancerName;
    private String loadBalancerArn;
    /**
     * Type, scheme and state are free-form strings rather than enums, so any spelling the source
     * returns is kept.
     */
    private String loadBalancerType;
    private String dnsName;
    /**
     * fqdn and dnsName are separate fields, and neither setter fills the other.
     */
    private String fqdn;
    private String canonicalHostedZoneName;
    /**
     * Both hosted zone values are plain strings, and nothing here checks that the name and the id
     * belong together.
     */
    private String canonicalHostedZoneNameID;
    private String location;
    private String networkId;
    private String scheme;
    private String state;
    private List<String> availabilityZones;
    private List<String> subnets;
    private List<String> securityGroups;
    private SourceSecurityGroup sourceSecurityGroup;
    private List<LBListenerService> lbListenerServices;
    /**
     * This list is typed to CookieStickinessPolicy, not to LBCookieStickinessPolicy or
     * LoadBalancerPolicy, so only that type can be stored in it.
     */
    private List<CookieStickinessPolicy> loadBalancerPolicies;
    /**
     * healthCheck holds a single LBServiceMonitor; null means no health check settings were set.
     */
    private LBServiceMonitor healthCheck;
    /**
     * crossZoneLoadBalancing is a Boolean, so null stands for not set, and unboxing a null into a
     * boolean throws NullPointerException.
     */
    private Boolean crossZoneLoadBalancing;
    private ConnectionDraining connectionDraining;
    /**
     * Per-instance health is held as InstanceHealth pairs of an id and a state.
     */
    private List<InstanceHealth> instances;
    /**
     * ipAddresses is kept apart from dnsName, so a balancer may carry addresses, a name or both.
     */
    private List<String> ipAddresses;
    private List<Tag> tags;

    public String getLoadBalancerName() {
        return loadBalancerName;
    }

    public void setLoadBalancerName(String loadBalancerName) {
        this.loadBalancerName = loadBalancerName;
    }

    public String getLoadBalancerArn() {
        return loadBalancerArn;
    }

    public void setLoadBalancerArn(String loadBalancerArn) {
        this.loadBalancerArn = loadBalancerArn;
    }

    public String getLoadBalancerType() {
        return loadBalancerType;
    }

    public void setLoadBalancerType(String loadBalancerType) {
        this.loadBalancerType = loadBalancerType;
    }

    /**
     * The accessors use the capitalised getDNSName and setDNSName while the field is dnsName, so a
     * property name derived from the accessors differs from the field's name.
     */
    public String getDNSName() {
        return dnsName;
    }

    public void setDNSName(String dnsName) {
        this.dnsName = dnsName;
    }

    public String getFqdn() {
        return fqdn;
    }

    public void setFqdn(String fqdn) {
        this.fqdn = fqdn;
    }

    public String getCanonicalHostedZoneName() {
        return canonicalHostedZoneName;
    }

    public void setCanonicalHostedZoneName(String canonicalHostedZoneName) {
        this.canonicalHostedZoneName = canonicalHostedZoneName;
    }

    public String getCanonicalHostedZoneNameID() {
        return canonicalHostedZoneNameID;
    }

    public void setCanonicalHostedZoneNameID(String canonicalHostedZoneNameID) {
        this.canonicalHostedZoneNameID = canonicalHostedZoneNameID;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public List<String> getAvailabilityZones() {
        return availabilityZones;
    }

    public void setAvailabilityZones(List<String> availabilityZones) {
        this.availabilityZones = availabilityZones;
    }

    public List<String> getSubnets() {
        return subnets;
    }

    public void setSubnets(List<String> subnets) {
        this.subnets = subnets;
    }

    public List<String> getSecurityGroups() {
        return securityGroups;
    }

    public void setSecurityGroups(List<String> securityGroups) {
        this.securityGroups = securityGroups;
    }

    public SourceSecurityGroup getSourceSecurityGroup() {
        return sourceSecurityGroup;
    }

    public void setSourceSecurityGroup(SourceSecurityGroup sourceSecurityGroup) {
        this.sourceSecurityGroup = sourceSecurityGroup;
    }

    /**
     * Here too the accessors capitalise LB while the field is lbListenerServices.
     */
    public List<LBListenerService> getLBListenerServices() {
        return lbListenerServices;
    }

    public void setLBListenerServices(List<LBListenerService> lbListenerServices) {
        this.lbListenerServices = lbListenerServices;
    }

    public List<CookieStickinessPolicy> getLoadBalancerPolicies() {
        return loadBalancerPolicies;
    }

    public void setLoadBalancerPolicies(List<CookieStickinessPolicy> loadBalancerPolicies) {
        this.loadBalancerPolicies = loadBalancerPolicies;
    }

    public LBServiceMonitor getHealthCheck() {
        return healthCheck;
    }

    public void setHealthCheck(LBServiceMonitor healthCheck) {
        this.healthCheck = healthCheck;
    }

    public Boolean getCrossZoneLoadBalancing() {
        return crossZoneLoadBalancing;
    }

    public void setCrossZoneLoadBalancing(Boolean crossZoneLoadBalancing) {
        this.crossZoneLoadBalancing = crossZoneLoadBalancing;
    }

    public ConnectionDraining getConnectionDraining() {
        return connectionDraining;
    }

    public void setConnectionDraining(ConnectionDraining connectionDraining) {
        this.connectionDraining = connectionDraining;
    }

    public List<InstanceHealth> getInstances() {
        return instances;
    }

    public void setInstances(List<InstanceHealth> instances) {
        this.instances = instances;
    }

    public List<String> getIpAddresses() {
        return ipAddresses;
    }

    public void setIpAddresses(List<String> ipAddresses) {
        this.ipAddresses = ipAddresses;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }
}
