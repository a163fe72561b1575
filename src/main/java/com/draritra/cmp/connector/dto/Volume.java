/*
 * Mutable bean that one class serves for several storage kinds, so only the fields a given source
 * fills carry values and the rest stay null, or false for alreadyExists. General fields such as
 * id, name, type, size, state, zone, snapshot, create time, IOPS, attachments and tags sit beside
 * vServer, aggregate, path and protocol fields, several groups of capacity figures, pool and
 * server addresses, file-share names, LUN and igroup fields, and a list of SnapMirrorDestination
 * entries. Each field has a bare getter and setter with no conversion between related fields, so
 * setting one size field never updates another.
 */
package com.draritra.cmp.connector.dto;

import java.util.Date;
import java.util.List;

/**
 * A block volume (AWS EBS, OpenStack Cinder, vSphere disk) or a NetApp volume, LUN or
 * file share. Sizes and most NetApp attributes are kept as text.
 */
public class Volume {

    private String volumeId;
    private String volumeName;
    private String volumeType;
    private String volumeAccessType;
    /**
     * Free text: the caller chooses the unit and format, and nothing here relates it to totalSize
     * or sizeTotalGB.
     */
    private String size;
    private String state;
    private String availabilityZone;
    private String snapshotId;
    private String location;
    /**
     * A Date held by reference; the getter hands back the same object, so mutating it changes this
     * volume's create time too.
     */
    private Date createTime;
    /**
     * An Integer, so null means no figure was set, kept apart from a real value of 0.
     */
    private Integer iops;
    /**
     * One VolumeAttachment per server link; null when never set, which callers must tell apart
     * from an empty list meaning no attachments.
     */
    private List<VolumeAttachment> attachments;
    /**
     * Tag pairs stored by reference and null until set, unlike VPNGateway, whose tag list starts
     * empty.
     */
    private List<Tag> tags;
    /**
     * Owning vServer; the accessors keep the lower-case v after get and set, like the other
     * vServer-bearing beans here.
     */
    private String vServerName;
    private String aggregateName;
    private String path;
    private String protocol;
    private String policy;
    /**
     * Kept as text rather than a boolean, so callers compare its string; null means not set.
     */
    private String thin;
    /**
     * Three separate groups of capacity text follow: totalSize, usedSize and availableSize;
     * sizeused on its own; and the three GB-named fields. Each is set independently and no method
     * keeps them consistent, so a reader must know which group its source fills.
     */
    private String totalSize;
    private String usedSize;
    private String sizeused;
    private String availableSize;
    private String sizeTotalGB;
    private String sizeUsedGB;
    private String sizeAvailableGB;
    private String container;
    private String storagePool;
    /**
     * storageServer and storageServerIP are independent strings; setting one never fills in the
     * other.
     */
    private String storageServer;
    private String storageServerIP;
    private String storageAddress;
    /**
     * Share fields are plain text with no link to path; a file share and a block volume can both
     * be described, so either set may be null.
     */
    private String sharePath;
    private String shareServer;
    private String fileShareName;
    private String fileShareType;
    private String fileShareProductType;
    private String protectedBy;
    private String lunName;
    /**
     * LUN fields; lunvserver is stored apart from vServerName, so a LUN's vServer can be recorded
     * without touching the volume's own.
     */
    private String lunId;
    private String lunvserver;
    private String igroup;
    /**
     * Text, not a boolean; null means not set.
     */
    private String mapped;
    private String ostype;
    /**
     * A primitive boolean, so it defaults to false and can't be null; a fresh Volume reads as not
     * existing until setAlreadyExists(true) is called.
     */
    private boolean alreadyExists;
    /**
     * SnapMirrorDestination entries stored by reference; null until set.
     */
    private List<SnapMirrorDestination> secondaryVolumes;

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

    public String getVolumeType() {
        return volumeType;
    }

    public void setVolumeType(String volumeType) {
        this.volumeType = volumeType;
    }

    public String getVolumeAccessType() {
        return volumeAccessType;
    }

