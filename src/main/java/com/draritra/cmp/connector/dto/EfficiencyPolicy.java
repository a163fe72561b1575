/*
 * Holds a storage efficiency policy's name, location and compression setting as strings;
 * compression is text, not a boolean, so callers compare it as a string and treat null as unset.
 */
package com.draritra.cmp.connector.dto;

public class EfficiencyPolicy {

    private String policyName;
    private String location;
    private String compression;

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getCompression() {
        return compression;
    }

    public void setCompression(String compression) {
        this.compression = compression;
    }
}
