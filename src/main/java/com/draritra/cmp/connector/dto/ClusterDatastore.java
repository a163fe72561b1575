/*
 * Groups a named cluster's datastores with its datacenter and its total and free space.
 */
package com.draritra.cmp.connector.dto;

import java.util.List;

public class ClusterDatastore {

    private String name;
    private String datacenter;
    /**
     * capacity and free are boxed Longs that may be null, and unboxing null throws
     * NullPointerException; nothing recomputes them from the datastores list, so they can differ
     * from its sums.
     */
    private Long capacity;
    private Long free;
    private List<DataStore> datastores;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public List<DataStore> getDatastores() {
        return datastores;
    }

    public void setDatastores(List<DataStore> datastores) {
        this.datastores = datastores;
    }
}
