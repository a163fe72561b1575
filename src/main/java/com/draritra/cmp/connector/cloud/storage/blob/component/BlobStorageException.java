package com.draritra.cmp.connector.cloud.storage.blob.component;

/**
 * Unchecked, so providers can throw it without declaring it; the producer records it on the exchange.
 */
public class BlobStorageException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	
	public BlobStorageException() {
		super();
	}
	public BlobStorageException(String message) {
		super(message);
	}
	public BlobStorageException(String message, Throwable throwable) {
		super(message, throwable);
	}

}
