/*
 * Singleton endpoint for Groovy scripts that offers producers only; asking for a consumer throws
 * ScriptException.
 */
package com.draritra.cmp.connector.cloud.script.groovy;

import com.draritra.cmp.connector.cloud.script.component.ScriptComponent;
import com.draritra.cmp.connector.cloud.script.component.ScriptEndpoint;
import com.draritra.cmp.connector.cloud.script.component.ScriptException;

import org.apache.camel.Consumer;
import org.apache.camel.Processor;
import org.apache.camel.Producer;

public class GroovyEndpoint extends ScriptEndpoint{

	/**
	 * Built once with the endpoint and returned by every createProducer call, so all users of this
	 * endpoint share one producer instance.
	 */
	private GroovyProducer groovyProducer = new GroovyProducer(this);
	
	public GroovyEndpoint(String uri, ScriptComponent scriptComponent) {
		super(uri, scriptComponent);
	}

	@Override
	public Producer createProducer() throws Exception {
		return groovyProducer;
	}

	@Override
	public Consumer createConsumer(Processor processor) throws Exception {
		throw new ScriptException("Consumer not supported for GroovyEndpoint");
	}

}
