/*
 * Names a protection policy, its location and the three templates it refers to, all as Strings
 * that stay null until set.
 */
package com.draritra.cmp.connector.dto;

public class ProtectionPolicy {

    private String name;
    private String location;
    /**
     * The snapshot, mirror and remote backup templates are stored as names only; any of them may
     * be null, and this class neither checks that a named template exists nor requires at least
     * one to be set.
     */
    private String snapshotTemplate;
    private String mirrorTemplate;
    private String remoteBackupTemplate;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getSnapshotTemplate() {
        return snapshotTemplate;
    }

    public void setSnapshotTemplate(String snapshotTemplate) {
        this.snapshotTemplate = snapshotTemplate;
    }

    public String getMirrorTemplate() {
        return mirrorTemplate;
    }

    public void setMirrorTemplate(String mirrorTemplate) {
        this.mirrorTemplate = mirrorTemplate;
    }

    public String getRemoteBackupTemplate() {
        return remoteBackupTemplate;
    }

    public void setRemoteBackupTemplate(String remoteBackupTemplate) {
        this.remoteBackupTemplate = remoteBackupTemplate;
    }
}
