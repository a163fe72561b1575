package com.draritra.cmp.connector.cloud.storage.block.component;

import java.util.Map;

import org.apache.camel.Endpoint;
import org.apache.camel.impl.DefaultComponent;

/**
 * Apache Camel component for Block storage. {@link BlockStorageEndpoint} and {@link BlockStorageProducer} represent
 * the endpoint and producer respectively of BlockStorage.
 *
 */
public class BlockStorageComponent extends DefaultComponent {

    /**
     * Configure and create a new {@link BlockStorageEndpoint} with given configuration.
     * @param uri
     * @param remaining
     * @param parameters
     * @return
     * @throws Exception
     */
    @Override
    protected Endpoint createEndpoint(String uri, String remaining, Map<String, Object> parameters)
            throws Exception {
        // Every call builds a new endpoint, and each endpoint creates its own producer.
        Endpoint endpoint = new BlockStorageEndpoint(uri, this);

        // The URI options left in the map are applied as properties on the endpoint.
        setProperties(endpoint, parameters);

        return endpoint;
    }
}
