package com.draritra.cmp.connector.cloud.storage.blob.component;

import java.util.Map;

import org.apache.camel.Endpoint;
import org.apache.camel.impl.DefaultComponent;

public class BlobStorageComponent extends DefaultComponent {

    public BlobStorageComponent() {
    }

    /**
     * Create a blobstore endpoint
     *
     * @param uri        endpoint URI
     * @param remaining  remaining portion of the URI after parameters and context path are removed
     * @param parameters parameters of the URI
     * @return an {@link BlobStorageEndpoint}
     * @throws Exception if fail to parse the URL for blobstore component
     */
    protected Endpoint createEndpoint(String uri, String remaining, Map<String, Object> parameters) throws Exception {
        // Each URI builds a new endpoint, and with it a new producer. URI parameters are then set
        // as properties on that endpoint.
        Endpoint endpoint = new BlobStorageEndpoint(uri, this);
        setProperties(endpoint, parameters);
        return endpoint;
    }
}
