/*
 * Holds the string keys and a few numeric settings shared across the connector as compile-time
 * constants in an interface, so any class can refer to them by name or inherit them by
 * implementing it. Most values are key names in mixed casing, some are dotted lower-case paths,
 * and a nested interface groups the parameter keys of profile catalog items. Nothing here holds
 * state or runs code, and each field is implicitly public, static and final.
 */
package com.draritra.cmp.connector.util;

/**
 * Common constant keys and values.
 */

public interface TransportConstants {

	/**
	 * The proxy keys below share the "capi." prefix while this flag key has none, so lookups must
	 * use the exact strings as written; changing any value changes the key that callers read or
	 * write.
	 */
	String USE_PROXY = "useProxy";
	String PROXY_HOST = "capi.proxyHost";
	String PROXY_PORT = "capi.proxyPort";
	String PROXY_PROTOCOL = "capi.proxyProtocol";
	String PROXY_USER = "capi.proxyUserName";
	String PROXY_PASSWORD = "capi.proxyPassword";
	String PROXY_DOMAIN = "capi.proxyDomainName";
	/**
	 * These key strings are case-sensitive, so "NodeID" and "NodeId" would be different keys; keep
	 * the spelling exact when adding lookups.
	 */
	String NAME_PREFIX = "NamePrefix";
	String NODE_NAME = "NodeName";
	String NODE_ID = "NodeID";
	String NODE_ADDRESS = "NodeAddress";
	String NODE_CREDENTIALS = "NodeCredentials";
	String CONTEXT_USER = "ContextUser";
	String CONTEXT_ORG = "OrgName";
	String CONTEXT_GROUP = "GroupName";
	String CONTEXT_KEY = "ContextKey";
	String CONTEXT_PROJECT = "ProjectName";
	String CONTEXT_APPCENTER_SITE = "AppCenterSite";
	String CONTEXT_APPCENTER_HOST = "AppCenterHost";
	String CONTEXT_APPCENTER_ENV = "AppCenterEnv";
	String COMPUTE_FIREWALL_NAME = "ComputeFirewallName";
	String DATACENTER = "Datacenter";
	String HOST_SYSTEM = "HostSystem";
	String VIRTUAL_MACHINE = "VirtualMachine";
	String DATASTORE = "Datastore";
	String CL_DATASTORE = "ClusterDatastore";
	String COMPUTE_PROFILE = "ComputeProfile";
	String OS_PROFILE = "OsProfile";
	String NETWORK_PROFILE = "NetworkProfile";
	String GROUP_ID = "GroupId";
	String REBOOT_TYPE = "RebootType";
	String SNAPSHOT_NAME = "SnapshotName";
	String SERVER_ID = "ServerID";
	String ADDITIONAL_PARAMETERS = "AdditionalParameters";
	String CUSTOM_TAGS = "CustomTags";
	
	// AWS Constants
	String NAT_INSTANCE = "NATInstance";
	String ALLOCATION_ID = "AllocationId";
	String DISCOVER_ATTACH_IP = "DiscoverAndAttachIP";
	String ROOT_VOLUME_ID = "RootVolumeID";

	String PROVIDER = "Provider";
	String IDENTITY = "Identity";
	String GROUP = "Group";
	String CREDENTIALS = "Credentials";
	String PROJECT = "Project";
	String ENDPOINT = "Endpoint";
	String KEY_INFO = "KeyInfo";
	String IP_INFO = "IPInfo";
    String MGMT_PUBLIC_KEY = "MgmtPublicKey";
    String MGMT_KEY_NAME = "MgmtKeyName";
    String MGMT_PRIVATE_KEY = "MgmtPrivateKey";
    String PUBLIC_KEY = "PublicKey";
    String KEY_NAME = "KeyName";	
    String ACCOUNT_ALIAS_NAME = "AccountAliasName";
    String IPADDRESS = "IPAddress";
    String NETWORK_NAME = "NetworkName";
    String EXTERNAL_NETWORK = "ExternalNetwork";
    String SUBNET_ID = "SubnetId";
    String AVAILABILITY_ZONE = "AvailabilityZone";
    String LOCATION = "Location";
    String OBJECT_ID = "ObjectID";
    
