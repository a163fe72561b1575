/*
 * Runs work on a remote node for a Camel exchange: process reads the operation header and
 * dispatches to SSH script execution, PowerShell script execution or a polling wait for the node
 * to accept connections. Each path reads the node address and a credential string from the message
 * headers, and parses that string into a map holding the user name, password and private key. It
 * then passes these to a helper instance created for that call. The helper's response becomes the
 * out body, and exceptions from a path are stored on the exchange instead of being thrown. No
 * state is kept between calls apart from the static logger.
 */
package com.draritra.cmp.connector.cloud.nodeaccess.component;

import com.glide.util.SystemUtil;
import com.draritra.cmp.connector.cloud.script.powershell.PowershellHelper;
import com.draritra.cmp.connector.cloud.ssh.provider.SecureShellHelper;
import com.draritra.cmp.connector.util.HeaderUtil;
import com.draritra.cmp.connector.util.MiscUtil;
import com.draritra.cmp.connector.util.ProfileUtil;
import com.draritra.cmp.connector.util.model.ExecutionResponse;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.camel.CamelExchangeException;
import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultProducer;
import org.apache.commons.lang.StringUtils;

/**
 * NodeAccessProducer to perform SSH and PowerShell operations on node
 * 
 */
public class NodeAccessProducer extends DefaultProducer {

	private static final Logger fLogger = LoggerFactory
			.getLogger(NodeAccessProducer.class);

	public NodeAccessProducer(NodeAccessEndpoint cfgMgmtEndpoint) {
		super(cfgMgmtEndpoint);
	}

	@Override
	public NodeAccessEndpoint getEndpoint() {
		// The cast holds because the only constructor takes a NodeAccessEndpoint.
		return (NodeAccessEndpoint) super.getEndpoint();
	}

	@Override
	public void process(Exchange exchange) throws Exception {
		String operation = HeaderUtil.getHeaderValue(exchange,
				NodeAccessConstants.OPERATION);
		Map<String, Object> inputParameters = exchange.getIn().getHeaders();
		// This check sits outside the try block, so a missing operation throws to the caller
		// rather than being stored on the exchange like helper failures.
		if (operation == null) {
			throw new CamelExchangeException(
					"Operation must be specified in the endpoint URI or as a property on the exchange.",
					exchange);
		}
		ExecutionResponse executionResponse = null;
		try {
			// Matching ignores case, so "executesshscript" also selects the SSH path.
			if (StringUtils.equalsIgnoreCase(operation,
					NodeAccessConstants.EXECUTE_SSH)) {
				executionResponse = executeSSH(inputParameters);
			} else if (StringUtils.equalsIgnoreCase(operation,
					NodeAccessConstants.EXECUTE_POWERSHELL)) {
				executionResponse = executePowershell(inputParameters);
			} else if (StringUtils.equalsIgnoreCase(operation,
					NodeAccessConstants.BLOCK_UNTIL_READY)) {
				executionResponse = blockUntilReady(inputParameters);
			}
		} catch (Exception nodeAccessException) {
			// A failure from any path marks the out message as a fault and attaches the exception
			// to the exchange instead of rethrowing it.
			exchange.getOut().setFault(true);
			exchange.setException(nodeAccessException);
		}
		// After a caught failure executionResponse is still null, so the body is set to null.
		exchange.getOut().setBody(executionResponse);
	}

	/*
	 * Copy of the headers without the node credentials, for logging
	 */
	private static Map<String, Object> withoutCredentials(
			Map<String, Object> inputHeaders) {
		// A null header map yields null, which the debug log prints as-is.
		if (inputHeaders == null)
			return null;
		// Removing the key from a copy keeps the credential out of logs without changing the
		// exchange's own headers.
		Map<String, Object> loggableHeaders = new HashMap<String, Object>(
				inputHeaders);
		loggableHeaders.remove(NodeAccessConstants.NODE_CREDENTIAL);
		return loggableHeaders;
	}

