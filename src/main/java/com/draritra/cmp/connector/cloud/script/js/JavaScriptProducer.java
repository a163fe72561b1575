/*
 * Runs a script include named by the ScriptName header through MIDScript and exposes the filtered
 * headers to it as globals. A successful evaluation becomes one ExecutionResponse in the out body.
 * Evaluation errors and thrown exceptions are both reported through the exception and the fault
 * flag.
 */
package com.draritra.cmp.connector.cloud.script.js;

import com.service_now.mid.script.MIDScript;
import com.service_now.mid.script.MIDScriptIncludes;
import com.service_now.mid.script.MIDScriptType;
import com.draritra.cmp.connector.cloud.script.component.AbstractScriptProducer;
import com.draritra.cmp.connector.cloud.script.component.ScriptConstants;
import com.draritra.cmp.connector.cloud.script.component.ScriptEndpoint;
import com.draritra.cmp.connector.cloud.script.util.ScriptUtil;
import com.draritra.cmp.connector.util.HeaderUtil;
import com.draritra.cmp.connector.util.model.ExecutionResponse;

import java.util.Map;

import org.apache.camel.CamelExchangeException;
import org.apache.camel.Exchange;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavaScriptProducer extends AbstractScriptProducer {
	
	private final transient Logger log = LoggerFactory.getLogger(JavaScriptProducer.class);

	public JavaScriptProducer(ScriptEndpoint scriptEndpoint) {
		super(scriptEndpoint);
	}
	
	@Override
	public JavaScriptEndpoint getEndpoint() {
		return (JavaScriptEndpoint) super.getEndpoint();
	}
	
	@Override
	public void process(Exchange exchange) throws Exception {
		try {
			String scriptName = HeaderUtil.getHeaderValue(exchange, ScriptConstants.SCRIPT_NAME);	
			if (StringUtils.isBlank(scriptName)) {
				throw new CamelExchangeException("Script name was not provided", exchange);
			}
			ExecutionResponse scriptOutput = null;
			
			// The script text is looked up by name with MIDScriptIncludes, not read from a
			// resolved file path as the Groovy producer does.
			String script = new MIDScriptIncludes().getScriptInclude(scriptName);
			Map<String, Object> parameterMap = ScriptUtil.extractFilteredParameters(exchange.getIn().getHeaders());

			
			// A blank or missing include skips evaluation without a fault, so the out body ends up
			// null.
			if (StringUtils.isNotBlank(script)) {
				MIDScript midScript = new MIDScript(MIDScriptType.AD_HOC, scriptName, script);
				midScript.setGlobal("parameters", parameterMap);
				// The same filtered map is bound under both names, so a script may read its inputs
				// as parameters or as headers.
				midScript.setGlobal("headers", parameterMap);
				
				Object response = midScript.evaluate();
				// Evaluation errors are signalled by this flag rather than thrown, so they must be
				// checked here; getLogMessage supplies the text for the exception.
				if (midScript.isEvaluateError()) {
					log.error("Error executing script: {}", midScript.getLogMessage());
					RuntimeException scriptException = new RuntimeException(
							"Failed to execute API - " + midScript.getLogMessage());
					exchange.setException(scriptException);
					exchange.getOut().setFault(true);
				} else {
					scriptOutput = new ExecutionResponse(LOCALHOST, null, null, "0", response);
				}
			}
		
			if (log.isDebugEnabled()) {
				log.debug("Script Output: {}", scriptOutput);
			}
			
			// These copies sit inside the try, so a thrown exception leaves the out headers and
			// body unset.
			exchange.getOut().setHeaders(exchange.getIn().getHeaders());
			exchange.getOut().setBody(scriptOutput);
			
		} catch (Exception e) {
			exchange.getOut().setFault(true);
			exchange.setException(e.getCause() != null ? e.getCause() : e);
		}
	}

}
