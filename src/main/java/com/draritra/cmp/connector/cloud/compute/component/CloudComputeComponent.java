/*
 * Camel component that makes a new CloudComputeEndpoint for each URI it is asked to resolve and
 * applies the URI's remaining parameters to it as properties.
 */
package com.draritra.cmp.connector.cloud.compute.component;

import java.util.Map;

import org.apache.camel.Endpoint;
import org.apache.camel.impl.DefaultComponent;

/**
 *   Custom component for Cloud {provider} Service.
 */
public class CloudComputeComponent extends DefaultComponent {
	protected Endpoint createEndpoint(String uri, String remaining, Map<String, Object> parameters) throws Exception {
		CloudComputeEndpoint endpoint = new CloudComputeEndpoint(uri, this);
		setProperties(endpoint, parameters);
		return endpoint;
	}
}
