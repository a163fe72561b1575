package com.draritra.cmp.connector.cloud.storage.block.component;

import org.apache.camel.Consumer;
import org.apache.camel.Processor;
import org.apache.camel.Producer;
import org.apache.camel.impl.DefaultEndpoint;

/**
 * Defines the endpoint to Block Storage
 *
 */
class BlockStorageEndpoint extends DefaultEndpoint {

    /**
     * Created once in the constructor and returned by every createProducer call, so all exchanges
     * through this endpoint share one producer instance.
     */
    private BlockStorageProducer fBlockStorageProducer;

    /**
     * Constructor for {@link BlockStorageEndpoint}.
     * @param uri
     * @param component
     */
    BlockStorageEndpoint(String uri, BlockStorageComponent component){
        super(uri, component);

        fBlockStorageProducer = new BlockStorageProducer(this);
    }

    /**
     * @return true means return always the same singleton instance of endpoint, no matter
     *         what parameters are passed in to <code>Endpoint.createEndpoint</code>.
     */
    public boolean isSingleton() {
        return true;
    }

    /**
     * Returns the {@link Producer} instance using <code>fBlockStorageProducer</code>
     * @return fBlockStorageProducer instance
     * @throws Exception
     */
    public Producer createProducer() throws Exception {
        return fBlockStorageProducer;
    }

    /**
     * Returns the {@link Consumer} instance. As we are only concerned with producer, this method
     * will throw Unsupported exception.
     * @param processor
     * @return
     */
    public Consumer createConsumer(Processor processor) {
        // Only the producer side exists, so any route that consumes from this endpoint fails as
        // soon as its consumer is created.
        throw new UnsupportedOperationException("Consumer not supported for BlockStorageEndpoint !");

    }
}
