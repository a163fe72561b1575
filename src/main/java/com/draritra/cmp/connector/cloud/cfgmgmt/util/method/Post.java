/*
 * Wraps a commons-httpclient POST method so ApiMethod signs it with the verb POST; body keeps the
 * text for the content hash and attaches it as a UTF-8 JSON entity.
 */
package com.draritra.cmp.connector.cloud.cfgmgmt.util.method;

import java.io.UnsupportedEncodingException;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.methods.EntityEnclosingMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;

public class Post extends ApiMethod {

	public Post(HttpMethod method) {
		super("POST");
		super.method = method;
	}

	/**
	 * Sends the JSON text as the request body.
	 */
	public Post body(String body) throws UnsupportedEncodingException {
		// Call body before execute. The method passed in must be an EntityEnclosingMethod, or the
		// cast fails.
		super.body = body;
		((EntityEnclosingMethod) method).setRequestEntity(new StringRequestEntity(body, "application/json", "UTF-8"));
		return this;
	}
}
