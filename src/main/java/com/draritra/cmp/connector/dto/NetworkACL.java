package com.draritra.cmp.connector.dto;

import java.util.List;

/**
 * The create path passes the profile's raw rule maps as entries, the list path NetworkACLEntry
 * objects, so the list is untyped.
 */
public class NetworkACL {

    private String networkId;
    private String networkACLId;
    private Boolean isDefault;
    private List<?> entries;

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public String getNetworkACLId() {
        return networkACLId;
    }

    public void setNetworkACLId(String networkACLId) {
        this.networkACLId = networkACLId;
    }

    public Boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Boolean isDefault) {
        this.isDefault = isDefault;
    }

    public List<?> getEntries() {
        return entries;
    }

    public void setEntries(List<?> entries) {
        this.entries = entries;
    }

}
