package com.draritra.cmp.connector.cloud.script.component;

import org.apache.camel.impl.DefaultEndpoint;

/**
 * Base endpoint class for the script engine endpoints
 */
public abstract class ScriptEndpoint extends DefaultEndpoint {

	public ScriptEndpoint(String uri, ScriptComponent scriptComponent) {
		super(uri, scriptComponent);
	}

	public boolean isSingleton() {
		return true;
	}

}
