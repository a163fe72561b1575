package com.draritra.cmp.connector.cloud.ipam.component;

import java.util.Map;

import org.apache.camel.Endpoint;
import org.apache.camel.impl.DefaultComponent;

/**
 * Represents the component that manages {@link IPAMEndpoint}.
 */
public class IPAMComponent extends DefaultComponent {
	/* ***********************************************************************************************************************
	 * APIs (Camel Component Lifecycle Methods)
	 **************************************************************************************************************************/

	/*
	 * (non-Javadoc) {@inheritDoc}
	 * 
	 * @see org.apache.camel.impl.DefaultComponent#createEndpoint(java. lang.String, java.lang.String, java.util.Map)
	 */
	@Override
	protected Endpoint createEndpoint(final String uri, final String remaining, final Map<String, Object> parameters)
			throws Exception {
		// The remaining part of the URI is ignored. Only the URI parameters are applied, as
		// properties, and only after the endpoint has been built.
		final Endpoint endpoint = new IPAMEndpoint(uri, this);
		setProperties(endpoint, parameters);
		return endpoint;
	}
}
