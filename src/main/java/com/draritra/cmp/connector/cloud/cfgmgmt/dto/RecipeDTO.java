package com.draritra.cmp.connector.cloud.cfgmgmt.dto;

/**
 * A recipe of a cookbook: its name and its description.
 */
public class RecipeDTO {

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
