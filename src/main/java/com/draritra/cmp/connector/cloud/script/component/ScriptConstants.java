/*
 * Names of exchange headers the producers read. USER_NAME and PASSWORD are instead keys inside the
 * map parsed from the NodeCredentials header.
 */
package com.draritra.cmp.connector.cloud.script.component;

public interface ScriptConstants {

	public static final String SCRIPT_NAME = "ScriptName";
	public static final String SCRIPT_TYPE = "ScriptType";
	public static final String EXECUTE_REMOTE = "ExecuteRemote";
	public static final String REMOTE_HOST = "RemoteHost";
	public static final String REMOTE_USER = "RemoteUser";
	public static final String REMOTE_PASSWORD = "RemotePassword";
	public static final String USER_NAME = "UserName";
	public static final String PASSWORD = "Password";
}
