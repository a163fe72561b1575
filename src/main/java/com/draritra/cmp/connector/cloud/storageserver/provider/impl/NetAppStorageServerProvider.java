/*
 * Turns a caller's loosely typed request map into positional string arguments for the static
 * VServerUtil and SnapMirrorUtil calls, and hands back their results. The class holds no fields,
 * so every call is independent and callers need no set-up or call order. Read methods forward the
 * connection details plus, where needed, a virtual server name and an optional policy filter.
 * Create and delete methods add operation-specific keys, splitting comma lists or building tags
 * first. Exceptions from the utilities propagate unchanged through the declared throws Exception,
 * and four mutating methods return null instead of a result.
 */
package com.draritra.cmp.connector.cloud.storageserver.provider.impl;

import com.draritra.cmp.connector.cloud.storageserver.SnapMirrorUtil;
import com.draritra.cmp.connector.cloud.storageserver.VServerUtil;
import com.draritra.cmp.connector.cloud.storageserver.provider.StorageServerProvider;
import com.draritra.cmp.connector.dto.Aggregate;
import com.draritra.cmp.connector.dto.ExportRule;
import com.draritra.cmp.connector.dto.JobSchedule;
import com.draritra.cmp.connector.dto.LIF;
import com.draritra.cmp.connector.dto.NFS;
import com.draritra.cmp.connector.dto.NIS;
import com.draritra.cmp.connector.dto.Node;
import com.draritra.cmp.connector.dto.Role;
import com.draritra.cmp.connector.dto.SnapMirrorPolicy;
import com.draritra.cmp.connector.dto.SnapshotPolicy;
import com.draritra.cmp.connector.dto.StorageAccessPolicy;
import com.draritra.cmp.connector.dto.User;
import com.draritra.cmp.connector.dto.VServer;
import com.draritra.cmp.connector.dto.VServerPeer;
import com.draritra.cmp.connector.dto.Volume;
import com.draritra.cmp.connector.util.TagUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Adapter that unpacks a generic request map and forwards each call to VServerUtil or
 * SnapMirrorUtil. Every method reads the connection from the "Endpoint", "Identity" and
 * "Credentials" keys, and the map itself must not be null. Each value goes through String.valueOf,
 * so an absent key or a null value arrives downstream as the four-letter text "null", never as a
 * Java null; only a blank or absent PolicyName of the list calls is passed on as null (no filter).
 * A Number or Boolean value arrives as its toString text.
 */
public class NetAppStorageServerProvider implements StorageServerProvider {

	@Override
	public List<VServer> listVServers(Map<String, Object> data) throws Exception{
		// The three connection keys are read the same way in every method, so renaming one of them
		// means changing each method.
		String url = String.valueOf(data.get("Endpoint"));
		String userName = String.valueOf(data.get("Identity"));
		String password = String.valueOf(data.get("Credentials"));
		// The fourth argument of showVservers is always null here; nothing in the map can narrow
		// the listing, and the returned list is passed through untouched.
		return VServerUtil.showVservers(url,userName, password, null);
	}
	
	@Override
	public Map<String, List<VServerPeer>> listVServerPeers(Map<String, Object> data) throws Exception{
		String url = String.valueOf(data.get("Endpoint"));
		String userName = String.valueOf(data.get("Identity"));
		String password = String.valueOf(data.get("Credentials"));
		String vserverName = String.valueOf(data.get("VServerName"));
		
		// The server name is the only filter, and the keyed map from showVServerPeers is returned
		// as is, with no regrouping here.
		return VServerUtil.showVServerPeers(url,userName, password, vserverName);
	}
	
