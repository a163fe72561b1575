/*
 * Unchecked exception that CloudComputeProducer stores on the exchange when no customizer fits the
 * provider or the operation is unknown.
 */
package com.draritra.cmp.connector.cloud.compute.component;

public class CloudComputeException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	
	public CloudComputeException() {
		super();
	}
	public CloudComputeException(String message) {
		super(message);
	}
	public CloudComputeException(String message, Throwable throwable) {
		super(message, throwable);
	}

}
