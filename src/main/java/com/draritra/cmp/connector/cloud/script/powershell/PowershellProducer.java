/*
 * Runs a PowerShell script named by the ScriptName header, either locally from its resolved file
 * or on the RemoteHost with credentials parsed from the NodeCredentials header. ScriptUtil derives
 * the script parameters from the headers, and PowershellHelper does the process work. The
 * resulting ExecutionResponse goes into the out body; thrown failures set the exception and the
 * fault flag.
 */
package com.draritra.cmp.connector.cloud.script.powershell;

import com.service_now.mid.services.FileSystem;
import com.draritra.cmp.connector.cloud.script.component.AbstractScriptProducer;
import com.draritra.cmp.connector.cloud.script.component.ScriptConstants;
import com.draritra.cmp.connector.cloud.script.component.ScriptEndpoint;
import com.draritra.cmp.connector.cloud.script.util.ScriptUtil;
import com.draritra.cmp.connector.util.HeaderUtil;
import com.draritra.cmp.connector.util.ProfileUtil;
import com.draritra.cmp.connector.util.model.ExecutionResponse;

import java.util.List;
import java.util.Map;

import org.apache.camel.CamelExchangeException;
import org.apache.camel.Exchange;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PowershellProducer extends AbstractScriptProducer {
	
	private final transient Logger log = LoggerFactory.getLogger(PowershellProducer.class);

	public PowershellProducer(ScriptEndpoint scriptEndpoint) {
		super(scriptEndpoint);
	}
	
	@Override
	public PowershellEndpoint getEndpoint() {
		return (PowershellEndpoint) super.getEndpoint();
	}
	
	@Override
	public void process(Exchange exchange) throws Exception {
		try {
			String scriptName = HeaderUtil.getHeaderValue(exchange, ScriptConstants.SCRIPT_NAME);	
			String executeRemote = HeaderUtil.getHeaderValue(exchange, ScriptConstants.EXECUTE_REMOTE);	
			if (StringUtils.isBlank(scriptName)) {
				throw new CamelExchangeException("Script name was not provided", exchange);
			}

			// The path is resolved for both modes. A local run executes the file directly, while a
			// remote run reads its text to embed in a generated script.
			String scriptPath = FileSystem.get().getScript(scriptName).getPath();

			if (log.isDebugEnabled()) {
				log.debug("About to execute - " + scriptName);
			}

			PowershellHelper powershellHelper = new PowershellHelper();
			
			//Parameters
			List<String> scriptParameters = ScriptUtil.extractScriptParameters(exchange.getIn().getHeaders());
			
			ExecutionResponse scriptOutput;
			// Only the text true, in any case, selects remote execution; null, blank or any other
			// value runs locally.
			if (StringUtils.equalsIgnoreCase(executeRemote, "true")) {
				String script = ScriptUtil.extractScriptContent(scriptPath);
				String remoteHost = HeaderUtil.getHeaderValue(exchange, ScriptConstants.REMOTE_HOST);
				
				String nodeCredentials = HeaderUtil.getHeaderValue(exchange, "NodeCredentials");
				Map<String, String> nodeCredentialsMap = ProfileUtil.parseMap(nodeCredentials);
				 
				
				// Either key missing aborts with an exception that the catch below turns into a
				// fault.
				if (nodeCredentialsMap.get(ScriptConstants.USER_NAME) == null || nodeCredentialsMap.get(ScriptConstants.PASSWORD) == null) {
					throw new CamelExchangeException("Remote user name or password was not provided", exchange);
				}
				String remoteUser = String.valueOf(nodeCredentialsMap.get(ScriptConstants.USER_NAME));
				String remotePassword = String.valueOf(nodeCredentialsMap.get(ScriptConstants.PASSWORD));

				scriptOutput = powershellHelper.executeRemoteScript(scriptName, script, scriptParameters, remoteHost, remoteUser, remotePassword);
			} else {
				// Local failures do not throw. executeLocalScript reports them inside the response
				// with exit code -1, so no fault is set for them.
				scriptOutput = powershellHelper.executeLocalScript(scriptName, scriptPath, scriptParameters);
			}
			// Unlike the other producers, this one does not copy the in headers to the out
			// message.
			exchange.getOut().setBody(scriptOutput);
		} catch (Exception e) {
			exchange.getOut().setFault(true);
			exchange.setException(e.getCause() != null ? e.getCause() : e);
		}
	}
}
