/*
 * Declares the storage-server operations that a Camel route can invoke. Each operation takes the
 * current exchange and an executor service, and may throw any checked exception. All of them have
 * the same void shape, so an implementation reads its inputs from the exchange and writes any
 * result back onto it. The interface holds no state and fixes no order between calls.
 */
package com.draritra.cmp.connector.cloud.storageserver.customizer;

import java.util.concurrent.ExecutorService;

import org.apache.camel.Exchange;

public interface StorageServerCustomizer {

	/**
	 * Every method returns void, so callers get listing results only through whatever the
	 * implementation places on the exchange.
	 */
	public void listVServers(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	public void listVServerPeers(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	public void listVolumes(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	public void listNodes(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	public void listAggregates(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	public void listExportRules(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	public void listLIFs(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	public void listMirrorPolicies(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	public void listNFS(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	public void listNIS(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	public void listSchedulePolicies(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	public void listSnapshotPolicies(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	public void listStorageAccessPolicies(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	public void listUsers(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	public void listRoles(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	public void listLUNs(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	public void listFileshares(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	/**
	 * The operations from here on are named as changes (create, delete, start, stop, add). Their
	 * signatures are identical to the listing ones, so nothing in the type system separates read
	 * calls from write calls.
	 */
	public void createVServer(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	public void deleteVServer(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	public void startVServer(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	public void stopVServer(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	public void createVServerPeer(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	public void addAggregates(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	public void createLif(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	public void deleteLif(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	public void createNis(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	public void createExportPolicy(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	public void deleteExportPolicy(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	/**
	 * createExportRules and deleteExportRules are separate operations from the export policy pair
	 * above, and an implementation must provide all four.
	 */
	public void createExportRules(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	public void deleteExportRules(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	/**
	 * This method has the same checked-exception clause as every other method, so an
	 * implementation may let any failure propagate to the route instead of handling it.
	 */
	public void addISCSIInitiator(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

	public void deleteISCSIInitiator(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception;

}
