/*
 * Camel endpoint for blob storage that can only send, never receive. Every createProducer call
 * returns the single producer built in the constructor, and createConsumer always throws
 * UnsupportedOperationException.
 */
package com.draritra.cmp.connector.cloud.storage.blob.component;

import org.apache.camel.Component;
import org.apache.camel.Consumer;
import org.apache.camel.Processor;
import org.apache.camel.Producer;
import org.apache.camel.impl.DefaultEndpoint;

/**
 * Base endpoint for Blob Store
 */
public class BlobStorageEndpoint extends DefaultEndpoint {

    // We can probably use the same producer for all the endpoints
    private BlobStorageProducer fBlobStoreProducer;

    public BlobStorageEndpoint(String endpointUri, Component component) {
        super(endpointUri, component);

        // The producer is built once per endpoint, so every route that sends to this endpoint
        // instance is handed the same producer object.
        fBlobStoreProducer = new BlobStorageProducer(this);
    }

    @Override
    public Producer createProducer() throws Exception {
        return fBlobStoreProducer;
    }

    @Override
    public Consumer createConsumer(Processor processor) {
        throw new UnsupportedOperationException("Consumer not supported for BlobStorageEndpoint!");
    }

    @Override
    public boolean isSingleton() {
        return false;
    }

}
