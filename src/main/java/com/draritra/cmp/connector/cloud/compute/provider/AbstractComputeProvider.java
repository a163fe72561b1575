/*
 * Gives compute providers shared SSH steps for a new node: waiting until it answers a command,
 * then running bundled shell scripts on it. Each script is read from the classpath as UTF-8, its
 * placeholders are filled from the call's arguments, and the text is run over SSH on port 22 with
 * the caller's credentials and proxy settings. blockForSSH uses the caller's SecureShellHelper,
 * while the two script methods each build their own.
 */
package com.draritra.cmp.connector.cloud.compute.provider;

import com.draritra.cmp.connector.cloud.ssh.provider.SecureShellHelper;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class AbstractComputeProvider {

	private final static Logger fLogger = LoggerFactory.getLogger(AbstractComputeProvider.class);

	/**
	 * Polls the node over SSH until it accepts a command or the retries run out.
	 */
	protected boolean blockForSSH(SecureShellHelper secureShellHelper,
			String nodeAddress,
			String userName,
			String password,
			String privateKey,
			Map<String, String> proxyInfo) throws Exception  {
		boolean isNodeReady = false;
		int retries = 0;

		// Up to 50 attempts, each followed by a 5 second pause, so a node that never answers
		// yields false after about 250 seconds plus the time the commands take.
		do {
			try {
				secureShellHelper.executeCommand(nodeAddress, 22,
						userName, password, privateKey, "ls", null, true, false, true, proxyInfo);
				isNodeReady = true;
			} catch (Exception e) {
				// Any exception counts as not ready, so the loop retries instead of throwing.
				fLogger.warn("Node is not ready to accept SSH connections.. waiting.. Error - " + e);
			}
			retries++;
			// The pause also follows a successful attempt, so a node ready on the first try still
			// returns after about 5 seconds.
			Thread.sleep(TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS));
		} while (!isNodeReady && retries < 50);

		return isNodeReady;
	}
	
	/**
	 * here goes all the code to update hostname post creation of VM.
	 * @param nodeAddress
	 * @param nodeName
	 * @param remoteUser
	 * @param password
	 * @param managementKey
	 * @param proxyInfo
	 * @throws Exception
	 */
	protected void updateHostName(String nodeAddress, String nodeName, String remoteUser, String password, String managementKey, 
			Map<String, String> proxyInfo) throws Exception {
		
		String hostNameScript = IOUtils.resourceToString("com/draritra/cmp/connector/cloud/compute/setHostName.sh", StandardCharsets.UTF_8, AbstractComputeProvider.class.getClassLoader());

		// StringUtils.replace swaps every occurrence of the marker, and a null nodeName leaves the
		// text unchanged.
		hostNameScript = StringUtils.replace(hostNameScript, "#HOSTNAME#", nodeName);
		
		if (fLogger.isInfoEnabled()) {
			fLogger.info("Updating hostname to NodeName '" + nodeName + "'");
		}

		new SecureShellHelper().executeCommand(nodeAddress, 22, remoteUser, password, 
				managementKey, hostNameScript, null, true, true, true, proxyInfo);

	}
	
	protected void infusePublicKey(String nodeAddress, String publicKey, String remoteUser, String password, String managementKey, 
			Map<String, String> proxyInfo) throws Exception {
		
		String infuserScript = IOUtils.resourceToString("com/draritra/cmp/connector/cloud/compute/infusePublicKey.sh", StandardCharsets.UTF_8, AbstractComputeProvider.class.getClassLoader());

		// Each marker is replaced everywhere it appears in the script.
		infuserScript = StringUtils.replace(infuserScript, "#PUBLIC_KEY#", publicKey);
		infuserScript = StringUtils.replace(infuserScript, "#USER#", remoteUser);
		
		if (fLogger.isInfoEnabled()) {
			fLogger.info("Infusing key for NodeAddress '" + nodeAddress + "'");
		}

		new SecureShellHelper().executeCommand(nodeAddress, 22, remoteUser, password, 
				managementKey, infuserScript, null, true, false, false, proxyInfo);

	}
}