    /**
     * These two values are lower-case hyphenated names rather than CamelCase key names like the
     * keys around them.
     */
    String OPENSTACK_NEUTRON = "openstack-neutron";
    String OPENSTACK_NOVA = "openstack-nova";
    
    String NETWORK = "Network";
    String SECURITY_GROUP_PROFILE = "SecurityGroupProfile";
    
    String FIREWALL_NAME = "FirewallName";
    String FIREWALL_PROFILE = "FirewallProfile";
    String DESCRIPTION = "Description";
    
    /**
     * From here the values are dotted lower-case paths such as "summary.config.uuid" rather than
     * plain key names, and each segment must match exactly.
     */
    String TEMPLATE_FLAG="summary.config.template";
    String NAME="name";
    String VM_HOST = "runtime.host";
    String VM_UUID="summary.config.uuid";
    String VM_GUEST_NAME = "config.guestFullName";
    String VM_GUEST_ID = "config.guestId";
    String VM_GUEST_IP = "guest.ipAddress";
    String VM_GUEST_NET = "guest.net";
    String VM_CPU_COUNT = "summary.config.numCpu";
    String VM_MEMORY_SIZE = "summary.config.memorySizeMB";
    String VM_POWER_STATE = "summary.runtime.powerState";
    String VM_DEVICES = "config.hardware.device";
    String PARENT = "parent";
    String VMWARE_SERVER_URL = "vmware.server.url";
    String VMWARE_USERNAME = "vmware.username";
    String VMWARE_PASSWORD = "vmware.password";
    /**
     * The underscore is only a digit separator, so this is the long value 15000. Because RETRIES
     * is an int, an expression such as RETRIES * SLEEPING_TIME is promoted to long and equals
     * 750000, while DURATION and RETRIES stay int. Their units are not fixed here.
     */
    long SLEEPING_TIME = 15_000;
    int DURATION = 5;
    int RETRIES = 50;
    String STORE_NAME = "info.name";
    String STORE_CAPACITY = "summary.capacity";
    String STORE_TYPE = "summary.type";
	String STORE_FREE = "summary.freeSpace";
	String STORE_HOST = "host";
	/**
	 * "summary.name" differs from STORE_NAME's "info.name", so cluster stores and plain stores are
	 * named through different paths.
	 */
	String CL_STORE_NAME = "summary.name";
    /**
     * This and CL_STORE_FREE hold the same strings as STORE_CAPACITY and STORE_FREE. The two
     * groups cannot be told apart by value, only by which constant a caller uses.
     */
    String CL_STORE_CAPACITY = "summary.capacity";
    String CL_STORE_FREE = "summary.freeSpace";
	String SIZE = "Size";
	String FOLDER = "Folder";
	String STORAGE_POD = "StoragePod";
	String FILTER_BY_OBJECT_ID = "FilterByObjectIDs";
	String FILTER_BY_OBJECT_NAME = "FilterByObjectNames";

	/**
	 * A fixed region name used as a default value rather than as a key.
	 */
	String AWS_DEFAULT_LOCATION = "us-east-1";
	String AWS_ELB_SERVICE = "elasticloadbalancing";
	String AWS_SESSION_TOKEN = "aws_session_token";
	
	/*
	 * Parameter keys of profile catalog items.
	 */
	public interface Profile {
		/**
		 * Member interfaces are implicitly static, so these constants are read as
		 * TransportConstants.Profile.HARDWARE_ID and carry no link to any outer instance.
		 */
		String HARDWARE_ID = "HardwareId";
		String MAPPED_HARDWARE_ID = "MappedHardwareId";
		String IS_EMBEDDED = "IsEmbeddedSystem";
		String LOCAL_STORAGE = "LocalStorage";
		String MEMORY = "Memory";
		String CPU = "CPU";
		String GUEST_OS = "GuestOS";
		String ARCH = "Arch";
		String IMAGE_ID = "ImageId";
		/**
		 * Its value "name" equals the outer NAME and not Profile.NAME, which is "Name"; the two
		 * differ only by case.
		 */
		String IMAGE_NAME ="name";
		String PASSWORD = "Password";
		/**
		 * Unlike the CamelCase keys in this group, these two values are lower-case with
		 * underscores.
		 */
		String UPDATE_HOST_NAME = "update_host_name";
		String INFUSE_KEYS = "infuse_key";
		String IMAGE_USER = "ImageUser";
		String IMAGE_PASSWORD = "ImagePassword";
		String VOLUME_ACCESS_TYPE = "VolumeAccessType";
		String RPO = "RPO";
		String THIN = "Thin";
		String DEDUPE = "Dedupe";
		
