/*
 * Send-only Camel endpoint. It reports itself as a singleton and hands out one producer built with
 * the endpoint, while asking for a consumer throws UnsupportedOperationException.
 */
package com.draritra.cmp.connector.cloud.nodeaccess.component;

import org.apache.camel.Consumer;
import org.apache.camel.Processor;
import org.apache.camel.Producer;
import org.apache.camel.impl.DefaultEndpoint;

/**
 * Creates and returns producer
 */
public class NodeAccessEndpoint extends DefaultEndpoint {
	/**
	 * Built once with the endpoint, so every createProducer call returns this same instance.
	 */
	NodeAccessProducer fNodeAccessProducer = new NodeAccessProducer(this);
	public NodeAccessEndpoint(String uri, NodeAccessComponent component) {
		super(uri, component);
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public Producer createProducer() throws Exception {
		return fNodeAccessProducer;
	}

	@Override
	public Consumer createConsumer(Processor processor) {
		throw new UnsupportedOperationException(
				"Consumer not supported for NodeAccessEndpoint !");
	}
}