	@Override
	public List<Volume> listVolumes(Map<String, Object> data) throws Exception{
		String url = String.valueOf(data.get("Endpoint"));
		String userName = String.valueOf(data.get("Identity"));
		String password = String.valueOf(data.get("Credentials"));
		String vserverName = String.valueOf(data.get("VServerName"));
		// Unlike the policy lookups, the last argument is hard-coded null rather than read from
		// the map, so volume listing is scoped by server name alone.
		return VServerUtil.showVolumes(url, userName, password, vserverName, null);
	}
	@Override
	public List<Node> listNodes(Map<String, Object> data) throws Exception{
		String url = String.valueOf(data.get("Endpoint"));
		String userName = String.valueOf(data.get("Identity"));
		String password = String.valueOf(data.get("Credentials"));
		// Nodes and aggregates need no VServerName; the utility receives only the connection
		// details.
		return VServerUtil.showNodes(url, userName, password);
	}
	@Override
	public List<Aggregate> listAggregates(Map<String, Object> data) throws Exception{
		String url = String.valueOf(data.get("Endpoint"));
		String userName = String.valueOf(data.get("Identity"));
		String password = String.valueOf(data.get("Credentials"));
		return VServerUtil.showAggregates(url, userName, password);
	}
	@Override
	public List<ExportRule> listExportRules(Map<String, Object> data)throws Exception{
		String url = String.valueOf(data.get("Endpoint"));
		String userName = String.valueOf(data.get("Identity"));
		String password = String.valueOf(data.get("Credentials"));
		String vserverName = String.valueOf(data.get("VServerName"));
		// Worked case: with no PolicyName entry, String.valueOf gives "null", the helper below
		// rejects it, and showExportRules receives a Java null; with "default" the text passes
		// through unchanged.
		String policyName = String.valueOf(data.get("PolicyName"));
		return VServerUtil.showExportRules(url, userName, password, vserverName, isNotBlank(policyName) ? policyName : null);
	}

	@Override
	public List<LIF> listLIFs(Map<String, Object> data)throws Exception{
		String url = String.valueOf(data.get("Endpoint"));
		String userName = String.valueOf(data.get("Identity"));
		String password = String.valueOf(data.get("Credentials"));
		String vserverName = String.valueOf(data.get("VServerName"));
		// The LIF listing also forwards a fixed null as its last argument; no key of the map
		// reaches it.
		return VServerUtil.showLIFs(url, userName, password, vserverName, null);
	}
	
	@Override
	public List<SnapMirrorPolicy> listMirrorPolicies(Map<String, Object> data)throws Exception{
		String url = String.valueOf(data.get("Endpoint"));
		String userName = String.valueOf(data.get("Identity"));
		String password = String.valueOf(data.get("Credentials"));
		String vserverName = String.valueOf(data.get("VServerName"));
		String policyName = String.valueOf(data.get("PolicyName"));
		// Same filter rule as for export rules, but routed to SnapMirrorUtil; a PolicyName of
		// "NULL" in any letter case is also dropped to null by the helper's case-insensitive
		// check.
		return SnapMirrorUtil.showSnapMirrorPolicies(url, userName, password, vserverName, isNotBlank(policyName) ? policyName : null);
	}
	
	@Override
	public NFS listNFS(Map<String, Object> data)throws Exception{
		String url = String.valueOf(data.get("Endpoint"));
		String userName = String.valueOf(data.get("Identity"));
		String password = String.valueOf(data.get("Credentials"));
		String vserverName = String.valueOf(data.get("VServerName"));
		// Returns a single NFS object rather than a list, exactly as showNFS produces it.
		return VServerUtil.showNFS(url, userName, password, vserverName);
	}
	
	@Override
	public List<NIS> listNIS(Map<String, Object>data)throws Exception{
		String url = String.valueOf(data.get("Endpoint"));
		String userName = String.valueOf(data.get("Identity"));
		String password = String.valueOf(data.get("Credentials"));
		String vserverName = String.valueOf(data.get("VServerName"));
		return VServerUtil.showNIS(url, userName, password, vserverName);
	}
	