		String PROFILE_ID = "ProfileID";
		String PROFILE_NAME = "ProfileName";
		String TEMPLATE_ID = "TemplateID";
		String TEMPLATE_NAME = "TemplateName";
		String VOLUME_SECURITY_STYLE = "VolumeSecurityStyle";
		String SNAPSHOT_POLICY = "SnapshotPolicy";
		String SNAPSHOT_RESERVE_PERCENTAGE = "SnapshotReservePercentage";
		String LANGUAGE_CODE = "LanguageCode";
		String AUTOSIZE_MODE = "AutosizeMode";
		
		String OS_TYPE = "OSType";
		String AUTOSIZE_ENABLED = "AutosizeEnabled";
		String MAX_AUTOSIZE_MULTIPLIER = "MaxAutosizeMultiplier";
		String QOS_POLICY = "QoSPolicy";
		String IOPS = "IOPS";
		String MBPS = "MBPS";
		String DISK_TYPE = "Disktype";
		String RTO = "RTO";
		
		String MIRROR_POLICY_NAME = "SnapMirrorPolicyName";
		String REMOTE_BACKUP_POLICY_NAME = "RemoteBackupPolicyName";
		String SNAPSHOT_SCHEDULE_POLICY = "SnapshotSchedulePolicy";
		String MIRROR_SCHEDULE_POLICY = "MirrorSchedulePolicy";
		String REMOTEBACKUP_SCHEDULE_POLICY = "RemoteSchedulePolicy";

		String SNAPSHOT_RESERVE = "SnapshotReserve";
		String FRACTIONAL_RESERVE = "FractionalReserve";
		String COMMITMENT = "Commitment";
		String TRIGGER = "Trigger";
		String TARGET_FREE_SPACE = "TargetFreeSpace";
		String DELETE_ORDER = "DeleteOrder";
		String DEFER_DELETE = "DeferDelete";
		String TRY_FIRST = "TryFirst";
		String GUARANTEE = "Guarantee";
		String STATE = "State";
		String GROW_THRESHOLD_PERCENT = "GrowThresholdPercentage";
		String AUTOSIZE_INCREMENT = "AutosizeIncrement";
		String AGGREGATE_NAME = "AggregateName";
		
		
		String FILESHARE_TYPE = "FileShareType";
		/**
		 * Inside Profile this field hides the outer TransportConstants.NAME, so an unqualified
		 * NAME there resolves to "Name". Write TransportConstants.NAME to get "name".
		 */
		String NAME = "Name";
		String HOURLY_COUNT = "HourlyCount";
		String DAILY_COUNT = "DailyCount";
		String WEEKLY_COUNT = "WeeklyCount";
		String MONTHLY_COUNT = "MonthlyCount";
		String HOURLY_SCHEDULE = "HourlySchedule";
		String DAILY_SCHEDULE = "DailySchedule";
		String WEEKLY_SCHEDULE = "WeeklySchedule";
		String MONTHLY_SCHEDULE = "MonthlySchedule";
		String SCHEDULE_POLICY = "SchedulePolicy";
		String COMPRESSION = "Compression";
		
		String MIRROR_TEMPLATE = "MirrorTemplate";
		String SNAPSHOT_TEMPLATE = "SnapshotTemplate";
		String REMOTE_BACKUP_TEMPLATE = "RemoteBackupTemplate";
		
	}

}
