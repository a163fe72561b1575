/*
 * Singleton endpoint for PowerShell scripts that offers producers only; asking for a consumer
 * throws ScriptException.
 */
package com.draritra.cmp.connector.cloud.script.powershell;

import com.draritra.cmp.connector.cloud.script.component.ScriptComponent;
import com.draritra.cmp.connector.cloud.script.component.ScriptEndpoint;
import com.draritra.cmp.connector.cloud.script.component.ScriptException;

import org.apache.camel.Consumer;
import org.apache.camel.Processor;
import org.apache.camel.Producer;

public class PowershellEndpoint extends ScriptEndpoint {

	/**
	 * Built once with the endpoint and shared by every createProducer call.
	 */
	private PowershellProducer powershellProducer = new PowershellProducer(this);

	public PowershellEndpoint(String uri, ScriptComponent scriptComponent) {
		super(uri, scriptComponent);
	}

	@Override
	public Producer createProducer() throws Exception {
		return powershellProducer;
	}

	@Override
	public Consumer createConsumer(Processor processor) throws Exception {
		throw new ScriptException("Consumer not supported for PowershellEndpoint");
	}
}
