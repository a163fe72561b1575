/*
 * Endpoint that serves only as a producer target: it builds one StorageServerProducer when it is
 * constructed and returns that same instance on every createProducer call.
 */
package com.draritra.cmp.connector.cloud.storageserver.component;

import org.apache.camel.Consumer;
import org.apache.camel.Processor;
import org.apache.camel.Producer;
import org.apache.camel.impl.DefaultEndpoint;

@SuppressWarnings("deprecation")
class StorageServerEndpoint extends DefaultEndpoint {
	
	private StorageServerProducer fStorageServerProducer;
	StorageServerEndpoint(String endpointUri, StorageServerComponent component) {
		super(endpointUri, component);
		this.fStorageServerProducer = new StorageServerProducer(this);
	}
	
	public boolean isSingleton() {
		return true;
	}

	@Override
	public Producer createProducer() throws Exception {
		return fStorageServerProducer;
	}
	
	/**
	 * Routes can only send to this endpoint; using it as a from source fails here.
	 */
	public Consumer createConsumer(Processor processor) {
		throw new UnsupportedOperationException("Consumer not supported for StorageServerEndpoint !");
	}
}
