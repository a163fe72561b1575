/*
 * Holds one folder's id, name and location; the three-argument constructor fills all of them and
 * the no-arg one leaves them null for the setters.
 */
package com.draritra.cmp.connector.dto;

public class Folder {

    /**
     * folderId and folderName are separate fields, and nothing here derives one from the other.
     */
    private String folderId;
    private String folderName;
    private String location;

    public Folder() {
    }

    public Folder(String folderId, String folderName, String location) {
        this.folderId = folderId;
        this.folderName = folderName;
        this.location = location;
    }

    public String getFolderId() {
        return folderId;
    }

    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
