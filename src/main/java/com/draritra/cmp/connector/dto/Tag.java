/*
 * Key/value pair with a no-argument constructor for code that fills it through setters, and a
 * two-argument one for building it in one step; neither checks for null.
 */
package com.draritra.cmp.connector.dto;

public class Tag {

    private String key;
    private String value;

    public Tag() {
    }

    public Tag(String key, String value) {
        this.key = key;
        this.value = value;
    }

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

}
