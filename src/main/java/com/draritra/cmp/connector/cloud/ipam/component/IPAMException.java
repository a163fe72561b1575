/*
 * Unchecked exception that IPAMProducer throws or records on the exchange when no customizer
 * matches the provider or the operation is unknown.
 */
package com.draritra.cmp.connector.cloud.ipam.component;

public class IPAMException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IPAMException() {
		super();
	}

	public IPAMException(String message) {
		super(message);
	}

	public IPAMException(String message, Throwable cause) {
		super(message, cause);
	}
}
