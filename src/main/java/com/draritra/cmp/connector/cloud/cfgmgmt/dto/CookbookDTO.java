/*
 * Plain data holder for one cookbook version: a name, a version string, and two lists of
 * AttributeDTO and RecipeDTO entries, all read and written through getters and setters with no
 * checks.
 */
package com.draritra.cmp.connector.cloud.cfgmgmt.dto;

import java.util.List;

/**
 * One version of a cookbook with its attributes and recipes.
 */
public class CookbookDTO {

    private String name;
    private String version;
    /**
     * The setters store the list reference they are given, so later changes the caller makes to
     * that list show through the getters; a null list is kept as null.
     */
    private List<AttributeDTO> attributes;
    private List<RecipeDTO> recipes;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<AttributeDTO> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<AttributeDTO> attributes) {
        this.attributes = attributes;
    }

    public List<RecipeDTO> getRecipes() {
        return recipes;
    }

    public void setRecipes(List<RecipeDTO> recipes) {
        this.recipes = recipes;
    }
}
