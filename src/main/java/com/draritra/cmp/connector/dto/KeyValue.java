/*
 * Generic triple of strings: a key, a value and a description, each null until set and none
 * validated.
 */
package com.draritra.cmp.connector.dto;

/**
 * Also read by Jackson 1 from LoadBalancerProfile AdvancedConfig entries, spelled
 * {"key": ..., "value": ...}.
 */
public class KeyValue {

    private String key;
    private String value;
    /**
     * The description goes beyond the key and the value, so entries that carry only those two
     * leave it null.
     */
    private String description;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
