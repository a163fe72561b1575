/*
 * Like Delete, but labels the wrapped HttpMethod with the GET verb.
 */
package com.draritra.cmp.connector.cloud.cfgmgmt.util.method;

import org.apache.commons.httpclient.HttpMethod;

public class Get extends ApiMethod {

	public Get(HttpMethod method) {
		super("GET");
		super.method = method;
	}
}
