/*
 * Mutable bean naming a source security group by its group name and owner alias; both are plain
 * strings with no checks and stay null until set.
 */
package com.draritra.cmp.connector.dto;

public class SourceSecurityGroup {

    private String groupName;
    private String ownerAlias;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getOwnerAlias() {
        return ownerAlias;
    }

    public void setOwnerAlias(String ownerAlias) {
        this.ownerAlias = ownerAlias;
    }
}
