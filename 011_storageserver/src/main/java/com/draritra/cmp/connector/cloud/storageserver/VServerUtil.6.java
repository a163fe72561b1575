package com.draritra.cmp.connector.cloud.storageserver;
import com.draritra.cmp.connector.dto.VServerPeer;
import com.draritra.cmp.connector.dto.Volume;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaElement;
import netapp.manage.NaProtocolException;
import netapp.manage.NaServer;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VServerUtil {

	private static final Logger log = LoggerFactory.getLogger(VServerUtil.class);

	public static Map<String,java.util.List<VServerPeer>> showVServerPeers(String clusterOrVserver,
			String user, String passwd, String vServerName) throws Exception {

		Map<String,java.util.List<VServerPeer>> vserverpeers = null;
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
		String tag = "";
		// Paging: an empty tag means the first page. The loop ends when the response carries no
		// next-tag.
		while(tag != null) {
			if (vServerName != null) {
				server.setVserver(vServerName);
			}
			NaElement in = new NaElement("vserver-peer-get-iter");
			if(!tag.equals("")){
				in.addNewChild("tag",tag);
			}
			if(StringUtils.isNotBlank(vServerName)){
				NaElement query = new NaElement("query");
				in.addChildElem(query);
				NaElement peerInfo = new NaElement("vserver-peer-info");
				query.addChildElem(peerInfo);
				peerInfo.addNewChild("vserver", vServerName);
			}
			NaElement out = server.invokeElem(in);
			if(out.getChildIntValue("num-records", 0) == 0) {
				if (log.isInfoEnabled()) {
					log.debug("No peers(s) information available\n");
				}
				// An empty map is returned as soon as a page reports zero records.
				return Collections.emptyMap();
			}
			if (log.isInfoEnabled()) {
				log.info(out.getChildIntValue("num-records",0) + " peers(s) found\n");
			}
			tag = out.getChildContent("next-tag");
			List vserverPeerInfoList = out.getChildByName("attributes-list").getChildren();
			// The map is rebuilt for each page it reads.
			vserverpeers = new HashMap<String,java.util.List<VServerPeer>>();
			Iterator vserverPeerInfoIter = vserverPeerInfoList.iterator();
			if (log.isDebugEnabled()) {
				log.debug("-------------------------Peers---------------------------");
			}
			while(vserverPeerInfoIter.hasNext()) {
				VServerPeer vserverPeer = new VServerPeer();
				NaElement peerInfo = (NaElement)vserverPeerInfoIter.next();
				// The peer name is the pair "vserver_peer-vserver", for example "svm1_svm2". Peers
				// are grouped in the map by their own vserver name.
				vserverPeer.setvServerPeerName(peerInfo.getChildContent("vserver")+"_"+peerInfo.getChildContent("peer-vserver"));
				vserverPeer.setPeerstate(peerInfo.getChildContent("peer-state"));
				vserverPeer.setPeercluster(peerInfo.getChildContent("peer-cluster"));
				vserverPeer.setPrimaryVServerName(peerInfo.getChildContent("vserver"));
				vserverPeer.setPeerVServerName(peerInfo.getChildContent("peer-vserver"));
				if (log.isDebugEnabled()) {
					log.debug("VServerUtil Name               : " + peerInfo.getChildContent("vserver"));
					log.debug("PeerVServer                : " + peerInfo.getChildContent("peer-vserver"));
					log.debug("Peerstate                  : " + peerInfo.getChildContent("peer-state"));
					log.debug("Peercluster                : " + peerInfo.getChildContent("peer-cluster"));
					log.debug("----------------------------------------------------");
				}
				java.util.List<VServerPeer> vserverpeerList = new ArrayList<VServerPeer>(vserverPeerInfoList.size());
				// The first peer of a vserver creates its list; later peers of the same vserver
				// are appended to that list.
				if (vserverpeers.containsKey(peerInfo.getChildContent("vserver"))) {
					vserverpeerList = vserverpeers.get(peerInfo.getChildContent("vserver"));
					vserverpeerList.add(vserverPeer);
				} else {
					vserverpeerList.add(vserverPeer);
					vserverpeers.put(peerInfo.getChildContent("vserver"), vserverpeerList);
				}
			}
		}
		return vserverpeers;
	}

	public static void deleteFileShare(String clusterOrVserver, String user, String passwd,
			String vServerName, String volName, String qtreePath, String force, String deleteMirror) throws Exception{
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
		if(vServerName !=null)
		{
			server.setVserver(vServerName);
		}
		NaElement in = new NaElement("qtree-list-iter");
		NaElement q = new NaElement("query");
		in.addChildElem(q);
		NaElement qinfo = new NaElement("qtree-info");
		q.addChildElem(qinfo);
		qinfo.addNewChild("volume", volName);
		NaElement out = server.invokeElem(in);
		//Valid qtree paths are /voluem/qtree or /vol/volumename/qtreename
		//Hence the default qtree in root dir, which is /vol/volumename/"" is returned for the volume. 
		//hence collecting all the qtrees amd default dir means numrecord should greater than 2 
		if(out.getChildIntValue("num-records",0)>2) {
			if (log.isDebugEnabled()) {
				log.debug(out.getChildIntValue("num-records",0) + " qtrees in the container. Hence keep the container.");
			}
			deleteQtree(clusterOrVserver,user,passwd,vServerName,qtreePath,force);
		}
		//delete the entire container
		else {
			deleteVolume(clusterOrVserver,user,passwd,vServerName,volName,"true", null);
		}
	}

	private static void deleteQtree(String clusterOrVserver,
			String user, String passwd, String vServerName, String qtreePath, String force) throws Exception {
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
		if(vServerName !=null)
		{
			server.setVserver(vServerName);
		}
		NaElement in = new NaElement("qtree-delete");
		// qtreePath is expected to start with "/", so "/vol1/q1" becomes "/vol/vol1/q1".
		in.addNewChild("qtree", "/vol" + qtreePath);
		// force is sent only when not blank, leaving the server default otherwise.
		if(StringUtils.isNotBlank(force)){
			in.addNewChild("force", force);
		}
		server.invokeElem(in);
	}

	public static Volume createLUN(String clusterOrVserver, String user, String passwd,
			String vserverName, String containingAggrName, String flexvol, String lunName, String size, String thin, String dedupe,
			String osType, String lunType, String igroupName, String portsetName, String initiatorGroupType,
			Map<String,String> profileDetails, Map<String,String> tags) throws Exception{

		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
		if(vserverName !=null)
		{
			server.setVserver(vserverName);
		}

		if (StringUtils.isBlank(thin)) {
			thin = "true";
		}

		if (StringUtils.isBlank(dedupe)) {
			dedupe = "true";
		}

		if (StringUtils.isBlank(igroupName)) {
			// Default igroup name derives from the LUN, for example "db1" gives "db1_igrp".
			igroupName = lunName + "_igrp";
		}

		if (StringUtils.isBlank(osType)) {
			osType = "windows_2008";
		}

		//Convert size to bytes
		String lunSize = "";
		// A blank size leaves lunSize empty, and the empty string is still sent as the LUN size.
		if (StringUtils.isNotBlank(size)) {
			lunSize = String.valueOf(NetAppUtility.convertGBtoBytesLong(size));
		}

		// Should check for LUN arrangements in the same SVM.
		List<Volume> volumes = showVolumesPrivate(clusterOrVserver, user, passwd, vserverName, flexvol);
		// Any volume returned under the flexvol name is reused as is, without checking its size.
		if (volumes.size() > 0) {
			// No need to create a new volume as it already exists.
			// It is assumed that the size of the container would have "enough" capacity to accommodate as many as LUNs as possible.
			log.debug("Volume with name {} already exists in SVM {}. Reusing the same.", flexvol, vserverName);
		} else {
			// Disabling guarantees for the LUNs container with 0 SnapReserve and autogrow enabled
			// Fraction and Minumum % of space preserved to provide LUN is set to 100%
			Map<String, String> profileDefaults = new HashMap<String, String>();
			profileDefaults.put("SnapshotReserve", "0");
			profileDefaults.put("FractionalReserve", "100");
			profileDefaults.put("State", "off");
			profileDefaults.put("TryFirst","volume_grow");
			profileDefaults.put("Guarantee", "none");
			profileDefaults.put("MaxAutosizeMultiplier", "3"); // TODO: user parameterization
			profileDefaults.put("GrowThresholdPercentage", "85"); // TODO: user parameterization
			profileDefaults.put("AutosizeIncrement", "25"); // TODO: user parameterization
			profileDefaults.put("AutosizeMode", "grow");
			if (profileDetails.containsKey("SnapshotPolicy")) {
				profileDefaults.put("SnapshotPolicy", profileDetails.get("SnapshotPolicy"));
			}
			createVolume(clusterOrVserver, user, passwd, vserverName, containingAggrName, flexvol, size, thin, dedupe, "rw", null, profileDetails, tags, true);
		}

		//create LUN
		NaElement in = new NaElement("lun-create-by-size");
		// LUN paths take the form /vol/<flexvol>/<lunName>. deleteLUN builds the same form, so
		// both must stay in step.
		String path = "/vol/" + flexvol + "/" + lunName;

		in.addNewChild("ostype",osType );
		in.addNewChild("path",path);
		// A thin value of "true" sends space-reservation-enabled "false", and any other value
		// sends "true". A blank thin has already been defaulted to "true" above, so the default is
		// no reservation.
		in.addNewChild("size",lunSize);if (thin.equals("true")) {
			//confusing usage here as it's really thick/thin and not true/false...typically
			thin = "false";
		} else {
			thin = "true";
		}
		in.addNewChild("space-reservation-enabled",thin);
		NaElement out = server.invokeElem(in);

		Volume lunObj = new Volume();
		//LUN creation is synchronous. However, IMHO, the time taken to be available is not deterministic. Hence the below wait logic.
		boolean isLunReady = false;
		int retries = 0;
		if (log.isDebugEnabled()) {
			log.debug("Waiting for LUN - '{}' to be ready", path);
		}
		do {
			try {
				List<Volume> luns = showLUNs(clusterOrVserver, user, passwd, vserverName, path);
				// Any failure of the lookup, including a missing result, is treated as "not ready
				// yet" by the catch below.
				lunObj = (!luns.isEmpty()) ? luns.get(0) : null;
				if(lunObj != null) {
					isLunReady = true;
				}
			} catch (Exception e) {
				if (log.isDebugEnabled()) {
					log.debug("LUN is not ready. Waiting...");
				}
			}
			retries += 1;
			// The sleep runs after every attempt, including a successful one. Waiting therefore
			// takes at least 5 s and at most 50 × 5 s = 250 s before giving up.
			Thread.sleep(TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS));
		} while(!isLunReady && retries < 50);

		// If the LUN never appeared within the retries, the caller gets either a Volume with no
		// fields set or null, depending on the last lookup.
		if(isLunReady && lunObj != null)
		{
			if (log.isDebugEnabled()) {
				log.debug("Lun " +  lunName + " created successfully");
			}

			// create igroup as needed to select initiators;
			boolean lunCreated = createIGroup(clusterOrVserver, user, passwd, vserverName, igroupName, portsetName, osType,
					initiatorGroupType);

			//lun-map
			in = new NaElement("lun-map");
			in.addNewChild("initiator-group",igroupName);
			in.addNewChild("path",path);
			if(lunCreated) {
				// lun-id "1" is requested only when the igroup was just created. For an existing
				// igroup the id is left to the system and read back from lun-id-assigned.
				in.addNewChild("lun-id", "1");
			}
			out = server.invokeElem(in);
			if (log.isDebugEnabled()) {
				log.debug("Lun " + lunName + " mapped to " + igroupName + " successfully");
				log.debug("----------------------------------------------------");
			}
			//update the lunid which will be needed while mounting the mapped IQN
			String lunId = out.getChildByName("lun-id-assigned").getContent();
			//get the lif address
			if (StringUtils.isBlank(lunType)) {
				lunType = "iscsi";
			}
			// Windows hosts get every matching LIF address joined with ":". The mapped string then
			// carries extra colon-separated fields before ":6:3260:".
			String lifAddress = getLIFAddress(lunType, server, StringUtils.containsIgnoreCase(osType, "windows"));

			String nodename = getInitiatorNodeName(server,vserverName);

			// Port 3260 is the standard iSCSI port.
			String mapped = "iscsi:" + lifAddress + ":6:3260:" + lunId + ":" + nodename;
			lunObj.setLunName(lunName);
			lunObj.setLunvserver(vserverName);
			lunObj.setSize(size);//Setting back the original size string in the request
			lunObj.setPath(path);
			lunObj.setVolumeName(flexvol);
			lunObj.setStorageAddress(lifAddress);
			lunObj.setLunId(lunId);
			lunObj.setMapped(mapped);
			lunObj.setIgroup(igroupName);
			lunObj.setVolumeType("LUN");
		}
		return lunObj;
	}

	private static String getLIFAddress(String lunType, NaServer server, boolean getAllIp) throws IOException, NaAuthenticationException, NaAPIFailedException, NaProtocolException {
		NaElement in;
		NaElement out;
		in = new NaElement("net-interface-get-iter");
		NaElement query = new NaElement("query");
		in.addChildElem(query);
		NaElement interfaceInfo = new NaElement("net-interface-info");
		query.addChildElem(interfaceInfo);
		NaElement protocols = new NaElement("data-protocols");
		interfaceInfo.addChildElem(protocols);
		protocols.addNewChild("data-protocol", lunType);
		out = server.invokeElem(in);
		//NOTE: Assume nitializer on the host and the LIF on the netapp system are in the same subnet
		if (out.getChildIntValue("num-records", 0) > 0) {
			List interfaceInfoList = out.getChildByName("attributes-list").getChildren();
			Iterator interfaceInfoListIter = interfaceInfoList.iterator();
			String lifAddress = "";

			while (interfaceInfoListIter.hasNext()) {
				NaElement netinterfaceInfo = (NaElement) interfaceInfoListIter.next();
				if (StringUtils.isBlank(lifAddress)) {
					lifAddress = netinterfaceInfo.getChildContent("address");
				} else {
					lifAddress += ":" + netinterfaceInfo.getChildContent("address");
				}
				if (log.isInfoEnabled()) {
					log.debug("Address             : " + lifAddress);
				}
				// Without getAllIp only the first address is returned.
				if (! getAllIp) {
					break;
				}
			}
			return lifAddress;
		}
		return null;
	}

	private static String getInitiatorNodeName(NaServer server, String vserverName) throws NaProtocolException, NaAuthenticationException, NaAPIFailedException, IOException {
		NaElement in;
		NaElement out;
		String nodename ="";
		in = new NaElement("iscsi-service-get-iter");
		NaElement query = new NaElement("query");
		in.addChildElem(query);
		NaElement interfaceInfo = new NaElement("iscsi-service-info");
		query.addChildElem(interfaceInfo);
		interfaceInfo.addNewChild("vserver", vserverName);
		out = server.invokeElem(in);
		// Only the first record's node-name is used. The result is an empty string when the
		// vserver has no iSCSI service record.
		if(out.getChildIntValue("num-records",0)>0) {
			List serviceInfoList = out.getChildByName("attributes-list").getChildren();
			Iterator serviceInfoListIter = serviceInfoList.iterator();
			if (serviceInfoListIter.hasNext()) {
				NaElement serrviceInfo = (NaElement) serviceInfoListIter.next();
				nodename = serrviceInfo.getChildContent("node-name");
				if (log.isInfoEnabled()) {
					log.debug("NodeName             : " + nodename);
				}
			}
		}
		return nodename;
	}

	public static boolean createIGroup(String clusterOrVserver, String user, String passwd,
			String vserverName, String igroupName, String portsetName, String osType, String initiatorGroupType) throws Exception{

		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
		if(vserverName !=null)
		{
			server.setVserver(vserverName);
		}

		//is igroup exist
		NaElement in = new NaElement("igroup-get-iter");
		NaElement q = new NaElement("query");
		NaElement qigrpinfo = new NaElement("initiator-group-info");
		in.addChildElem(q);
		q.addChildElem(qigrpinfo);
		qigrpinfo.addNewChild("initiator-group-name", igroupName);
		NaElement out = server.invokeElem(in);
		// An existing igroup is left untouched and false is returned. true is returned only when
		// this call created the group.
		if(out.getChildIntValue("num-records",0)==0) {

			//create igroup;
			in = new NaElement("igroup-create");
			in.addNewChild("initiator-group-name", igroupName);
			if(StringUtils.isNotBlank(portsetName)){
				in.addNewChild("bind-portset",portsetName);
			}
			// Any os type containing "windows", or a blank one, is sent to the igroup as plain
			// "windows".
			if(StringUtils.isBlank(osType) ||
					StringUtils.containsIgnoreCase(osType, "windows")){
				osType = "windows";
			}
			in.addNewChild("os-type",osType);
			if(StringUtils.isBlank(initiatorGroupType)){
				initiatorGroupType = "iscsi";
			}
			in.addNewChild("initiator-group-type", initiatorGroupType);
			out = server.invokeElem(in);

			if(log.isDebugEnabled()) {
				log.debug("igroup " + igroupName + " created successfully");
			}
			return true;

		}
		return false;
	}

	public static void addISCSIInitiator(String clusterOrVserver, String user, String passwd,
			String vserverName, String igroupName, String initiatorName) throws Exception{
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
		if(vserverName !=null)
		{
			server.setVserver(vserverName);
		}

		// Blank initiator or igroup names make this a no-op, without an error.
		if(StringUtils.isBlank(initiatorName) || StringUtils.isBlank(igroupName)){
			return;
		}

		NaElement in = new NaElement("igroup-add");
		in.addNewChild("initiator", initiatorName);
		in.addNewChild("initiator-group-name",igroupName);
		server.invokeElem(in);
		if(log.isDebugEnabled()) {
			log.debug("initator " + initiatorName + " added to igroup " + igroupName);
		}
	}


	public static void deleteLUN(String clusterOrVserver, String user, String passwd,
			String vserverName, String lunName, String flexvol, String force) throws Exception{

		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
		if(vserverName !=null)
		{
			server.setVserver(vserverName);
		}
		String path = "/vol/" + flexvol + "/" + lunName;

		//if the luns are in a volume, then the volume contains more than one lun. The concept here is that if qtree exists then there will be more than one lun
		//Get the lun count in this particular volume.
		NaElement in = new NaElement("lun-get-iter");
		NaElement q = new NaElement("query");
		in.addChildElem(q);
		NaElement qluninfo = new NaElement("lun-info");
		q.addChildElem(qluninfo);
		qluninfo.addNewChild("volume", flexvol);
		NaElement out = server.invokeElem(in);
		// The count query filters only by volume, not by path. With 2 or more LUNs only this LUN
		// is removed; with 0 or 1 the whole volume is deleted when it still exists.
		if(out.getChildIntValue("num-records", 0)>1){
			in = new NaElement("lun-offline");
			in.addNewChild("path",path);
			out = server.invokeElem(in);
			if(log.isDebugEnabled()) {
				log.debug("lun " + path + " taken offline");
			}


			in = new NaElement("lun-destroy");
			in.addNewChild("path",path);
			in.addNewChild("force",force);
			out = server.invokeElem(in);
			if(log.isDebugEnabled()) {
				log.debug("lun " + path + " deleted");
			}
		}
		//Delete the entire Volume.
		else {
			//check if volume exists
			List<Volume> flexVols = showVolumesPrivate(clusterOrVserver, user, passwd, vserverName, flexvol);
			Volume volume = flexVols != null && !flexVols.isEmpty() ? flexVols.get(0) : null;

			if(volume != null && StringUtils.isNotBlank(volume.getVolumeName())){
				deleteVolumes(clusterOrVserver, user, passwd, vserverName, flexvol, force,null);
			}
		}

	}

	public static List<Volume> showLUNs(String clusterOrVserver, String user, String passwd, String vserverName, String lunPath)
			throws Exception {
		List<Volume> lunList = new ArrayList<Volume>();
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);

		String tag = "";
		while(tag != null) {
			// The vserver is set again on every page so each request targets it; a null vserver
			// leaves the server as obtained.
			if (vserverName != null) {
				server.setVserver(vserverName);
			}
			NaElement in = new NaElement("lun-get-iter");
			if(!tag.equals("")){
				in.addNewChild("tag",tag);
			}
			if(StringUtils.isNotBlank(lunPath)){
				if (log.isDebugEnabled()) {
					log.debug("Searching for lunPath - {}", lunPath);
				}
				NaElement query = new NaElement("query");
				in.addChildElem(query);
				NaElement lunInfo = new NaElement("lun-info");
				query.addChildElem(lunInfo);
				lunInfo.addNewChild("path",lunPath);
			}

			NaElement out = server.invokeElem(in);
			if(out.getChildIntValue("num-records",0) == 0) {
				if (log.isDebugEnabled()) {
					log.debug("No lun(s) information available\n");
				}
				// No matches returns null, not an empty list. Callers must check for null before
				// using the result.
				return null;
			}
			tag = out.getChildContent("next-tag");
			List lunsList = out.getChildByName("attributes-list").getChildren();
			for (Object aLunsList : lunsList) {
				NaElement lunInfo = (NaElement) aLunsList;
				String nodename = "";
				String lunId = "";
				String uuid = "";
				String lunName = "";
				String luntype = "";
				String thin = "";
				String ostype = "";
				String mapped = "";
				String sizeused = "";
				String size = "";
				String state = "";
				String path = "";
				String volName = "";
				String lunvserver = "";
				path = lunInfo.getChildContent("path");
				// The LUN name is the last path segment, for example "/vol/v1/lun1" gives "lun1".
				String[] lunsplitpath = path.split("/");
				lunName = lunsplitpath[lunsplitpath.length-1];
				volName = lunInfo.getChildContent("volume");
				lunvserver = lunInfo.getChildContent("vserver");
				state = (lunInfo.getChildContent("online").equals("true") ? "online" : "offline");
				ostype = lunInfo.getChildContent("multiprotocol-type");
				// Thin is reported as the inverse of the reservation flag, matching how createLUN
				// sets it: reservation "true" gives thin "false".
				thin = (lunInfo.getChildContent("is-space-reservation-enabled").equals("true") ? "false" : "true");
				size = lunInfo.getChildContent("size");
				sizeused = lunInfo.getChildContent("size-used");
				// uuid is always empty here, so the lun map lookup filters by vserver and path
				// only.
				lunId = getLunId(server, lunvserver, uuid, path);
				// Each LUN costs three extra calls (lun map, iSCSI service, interfaces) on top of
				// the listing.
				nodename = getInitiatorNodeName(server, lunvserver);
				luntype = "iscsi";
				String lifAddress = getLIFAddress(luntype, server, false);

				mapped = "iscsi:" + lifAddress + ":6:3260:" + lunId + ":" + nodename;

				Volume lunObj = new Volume();
				lunObj.setLunName(lunName);
				lunObj.setVolumeName(volName);
				lunObj.setLunvserver(lunvserver);
				lunObj.setState(state);
				lunObj.setMapped(mapped);
				lunObj.setOstype(ostype);
				lunObj.setThin(thin);
				lunObj.setSize(NetAppUtility.convertBytestoGB(size));
				lunObj.setSizeused(NetAppUtility.convertBytestoGB(sizeused));
				lunObj.setPath(path);
				lunObj.setLunId(lunId);
				lunObj.setVolumeType("LUN");

				lunList.add(lunObj);

				if (log.isDebugEnabled()) {
					log.debug("LUN Name             : " + lunName);
					log.debug("Volume Name          : " + volName);
					log.debug("LUN VServerUtil          : " + lunvserver);
					log.debug("State                : " + state);
					log.debug("Mapped               : " + mapped);
					log.debug("----------------------------------------------------");
				}

			}
		}
		return lunList;
	}

	private static String getLunId(NaServer server, String lunvserver, String uuid, String path)
			throws NaProtocolException, NaAuthenticationException, NaAPIFailedException, IOException {
		NaElement lunmap;
		NaElement lunIdInfo;
		String lunId = "";
		// Returns an empty string when the vserver is blank or both uuid and path are blank, and
		// null when no mapping exists.
		if(StringUtils.isNotBlank(lunvserver) && (StringUtils.isNotBlank(uuid) || StringUtils.isNotBlank(path))){
			lunmap = new NaElement("lun-map-get-iter");
			NaElement queryMap = new NaElement("query");
			lunmap.addChildElem(queryMap);
			NaElement lunMapInfo = new NaElement("lun-map-info");
			queryMap.addChildElem(lunMapInfo);
			lunMapInfo.addNewChild("vserver", lunvserver);
			if(uuid!=null && StringUtils.isNotBlank(uuid)){
				lunMapInfo.addNewChild("lun-uuid", uuid);
			}
			if(path!=null && StringUtils.isNotBlank(path)){
				lunMapInfo.addNewChild("path", path);
			}
			lunIdInfo = server.invokeElem(lunmap);

			if(lunIdInfo.getChildIntValue("num-records", 0) == 0) {
				if (log.isDebugEnabled()) {
					log.debug("No lun(s) information available\n");
				}
				return null;
			}

			List lunmapList = lunIdInfo.getChildByName("attributes-list").getChildren();
			Iterator lunmapIter = lunmapList.iterator();
			while(lunmapIter.hasNext()){
				NaElement lunmapInfo  = (NaElement) lunmapIter.next();
				// With several mappings the last record's lun-id wins.
				lunId = String.valueOf(lunmapInfo.getChildContent("lun-id"));
			}
		}
		return lunId;
	}

}
