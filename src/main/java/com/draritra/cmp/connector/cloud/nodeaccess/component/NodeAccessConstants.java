package com.draritra.cmp.connector.cloud.nodeaccess.component;

public interface NodeAccessConstants {
	/**
	 * Header names and values used on the message/exchange.
	 */

	/** Denotes the operation which needs to be performed on remote machine */
	public static final String OPERATION = "NodeAccessOperation";
	public static final String EXECUTE_SSH = "ExecuteSSHScript";
	public static final String EXECUTE_POWERSHELL = "ExecutePowershellScript";
	public static final String BLOCK_UNTIL_READY = "BlockUntilReady";
	public static final String SCRIPT = "Script";
	public static final String USER_NAME = "UserName";
	public static final String NODE_CREDENTIAL = "NodeCredential";
	/**
	 * Interpreter passed for SSH scripts; readiness probes pass none.
	 */
	public static final String INTERPRETER = "sh";
	public static final String PASSWORD = "Password";
	public static final String PRIVATE_KEY = "PrivateKey";
	public static final String PARAMETERS = "ScriptParameters";
	/**
	 * Every SSH call uses this port; no header can override it.
	 */
	public static final int SSH_PORT = 22;
}
