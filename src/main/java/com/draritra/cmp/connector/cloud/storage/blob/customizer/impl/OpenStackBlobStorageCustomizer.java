/*
 * Connects Camel route steps to OpenStack blob storage. Each method takes the exchange's inbound
 * headers as its whole parameter map and passes them to a newly built
 * OpenStackBlobStorageProvider. The provider's return value is then put on the out message as the
 * body. No state is kept between calls, so the methods can run in any order, but every value a
 * call needs, such as names, content or connection settings, must already be present as a header.
 */
package com.draritra.cmp.connector.cloud.storage.blob.customizer.impl;

import com.draritra.cmp.connector.cloud.storage.blob.customizer.BlobStorageCustomizer;
import com.draritra.cmp.connector.cloud.storage.blob.provider.BlobStorageProvider;
import com.draritra.cmp.connector.cloud.storage.blob.provider.impl.OpenStackBlobStorageProvider;
import com.draritra.cmp.connector.dto.BlobStore;
import com.draritra.cmp.connector.dto.StorageContainer;

import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;

public class OpenStackBlobStorageCustomizer implements BlobStorageCustomizer {

    @Override
    public void listStorageContainers(Exchange exchange) throws Exception {
        Map<String, Object> metaData = exchange.getIn().getHeaders();
        // A new provider is created for each call, so nothing is shared between exchanges; the
        // provider's only field is a static logger.
        BlobStorageProvider blobStorageProvider = new OpenStackBlobStorageProvider();
        List<StorageContainer> storageContainerList = blobStorageProvider.listStorageContainers(metaData);
        // Exceptions from the provider propagate unchanged to Camel, so no out body is set when a
        // call fails.
        exchange.getOut().setBody(storageContainerList);
    }

    @Override
    public void createContainer(Exchange exchange) throws Exception {
        Map<String, Object> metaData = exchange.getIn().getHeaders();
        BlobStorageProvider blobStorageProvider = new OpenStackBlobStorageProvider();
        StorageContainer container = blobStorageProvider.createContainer(metaData);
        exchange.getOut().setBody(container);
    }

    @Override
    public void deleteContainer(Exchange exchange) throws Exception {
        Map<String, Object> metaData = exchange.getIn().getHeaders();
        BlobStorageProvider blobStorageProvider = new OpenStackBlobStorageProvider();
        StorageContainer storageContainer = blobStorageProvider.deleteContainer(metaData);
        exchange.getOut().setBody(storageContainer);
    }

    @Override
    public void getObject(Exchange exchange) throws Exception {
        Map<String, Object> metaData = exchange.getIn().getHeaders();
        BlobStorageProvider blobStorageProvider = new OpenStackBlobStorageProvider();
        // The body set here may be null when the provider finds no object with the requested name
        // in the container.
        BlobStore blobStore = blobStorageProvider.getObject(metaData);
        exchange.getOut().setBody(blobStore);
    }

    @Override
    public void putObject(Exchange exchange) throws Exception {
        Map<String, Object> metaData = exchange.getIn().getHeaders();
        BlobStorageProvider blobStorageProvider = new OpenStackBlobStorageProvider();
        BlobStore blobStore = blobStorageProvider.putObject(metaData);
        exchange.getOut().setBody(blobStore);
    }

    @Override
    public void deleteObject(Exchange exchange) throws Exception {
        Map<String, Object> metaData = exchange.getIn().getHeaders();
        BlobStorageProvider blobStorageProvider = new OpenStackBlobStorageProvider();
        BlobStore blobStore = blobStorageProvider.deleteObject(metaData);
        exchange.getOut().setBody(blobStore);
    }
}
