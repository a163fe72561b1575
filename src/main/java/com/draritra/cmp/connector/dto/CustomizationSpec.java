/*
 * Describes one customization specification by name, description, type, version and last update
 * time.
 */
package com.draritra.cmp.connector.dto;

import java.util.Date;

public class CustomizationSpec {

    private String specName;
    private String specDescription;
    private String specType;
    private String version;
    /**
     * The Date is stored and returned by reference, so calling setTime on the result of
     * getLastUpdated changes this object. version is a String, so ordering versions needs parsing,
     * since "10" sorts before "9" as text.
     */
    private Date lastUpdated;

    public String getSpecName() {
        return specName;
    }

    public void setSpecName(String specName) {
        this.specName = specName;
    }

    public String getSpecDescription() {
        return specDescription;
    }

    public void setSpecDescription(String specDescription) {
        this.specDescription = specDescription;
    }

    public String getSpecType() {
        return specType;
    }

    public void setSpecType(String specType) {
        this.specType = specType;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }
}
