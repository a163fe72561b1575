package com.draritra.cmp.connector.cloud.cfgmgmt.dto;

/**
 * A cookbook or role attribute: its name and its value as text.
 */
public class AttributeDTO {

    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
