package com.draritra.cmp.connector.cloud.loadbalancer.component;

/**
 * Unchecked, so providers and customizers can throw it without declaring it; the producer records it on the exchange.
 */
public class LoadBalancerException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	
	public LoadBalancerException() {
		super();
	}
	public LoadBalancerException(String message) {
		super(message);
	}
	public LoadBalancerException(String message, Throwable throwable) {
		super(message, throwable);
	}

}
