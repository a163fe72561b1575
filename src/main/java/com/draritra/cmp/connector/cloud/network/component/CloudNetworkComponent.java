/*
 * Camel component that builds a CloudNetworkEndpoint for any URI, ignoring the remaining path, and
 * applies the URI parameters to it as bean properties.
 */
package com.draritra.cmp.connector.cloud.network.component;

import java.util.Map;

import org.apache.camel.Endpoint;
import org.apache.camel.impl.DefaultComponent;

public class CloudNetworkComponent extends DefaultComponent {

	protected Endpoint createEndpoint(String uri, String remaining,
			Map<String, Object> parameters) throws Exception {
		Endpoint endpoint = new CloudNetworkEndpoint(uri, this);
		setProperties(endpoint, parameters);
		return endpoint;
	}
}
