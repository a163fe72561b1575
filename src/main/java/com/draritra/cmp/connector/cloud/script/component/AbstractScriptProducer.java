/*
 * Shared base for the script producers: executeCommand evaluates script text in a javax.script
 * engine, optionally installs the given map as engine-scope bindings first, and wraps the result
 * in a one-element list. Blank script text skips evaluation and yields an empty list.
 */
package com.draritra.cmp.connector.cloud.script.component;

import com.draritra.cmp.connector.util.model.ExecutionResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.SimpleBindings;

import org.apache.camel.impl.DefaultProducer;
import org.apache.commons.lang3.StringUtils;

public abstract class AbstractScriptProducer extends DefaultProducer {
	
	protected final String LOCALHOST = "localhost";

	public AbstractScriptProducer(ScriptEndpoint scriptEndpoint) {
		super(scriptEndpoint);
	}
	
	protected List<ExecutionResponse> executeCommand(ScriptEngine scriptEngine, String scriptContent, Map<String, Object> bindings)throws Exception {
		ExecutionResponse scriptOutput = null;
		List<ExecutionResponse> outputs = new ArrayList<ExecutionResponse>();
		
		if (StringUtils.isNotBlank(scriptContent)) {
			Object evaluatedResponse = null;
			// Null or empty bindings leave the engine's current engine-scope bindings in place
			// rather than replacing them with an empty set.
			if (bindings != null && bindings.size() != 0) {
				scriptEngine.setBindings(new SimpleBindings(bindings), ScriptContext.ENGINE_SCOPE);
			}
			evaluatedResponse = scriptEngine.eval(scriptContent);

			// After eval, the top-level variable named response is read from the engine scope; it
			// is null when the script never set it.
			Object response = scriptEngine.get("response");
			scriptOutput = new ExecutionResponse(LOCALHOST, Objects.toString(evaluatedResponse, null), null, "0", response);
		}
		
		if (scriptOutput != null) {
			outputs.add(scriptOutput);
		}
		
		return outputs;
	}

	
}