    public void setVolumeAccessType(String volumeAccessType) {
        this.volumeAccessType = volumeAccessType;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getAvailabilityZone() {
        return availabilityZone;
    }

    public void setAvailabilityZone(String availabilityZone) {
        this.availabilityZone = availabilityZone;
    }

    public String getSnapshotId() {
        return snapshotId;
    }

    public void setSnapshotId(String snapshotId) {
        this.snapshotId = snapshotId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Integer getIops() {
        return iops;
    }

    public void setIops(Integer iops) {
        this.iops = iops;
    }

    public List<VolumeAttachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<VolumeAttachment> attachments) {
        this.attachments = attachments;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public String getvServerName() {
        return vServerName;
    }

    public void setvServerName(String vServerName) {
        this.vServerName = vServerName;
    }

    public String getAggregateName() {
        return aggregateName;
    }

    public void setAggregateName(String aggregateName) {
        this.aggregateName = aggregateName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getPolicy() {
        return policy;
    }

    public void setPolicy(String policy) {
        this.policy = policy;
    }

    public String getThin() {
        return thin;
    }

    public void setThin(String thin) {
        this.thin = thin;
    }

    public String getTotalSize() {
        return totalSize;
    }

    public void setTotalSize(String totalSize) {
        this.totalSize = totalSize;
    }

    public String getUsedSize() {
        return usedSize;
    }

    public void setUsedSize(String usedSize) {
        this.usedSize = usedSize;
    }

    public String getSizeused() {
        return sizeused;
    }

    public void setSizeused(String sizeused) {
        this.sizeused = sizeused;
    }

    public String getAvailableSize() {
        return availableSize;
    }

    public void setAvailableSize(String availableSize) {
        this.availableSize = availableSize;
    }

    public String getSizeTotalGB() {
        return sizeTotalGB;
    }

    public void setSizeTotalGB(String sizeTotalGB) {
        this.sizeTotalGB = sizeTotalGB;
    }

    public String getSizeUsedGB() {
        return sizeUsedGB;
    }

    public void setSizeUsedGB(String sizeUsedGB) {
        this.sizeUsedGB = sizeUsedGB;
    }

    public String getSizeAvailableGB() {
        return sizeAvailableGB;
    }

    public void setSizeAvailableGB(String sizeAvailableGB) {
        this.sizeAvailableGB = sizeAvailableGB;
    }

    public String getContainer() {
        return container;
    }

    public void setContainer(String container) {
        this.container = container;
    }

    public String getStoragePool() {
        return storagePool;
    }

    public void setStoragePool(String storagePool) {
        this.storagePool = storagePool;
    }

    public String getStorageServer() {
        return storageServer;
    }

    public void setStorageServer(String storageServer) {
        this.storageServer = storageServer;
    }

    public String getStorageServerIP() {
        return storageServerIP;
    }

    public void setStorageServerIP(String storageServerIP) {
        this.storageServerIP = storageServerIP;
    }

    public String getStorageAddress() {
        return storageAddress;
    }

    public void setStorageAddress(String storageAddress) {
        this.storageAddress = storageAddress;
    }

    public String getSharePath() {
        return sharePath;
    }

    public void setSharePath(String sharePath) {
        this.sharePath = sharePath;
    }

    public String getShareServer() {
        return shareServer;
    }

    public void setShareServer(String shareServer) {
        this.shareServer = shareServer;
    }

    public String getFileShareName() {
        return fileShareName;
    }

    public void setFileShareName(String fileShareName) {
        this.fileShareName = fileShareName;
    }

    public String getFileShareType() {
        return fileShareType;
    }

    public void setFileShareType(String fileShareType) {
        this.fileShareType = fileShareType;
    }

    public String getFileShareProductType() {
        return fileShareProductType;
    }

    public void setFileShareProductType(String fileShareProductType) {
        this.fileShareProductType = fileShareProductType;
    }

    public String getProtectedBy() {
        return protectedBy;
    }

    public void setProtectedBy(String protectedBy) {
        this.protectedBy = protectedBy;
    }

    public String getLunName() {
        return lunName;
    }

    public void setLunName(String lunName) {
        this.lunName = lunName;
    }

    public String getLunId() {
        return lunId;
    }

    public void setLunId(String lunId) {
        this.lunId = lunId;
    }

    public String getLunvserver() {
        return lunvserver;
    }

    public void setLunvserver(String lunvserver) {
        this.lunvserver = lunvserver;
    }

    public String getIgroup() {
        return igroup;
    }

    public void setIgroup(String igroup) {
        this.igroup = igroup;
    }

    public String getMapped() {
        return mapped;
    }

    public void setMapped(String mapped) {
        this.mapped = mapped;
    }

    public String getOstype() {
        return ostype;
    }

    public void setOstype(String ostype) {
        this.ostype = ostype;
    }

    /**
     * Uses the is-prefix because the field is a primitive boolean; all the other accessors here
     * use get.
     */
    public boolean isAlreadyExists() {
        return alreadyExists;
    }

    public void setAlreadyExists(boolean alreadyExists) {
        this.alreadyExists = alreadyExists;
    }

    /**
     * Returns the stored list itself, not a copy, so changes through it alter this volume.
     */
    public List<SnapMirrorDestination> getSecondaryVolumes() {
        return secondaryVolumes;
    }

    public void setSecondaryVolumes(List<SnapMirrorDestination> secondaryVolumes) {
        this.secondaryVolumes = secondaryVolumes;
    }
}
