/*
 * Camel component that builds a CfgMgmtEndpoint for each URI it resolves and applies that URI's
 * query parameters to the endpoint as bean properties.
 */
package com.draritra.cmp.connector.cloud.cfgmgmt.component;

import java.util.Map;

import org.apache.camel.Endpoint;
import org.apache.camel.impl.DefaultComponent;

public class CfgMgmtComponent extends DefaultComponent {

	/**
	 *  Create the CfgMgmtEndpoint which is responsible for initialization of CfgMgmtProducer
	 */
	@Override
	protected Endpoint createEndpoint(String uri, String remaining, Map<String, Object> parameters) throws Exception {
		Endpoint endpoint = new CfgMgmtEndpoint(uri, this);
		setProperties(endpoint, parameters);
		return endpoint;
	}

}
