/*
 * Camel component that builds a NodeAccessEndpoint for every URI, ignoring the URI remainder and
 * applying the URI query parameters as endpoint properties.
 */
package com.draritra.cmp.connector.cloud.nodeaccess.component;

import java.util.Map;

import org.apache.camel.Endpoint;
import org.apache.camel.impl.DefaultComponent;

/**
 * Creates Apache Camel endpoint
 */
public class NodeAccessComponent extends DefaultComponent {
	@Override
	protected Endpoint createEndpoint(String uri, String remaining,
			Map<String, Object> parameters) throws Exception {
		Endpoint endpoint = new NodeAccessEndpoint(uri, this);
		setProperties(endpoint, parameters);
		return endpoint;
	}
}
