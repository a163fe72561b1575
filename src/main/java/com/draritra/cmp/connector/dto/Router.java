/*
 * Describes a router by id, name and network, with its state fields and the route tables linked to
 * it.
 */
package com.draritra.cmp.connector.dto;

import java.util.List;

public class Router {

    private String id;
    private String name;
    private String networkId;
    private String adminState;
    /**
     * The admin state and the SNAT flag are Strings, not booleans, so whatever text is set is
     * stored without parsing.
     */
    private String enableSnat;
    private String tenantId;
    private String status;
    /**
     * Unlike RouteTable's own lists, this one starts null rather than empty, and the setter stores
     * the caller's list itself, so code that iterates getRouteTables must check for null.
     */
    private List<RouteTable> routeTables;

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

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public String getAdminState() {
        return adminState;
    }

    public void setAdminState(String adminState) {
        this.adminState = adminState;
    }

    public String getEnableSnat() {
        return enableSnat;
    }

    public void setEnableSnat(String enableSnat) {
        this.enableSnat = enableSnat;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public List<RouteTable> getRouteTables() {
        return routeTables;
    }

    public void setRouteTables(List<RouteTable> routeTables) {
        this.routeTables = routeTables;
    }

}
