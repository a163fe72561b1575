package com.draritra.cmp.connector.cloud.storage.blob.provider;

import com.draritra.cmp.connector.dto.BlobStore;
import com.draritra.cmp.connector.dto.StorageContainer;

import java.util.List;
import java.util.Map;

/**
 * Each method takes all its inputs, including what the connection needs, from the header map. The
 * AWS implementation throws rather than returning null when no connection is made or a named
 * container does not exist.
 */
public interface BlobStorageProvider {

    /**
     * Gets the list of all the containers from all the tenants owner by the provider
     *
     * @param metadata The map containing all the headers and their corresponding values
     * @return
     * @throws Exception
     */
    List<StorageContainer> listStorageContainers(Map<String, Object> metadata) throws Exception;

    /**
     * The returned container carries the name actually created, which may differ from the one
     * requested.
     */
    StorageContainer createContainer(Map<String, Object> metadata) throws Exception;

    StorageContainer deleteContainer(Map<String, Object> metadata) throws Exception;

    /**
     * Gets the blob from the given path Extra metadata is also added to the object
     *
     * @param metadata The map containing all the headers and their corresponding values
     * @return
     * @throws Exception
     */
    BlobStore getObject(Map<String, Object> metadata) throws Exception;

    /**
     * Deletes the blob at the specified path.
     *
     * @param metadata The map containing all the headers and their corresponding values
     * @return
     * @throws Exception
     */
    BlobStore deleteObject(Map<String, Object> metadata) throws Exception;

    /**
     * Puts the blob to the path
     *
     * @param metadata The map containing all the headers and their corresponding values
     * @return
     * @throws Exception
     */
    BlobStore putObject(Map<String, Object> metadata) throws Exception;

}
