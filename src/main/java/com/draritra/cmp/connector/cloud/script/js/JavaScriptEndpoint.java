/*
 * Singleton endpoint for JavaScript, the fallback engine of ScriptComponent, that offers producers
 * only; asking for a consumer throws ScriptException.
 */
package com.draritra.cmp.connector.cloud.script.js;

import com.draritra.cmp.connector.cloud.script.component.ScriptComponent;
import com.draritra.cmp.connector.cloud.script.component.ScriptEndpoint;
import com.draritra.cmp.connector.cloud.script.component.ScriptException;

import org.apache.camel.Consumer;
import org.apache.camel.Processor;
import org.apache.camel.Producer;

public class JavaScriptEndpoint extends ScriptEndpoint{
	
	/**
	 * Built once with the endpoint and returned by every createProducer call, so all users share
	 * one producer.
	 */
	private JavaScriptProducer jsProducer = new JavaScriptProducer(this);

	public JavaScriptEndpoint(String uri, ScriptComponent scriptComponent) {
		super(uri, scriptComponent);
	}

	@Override
	public Producer createProducer() throws Exception {
		return jsProducer;
	}

	@Override
	public Consumer createConsumer(Processor processor) throws Exception {
		throw new ScriptException("Consumer not supported for JavaScriptEndpoint");
	}

}
