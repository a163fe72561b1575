package com.draritra.cmp.connector.cloud.nodeaccess.component;

/**
 * Customized runtime exception class which allows to send custom error messages
 * 
 */
public class NodeAccessException extends RuntimeException{
	public NodeAccessException() {

	}

	public NodeAccessException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying cause along with the custom message.
	 */
	public NodeAccessException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
