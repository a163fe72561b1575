package com.draritra.cmp.connector.cloud.storage.blob.customizer;

import org.apache.camel.Exchange;

/**
 * Each method handles one operation for one exchange. The AWS implementation passes the In headers
 * to a provider and sets the provider's result as the Out body.
 */
public interface BlobStorageCustomizer {

    /**
     * Gets the list of all the containers from all the tenants owner by the provider
     *
     * @param exchange
     * @throws Exception
     */
    void listStorageContainers(Exchange exchange) throws Exception;

    void createContainer(Exchange exchange) throws Exception;

    void deleteContainer(Exchange exchange) throws Exception;

    /**
     * Gets the blob from the given path Extra metadata is also added to the object
     *
     * @param exchange
     * @throws Exception
     */
    void getObject(Exchange exchange) throws Exception;

    /**
     * Put the Item in the specified location with the given meta-data
     *
     * @param exchange
     * @throws Exception
     */
    void putObject(Exchange exchange) throws Exception;

    /**
     * Deletes the blob from the given path
     *
     * @param exchange
     * @throws Exception
     */
    void deleteObject(Exchange exchange) throws Exception;

}
