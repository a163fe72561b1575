/*
 * Holder whose values are all set once through the constructor; with no setters, a container's
 * name, location, creation date, state and object list can't be replaced afterwards. The Date and
 * the list are stored as given and returned as is, so a caller holding either can still change its
 * contents and so change what this container reports.
 */
package com.draritra.cmp.connector.dto;

import java.util.Date;
import java.util.List;

/**
 * A blob storage container (S3 bucket, Swift container) with the objects listed in it.
 */
public class StorageContainer {

    private String storageContainerName;
    private String location;
    private Date creationDate;
    private String state;
    private List<BlobStore> blobStores;

    public StorageContainer(String storageContainerName, String location, Date creationDate, String state,
            List<BlobStore> blobStores) {
        this.storageContainerName = storageContainerName;
        this.location = location;
        this.creationDate = creationDate;
        this.state = state;
        this.blobStores = blobStores;
    }

    public String getStorageContainerName() {
        return storageContainerName;
    }

    public String getLocation() {
        return location;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getState() {
        return state;
    }

    public List<BlobStore> getBlobStores() {
        return blobStores;
    }
}
