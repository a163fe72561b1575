/*
 * Mutable holder for one role: its name, its description, default and override attribute lists,
 * and a run list kept as a single string. ChefServerDTO holds a list of these.
 */
package com.draritra.cmp.connector.cloud.cfgmgmt.dto;

import java.util.ArrayList;
import java.util.List;

public class RoleDTO {
    
    private String name;
    private String description;
    /**
     * Both attribute lists start empty, so the getters return a non-null list until a setter
     * stores null. The setters replace the list reference.
     */
    private List<AttributeDTO> defaultAttributes = new ArrayList<AttributeDTO>();
    /**
     * The field and its accessors are spelled overridet, so bean-style mappers see a property
     * under that spelling.
     */
    private List<AttributeDTO> overridetAttributes = new ArrayList<AttributeDTO>();
    private String runList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<AttributeDTO> getDefaultAttributes() {
        return defaultAttributes;
    }

    public void setDefaultAttributes(List<AttributeDTO> defaultAttributeList) {
        this.defaultAttributes = defaultAttributeList;
    }

    public List<AttributeDTO> getOverridetAttributes() {
        return overridetAttributes;
    }

    public void setOverridetAttributes(List<AttributeDTO> overrideAttributeList) {
        this.overridetAttributes = overrideAttributeList;
    }

    public String getRunList() {
        return runList;
    }

    public void setRunList(String runList) {
        this.runList = runList;
    }

}
