/*
 * An unchecked exception with an optional message and cause, so it can be thrown without being
 * declared.
 */
package com.draritra.cmp.connector.util;

public class AWSRestAPIException extends RuntimeException {

    private static final long serialVersionUID = -2202977762930054294L;

    public AWSRestAPIException() {
    }

    public AWSRestAPIException(String message) {
        super(message);
    }

    public AWSRestAPIException(String message, Throwable cause) {
        super(message, cause);
    }

}
