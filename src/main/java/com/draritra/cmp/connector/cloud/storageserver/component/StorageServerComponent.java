/*
 * Camel component that turns each storage server endpoint URI into a StorageServerEndpoint.
 */
package com.draritra.cmp.connector.cloud.storageserver.component;

import java.util.Map;

import org.apache.camel.Endpoint;
import org.apache.camel.impl.DefaultComponent;

public class StorageServerComponent extends DefaultComponent {

	@Override
	protected Endpoint createEndpoint(String uri, String remaining, Map<String, Object> parameters) throws Exception {
		StorageServerEndpoint endpoint = new StorageServerEndpoint(uri, this);
		// Copies the URI query parameters onto endpoint properties; the remaining path is ignored.
		setProperties(endpoint, parameters);
		return endpoint;
	}
}
