/*
 * Labels a caller-supplied commons-httpclient HttpMethod with the DELETE verb through ApiMethod.
 */
package com.draritra.cmp.connector.cloud.cfgmgmt.util.method;

import org.apache.commons.httpclient.HttpMethod;

public class Delete extends ApiMethod {

	public Delete(HttpMethod method) {
		super("DELETE");
		super.method = method;
	}
}
