/*
 * Holds one snapshot's ids, names, state, size and description as Strings, with two time fields
 * and a quiesced flag; it is a plain mutable bean that callers fill through its setters.
 */
package com.draritra.cmp.connector.dto;

import java.util.Calendar;
import java.util.Date;

/**
 * A block volume snapshot or a virtual machine snapshot.
 */
public class Snapshot {

    private String snapshotId;
    private String snapshotName;
    /**
     * Volume id and name are set independently of the snapshot's own id and name, and either pair
     * may be null.
     */
    private String volumeId;
    private String volumeName;
    private String state;
    /**
     * Size is a String, so no unit or numeric range is enforced here, and any arithmetic requires
     * the caller to parse it first.
     */
    private String size;
    private String description;
    /**
     * createTime is a Date and startDate a Calendar; both are mutable and passed through by
     * reference, so changing a returned value changes this snapshot.
     */
    private Date createTime;
    private Calendar startDate;
    /**
     * Primitive boolean, so a snapshot on which quiesced was never set reports false rather than
     * null.
     */
    private boolean quiesced;

    public String getSnapshotId() {
        return snapshotId;
    }

    public void setSnapshotId(String snapshotId) {
        this.snapshotId = snapshotId;
    }

    public String getSnapshotName() {
        return snapshotName;
    }

    public void setSnapshotName(String snapshotName) {
        this.snapshotName = snapshotName;
    }

    public String getVolumeId() {
        return volumeId;
    }

    public void setVolumeId(String volumeId) {
        this.volumeId = volumeId;
    }

    public String getVolumeName() {
        return volumeName;
    }

    public void setVolumeName(String volumeName) {
        this.volumeName = volumeName;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Calendar getStartDate() {
        return startDate;
    }

    public void setStartDate(Calendar startDate) {
        this.startDate = startDate;
    }

    public boolean isQuiesced() {
        return quiesced;
    }

    public void setQuiesced(boolean quiesced) {
        this.quiesced = quiesced;
    }
}
