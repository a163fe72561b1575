/*
 * Serves each storage-server operation by delegating to the NetApp provider. Every method takes
 * the inbound message's header map as its only input and passes it unchanged to the provider
 * method with the matching purpose. For most operations, the returned object is then put on the
 * outbound message body. No fields are kept and a fresh provider is built per call, so no state
 * carries between invocations and methods can be called in any order. Provider exceptions are not
 * caught, so any failure surfaces to the Camel route that invoked the method.
 */
package com.draritra.cmp.connector.cloud.storageserver.customizer.impl;

import com.draritra.cmp.connector.cloud.storageserver.customizer.StorageServerCustomizer;
import com.draritra.cmp.connector.cloud.storageserver.provider.StorageServerProvider;
import com.draritra.cmp.connector.cloud.storageserver.provider.impl.NetAppStorageServerProvider;
import com.draritra.cmp.connector.dto.Aggregate;
import com.draritra.cmp.connector.dto.ExportRule;
import com.draritra.cmp.connector.dto.JobSchedule;
import com.draritra.cmp.connector.dto.LIF;
import com.draritra.cmp.connector.dto.NFS;
import com.draritra.cmp.connector.dto.NIS;
import com.draritra.cmp.connector.dto.Node;
import com.draritra.cmp.connector.dto.SnapMirrorPolicy;
import com.draritra.cmp.connector.dto.SnapshotPolicy;
import com.draritra.cmp.connector.dto.StorageAccessPolicy;
import com.draritra.cmp.connector.dto.VServer;
import com.draritra.cmp.connector.dto.VServerPeer;
import com.draritra.cmp.connector.dto.Volume;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.camel.Exchange;

/**
 * The class has no fields, so as far as this class goes, concurrent calls share nothing: each call
 * works only on its own exchange and its own provider.
 */
public class NetAppStorageServerCustomizer implements StorageServerCustomizer {

