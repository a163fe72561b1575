/*
 * Producer-only Camel endpoint: it creates one CloudNetworkProducer in its constructor and hands
 * that same instance back from every createProducer call, while createConsumer always throws.
 */
package com.draritra.cmp.connector.cloud.network.component;

import org.apache.camel.Consumer;
import org.apache.camel.Processor;
import org.apache.camel.Producer;
import org.apache.camel.impl.DefaultEndpoint;

/**
 * Represents a CloudNetwork endpoint.
 */
class CloudNetworkEndpoint extends DefaultEndpoint {
	private CloudNetworkProducer fCloudNetworkProducer;

	CloudNetworkEndpoint(String uri, CloudNetworkComponent component) {
		super(uri, component);
		// The producer is built eagerly, so all exchanges through this endpoint share one producer
		// and its thread pool.
		fCloudNetworkProducer = new CloudNetworkProducer(this);
	}

	public boolean isSingleton() {
		return true;
	}

	public Producer createProducer() throws Exception {
		return fCloudNetworkProducer;
	}

	public Consumer createConsumer(Processor processor) {
		throw new UnsupportedOperationException(
			"Consumer not supported for CloudNetworkEndpoint !");
	}
}