	/*
	 * Executes SSH operations
	 */
	private ExecutionResponse executeSSH(Map<String, Object> inputHeaders)
			throws Exception {
		SecureShellHelper secureShellHelper = new SecureShellHelper();
		// The filtered copy is built only when debug logging is on, so normal runs skip the map
		// copy.
		if (fLogger.isDebugEnabled())
			fLogger.debug("Executing SSH script with parameters %s",
					withoutCredentials(inputHeaders));
		String nodeAddress = HeaderUtil
				.getSafeValue(inputHeaders, "NodeAddress");
		String script = HeaderUtil.getSafeValue(inputHeaders,
				NodeAccessConstants.SCRIPT);
		String useSudo = HeaderUtil.getSafeValue(inputHeaders,
				"UseSudo");
		String triggerReaper = HeaderUtil.getSafeValue(inputHeaders,
				"TriggerReaper");
		String nodeCredentials = HeaderUtil.getSafeValue(inputHeaders,
				NodeAccessConstants.NODE_CREDENTIAL);
		// Credentials map
		Map<String, String> nodeCredentialsMap = ProfileUtil
				.parseMap(nodeCredentials);
		// Proxy information
		@SuppressWarnings("unchecked")
		Map<String, String> proxyInfo = (Map<String, String>) inputHeaders
				.get("mid.capi.proxyInfo");
		// Keys UserName, Password and PrivateKey come from the map parsed out of the
		// NodeCredential header.
		String userName = nodeCredentialsMap
				.get(NodeAccessConstants.USER_NAME);
		String password = nodeCredentialsMap
				.get(NodeAccessConstants.PASSWORD);
		String privateKey = nodeCredentialsMap
				.get(NodeAccessConstants.PRIVATE_KEY);
		// The literal text "null" in any case, e.g. "NULL", counts as no key, so the password
		// alone must then pass the check below.
		if (StringUtils.equalsIgnoreCase(privateKey, "null"))
			privateKey = null;
		try {
			// Needs a user name plus a password or a private key. For example, user "admin" with a
			// blank password and key "null" fails and throws.
			if (StringUtils.isNotBlank(userName)
					&& (StringUtils.isNotBlank(password) || StringUtils
							.isNotBlank(privateKey))) {
				// Uses port 22 and the "sh" interpreter. Boolean.parseBoolean turns a missing or
				// non-"true" UseSudo or TriggerReaper header into false.
				ExecutionResponse executionResponse = secureShellHelper
						.executeCommand(nodeAddress,
								NodeAccessConstants.SSH_PORT, userName,
								password, privateKey, script,
								NodeAccessConstants.INTERPRETER,
								Boolean.parseBoolean(triggerReaper), Boolean
										.parseBoolean(useSudo), false,
								proxyInfo);
				if (log.isDebugEnabled())
					log.debug("Executed script successfully %s",
							executionResponse);
				return executionResponse;
			} else
				throw new RuntimeException(
						"Credentials are mandatory to execute SSH scripts");
		} catch (Exception e) {
			// The error is logged and rethrown so that process can store it on the exchange.
			log.error("Exception occured %s", e.getMessage());
			throw e;
		}
	}

	/*
	 * Executes powershell scripts on remote machine
	 */
	private ExecutionResponse executePowershell(Map<String, Object> inputHeaders)
			throws Exception {
		// PowerShell remote execution requires a Windows MID server
		if (SystemUtil.isWindows()) {
			// The Windows host check above runs before any header is read, so a non-Windows host
			// fails without touching credentials.
			PowershellHelper powershellHelper = new PowershellHelper();
			if (fLogger.isDebugEnabled())
				fLogger.debug(
						"Executing PowerShell script with parameters %s",
						withoutCredentials(inputHeaders));
			String nodeAddress = HeaderUtil.getSafeValue(inputHeaders,
					"NodeAddress");
			String script = HeaderUtil.getSafeValue(inputHeaders,
					NodeAccessConstants.SCRIPT);
			String nodeCredentials = HeaderUtil.getSafeValue(inputHeaders,
					NodeAccessConstants.NODE_CREDENTIAL);
			// Credentials map
			Map<String, String> nodeCredentialsMap = ProfileUtil
					.parseMap(nodeCredentials);
			String userName = nodeCredentialsMap
					.get(NodeAccessConstants.USER_NAME);
			String password = nodeCredentialsMap
					.get(NodeAccessConstants.PASSWORD);
			try {
				// Only password authentication is accepted here; unlike SSH, no private key is
				// read.
				if (StringUtils.isNotBlank(userName)
						&& (StringUtils.isNotBlank(password))) {
					// Runs the script under the name "remotePsScript" with null for the third
					// argument.
					ExecutionResponse executionResponse = powershellHelper
							.executeRemoteScript("remotePsScript", script, null,
									nodeAddress, userName, password);
					if (log.isDebugEnabled())
						log.debug("Executed script successfully %s",
								executionResponse);
					return executionResponse;
				} else
					throw new RuntimeException(
							"Credentials are mandatory to execute powershell scripts");
			} catch (Exception e) {
				log.error("Exception occured %s", e.getMessage());
				throw e;
			}
		} else {
			throw new RuntimeException(
					"Cannot execute powershell commands on non-windows MID servers");
		}
	}
	
