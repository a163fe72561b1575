/*
 * Shared string keys and operation names for the IPAM connector. IPAMProducer reads the OPERATION
 * header and matches its value, case-sensitively, against the operation constants to choose which
 * customizer method runs.
 */
package com.draritra.cmp.connector.cloud.ipam;

public interface IPAMConstants {
	/**
	 * If the value under this key is missing, process throws CamelExchangeException before any
	 * provider is chosen.
	 */
	String OPERATION = "IPAMOperation";
	String TASK_RESULT = "TASK_RESULT";
	String SUCCESS = "success";
	String IBA_SERVER = "IBAServer";
	String WAPI_VERSION = "APIVersion";
	String IDENTITY = "identity";
	String CREDENTIALS = "credentials";
	String DNS_VIEW = "DnsView";
	String NETWORK_VIEW = "NetworkView";
	String EXTENSIBLE_ATTRIBUTES = "ExtensibleAttributes";
	String CONFIGURE_FOR_DNS = "ConfigureForDNS";
	String GET_NEXT_IP = "GetNextIP";
	String GET_NEXT_IP_BY_INDEX = "GetNextIpByIndex";
	String CREATE_HOST_RECORD = "CreateHostRecord";
	String DELETE_HOST_RECORD = "DeleteHostRecord";
	String CREATE_HOST_RECORDS = "CreateHostRecords";
	String DELETE_HOST_RECORDS = "DeleteHostRecords";
	String CREATE_CNAME_RECORD = "CreateCNameRecord";
	String DELETE_CNAME_RECORD = "DeleteCNameRecord";
	String CREATE_NETWORK_CONTAINER = "CreateNetworkContainer";
	String DELETE_NETWORK_CONTAINER = "DeleteNetworkContainer";
	/**
	 * The switch compares values, not constant names, so a caller must send
	 * CreateNextAvailableNetwork here, and DeleteNetwork for RELEASE_NETWORK.
	 */
	String GET_NEXT_NETWORK = "CreateNextAvailableNetwork";
	String RELEASE_NETWORK = "DeleteNetwork";
	String CIDR = "CidrBlock";
	String CIDR_SUFFIX = "CidrSuffix";
	String CANONICAL = "Canonical";
	String NODE_NAME = "NodeName";
	String NODE_NAMES = "NodeNames";
	String NODE_INFO = "NodeInfo";
	String DNS_SUFFIX = "DNSSuffix";
	String ADDRESS = "IPAddress";
	String PROVIDER_ATTRIBUTES = "ProviderAttributes";
	String INDEX = "Index";
	String ALLOCATED_ADDRESS = "ALLOCATED_ADDRESS";
	String FAIL_IF_FOUND = "FailIfFound";
	String CONTAINER = "Container";
}
