/*
 * Holder filled once through its eight-argument constructor, with a getter for every value.
 * instanceId alone also has a setter, so a caller can point the attachment at another server id
 * after construction while the device, volume id, both states, the delete flag and the attach time
 * stay as built.
 */
package com.draritra.cmp.connector.dto;

import java.util.Date;

/**
 * An attachment of a block volume to a server.
 */
public class VolumeAttachment {

    private String device;
    private String volumeId;
    private String instanceId;
    private String attachmentId;
    private String volumeState;
    private String attachmentState;
    /**
     * A Boolean, so null means the flag was not supplied, distinct from false.
     */
    private Boolean deleteOnTermination;
    /**
     * Held by reference and returned as is, so changing the Date a caller received changes this
     * attachment's time too.
     */
    private Date attachTime;

    public VolumeAttachment(String device, String volumeId, String instanceId, String attachmentId,
            String volumeState, String attachmentState, Boolean deleteOnTermination, Date attachTime) {
        this.device = device;
        this.volumeId = volumeId;
        this.instanceId = instanceId;
        this.attachmentId = attachmentId;
        this.volumeState = volumeState;
        this.attachmentState = attachmentState;
        this.deleteOnTermination = deleteOnTermination;
        this.attachTime = attachTime;
    }

    public String getDevice() {
        return device;
    }

    public String getVolumeId() {
        return volumeId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public String getVolumeState() {
        return volumeState;
    }

    public String getAttachmentState() {
        return attachmentState;
    }

    public Boolean getDeleteOnTermination() {
        return deleteOnTermination;
    }

    public Date getAttachTime() {
        return attachTime;
    }
}
