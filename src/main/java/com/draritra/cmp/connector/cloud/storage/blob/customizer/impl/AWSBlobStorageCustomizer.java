/*
 * Adapts each blob storage operation from a Camel exchange to the AWS provider. Every method
 * passes the inbound header map unchanged to a new AWSBlobStorageProvider and stores the returned
 * DTO or list as the outbound body. Nothing is kept between calls, so each operation builds its
 * own provider and its own S3 connection. Provider exceptions propagate to the caller, and the
 * producer records them on the exchange as a fault.
 */
package com.draritra.cmp.connector.cloud.storage.blob.customizer.impl;

import com.draritra.cmp.connector.cloud.storage.blob.customizer.BlobStorageCustomizer;
import com.draritra.cmp.connector.cloud.storage.blob.provider.BlobStorageProvider;
import com.draritra.cmp.connector.cloud.storage.blob.provider.impl.AWSBlobStorageProvider;
import com.draritra.cmp.connector.dto.BlobStore;
import com.draritra.cmp.connector.dto.StorageContainer;

import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;

public class AWSBlobStorageCustomizer implements BlobStorageCustomizer {

    @Override
    public void listStorageContainers(Exchange exchange) throws Exception {
        // The provider takes its connection settings and the container and object names from this
        // header map; the message body is not read.
        Map<String, Object> map = exchange.getIn().getHeaders();

        BlobStorageProvider blobStorageProvider = new AWSBlobStorageProvider();
        List<StorageContainer> storageContainerList = blobStorageProvider.listStorageContainers(map);

        // Setting the out body replaces the in body. The producer copies the in headers onto the
        // out message after this method returns.
        exchange.getOut().setBody(storageContainerList);
    }

    @Override
    public void createContainer(Exchange exchange) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        BlobStorageProvider blobStorageProvider = new AWSBlobStorageProvider();
        StorageContainer container = blobStorageProvider.createContainer(map);

        exchange.getOut().setBody(container);
    }

    @Override
    public void deleteContainer(Exchange exchange) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        BlobStorageProvider blobStorageProvider = new AWSBlobStorageProvider();
        // A deleted container still comes back as a StorageContainer carrying its name and
        // location, so the caller can see what was removed.
        StorageContainer storageContainer = blobStorageProvider.deleteContainer(map);
        exchange.getOut().setBody(storageContainer);
    }

    @Override
    public void getObject(Exchange exchange) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();

        BlobStorageProvider blobStorageProvider = new AWSBlobStorageProvider();
        BlobStore blobStore = blobStorageProvider.getObject(map);

        // The returned BlobStore already holds the whole object content as a byte array, read by
        // the provider.
        exchange.getOut().setBody(blobStore);
    }

    @Override
    public void putObject(Exchange exchange) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();

        BlobStorageProvider blobStorageProvider = new AWSBlobStorageProvider();
        BlobStore blobStore = blobStorageProvider.putObject(map);

        exchange.getOut().setBody(blobStore);
    }

    @Override
    public void deleteObject(Exchange exchange) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();

        BlobStorageProvider blobStorageProvider = new AWSBlobStorageProvider();
        // The BlobStore for a deletion carries the names and location but no content.
        BlobStore blobStore = blobStorageProvider.deleteObject(map);

        exchange.getOut().setBody(blobStore);
    }

}
