package com.draritra.cmp.connector.cloud.ipam.customizer;

import java.util.concurrent.ExecutorService;

import org.apache.camel.Exchange;

/**
 * Provides the contract to perform IPAM operations.
 * 
 * Each operation reads its input from the headers of the exchange.
 */
public interface IPAMCustomizer {

	/**
	 * Creates a network container in an IPAM
	 * 
	 * @param exchange
	 *            The exchange carrying the request headers
	 * @param nodeCreatorPool
	 *            Executor service for node operations
	 * @throws Exception
	 *             - thrown when the network container creation fails
	 */
	void createNetworkContainer(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	/**
	 * Deletes a network container from an IPAM
	 * 
	 * @param exchange
	 *            The exchange carrying the request headers
	 * @param nodeCreatorPool
	 *            Executor service for node operations
	 * @throws Exception
	 *             - thrown when the container deletion fails
	 */
	void deleteNetworkContainer(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	/**
	 * Creates the next available network from a pool of networks
	 * 
	 * @param exchange
	 *            The exchange carrying the request headers
	 * @param nodeCreatorPool
	 *            Executor service for node operations
	 * @throws Exception
	 *             - thrown when the network creation fails
	 */
	void createNextAvailableNetwork(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	/**
	 * Deletes a network from a pool
	 * 
	 * @param exchange
	 *            The exchange carrying the request headers
	 * @param nodeCreatorPool
	 *            Executor service for node operations
	 * @throws Exception
	 *             - thrown when the network release fails
	 */

	void deleteNetwork(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	/**
	 * Creates a host record in an IPAM
	 * 
	 * @param exchange
	 *            The exchange carrying the request headers
	 * @param nodeCreatorPool
	 *            Executor service for node operations
	 * @throws Exception
	 *             - thrown when the host record creation fails
	 */
	void createHostRecord(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	/**
	 * Creates host records in an IPAM
	 * 
	 * @param exchange
	 *            The exchange carrying the request headers
	 * @param nodeCreatorPool
	 *            Executor service for node operations
	 * @throws Exception
	 *             - thrown when the host record creation fails
	 */
	void createHostRecords(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	/**
	 * Deletes a host record from an IPAM
	 * 
	 * @param exchange
	 *            The exchange carrying the request headers
	 * @param nodeCreatorPool
	 *            Executor service for node operations
	 * @throws Exception
	 *             - thrown when the host record deletion fails.
	 */
	void deleteHostRecord(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	/**
	 * Deletes host records from an IPAM
	 * 
	 * @param exchange
	 *            The exchange carrying the request headers
	 * @param nodeCreatorPool
	 *            Executor service for node operations
	 */
	void deleteHostRecords(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	/**
	 * Creates a CNAME record in an IPAM
	 * 
	 * @param exchange
	 *            The exchange carrying the request headers
	 * @param nodeCreatorPool
	 *            Executor service for node operations
	 */
	void createCNameRecord(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	/**
	 * Deletes a CNAME record from an IPAM
	 * 
	 * @param exchange
	 *            The exchange carrying the request headers
	 * @param nodeCreatorPool
	 *            Executor service for node operations
	 */
	void deleteCNameRecord(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	/**
	 * Gets the next IP address in the network
	 * 
	 * @param exchange
	 *            The exchange carrying the request headers
	 * @param nodeCreatorPool
	 *            Executor service for node operations
	 */
	void getNextIP(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	/**
	 * Gets the next IP address in the network by index
	 * 
	 * @param exchange
	 *            The exchange carrying the request headers
	 * @param nodeCreatorPool
	 *            Executor service for node operations
	 */
	void getNextIPByIndex(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

}
