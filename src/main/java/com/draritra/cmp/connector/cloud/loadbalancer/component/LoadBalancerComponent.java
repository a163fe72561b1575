/*
 * Camel component that creates a LoadBalancerEndpoint for each endpoint URI and applies the URI
 * parameters to it as bean properties.
 */
package com.draritra.cmp.connector.cloud.loadbalancer.component;

import java.util.Map;

import org.apache.camel.Endpoint;
import org.apache.camel.impl.DefaultComponent;

public class LoadBalancerComponent extends DefaultComponent {

	@Override
	protected Endpoint createEndpoint(final String uri, final String remaining,
			final Map<String, Object> parameters) throws Exception {

		final Endpoint endpoint = new LoadBalancerEndpoint(uri, this);
		// Runs after construction, so the endpoint's properties are set before Camel starts using
		// it.
		setProperties(endpoint, parameters);
		return endpoint;
		
		
	}

}
