/*
 * Unchecked exception for configuration management failures; CfgMgmtProducer raises it for an
 * unrecognised operation and then records it on the exchange.
 */
package com.draritra.cmp.connector.cloud.cfgmgmt.component;

public class CfgMgmtException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public CfgMgmtException() {
        super();
    }

    public CfgMgmtException(String message) {
        super(message);
    }

    public CfgMgmtException(String message, Throwable throwable) {
        super(message, throwable);
    }
        
}
