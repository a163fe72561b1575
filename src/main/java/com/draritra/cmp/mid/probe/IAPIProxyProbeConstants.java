/*
 * Names the probe parameter keys, route header names and script include name that APIProxyProbe
 * uses to read inputs, write results and pass AWS credentials to routes.
 */
package com.draritra.cmp.mid.probe;

public interface IAPIProxyProbeConstants {
	String DYNAMIC_ROUTE = "dynamic_route";
	String DYNAMIC_ROUTE_ID = "dynamic_route_id";
	String DYNAMIC_ROUTE_DATA = "dynamic_route_data";
	String CREDENTIAL_ID = "credential_id";
	String SERVICE_ACCOUNT_ID = "service_account_id";
	String ENDPOINT_URL = "endpoint_url";
	String CHUNK_NUMBER = "chunk_number";
	String TOTAL_CHUNKS = "total_chunks";
	String PARAMETERS =  "parameters";
	String ROUTE_ERROR = "route_error";
	String ERROR_DETAIL = "error_detail";
	String TOPIC = "topic";
	String NAME = "name";
	String SOURCE = "source";
	String ECC_QUEUE = "ecc_queue";
	String ECC_SEQUENCE = "ecc:sequence";
	/**
	 * Used as a route header name, as a key in the override script's result and as the credential
	 * attribute name read for the session token.
	 */
	String AWS_SESSION_TOKEN = "aws_session_token";
	String AWS_IDENTITY = "Identity";
	String AWS_CREDENTIALS = "Credentials";
	String AWS_ACCESS_KEY = "access_key";
	String AWS_SECRET_KEY = "secret_key";
	String STS_OVERRIDE_SCRIPT = "STSTokenOverrideScript";
}