	/**
	 * Waits until the node accepts SSH or PowerShell connections
	 */
	private ExecutionResponse blockUntilReady(Map<String, Object> inputHeaders) throws Exception{		
		if (fLogger.isDebugEnabled())
			fLogger.debug("Executing BlockUntilReady with parameters %s",
					withoutCredentials(inputHeaders));
		// Both helpers are built up front, but only the one matching the OS type is used.
		SecureShellHelper secureShellHelper = new SecureShellHelper();
		PowershellHelper powershellHelper = new PowershellHelper();
		String nodeCredentials = HeaderUtil.getSafeValue(inputHeaders,
				NodeAccessConstants.NODE_CREDENTIAL);
		// Credentials map
		Map<String, String> nodeCredentialsMap = ProfileUtil
				.parseMap(nodeCredentials);
		String userName = nodeCredentialsMap
				.get(NodeAccessConstants.USER_NAME);
		String password = nodeCredentialsMap
				.get(NodeAccessConstants.PASSWORD);
		String privateKey = nodeCredentialsMap
				.get(NodeAccessConstants.PRIVATE_KEY);
		String nodeAddress = HeaderUtil.getSafeValue(inputHeaders,
				"NodeAddress");
		// The OSType header, tested by MiscUtil.isLinuxFamily, chooses between the SSH probe and
		// the PowerShell probe.
		String osType = HeaderUtil.getSafeValue(inputHeaders,
				"OSType");  
		// Proxy information
		@SuppressWarnings("unchecked")
		Map<String, String> proxyInfo = (Map<String, String>) inputHeaders
				.get("mid.capi.proxyInfo");
		if (StringUtils.equalsIgnoreCase(privateKey, "null"))
			privateKey = null;
		boolean isNodeReady = false;
		int retries = 0;
		boolean isLinux = MiscUtil.isLinuxFamily(osType);
		// A non-Linux node is probed over PowerShell, which also needs a Windows host for this
		// process.
		if(!isLinux){
			if(SystemUtil.isWindows()){
				do{
					try {
						// Any exception from the Get-ChildItem probe counts as not ready, and the
						// loop tries again.
						powershellHelper.executeRemoteScript("getchilditem", "Get-ChildItem", null, nodeAddress, userName,
								password);
							isNodeReady = true;
					} catch (Exception e) {
						fLogger.warn("Node (" + nodeAddress
								+ ") is not ready for powershell remote execution... waiting.. " + e.getMessage());
					}
					// The 5000 ms sleep follows every attempt, including a successful one. A
					// first-try success still waits 5 s, and 50 failures add up to about 250 s of
					// sleeping.
					retries++;
					Thread.sleep(TimeUnit.MILLISECONDS.convert(
							5L,
							TimeUnit.SECONDS));
				}while (!isNodeReady && retries < 50);
			}else{
				throw new RuntimeException(
						"Cannot execute block until ready operation on non-windows MID servers");
			}
		}else{
			do{
				try {
					// The probe runs "ls" with a null interpreter, using the same argument order
					// as executeSSH, so trigger-reaper is true and sudo is false.
					secureShellHelper.executeCommand(nodeAddress,
							NodeAccessConstants.SSH_PORT, userName,
							password, privateKey, "ls", null,
							true, false, false, proxyInfo);
					isNodeReady = true;
				} catch (Exception e) {
					fLogger.warn("Node (" + nodeAddress
							+ ") is not ready to accept SSH connections.. waiting.. " + e.getMessage());
				}
				retries++;
				Thread.sleep(TimeUnit.MILLISECONDS.convert(
						5L,
						TimeUnit.SECONDS));
			}while (!isNodeReady && retries < 50);
		}
		// Running out of retries does not throw; the method returns normally with readiness false.
		fLogger.info("BlockUntilReady Completed with status %s ,Proceeding..",
				isNodeReady);
		// Readiness is carried as the string "true" or "false" in the last argument, next to the
		// node address and "0".
		return new ExecutionResponse(nodeAddress, null, null, "0",
				String.valueOf(isNodeReady));
	}
}
