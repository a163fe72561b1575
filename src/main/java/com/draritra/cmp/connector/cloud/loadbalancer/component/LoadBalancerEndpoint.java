/*
 * Producer-only Camel endpoint. Every createProducer call returns the one LoadBalancerProducer
 * built with the endpoint, and any attempt to consume from it throws.
 */
package com.draritra.cmp.connector.cloud.loadbalancer.component;

import org.apache.camel.Consumer;
import org.apache.camel.Processor;
import org.apache.camel.Producer;
import org.apache.camel.impl.DefaultEndpoint;

class LoadBalancerEndpoint extends DefaultEndpoint {

	/**
	 * Created during field initialisation, so this producer exists before the constructor body
	 * runs and is shared by all callers.
	 */
	private LoadBalancerProducer fLoadBalancerProducer = new LoadBalancerProducer(
			this);

	LoadBalancerEndpoint(String uri, LoadBalancerComponent component) {
		super(uri, component);
	}

	@Override
	public boolean isSingleton() {
		return true;
	}

	@Override
	public Producer createProducer() throws Exception {
		return fLoadBalancerProducer;
	}

	@Override
	public Consumer createConsumer(Processor processor) {

		// Thrown whenever a route tries to use this endpoint as a source.
		throw new UnsupportedOperationException(
				"Consumer not supported for LoadBalancerEndpoint !");

	}

}