	@Override
	public List<JobSchedule> listSchedulePolicies(Map<String, Object>data)throws Exception{
		String url = String.valueOf(data.get("Endpoint"));
		String userName = String.valueOf(data.get("Identity"));
		String password = String.valueOf(data.get("Credentials"));
		String vserverName = String.valueOf(data.get("VServerName"));
		return VServerUtil.showSchedules(url, userName, password, vserverName);
	}
	
	@Override
	public List<SnapshotPolicy> listSnapshotPolicies(Map<String, Object>data)throws Exception{
		String url = String.valueOf(data.get("Endpoint"));
		String userName = String.valueOf(data.get("Identity"));
		String password = String.valueOf(data.get("Credentials"));
		String vserverName = String.valueOf(data.get("VServerName"));
		String policyName = String.valueOf(data.get("PolicyName"));
		return VServerUtil.showSnapShotPolicies(url, userName, password, vserverName, isNotBlank(policyName) ? policyName : null);
	}
	
	@Override
	public List<StorageAccessPolicy> listStorageAccessPolicies(Map<String, Object>data)throws Exception{
		String url = String.valueOf(data.get("Endpoint"));
		String userName = String.valueOf(data.get("Identity"));
		String password = String.valueOf(data.get("Credentials"));
		String vserverName = String.valueOf(data.get("VServerName"));
		String policyName = String.valueOf(data.get("PolicyName"));
		// Export rules, snapshot policies and storage access policies share this blank-or-"null"
		// check, so the same PolicyName input yields the same filter argument in each.
		return VServerUtil.showStorageAccessPolicies(url, userName, password, vserverName, isNotBlank(policyName) ? policyName : null);
	}


	@Override
	public List<User> listUsers(Map<String, Object>data)throws Exception{
		String url = String.valueOf(data.get("Endpoint"));
		String userName = String.valueOf(data.get("Identity"));
		String password = String.valueOf(data.get("Credentials"));
		String vserverName = String.valueOf(data.get("VServerName"));
		return VServerUtil.showUsers(url, userName, password, vserverName);
	}
	
	@Override
	public List<Role> listRoles(Map<String, Object>data)throws Exception{
		String url = String.valueOf(data.get("Endpoint"));
		String userName = String.valueOf(data.get("Identity"));
		String password = String.valueOf(data.get("Credentials"));
		String vserverName = String.valueOf(data.get("VServerName"));
		return VServerUtil.showRoles(url, userName, password, vserverName);
	}

	@Override
	public List<Volume> listLUNs(Map<String, Object> data) throws Exception{
		String url = String.valueOf(data.get("Endpoint"));
		String userName = String.valueOf(data.get("Identity"));
		String password = String.valueOf(data.get("Credentials"));
		String vserverName = String.valueOf(data.get("VServerName"));
		// LUNs come back typed as Volume, the same element type used by listVolumes and
		// listFileShares, so callers cannot tell them apart by type alone.
		return VServerUtil.showLUNs(url, userName, password, vserverName, null);
	}

	@Override
	public List<Volume> listFileShares(Map<String, Object> data) throws Exception{
		String url = String.valueOf(data.get("Endpoint"));
		String userName = String.valueOf(data.get("Identity"));
		String password = String.valueOf(data.get("Credentials"));
		String vserverName = String.valueOf(data.get("VServerName"));
		// showFileShares takes no trailing filter argument, unlike showLUNs and showVolumes.
		return VServerUtil.showFileShares(url, userName, password, vserverName);
	}

