package com.draritra.cmp.connector.cloud.ipam.component;

import org.apache.camel.Consumer;
import org.apache.camel.Processor;
import org.apache.camel.Producer;
import org.apache.camel.impl.DefaultEndpoint;

/**
 * Defines the endpoint that handles ipam exchanges.
 */
class IPAMEndpoint extends DefaultEndpoint {
	/**
	 * One producer is built per endpoint and returned from every createProducer call, so every
	 * caller of this endpoint shares it.
	 */
	private IPAMProducer fIPAMProducer;

	/**
	 * Creates an instance of {@link IPAMEndpoint}.
	 * 
	 * @param endpointUri
	 *            {@inheritDoc}
	 * @param component
	 *            The associated component
	 */

	IPAMEndpoint(final String endpointUri, final IPAMComponent component) {
		super(endpointUri, component);
		this.fIPAMProducer = new IPAMProducer(this);
	}

	/*
	 * (non-Javadoc) {@inheritDoc}
	 * 
	 * @see org.apache.camel.Endpoint#createProducer()
	 */
	@Override
	public Producer createProducer() throws Exception {
		return this.fIPAMProducer;
	}

	/*
	 * (non-Javadoc) {@inheritDoc}
	 * 
	 * @see org.apache.camel.Endpoint#createConsumer(org.apache.camel. Processor)
	 */
	@Override
	public Consumer createConsumer(final Processor processor) throws Exception {
		// Send-only: an IPAM endpoint can be used only as a route target, never as a source.
		throw new UnsupportedOperationException("Consumer not supported for IPAMEndpoint !");
	}

	/*
	 * (non-Javadoc) {@inheritDoc}
	 * 
	 * @see org.apache.camel.Endpoint#isSingleton()
	 */
	@Override
	public boolean isSingleton() {
		// Reported as a singleton, which matches the single shared producer.
		return true;
	}
}
