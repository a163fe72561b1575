package com.draritra.cmp.connector.util.vsphere;

/**
 * Checked exception for vSphere failures. Every constructor passes its message and cause unchanged
 * to Exception.
 */
public class VMwareException extends Exception {

	private static final long serialVersionUID = 1L;

    /**
     * Constructor: VMwareException
     */
    public VMwareException() {
        super();
    }

    /**
     * Constructor: VMwareException
     * 
     * @param message the exception message
     */
    public VMwareException(String message) {
        super(message);
    }

    /**
     * Constructor: VMwareException
     * 
     * @param cause the exception cause
     */
    public VMwareException(Throwable cause) {
        super(cause);
    }

    /**
     * Constructor: VMwareException
     * 
     * @param message the exception message
     * @param cause the exception cause
     */
    public VMwareException(String message, Throwable cause) {
        super(message, cause);
    }
}