	/**
	 * Creates a virtual server from "VServerName", "HomeNode", "Password", "Size"
	 * and a comma separated "Protocols" list; IPspace and subnet are passed empty
	 * and the name service switches are fixed to file, nis and ldap.
	 */
	@Override
	public VServer createVServer(Map<String, Object> data) throws Exception{
		String url = String.valueOf(data.get("Endpoint"));
		String userName = String.valueOf(data.get("Identity"));
		String password = String.valueOf(data.get("Credentials"));
		String vserverName = String.valueOf(data.get("VServerName"));
		String homenode = String.valueOf(data.get("HomeNode"));
		String adminpassword = String.valueOf(data.get("Password"));
		String size = String.valueOf(data.get("Size"));
		String protocols = String.valueOf(data.get("Protocols"));
		// protocollist stays null when Protocols is empty or only spaces, so the utility then
		// receives null rather than an empty list.
		List<String> protocollist = null;
		// TODO protocols should some validation to the list of possible protocols
		List<String> nsSwitchist = Arrays.asList("file","nis","ldap");
		if(StringUtils.isNotBlank(protocols)){
			// The regex absorbs whitespace around each comma: "nfs , cifs,iscsi" becomes [nfs,
			// cifs, iscsi]. Spaces before the first entry or after the last are kept, so " nfs"
			// keeps its leading space.
			protocollist = Arrays.asList(protocols.split("\\s*,\\s*"));
		}
		// The entire request map, connection keys included, is handed to TagUtil rather than a
		// chosen subset.
		Map<String, String> tags = TagUtil.generateTags(data);
		// Arguments are positional: server name, the two empty strings, home node, protocols,
		// switches, then the admin password before size; swapping two adjacent strings would still
		// compile.
		return VServerUtil.createVserver(url, userName,password, vserverName, "", "", homenode , protocollist , nsSwitchist, adminpassword , size, tags);
	}

	@Override
	public void deleteVServer(Map<String, Object> data) throws Exception{
		String url = String.valueOf(data.get("Endpoint"));
		String userName = String.valueOf(data.get("Identity"));
		String password = String.valueOf(data.get("Credentials"));
		String vserverName = String.valueOf(data.get("VServerName"));
		VServerUtil.deleteVserver(url, userName, password, vserverName);	
	}

	@Override
	public void startVServer(Map<String, Object> data) throws Exception{
		String url = String.valueOf(data.get("Endpoint"));
		String userName = String.valueOf(data.get("Identity"));
		String password = String.valueOf(data.get("Credentials"));
		String vserverName = String.valueOf(data.get("VServerName"));
		// Start and stop mirror each other, each sending only the server name; nothing here
		// catches a failure, so it surfaces as the utility's exception.
		VServerUtil.startVserver(url, userName, password, vserverName);
	}

	@Override
	public void stopVServer(Map<String, Object> data) throws Exception{
		String url = String.valueOf(data.get("Endpoint"));
		String userName = String.valueOf(data.get("Identity"));
		String password = String.valueOf(data.get("Credentials"));
		String vserverName = String.valueOf(data.get("VServerName"));
		VServerUtil.stopVserver(url, userName, password, vserverName);
	}

	@Override
	public Map<String, List<VServerPeer>> createVServerPeer(Map<String, Object> data) throws Exception{
		String url = String.valueOf(data.get("Endpoint"));
		String userName = String.valueOf(data.get("Identity"));
		String password = String.valueOf(data.get("Credentials"));
		String svmNameOne = String.valueOf(data.get("VServerName"));
		// VServerName becomes the first side of the peering and PeerVServerName the second;
		// swapping the keys swaps the arguments of createSVMPeer.
		String svmNameTwo = String.valueOf(data.get("PeerVServerName"));		
		return VServerUtil.createSVMPeer(url, userName, password, svmNameOne, svmNameTwo);
	}

	@Override
	public List<Aggregate> addAggregates(Map<String, Object> data) throws Exception{
		String url = String.valueOf(data.get("Endpoint"));
		String userName = String.valueOf(data.get("Identity"));
		String password = String.valueOf(data.get("Credentials"));
		String vserverName = String.valueOf(data.get("VServerName"));
		// AggregateNames goes through as one string, not split like Protocols, so any handling of
		// separators is left to addAggregates.
		String aggregateNames = String.valueOf(data.get("AggregateNames"));
		VServerUtil.addAggregates(url, userName, password, vserverName, aggregateNames);
		// The declared list result is always null, so callers must not iterate it.
		return null;
	}

