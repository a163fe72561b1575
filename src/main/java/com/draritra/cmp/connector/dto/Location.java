/*
 * Mutable bean for a place in a location hierarchy, built through one of three constructors or
 * through setters. The constructors fill different subsets of fields, so any field outside the
 * chosen subset stays null.
 */
package com.draritra.cmp.connector.dto;

/**
 * A datacenter, region or availability zone. For a zone, parentId holds the region.
 */
public class Location {

    private String locationId;
    private String parentId;
    private String locationName;
    private String provider;
    private String endpoint;
    private String scope;

    public Location() {
    }

    /**
     * The three-argument form sets only the parent, name and scope, leaving locationId, provider
     * and endpoint null; for example, new Location("r1", "z1", "zone") leaves getLocationId()
     * returning null.
     */
    public Location(String parentId, String locationName, String scope) {
        this.parentId = parentId;
        this.locationName = locationName;
        this.scope = scope;
    }

    /**
     * The five-argument form sets the id, parent, name, provider and endpoint but not the scope,
     * which stays null until setScope is called.
     */
    public Location(String locationId, String parentId, String locationName, String provider,
            String endpoint) {
        this.locationId = locationId;
        this.parentId = parentId;
        this.locationName = locationName;
        this.provider = provider;
        this.endpoint = endpoint;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getScope() {
        return scope;
    }

    public void setScope(String scope) {
        this.scope = scope;
    }
}
