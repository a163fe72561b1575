/*
 * Declares the IP address management operations a cloud connector can call: network containers and
 * networks, DNS host and CNAME records, and next-free IP lookup. Every method takes one loose map
 * of named inputs and may throw any checked exception, so callers must know the keys each
 * implementation reads.
 */
package com.draritra.cmp.connector.cloud.ipam.provider;

import com.draritra.cmp.connector.dto.Network;

import java.util.List;
import java.util.Map;

public interface IPAMProvider {

	// Network methods
	Network createNetworkContainer(Map<String, Object> suppliedMetadata) throws Exception;
	Map<String, String> deleteNetworkContainer(Map<String, Object> suppliedMetadata) throws Exception;
	Network createNextAvailableNetwork(Map<String, Object> suppliedMetadata) throws Exception;
	Map<String, String> deleteNetwork(Map<String, Object> suppliedMetadata) throws Exception;
	
	// Host record methods
	Map<String, String> createHostRecord(Map<String, Object> suppliedMetadata) throws Exception;
	/**
	 * Batch counterpart of createHostRecord: results come back as a list of string maps, while the
	 * batch delete below returns nothing.
	 */
	List<Map<String, String>> createHostRecords(Map<String, Object> suppliedMetadata) throws Exception;
	Map<String, String> deleteHostRecord(Map<String, Object> suppliedMetadata) throws Exception;
	void deleteHostRecords(Map<String, Object> suppliedMetadata) throws Exception;
	
	// CName record methods
	void createCNameRecord(Map<String, Object> suppliedMetadata) throws Exception;
	Map<String, String> deleteCNameRecord(Map<String, Object> suppliedMetadata) throws Exception;
	
	// Ip address methods
	Map<String, String> getNextIP(Map<String, Object> suppliedMetadata) throws Exception;
	Map<String, String> getNextIPByIndex(Map<String, Object> suppliedMetadata) throws Exception;
}
