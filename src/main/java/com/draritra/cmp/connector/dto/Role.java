/*
 * Holds one role's name, vserver, access level, command directory and query, all as Strings that
 * are null until set.
 */
package com.draritra.cmp.connector.dto;

public class Role {

    private String roleName;
    private String vServerName;
    private String accessLevel;
    private String commandDirectoryName;
    private String roleQuery;

    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    /**
     * The accessor names keep the field's lowercase leading v, so JavaBeans introspection reports
     * the property as vServerName; renaming these methods changes the property name seen by any
     * bean-based mapping.
     */
    public String getvServerName() {
        return vServerName;
    }

    public void setvServerName(String vServerName) {
        this.vServerName = vServerName;
    }

    public String getAccessLevel() {
        return accessLevel;
    }

    public void setAccessLevel(String accessLevel) {
        this.accessLevel = accessLevel;
    }

    public String getCommandDirectoryName() {
        return commandDirectoryName;
    }

    public void setCommandDirectoryName(String commandDirectoryName) {
        this.commandDirectoryName = commandDirectoryName;
    }

    public String getRoleQuery() {
        return roleQuery;
    }

    public void setRoleQuery(String roleQuery) {
        this.roleQuery = roleQuery;
    }
}
