/*
 * String keys and fixed values shared by the configuration management code: the header names read
 * from a Camel exchange, the operation values CfgMgmtProducer compares against, and Chef paths and
 * defaults.
 */
package com.draritra.cmp.connector.cloud.cfgmgmt;

//Constants for configuration management operations
public interface CfgMgmtConstants {
	

	public static final String CONFIG_SCRIPT_TYPE   =   "ConfigScriptType";
	public static final String CONFIG_SCRIPT   =   "ConfigScript";
	/**
	 * The Java name says parameters, but the key string is ConfigurationOverrides, so code
	 * matching on the literal must use that text.
	 */
	public static final String CONFIG_SCRIPT_PARAMETERS   =   "ConfigurationOverrides";
	public static final String CONFIG_SCRIPT_PROVIDER_INFO   =   "ConfigMgmtProviderInfo";
	public static final String USER_NAME = "UserName";
	public static final String ADMIN_NAME = "AdminName";
	public static final String ENVIRONMENT = "Environment";
	public static final String ORGANIZATION = "Organization";
	public static final String OBJECTID = "ObjectId";
	public static final String PASSWORD = "Password";
	public static final String PRIVATE_KEY = "PrivateKey";
	public static final String GUEST_OS = "guest_os";
	public static final String ADDITIONAL_PARAMETERS = "AdditionalParameters";
	public static final String DEST_COOKBOOK_PATH = "DestCookBookPath";
	/**
	 * CfgMgmtProducer reads the header with this name; its value is compared with the five
	 * operation constants below using exact, case-sensitive equals.
	 */
	public static final String OPERATION = "CfgMgmtOperation";
	public static final String BOOTSTRAP_NODE = "BootstrapNode";
	public static final String REGISTER_NODE = "RegisterNode";
	public static final String DEREGISTER_NODE = "DeregisterNode";
	public static final String DISCOVER = "Discover";
	public static final String EXECUTE_CONFIG_PACKAGES = "ExecuteConfigPackages";
	public static final String ADMIN_KEY = "AdminKey";
	public static final String VALIDATION_KEY = "ValidationKey";
	/**
	 * An absolute Linux path; joined with LINUX_FILE_SEPARATOR and CLIENT_RB it gives
	 * /etc/chef/client.rb.
	 */
	public static final String ETC_CHEF = "/etc/chef";
	public static final String CERT_NAME = "CertName";
	public static final String CERT_KEY = "CertKey";
	public static final String TRUSTED_CERTS = "trusted_certs";
	
	public static final int SSH_PORT = 22;
	
	public static final String DEFAULT_SCRIPT_TYPE = "sh";
	public static final String LINUX_FILE_SEPARATOR = "/";
	public static final String CLIENT_RB = "client.rb";
}
