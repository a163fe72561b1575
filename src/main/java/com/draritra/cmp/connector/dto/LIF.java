/*
 * Mutable bean describing one network interface of a vServer: its name, address and mask, where it
 * currently sits (node and port), its role, status, firewall policy, routing group, domain and
 * protocol list. Values are copied in and out as given. Nothing derives one field from another, so
 * related fields can disagree.
 */
package com.draritra.cmp.connector.dto;

import java.util.List;

public class LIF {

    private String vServerName;
    private String interfaceName;
    private String ipAddress;
    /**
     * Administrative and operational status are kept separately and never compared here, so they
     * can hold different values.
     */
    private String administrativeStatus;
    private String currentNode;
    private String currentPort;
    private String firewallPolicy;
    private String netMask;
    private String routingGroupName;
    private String role;
    /**
     * The mask length is text rather than a number, so a caller must parse it before doing any
     * arithmetic with it.
     */
    private String netmaskLength;
    private String operationalStatus;
    private String domain;
    /**
     * isHome is a Boolean, so null means unknown, and unboxing a null into a boolean throws
     * NullPointerException.
     */
    private Boolean isHome;
    /**
     * protocols is null until set, and its getter returns the stored list itself.
     */
    private List<String> protocols;

    public String getvServerName() {
        return vServerName;
    }

    public void setvServerName(String vServerName) {
        this.vServerName = vServerName;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public void setInterfaceName(String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getAdministrativeStatus() {
        return administrativeStatus;
    }

    public void setAdministrativeStatus(String administrativeStatus) {
        this.administrativeStatus = administrativeStatus;
    }

    public String getCurrentNode() {
        return currentNode;
    }

    public void setCurrentNode(String currentNode) {
        this.currentNode = currentNode;
    }

    public String getCurrentPort() {
        return currentPort;
    }

    public void setCurrentPort(String currentPort) {
        this.currentPort = currentPort;
    }

    public String getFirewallPolicy() {
        return firewallPolicy;
    }

    public void setFirewallPolicy(String firewallPolicy) {
        this.firewallPolicy = firewallPolicy;
    }

    public String getNetMask() {
        return netMask;
    }

    public void setNetMask(String netMask) {
        this.netMask = netMask;
    }

    public String getRoutingGroupName() {
        return routingGroupName;
    }

    public void setRoutingGroupName(String routingGroupName) {
        this.routingGroupName = routingGroupName;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getNetmaskLength() {
        return netmaskLength;
    }

    public void setNetmaskLength(String netmaskLength) {
        this.netmaskLength = netmaskLength;
    }

    public String getOperationalStatus() {
        return operationalStatus;
    }

    public void setOperationalStatus(String operationalStatus) {
        this.operationalStatus = operationalStatus;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public Boolean getIsHome() {
        return isHome;
    }

    public void setIsHome(Boolean isHome) {
        this.isHome = isHome;
    }

    public List<String> getProtocols() {
        return protocols;
    }

    public void setProtocols(List<String> protocols) {
        this.protocols = protocols;
    }
}
