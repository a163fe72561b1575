/*
 * Holds the string keys used by the storage server connector: header names under which request
 * values travel on a Camel exchange, and operation names placed in the OPERATION header to choose
 * what the producer does. The producer reads OPERATION and compares its value against each
 * operation name in a switch, and every operation name here has a matching case there.
 * API_MAJOR_VERSION and API_MINOR_VERSION set the API version of the NaServer connections that
 * NetAppUtility opens.
 */
package com.draritra.cmp.connector.cloud.storageserver;

/**
 * Fields declared in an interface are implicitly public, static and final, so each one is a
 * compile-time constant. That is what lets the producer use the operation names as case labels.
 */
public interface StorageServerConstants  {

	// Header names
	static final String OPERATION = "StorageServerOperation"; 
	/**
	 * This major version is used for every NaServer that NetAppUtility builds. The cluster-mode
	 * check pairs it with minor version 0, while getServer pairs it with API_MINOR_VERSION.
	 */
	static final int API_MAJOR_VERSION = 1;
	static final int API_MINOR_VERSION = 15;
	static final String VSERVER_NAME = "VServerName";
	static final String INTERFACENAME = "InterfaceName";
	static final String IPADDRESS = "IPAddress";
	static final String NETMASK = "NetMask";
	static final String GATEWAY = "Gateway";
	static final String HOMENODE = "HomeNode";
	static final String HOMEPORT = "HomePort";
	static final String PROTOCOLS = "Protocols";
	static final String PASSWORD = "Password";
	static final String POLICY_NAME = "PolicyName";
	static final String RULE_INDEX = "RuleIndex";
	static final String ISACTIVE = "IsActive";
	static final String NISDOMAIN = "NISDOMAIN";
	static final String AGGREGATE_NAME = "AggregateName";
	static final String AGGREGATE_NAMES = "AggregateNames";
	static final String VOLUME_NAME = "VolumeName";
	static final String VOLUME_TYPE = "VolumeType";
	static final String SIZE = "Size";
	static final String THIN = "Thin";
	static final String DEDUPE = "Dedupe";
	static final String VOLUME_ACCESS_TYPE = "VolumeAccessType";
	static final String QTREE_NAME = "QTreeName";
	static final String CLIENT_MATCH = "ClientMatch";
	static final String ACCESS_RULES = "ACCESS_RULES";
	static final String FORCE = "Force";
	static final String SNAPSHOT_POLICY = "SnapshotPolicy";
	static final String VOLUME_PROFILE = "VolumeProfile";
	static final String LUN_PROFILE = "LUNProfile";
	static final String NAS_PROFILE = "NASProfile";
	static final String LUN_NAME = "LUNName";
	static final String OS_TYPE = "OSType";
	static final String LUN_TYPE = "LUNType";
	static final String INITIATOR_GROUP_NAME = "InitiatorGroupName";
	static final String PORTSET_NAME = "PortSetName";
	static final String INITIATOR_NAME = "InitiatorName";	
	static final String INITIATOR_GROUP_TYPE = "InitiatorGroupType";
	static final String PERFORMANCE_PROFILE = "PerformanceProfile";
	static final String EFFICIENCY_PROFILE = "EfficiencyProfile";
	static final String PROTECTION_PROFILE = "ProtectionProfile";
	static final String LUN = "LUN";
	static final String NAS = "NAS";
	static final String IS_LUN_REQUESTED = "IsLUNRequested";
	static final String DATA_PROTECTION = "data_protection";
	static final String MIRROR = "mirror";
	static final String VAULT = "vault";
    static final String PEER_VSERVER_NAME = "PeerVServerName";
	// Operation names
	static final String LIST_VSERVERS = "ListVServers";
	/**
	 * Like LIST_VSERVERS above, each operation name must stay distinct from every other, because
	 * two equal strings used as case labels in the producer's switch fail to compile. Matching
	 * there is exact and case-sensitive, so ListVServers and listvservers are different
	 * operations.
	 */
	static final String LIST_VSERVER_PEERS = "ListVServerPeers";
	static final String LIST_NODES = "ListNodes";
	static final String LIST_AGGREGATES = "ListAggregates";
	static final String LIST_EXPORT_RULES = "ListExportRules";
	static final String LIST_LIFS = "ListLIFs";
	static final String LIST_MIRROR_POLICIES = "ListMirrorPolicies";
	static final String LIST_NFS = "ListNFS";
	static final String LIST_LUNS = "ListLUNs";
	static final String LIST_FILESHARES = "ListFileShares";
	static final String LIST_NIS = "ListNIS";
	static final String LIST_SCHEDULE_POLICIES = "ListSchedulePolicies";
	static final String LIST_SNAPSHOT_POLICIES = "ListSnapshotPolicies";
	static final String LIST_STORAGE_ACCESS_POLICIES = "ListStorageAccessPolicies";
	static final String LIST_USERS = "ListUsers";
	static final String LIST_ROLES = "ListRoles";
	static final String ADD_ISCSI_INITIATOR = "AddISCSIInitiator";
	static final String DELETE_ISCSI_INITIATOR = "DeleteISCSIInitiator";
	static final String CREATE_EXPORT_POLICY = "CreateExportPolicy";
	static final String DELETE_EXPORT_POLICY = "DeleteExportPolicy";
	static final String CREATE_EXPORT_RULE = "CreateExportRule";
	static final String DELETE_EXPORT_RULE = "DeleteExportRule";
	static final String CREATE_LIF = "CreateLIF";
	static final String DELETE_LIF = "DeleteLIF";
	
}