	@Override
	public void listVServers(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {

		// The whole header map is handed over rather than selected keys, so which headers are
		// required is decided inside the provider, not here.
		Map<String, Object> map = exchange.getIn().getHeaders();

		// A new provider is built per call, so nothing the provider holds is reused between
		// operations, and any set-up cost it has is paid on every invocation.
		StorageServerProvider netAppSSProvider = new NetAppStorageServerProvider();
		List<VServer> vServers = netAppSSProvider.listVServers(map);
		// The provider's list becomes the out body as returned; nothing here checks it for null or
		// size, so an empty listing is passed on rather than treated as a failure.
		exchange.getOut().setBody(vServers);
	}

	@Override
	public void listVServerPeers(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {

		Map<String, Object> map = exchange.getIn().getHeaders();

		StorageServerProvider netAppSSProvider = new NetAppStorageServerProvider();
		// Peers come back grouped in a map from a string key to a list of peers, and that map is
		// placed on the body as is, without flattening.
		Map<String, List<VServerPeer>> vServerPeers = netAppSSProvider.listVServerPeers(map);
		exchange.getOut().setBody(vServerPeers);
	}

	@Override
	public void listVolumes(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		StorageServerProvider netAppSSProvider = new NetAppStorageServerProvider();
		List<Volume> volumes = netAppSSProvider.listVolumes(map);
		exchange.getOut().setBody(volumes);
	}

	@Override
	public void listNodes(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		StorageServerProvider netAppSSProvider = new NetAppStorageServerProvider();
		List<Node> nodes = netAppSSProvider.listNodes(map);
		exchange.getOut().setBody(nodes);

	}

	@Override
	public void listAggregates(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		StorageServerProvider netAppSSProvider = new NetAppStorageServerProvider();
		List<Aggregate> aggregates = netAppSSProvider.listAggregates(map);
		exchange.getOut().setBody(aggregates);
	}

	@Override
	public void listExportRules(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		StorageServerProvider netAppSSProvider = new NetAppStorageServerProvider();
		// Export rules are listed on their own here, while the rule create and delete methods
		// below return policy objects instead of rules.
		List<ExportRule> exportRules = netAppSSProvider.listExportRules(map);
		exchange.getOut().setBody(exportRules);
	}

	@Override
	public void listLIFs(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		StorageServerProvider netAppSSProvider = new NetAppStorageServerProvider();
		List<LIF> lifs = netAppSSProvider.listLIFs(map);
		exchange.getOut().setBody(lifs);
	}

	@Override
	public void listMirrorPolicies(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		StorageServerProvider netAppSSProvider = new NetAppStorageServerProvider();
		List<SnapMirrorPolicy> snapmirrorPolicies = netAppSSProvider.listMirrorPolicies(map);
		exchange.getOut().setBody(snapmirrorPolicies);
	}

	@Override
	public void listNFS(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		StorageServerProvider netAppSSProvider = new NetAppStorageServerProvider();
		// Unlike the other listings, the provider returns one NFS object rather than a list, so
		// the body is a single value.
		NFS nfs = netAppSSProvider.listNFS(map);
		exchange.getOut().setBody(nfs);
	}

	@Override
	public void listNIS(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		StorageServerProvider netAppSSProvider = new NetAppStorageServerProvider();
		List<NIS> nises = netAppSSProvider.listNIS(map);
		exchange.getOut().setBody(nises);
	}

	@Override
	public void listSchedulePolicies(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		StorageServerProvider netAppSSProvider = new NetAppStorageServerProvider();
		// Schedule policies come back as JobSchedule objects, so the element type differs from the
		// method name.
		List<JobSchedule> jobSchedules = netAppSSProvider.listSchedulePolicies(map);
		exchange.getOut().setBody(jobSchedules);
	}

	@Override
	public void listSnapshotPolicies(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		StorageServerProvider netAppSSProvider = new NetAppStorageServerProvider();
		List<SnapshotPolicy> snapshotPolicies = netAppSSProvider.listSnapshotPolicies(map);
		exchange.getOut().setBody(snapshotPolicies);
	}

	@Override
	public void listStorageAccessPolicies(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		StorageServerProvider netAppSSProvider = new NetAppStorageServerProvider();
		List<StorageAccessPolicy> storageAccessPolicies = netAppSSProvider.listStorageAccessPolicies(map);
		exchange.getOut().setBody(storageAccessPolicies);
	}

	@Override
	public void listUsers(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {

		Map<String, Object> map = exchange.getIn().getHeaders();

		StorageServerProvider netAppSSProvider = new NetAppStorageServerProvider();
		// The provider's result is set directly without a typed local, so whatever type listUsers
		// declares is what downstream steps receive; listRoles below does the same.
		exchange.getOut().setBody(netAppSSProvider.listUsers(map));

	}

	@Override
	public void listRoles(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {

		Map<String, Object> map = exchange.getIn().getHeaders();

		StorageServerProvider netAppSSProvider = new NetAppStorageServerProvider();
		exchange.getOut().setBody(netAppSSProvider.listRoles(map));

	}


	@Override
	public void listLUNs(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		StorageServerProvider netAppSSProvider = new NetAppStorageServerProvider();
		// LUNs are returned as Volume objects, so downstream code receives the same element type
		// here as from listVolumes and listFileshares.
		List<Volume> luns = netAppSSProvider.listLUNs(map);
		exchange.getOut().setBody(luns);
	}

	@Override
	public void listFileshares(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {

		Map<String, Object> map = exchange.getIn().getHeaders();

		StorageServerProvider netAppSSProvider = new NetAppStorageServerProvider();
		List<Volume> fileShares = netAppSSProvider.listFileShares(map);
		exchange.getOut().setBody(fileShares);

	}

	@Override
	public void createVServer(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {

		Map<String, Object> map = exchange.getIn().getHeaders();

		StorageServerProvider netAppSSProvider = new NetAppStorageServerProvider();
		// The VServer object returned by the provider becomes the body; the request headers are
		// not copied into it here.
		VServer vServer = netAppSSProvider.createVServer(map);
		exchange.getOut().setBody(vServer);

	}

	@Override
	public void deleteVServer(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {

		Map<String, Object> map = exchange.getIn().getHeaders();

		StorageServerProvider netAppSSProvider = new NetAppStorageServerProvider();
		// Nothing is written to the out message, so completing without an exception is the only
		// sign of success. startVServer, stopVServer and the two iSCSI initiator methods follow
		// the same pattern.
		netAppSSProvider.deleteVServer(map);

	}

	@Override
	public void startVServer(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {

		Map<String, Object> map = exchange.getIn().getHeaders();

		StorageServerProvider netAppSSProvider = new NetAppStorageServerProvider();
		netAppSSProvider.startVServer(map);

	}

	@Override
	public void stopVServer(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {

		Map<String, Object> map = exchange.getIn().getHeaders();

		StorageServerProvider netAppSSProvider = new NetAppStorageServerProvider();
		netAppSSProvider.stopVServer(map);

	}

	@Override
	public void createVServerPeer(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {

		Map<String, Object> map = exchange.getIn().getHeaders();

		StorageServerProvider netAppSSProvider = new NetAppStorageServerProvider();
		// Creating a peer returns the same map-of-lists shape as listVServerPeers, so callers can
		// handle both results alike.
		Map<String, List<VServerPeer>> vServerPeer = netAppSSProvider.createVServerPeer(map);
		exchange.getOut().setBody(vServerPeer);
	}

	@Override
	public void addAggregates(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {

		Map<String, Object> map = exchange.getIn().getHeaders();

		StorageServerProvider netAppSSProvider = new NetAppStorageServerProvider();
		// Adding aggregates yields a list of Aggregate, the same element type that listAggregates
		// returns.
		List<Aggregate> aggregates = netAppSSProvider.addAggregates(map);
		exchange.getOut().setBody(aggregates);
	}

	@Override
	public void createLif(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {

		Map<String, Object> map = exchange.getIn().getHeaders();

		StorageServerProvider netAppSSProvider = new NetAppStorageServerProvider();
		LIF lif = netAppSSProvider.createLIF(map);
		exchange.getOut().setBody(lif);
	}

	@Override
	public void deleteLif(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {

		Map<String, Object> map = exchange.getIn().getHeaders();

		StorageServerProvider netAppSSProvider = new NetAppStorageServerProvider();
		// This deletion still produces a body: the LIF returned by the provider is placed on the
		// out message, unlike deleteVServer, which sets none.
		LIF lif = netAppSSProvider.deleteLIF(map);
		exchange.getOut().setBody(lif);
	}

	@Override
	public void createNis(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		StorageServerProvider netAppSSProvider = new NetAppStorageServerProvider();
		NIS nis = netAppSSProvider.createNIS(map);
		exchange.getOut().setBody(nis);
	}

	@Override
	public void createExportPolicy(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		StorageServerProvider netAppSSProvider = new NetAppStorageServerProvider();
		// Export policies are typed as StorageAccessPolicy, the same type
		// listStorageAccessPolicies returns, so a created policy has the shape of that listing's
		// entries.
		StorageAccessPolicy storageAccessPolicy = netAppSSProvider.createExportPolicy(map);
		exchange.getOut().setBody(storageAccessPolicy);
	}

	@Override
	public void deleteExportPolicy(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
		StorageServerProvider netAppSSProvider = new NetAppStorageServerProvider();
		// As with deleteLif, the policy object the provider returns after deletion is forwarded as
		// the body.
		StorageAccessPolicy storageAccessPolicy = netAppSSProvider.deleteExportPolicy(map);
		exchange.getOut().setBody(storageAccessPolicy);
	}

	@Override
	public void createExportRules(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		StorageServerProvider netAppSSProvider = new NetAppStorageServerProvider();
		//this is to add export rule to the export policy
		StorageAccessPolicy storageAccessPolicy = netAppSSProvider.createExportRule(map);
		// The body is a StorageAccessPolicy rather than the single rule, so after adding a rule,
		// callers receive a policy-level object.
		exchange.getOut().setBody(storageAccessPolicy);
	}

	@Override
	public void deleteExportRules(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		StorageServerProvider netAppSSProvider = new NetAppStorageServerProvider();
		//this is to delete export rule from the export policy
		StorageAccessPolicy storageAccessPolicy = netAppSSProvider.deleteExportRule(map);
		// This matches createExportRules: the result is again a policy object, not the removed
		// rule.
		exchange.getOut().setBody(storageAccessPolicy);
	}

	@Override
	public void addISCSIInitiator(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		StorageServerProvider netAppSSProvider = new NetAppStorageServerProvider();
		// Only the provider call happens and no body is set, so the caller learns of a failure
		// solely through a thrown exception.
		netAppSSProvider.addISCSIInitiator(map);
	}

	@Override
	public void deleteISCSIInitiator(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		StorageServerProvider netAppSSProvider = new NetAppStorageServerProvider();
		// This has the same contract as addISCSIInitiator: headers in, nothing written out.
		netAppSSProvider.deleteISCSIInitiator(map);
	}
}