	@Override
	public LIF createLIF(Map<String, Object> data) throws Exception{
		String url = String.valueOf(data.get("Endpoint"));
		String userName = String.valueOf(data.get("Identity"));
		String password = String.valueOf(data.get("Credentials"));
		String vserverName = String.valueOf(data.get("VServerName"));
		String interfaceName = String.valueOf(data.get("InterfaceName"));
		String ipaddress = String.valueOf(data.get("IPAddress"));
		String netmask = String.valueOf(data.get("NetMask"));
		String gateWay = String.valueOf(data.get("Gateway"));
		String homeNode = String.valueOf(data.get("HomeNode"));
		String homePort = String.valueOf(data.get("HomePort"));
		String protocols = String.valueOf(data.get("Protocols"));
		List<String> protocollist = null;
		// TODO protocols should some validation to the list of possible protocols	
		if(StringUtils.isNotBlank(protocols)){
			// Same split as in createVServer: "nfs,cifs" gives [nfs, cifs], and a blank Protocols
			// leaves protocollist null.
			protocollist = Arrays.asList(protocols.split("\\s*,\\s*"));
		}
		// Ten positional arguments follow the reading order above; netmask and gateway sit between
		// the IP address and the home node.
		return VServerUtil.createLIF(url, userName, password, vserverName , interfaceName, ipaddress, netmask, gateWay, homeNode, homePort, protocollist);
	}

	@Override
	public LIF deleteLIF(Map<String, Object> data) throws Exception {
		String url = String.valueOf(data.get("Endpoint"));
		String userName = String.valueOf(data.get("Identity"));
		String password = String.valueOf(data.get("Credentials"));
		String vserverName = String.valueOf(data.get("VServerName"));
		String interfaceName = String.valueOf(data.get("InterfaceName"));		
		VServerUtil.deleteLIF(url, userName, password, vserverName , interfaceName);
		// The interface is deleted but no LIF comes back; the return is always null.
		return null;
	}

	@Override
	public NIS createNIS(Map<String, Object> data) throws Exception {
		String url = String.valueOf(data.get("Endpoint"));
		String userName = String.valueOf(data.get("Identity"));
		String password = String.valueOf(data.get("Credentials"));
		String vserverName = String.valueOf(data.get("VServerName"));
		String nisDomain = String.valueOf(data.get("NISDOMAIN"));
		// IsActive is forwarded as text, so a Boolean true arrives as "true"; the domain comes
		// from the upper-case key "NISDOMAIN", matched exactly.
		String isActive = String.valueOf(data.get("IsActive"));
		String ipAddress = String.valueOf(data.get("IPAddress"));
		VServerUtil.createNIS(url, userName, password, vserverName, nisDomain, isActive, ipAddress);
		// Whatever createNIS produces is not used; callers always get null.
		return null;
	}

	@Override
	public StorageAccessPolicy createExportPolicy(Map<String, Object> data)	throws Exception {
		String url = String.valueOf(data.get("Endpoint"));
		String userName = String.valueOf(data.get("Identity"));
		String password = String.valueOf(data.get("Credentials"));
		String vserverName = String.valueOf(data.get("VServerName"));
		String policyName = String.valueOf(data.get("PolicyName"));
		String volumeName = String.valueOf(data.get("VolumeName"));
		// PolicyName is passed as read, without the blank check used by the listing methods, so an
		// absent key reaches the utility as text.
		return VServerUtil.createExportPolicy(url, userName, password, vserverName, policyName, volumeName);
	}

