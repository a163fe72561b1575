/*
 * Describes one datastore by its vendorInternalId, name, type, datacenter, capacity and free
 * space; ClusterDatastore holds a list of these.
 */
package com.draritra.cmp.connector.dto;

public class DataStore {

    private String vendorInternalId;
    private String name;
    private String type;
    private String datacenter;
    /**
     * capacity and free are boxed Longs that may be null, so unboxing them throws
     * NullPointerException when unset, and nothing checks that free is at most capacity.
     */
    private Long capacity;
    private Long free;

    public String getVendorInternalId() {
        return vendorInternalId;
    }

    public void setVendorInternalId(String vendorInternalId) {
        this.vendorInternalId = vendorInternalId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDatacenter() {
        return datacenter;
    }

    public void setDatacenter(String datacenter) {
        this.datacenter = datacenter;
    }

    public Long getCapacity() {
        return capacity;
    }

    public void setCapacity(Long capacity) {
        this.capacity = capacity;
    }

    public Long getFree() {
        return free;
    }

    public void setFree(Long free) {
        this.free = free;
    }
}
