/*
 * Shared names for the cloud compute connector, all implicitly public static final as interface
 * fields: result markers, operation names, input parameter keys, dotted template property paths,
 * object type names, and timing and status-check values. CloudComputeProducer compares its
 * CloudOperation header case-sensitively with each operation value from ListImages through
 * restartNode, and each of those has its own branch there.
 */
package com.draritra.cmp.connector.cloud.compute;

public interface CloudConstants {
	//Result task type 
	String TASK_RESULT 			= "TASK_RESULT";
	String SUCCESS 				= "success";
	String FAILURE 				= "failure";
	
	//Operations
	String OPERATION         	= "CloudOperation";
	String LIST_IMAGES       	= "ListImages";
	String LIST_HARDWARE_TYPES  = "ListHardwareTypes";
	String CREATE_NODE       	= "CreateNode";
	String START_NODE       	= "StartNode";
	String STOP_NODE       	= "StopNode";
	String DELETE_NODE  	 	= "DeleteNode";
	String LIST_NODES        	= "ListNodes";
	String LIST_AVAILABILITY_ZONES = "ListAvailabilityZones";
	String LIST_SECURITY_GROUPS = "ListSecurityGroups";
	String ASSOCIATEIPTONODE = "AssociateIPToNode";
	String LIST_SNAPSHOTS	= "ListSnapshots";
	String LIST_IPADDRESSES	= "ListIPAddresses";
	String LIST_FOLDERS ="ListFolders";
	String LIST_CUSTOMIZATIONSPECS ="ListCustomizationSpecs";
	String LIST_KEYPAIRS = "ListKeyPairs";
	String LIST_DATACENTERS = "ListDatacenters";
	String LIST_CLUSTERDATASTORES = "ListClusterDatastores";
	String LIST_LAUNCHCONFIGURATION = "ListLaunchConfiguration";
	
	String CREATE_SECURITYGROUP = "CreateSecurityGroup";
	String DELETE_SECURITYGROUP = "DeleteSecurityGroup";
	String CREATE_SNAPSHOT = "CreateSnapshot";
	String ASSOCIATE_VOLUMENODE = "AssociateVolumeToNode";
	String ASSOCIATENODETONETWORK = "AssociateNodeToNetwork";
	/**
	 * These three start lowercase, unlike the rest, so a header of Reboot or BlockUntilReady
	 * matches no branch and ends as an unsupported-operation fault.
	 */
	String BLOCKUNTILREADY = "blockUntilReady";
	String REBOOT = "reboot";
	String RESTARTNODE = "restartNode";
	
	String ARRAY_SIZE = "ArraySize";

	//Create Node Input params
	String POST_INIT_SCRIPT = "PostInitScript";
	String KEY_PREFERENCE = "KeyPreference";
	String NODE_COUNT = "NodeCount";
	String HOST_NAME = "HostName";
	String CLUSTER_NAME = "ClusterName";
	String RESOURCE_POOL_NAME = "ResourcePoolName";
	String RESOURCE_POOL_ID = "ResourcePoolId";
	String PASSWORD = "Password";
	String CUSTOMIZATION_SPEC_NAME = "CustomSpecName";
	
	String WINDOWS= "WINDOWS";
	

	//List Node Input params
	String TEMPLATE_NAME = 			"summary.config.name";
	String TEMPLATE_FLAG = 			"summary.config.template";
	String TEMPLATE_GUEST_ID = 		"summary.config.guestId";
	String TEMPLATE_GUEST_NAME = 	"summary.config.guestFullName";
	String TEMPLATE_GUEST_FAMILY = 	"summary.config.name";

	String TEMPLATE_MEMORY = 		"summary.config.memorySizeMB";
	String TEMPLATE_CPU_COUNT = 	"summary.config.numCpu";
	String TEMPLATE_NIC_COUNT = 	"summary.config.numEthernetCards";
	
	String TEMPLATE_ID = "templateId";
	String CONTEXT_KEY = "ContextKey";
	
	String DATACENTER = "Datacenter";
	String VIRTUAL_MACHINE = "VirtualMachine";
	String DATASTORE = "Datastore";
	String FOLDER = "Folder";
	String HOST_SYSTEM = "HostSystem";
	String CLUSTER_COMPUTE_RESOURCE = "ClusterComputeResource";
	String USER = "User";
	String IPCONFIG = "IPConfig";
	String NETMASK = "Netmask";
	String IPASSIGNEDMODE = "IPAssignMode";
	String CUST_SPEC_NAME = "CustomizationSpecName";
	String GATEWAY = "Gateway";
	String VMFOLDER = "VMFolder";

	String MACADDRESS = "MacAddress";
	String ASSIGN_MODE = "AssignMode";
	
	String TAGS = "tags";
	
	/**
	 * No unit is stated here; the code that reads these sets the unit, so check it before changing
	 * either number.
	 */
	long MAX_WAIT_TIME = 30L;
	long SLEEPING_TIME = 10L;
	
	/**
	 * None of these three is an operation value, and CloudComputeProducer has no branch for them.
	 */
	String INSTANCE_STATUS_CHECK_MID_PROP = "mid.cmp.aws_compute.wait_for_instance_status_check";
	String INSTANCE_STATUS_CHECK_SCRIPT = "AWSInstanceStatusCheckBase";
	String INSTANCE_STATUS = "passed";
	
	
}
