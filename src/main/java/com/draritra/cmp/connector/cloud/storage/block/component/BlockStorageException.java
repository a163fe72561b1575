package com.draritra.cmp.connector.cloud.storage.block.component;

/**
 * Unchecked, so providers can throw it without declaring it; the producer records it on the exchange.
 */
public class BlockStorageException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	
	public BlockStorageException() {
		super();
	}
	public BlockStorageException(String message) {
		super(message);
	}
	public BlockStorageException(String message, Throwable throwable) {
		super(message, throwable);
	}

}
