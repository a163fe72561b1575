package com.draritra.cmp.connector.cloud.script.component;

/**
 * Unchecked, so endpoints can throw it from createConsumer. Not javax.script.ScriptException.
 */
public class ScriptException extends RuntimeException {
	
	private static final long serialVersionUID = 1L;
	
	public ScriptException() {
		super();
	}
	public ScriptException(String message) {
		super(message);
	}
	public ScriptException(String message, Throwable throwable) {
		super(message, throwable);
	}

}
