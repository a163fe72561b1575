/*
 * Holds one stored object's name and container with either its content or its listing metadata.
 * The constructor taking bytes fills content, redirectLocation and location; the one taking a Date
 * fills lastModified, location, size and blobStoreHash. Each leaves the other group's fields null
 * or zero.
 */
package com.draritra.cmp.connector.dto;

import java.util.Date;

/**
 * A blob storage object (S3 object, Swift object).
 */
public class BlobStore {

    private String blobStoreName;
    private String storageContainerName;
    /**
     * The array is stored and returned by reference, not copied, so writing into the array from
     * getBlobStoreContent changes this object's content.
     */
    private byte[] blobStoreContent;
    /**
     * The hash is only stored; nothing here computes it from blobStoreContent or checks that the
     * two agree.
     */
    private String blobStoreHash;
    private Date lastModified;
    private String redirectLocation;
    private String location;
    /**
     * size is a primitive, so an object built by the no-arg or bytes constructor reports 0 rather
     * than unknown.
     */
    private long size;

    public BlobStore() {
    }

    public BlobStore(String blobStoreName, String storageContainerName, byte[] blobStoreContent,
            String redirectLocation, String location) {
        this.blobStoreName = blobStoreName;
        this.storageContainerName = storageContainerName;
        this.blobStoreContent = blobStoreContent;
        this.redirectLocation = redirectLocation;
        this.location = location;
    }

    public BlobStore(String blobStoreName, String storageContainerName, Date lastModified, String location,
            long size, String blobStoreHash) {
        this.blobStoreName = blobStoreName;
        this.storageContainerName = storageContainerName;
        this.lastModified = lastModified;
        this.location = location;
        this.size = size;
        this.blobStoreHash = blobStoreHash;
    }

    public String getBlobStoreName() {
        return blobStoreName;
    }

    public void setBlobStoreName(String blobStoreName) {
        this.blobStoreName = blobStoreName;
    }

    public String getStorageContainerName() {
        return storageContainerName;
    }

    public void setStorageContainerName(String storageContainerName) {
        this.storageContainerName = storageContainerName;
    }

    public byte[] getBlobStoreContent() {
        return blobStoreContent;
    }

    public void setBlobStoreContent(byte[] blobStoreContent) {
        this.blobStoreContent = blobStoreContent;
    }

    public String getBlobStoreHash() {
        return blobStoreHash;
    }

    public void setBlobStoreHash(String blobStoreHash) {
        this.blobStoreHash = blobStoreHash;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    /**
     * redirectLocation, location and size have getters but no setters, so only the constructors
     * can set them.
     */
    public String getRedirectLocation() {
        return redirectLocation;
    }

    public String getLocation() {
        return location;
    }

    public long getSize() {
        return size;
    }
}
