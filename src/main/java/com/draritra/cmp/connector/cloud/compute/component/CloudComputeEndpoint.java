/*
 * Producer-only endpoint that builds one CloudComputeProducer in its constructor and returns that
 * same instance from every createProducer call; asking for a consumer throws.
 */
package com.draritra.cmp.connector.cloud.compute.component;

import org.apache.camel.Consumer;
import org.apache.camel.Processor;
import org.apache.camel.Producer;
import org.apache.camel.impl.DefaultEndpoint;

public class CloudComputeEndpoint extends DefaultEndpoint {
	
	/**
	 * Built once per endpoint, so every route sending to this endpoint shares this producer and
	 * its thread pool.
	 */
	CloudComputeProducer fCloudComputeProducer;

	public CloudComputeEndpoint(String uri,CloudComputeComponent component) {
		super(uri,component);
		fCloudComputeProducer = new CloudComputeProducer(this);
	}
	
	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public Producer createProducer() throws Exception {
		return fCloudComputeProducer;
	}

	@Override
	public Consumer createConsumer(Processor processor) {
		throw new UnsupportedOperationException("Consumer not supported for CloudComputeEndpoint !");
	}

}
