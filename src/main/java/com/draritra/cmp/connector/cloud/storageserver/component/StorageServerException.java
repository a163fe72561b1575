/*
 * Unchecked exception that the producer records on the exchange for unsupported operations or
 * providers.
 */
package com.draritra.cmp.connector.cloud.storageserver.component;

/**
 * Generic StorageServer Exception.
 */
 class StorageServerException extends RuntimeException {
     public StorageServerException() { super(); }

     StorageServerException(String message) { super(message); }

     public StorageServerException(String message, Throwable cause) { super(message, cause); }
}
