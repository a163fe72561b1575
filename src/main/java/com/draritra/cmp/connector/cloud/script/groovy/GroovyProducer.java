/*
 * Runs a Groovy script named by the ScriptName header. The name is resolved to a file through
 * FileSystem, the file's text is loaded, and the remaining headers become engine bindings for
 * executeCommand. The list of responses goes into the out body. Any failure sets the exception and
 * the fault flag instead, and afterwards the in headers are copied to out.
 */
package com.draritra.cmp.connector.cloud.script.groovy;

import com.service_now.mid.services.FileSystem;
import com.draritra.cmp.connector.cloud.script.component.AbstractScriptProducer;
import com.draritra.cmp.connector.cloud.script.component.ScriptConstants;
import com.draritra.cmp.connector.cloud.script.component.ScriptEndpoint;
import com.draritra.cmp.connector.cloud.script.util.ScriptUtil;
import com.draritra.cmp.connector.util.HeaderUtil;
import com.draritra.cmp.connector.util.model.ExecutionResponse;

import java.util.List;
import java.util.Map;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.apache.camel.CamelExchangeException;
import org.apache.camel.Exchange;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroovyProducer extends AbstractScriptProducer {
	
	private final transient Logger log = LoggerFactory.getLogger(GroovyProducer.class);

	public GroovyProducer(ScriptEndpoint scriptEndpoint) {
		super(scriptEndpoint);
	}
	
	@Override
	public GroovyEndpoint getEndpoint() {
		return (GroovyEndpoint) super.getEndpoint();
	}

	@Override
	public void process(Exchange exchange) throws Exception {
		try {
			String scriptName = HeaderUtil.getHeaderValue(exchange, ScriptConstants.SCRIPT_NAME);	
			if (StringUtils.isBlank(scriptName)) {
				throw new CamelExchangeException("Script name was not provided", exchange);
			}
			
			String scriptPath = FileSystem.get().getScript(scriptName).getPath();
			String script = ScriptUtil.extractScriptContent(scriptPath);
			
			// Bindings
			Map<String, Object> bindings = exchange.getIn().getHeaders();
			// These removals act on the map getHeaders returns, so the script does not see its own
			// name, type or OperationKey as variables.
			bindings.remove(ScriptConstants.SCRIPT_NAME);
			bindings.remove(ScriptConstants.SCRIPT_TYPE);
			bindings.remove("OperationKey");
			
			// A fresh engine per exchange keeps one exchange's bindings and variables out of the
			// next.
			ScriptEngine scriptEngine = new ScriptEngineManager().getEngineByName("groovy");
			List<ExecutionResponse> scriptOutputs = null;
			try {
				scriptOutputs = executeCommand(scriptEngine, script, bindings); 
				exchange.getOut().setBody(scriptOutputs);
			} catch (Exception scriptException) {
				exchange.setException(scriptException);
				exchange.getOut().setFault(true);
			}
		
			if (log.isDebugEnabled()) {
				log.debug("Script Output: {}", scriptOutputs);
			}
		} catch (Exception e) {
			exchange.getOut().setFault(true);
			// A failure is reported by its cause when it has one, otherwise as thrown.
			exchange.setException(e.getCause() != null ? e.getCause() : e);
		}
		
		// This sits after both catch blocks, so headers reach the out message on success and on
		// failure alike.
		exchange.getOut().setHeaders(exchange.getIn().getHeaders());
	}

}