	@Override
	public StorageAccessPolicy deleteExportPolicy(Map<String, Object> data) throws Exception {
		String url = String.valueOf(data.get("Endpoint"));
		String userName = String.valueOf(data.get("Identity"));
		String password = String.valueOf(data.get("Credentials"));
		String vserverName = String.valueOf(data.get("VServerName"));
		String policyName = String.valueOf(data.get("PolicyName"));
		VServerUtil.deleteExportPolicy(url, userName, password, vserverName, policyName);
		// Deletion returns no policy object; the result is always null.
		return null;
	}

	@Override
	public StorageAccessPolicy createExportRule(Map<String, Object> data) throws Exception {
		String url = String.valueOf(data.get("Endpoint"));
		String userName = String.valueOf(data.get("Identity"));
		String password = String.valueOf(data.get("Credentials"));
		String vserverName = String.valueOf(data.get("VServerName"));
		String volumeName = String.valueOf(data.get("VolumeName"));
		String policyName = String.valueOf(data.get("PolicyName"));
		String clientMatch = String.valueOf(data.get("ClientMatch"));
		String accessRules = String.valueOf(data.get("ACCESS_RULES"));
		// The call order differs from the reading order: policyName precedes volumeName, and the
		// text from "ACCESS_RULES" goes last.
		return VServerUtil.createExportRule(url, userName, password, vserverName, policyName, volumeName, clientMatch, accessRules);
	}

	@Override
	public StorageAccessPolicy deleteExportRule(Map<String, Object> data) throws Exception {
		String url = String.valueOf(data.get("Endpoint"));
		String userName = String.valueOf(data.get("Identity"));
		String password = String.valueOf(data.get("Credentials"));
		String vserverName = String.valueOf(data.get("VServerName"));
		String policyName = String.valueOf(data.get("PolicyName"));
		String clientMatch = String.valueOf(data.get("ClientMatch"));
		String ruleIndex = String.valueOf(data.get("RuleIndex"));
		// ruleIndex travels as text, so an Integer 3 arrives as "3", and it precedes clientMatch
		// in the call although it is read after it.
		return VServerUtil.deleteExportRule(url, userName, password, vserverName, policyName, ruleIndex, clientMatch);
	}

	@Override
	public void addISCSIInitiator(Map<String, Object> data) throws Exception {
		String url = String.valueOf(data.get("Endpoint"));
		String userName = String.valueOf(data.get("Identity"));
		String password = String.valueOf(data.get("Credentials"));
		String vserverName = String.valueOf(data.get("VServerName"));
		String igroupName = String.valueOf(data.get("InitiatorGroupName"));
		String initiatorName = String.valueOf(data.get("InitiatorName"));
		// Adding takes no force flag; only the delete variant below reads Force.
		VServerUtil.addISCSIInitiator(url, userName, password, vserverName, igroupName, initiatorName);		
	}

	@Override
	public void deleteISCSIInitiator(Map<String, Object> data) throws Exception {
		String url = String.valueOf(data.get("Endpoint"));
		String userName = String.valueOf(data.get("Identity"));
		String password = String.valueOf(data.get("Credentials"));
		String vserverName = String.valueOf(data.get("VServerName"));
		String igroupName = String.valueOf(data.get("InitiatorGroupName"));
		String initiatorName = String.valueOf(data.get("InitiatorName"));
		// Force travels as text, so Boolean.TRUE becomes "true"; what that value means is left to
		// deleteISCSIInitiator.
		String force = String.valueOf(data.get("Force"));
		VServerUtil.deleteISCSIInitiator(url, userName, password, vserverName, igroupName, initiatorName, force);	
	}
	

	/**
	 * Returns true only when value has a non-whitespace character and is not "null" in any letter
	 * case: null, "  " and "NULL" give false, "default" gives true. The calls inside name
	 * StringUtils explicitly, so this same-named helper never calls itself.
	 */
	private boolean isNotBlank(String value){
		boolean isNotBlank = false;
		if(StringUtils.isNotBlank(value) && !StringUtils.equalsIgnoreCase("null", value)){
			isNotBlank = true;
		}
		return isNotBlank;
	}

}
