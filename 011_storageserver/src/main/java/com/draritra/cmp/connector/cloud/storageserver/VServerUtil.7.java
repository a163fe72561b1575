package com.draritra.cmp.connector.cloud.storageserver;
import com.draritra.cmp.connector.dto.ExportRule;
import com.draritra.cmp.connector.dto.Initiator;
import com.draritra.cmp.connector.dto.JobSchedule;
import com.draritra.cmp.connector.dto.SnapMirrorPolicy;
import com.draritra.cmp.connector.dto.Snapshot;
import com.draritra.cmp.connector.dto.SnapshotPolicy;
import com.draritra.cmp.connector.dto.StorageAccessPolicy;
import com.draritra.cmp.connector.dto.Volume;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaAuthenticationException;
import netapp.manage.NaElement;
import netapp.manage.NaProtocolException;
import netapp.manage.NaServer;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is used to consume netapp exposed SOAP API's by using SDK
 * developed by netapp.
 */
public class VServerUtil {

	private static final Logger log = LoggerFactory.getLogger(VServerUtil.class);

	/**
	 * For example, "90061" gives "1 days 1:1", because hours and minutes are not zero-padded. A
	 * null or empty input gives null, and a non-numeric input throws NumberFormatException.
	 */
	private static String convertSecondstoDays(String seconds) {
		if (StringUtils.isNotEmpty(seconds)) {
			int numberOfSeconds = Integer.parseInt(seconds);
			int days = (int) (numberOfSeconds / 86400);
			int hours = (int) (numberOfSeconds % 86400) / 3600;
			int minutes = (int) ((numberOfSeconds % 86400) % 3600) / 60;
			return days + " days " + hours + ":" + minutes;
		}
		return null;
	}

	public static List<StorageAccessPolicy> showStorageAccessPolicies(String clusterOrVserver, String user,
			String passwd, String vserverName, String policyName)
			throws Exception {

		List<StorageAccessPolicy> storageAccessPolicyList = new ArrayList<>();
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user,
				passwd);
		String tag = "";
		while (tag != null) {
			if (vserverName != null) {
				server.setVserver(vserverName);
			}
			NaElement in = new NaElement("export-policy-get-iter");
			// set tagelem only if tag value is valid
			if (!tag.equals("")) {
				in.addNewChild("tag", tag);
			}
			// The query filter is applied only when both policy name and vserver are non-blank.
			// Otherwise every export policy visible to the server is listed.
			if (StringUtils.isNotBlank(policyName)
					&& StringUtils.isNotBlank(vserverName)) {
				NaElement query = new NaElement("query");
				in.addChildElem(query);
				NaElement expPolicyInfo = new NaElement("export-policy-info");
				query.addChildElem(expPolicyInfo);
				expPolicyInfo.addNewChild("vserver-name", vserverName);
				expPolicyInfo.addNewChild("policy-name", policyName);
			}

			log.debug("Going to get storage access policies for vserver :"+vserverName);
			NaElement out = server.invokeElem(in);

			// A page with zero records makes the method return null, even if earlier pages already
			// added policies. Callers must handle both null and a list.
			if (out.getChildIntValue("num-records", 0) == 0) {
				if (log.isDebugEnabled())
					log.debug("No export policy(s) information available\n");
				return null;
			}

			// Paging ends when the reply carries no next-tag. The tag starts as "" so that the
			// first request goes out without one.
			tag = out.getChildContent("next-tag");
			List policyList = out.getChildByName("attributes-list")
					.getChildren();

			Iterator policyIter = policyList.iterator();
			while (policyIter.hasNext()) {
				NaElement policyInfo = (NaElement) policyIter.next();
				String vserver = policyInfo.getChildContent("vserver");
				String policyId = policyInfo.getChildContent("policy-id");
				String policyName1 = policyInfo.getChildContent("policy-name");
				StorageAccessPolicy storageAccessPolicy = new StorageAccessPolicy();
				storageAccessPolicy.setPolicyId(policyId);
				storageAccessPolicy.setPolicyName(policyName1);
				storageAccessPolicy.setvServerName(vserver);

				// Export rules are fetched with a separate call per policy, using the vserver the
				// policy itself reports.
				List<ExportRule> exportRuleList = showExportRules(
						clusterOrVserver, user, passwd, vserver, policyName1);
				if (!exportRuleList.isEmpty()) {
					storageAccessPolicy.setExportRuleList(exportRuleList);
				} else {
					storageAccessPolicy.setExportRuleList(new ArrayList<ExportRule>());
				}
				storageAccessPolicyList.add(storageAccessPolicy);
				if (log.isDebugEnabled()) {
					log.debug("Policy Name             : " + policyName1);
					log.debug("VServerUtil Name            : " + vserver);
				}

			}

		}

		return storageAccessPolicyList;
	}

	public static List<SnapshotPolicy> showSnapShotPolicies(String clusterOrVserver,
			String user, String passwd, String vserverName, String policyName)
			throws Exception {

		List<SnapshotPolicy> snapShotPolicyList = new ArrayList<>();
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user,
				passwd);
		String tag = "";
		while (tag != null) {
			if (vserverName != null) {
				server.setVserver(vserverName);
			}
			NaElement in = new NaElement("snapshot-policy-get-iter");
			// set tagelem only if tag value is valid
			if (!tag.equals("")) {
				in.addNewChild("tag", tag);
			}
			if (StringUtils.isNotBlank(policyName)
					&& StringUtils.isNotBlank(vserverName)) {
				NaElement query = new NaElement("query");
				in.addChildElem(query);
				NaElement snapPolicyInfo = new NaElement(
						"snapshot-policy-info");
				query.addChildElem(snapPolicyInfo);
				snapPolicyInfo.addNewChild("vserver-name", vserverName);
				snapPolicyInfo.addNewChild("policy-name", policyName);
			}

			NaElement out = server.invokeElem(in);

			// A page with zero records returns null, dropping any policies collected from earlier
			// pages.
			if (out.getChildIntValue("num-records", 0) == 0) {
				if (log.isDebugEnabled())
					log.debug("No snap shot policy(s) information available\n");
				return null;
			}

			tag = out.getChildContent("next-tag");
			List policyList = out.getChildByName("attributes-list")
					.getChildren();
			Iterator policyIter = policyList.iterator();
			while (policyIter.hasNext()) {
				NaElement policyInfo = (NaElement) policyIter.next();
				String policyId = "";
				String vserver = policyInfo.getChildContent("vserver-name");
				// The policy name is read from the "policy" child, and the id is always left
				// empty.
				String policyName1 = policyInfo.getChildContent("policy");
				SnapshotPolicy snapshotPolicy = new SnapshotPolicy();
				snapshotPolicy.setPolicyId(policyId);
				snapshotPolicy.setPolicyName(policyName1);
				snapshotPolicy.setvServerName(vserver);
				snapShotPolicyList.add(snapshotPolicy);
				if (log.isDebugEnabled()) {
					log.debug("Policy Name : " + policyName1);
				}

			}

		}

		return snapShotPolicyList;

	}

	public static Volume resizeNAS(String clusterOrVserver, String user,
			String passwd, String vserverName, String volumeName, String size)
			throws Exception {
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user,
				passwd);
		// A blank vserver leaves the server on whatever context getServer set up.
		if (vserverName != null && StringUtils.isNotBlank(vserverName)) {
			server.setVserver(vserverName);
		}
		Volume flexVol = null;
		List<Volume> flexVols= showVolumesPrivate(clusterOrVserver, user,
				passwd, vserverName, volumeName);
		if(flexVols!=null && !flexVols.isEmpty() && StringUtils.isNotEmpty(size)){
			// The size is scaled by this factor before it is sent. For example, "2" becomes
			// 2576980377.6, which is truncated to 2576980377.
			BigDecimal multiplier = new BigDecimal("1288490188.8");
			BigDecimal sizeinbytes= new BigDecimal(size);
			sizeinbytes= sizeinbytes.multiply(multiplier);
			
			try {
				NaElement resizeVol = new NaElement("volume-size");
				resizeVol.addNewChild("volume", volumeName);
				// The leading "+" asks the array to grow the volume by this many bytes rather than
				// set its total size. The product is truncated by longValue(), so a size of "2"
				// sends "+2576980377".
				resizeVol.addNewChild("new-size", "+"+String.valueOf(sizeinbytes.longValue()));
				server.invokeElem(resizeVol);
				if (log.isDebugEnabled()) {
					log.debug("Volume {} resized successfully!", volumeName);
				}
			}catch(Exception e){
				log.error("Exception occured while resizing the volume :"+volumeName , e.getMessage());
				log.error("Could not resize volume", e);
			}
			List<Volume> extendedVols= showVolumesPrivate(clusterOrVserver, user,
					passwd, vserverName, volumeName);
			if(extendedVols!=null && !extendedVols.isEmpty()){
				flexVol=extendedVols.get(0);
			}
			
		}		
		// This is null when the volume is not found or no size is given, and in that case no
		// resize is attempted.
		return flexVol;
	}
	
	public static Volume resizeLUN(String clusterOrVserver, String user, String passwd,
			String vserverName, String volumeContainer, String lunName,
			String volumeId, String newSize) throws IOException,
			NaAPIFailedException, NaAuthenticationException,
			NaProtocolException {
		// For example, container "vol1" and LUN "lun0" give "/vol/vol1/lun0".
		String path = "/vol/" + volumeContainer + "/" + lunName;
		try {
			// This server is built directly rather than through NetAppUtility. Every exception in
			// this block, including those from construction and login, is caught and only logged.
			NaServer server = new NaServer(clusterOrVserver, 1, 15);
			server.setAdminUser(user, passwd);
			if (vserverName != null
					&& StringUtils.isNotBlank(vserverName)) {
				server.setVserver(vserverName);
			}
			NaElement in = new NaElement("lun-resize");
			in.addNewChild("path", path);
			// The requested size is scaled by this factor and truncated to a long. For example,
			// "1" becomes 1588490188. If newSize is empty, no size child is sent at all.
			BigDecimal multiplier = new BigDecimal("1588490188.8");
			if(StringUtils.isNotEmpty(newSize)){
				BigDecimal sizeinbytes= new BigDecimal(newSize);
				sizeinbytes= sizeinbytes.multiply(multiplier);
				in.addNewChild("size", String.valueOf(sizeinbytes.longValue()));
			}
			NaElement out = server.invokeElem(in);
			if (log.isDebugEnabled())
				log.debug("Extended Volume Output {}", out.toString());
		} catch (Exception e) {
			log.error(
					"Exception occured while extending  volume :" + volumeId, e.getMessage());
		}
		// This object is built from the inputs, not read back from the array, so it reports
		// newSize even when the resize call failed and only the error was logged.
		Volume lunObj = new Volume();
		lunObj.setLunName(lunName);
		lunObj.setLunvserver(vserverName);
		lunObj.setSize(newSize);
		lunObj.setPath(path);
		lunObj.setVolumeName(volumeContainer);
		return lunObj;
	}
	

	public static void deleteISCSIInitiator(String clusterOrVserver, String user,
			String passwd, String vserverName, String igroupName,
			String initiatorName, String force) throws Exception {
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user,
				passwd);
		if (vserverName != null) {
			server.setVserver(vserverName);
		}

		// Check for iGroup and initiator are not in blank or null
		if (!(StringUtils.isBlank(initiatorName) || StringUtils
				.isBlank(igroupName))) {

			// remove initiator from given group.
			NaElement in = new NaElement("igroup-remove");

			in.addNewChild("initiator", initiatorName);
			in.addNewChild("initiator-group-name", igroupName);
			in.addNewChild("force", force);
			try {
				@SuppressWarnings("unused")
				NaElement out = server.invokeElem(in);
				if (log.isDebugEnabled()) {
					log.debug("initator " + initiatorName
							+ " deleted from the igroup " + igroupName);
				}
			} catch (NaAPIFailedException e) {
				if (log.isDebugEnabled()) {
					log.debug("initator " + initiatorName + "for " + igroupName
							+ " in use and hence not deleted!");
				}
			}
			// Any initiator that could not be removed above is still listed here, so the group is
			// destroyed only when it really is empty.
			List<Initiator> initiators = showIGroupInitiators(clusterOrVserver,
					user, passwd, vserverName, igroupName);
			if (initiators == null || initiators.isEmpty()) {
				if (log.isDebugEnabled()) {
					log.debug("No more initiators are there for the igroup "
							+ igroupName + ", so deleting it.");
				}
				// Force is always "true" here because the group has just been found to have no
				// initiators.
				deleteIGroup(clusterOrVserver, user, passwd, vserverName,
						igroupName, "true");

			}
		}
	}

	public static void deleteIGroup(String clusterOrVserver, String user,
			String passwd, String vserverName, String igroupName, String force)
			throws Exception {
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user,
				passwd);
		if (vserverName != null) {
			server.setVserver(vserverName);
		}

		// Check that the iGroup name is not blank or null
		if (StringUtils.isBlank(igroupName)) {
			return;
		} else {

			// destroy the given group.
			NaElement in = new NaElement("igroup-destroy");
			in.addNewChild("initiator-group-name", igroupName);
			in.addNewChild("force", force);
			try {
				@SuppressWarnings("unused")
				NaElement out = server.invokeElem(in);
				if (log.isDebugEnabled()) {
					log.debug("IGroup " + igroupName
							+ " deleted successfully!");
				}
			} catch (NaAPIFailedException e) {
				if (log.isDebugEnabled()) {
					log.debug("IGroup " + igroupName + " in use and hence not deleted!");
				}
			}
		}

	}

	public static List<Initiator> showIGroupInitiators(String clusterOrVserver,
			String user, String passwd, String vServerName, String igroupName)
			throws Exception {

		List<Initiator> initiatorList = null;
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user,
				passwd);

		String tag = "";
		while (tag != null) {
			if (vServerName != null) {
				server.setVserver(vServerName);
			}
			NaElement in = new NaElement("igroup-get-iter");
			if (StringUtils.isNotBlank(igroupName)
					&& StringUtils.isNotBlank(vServerName)) {
				NaElement query = new NaElement("query");
				in.addChildElem(query);
				NaElement ruleInfo = new NaElement("initiator-group-info");
				query.addChildElem(ruleInfo);
				ruleInfo.addNewChild("initiator-group-name", igroupName);
				ruleInfo.addNewChild("vserver", vServerName);
			}
			// set tagelem only if tag value is valid
			if (!tag.equals("")) {
				in.addNewChild("tag", tag);
			}

			NaElement out = server.invokeElem(in);
			if (out.getChildIntValue("num-records", 0) == 0) {
				if (log.isInfoEnabled()) {
					log.info("No initiator(s) information available\n");
				}
				// This returns an empty list, not null, when nothing matches. deleteISCSIInitiator
				// treats that as a group with no initiators left.
				return Collections.emptyList();
			} else {
				if (log.isInfoEnabled()) {
					log.info(out.getChildIntValue("num-records", 0)
							+ " initiator(s) found\n");
				}
			}
			tag = out.getChildContent("next-tag");
			List igroupInitiatorList = out.getChildByName("attributes-list")
					.getChildren();
			// The list is replaced on every page, so with more than one page only the last page's
			// initiators are returned.
			initiatorList = new ArrayList<Initiator>(
					igroupInitiatorList.size());
			Iterator initiatorIter = igroupInitiatorList.iterator();
			if (log.isDebugEnabled()) {
				log.debug("------------------ Initator ----------------------------------");
			}
			while (initiatorIter.hasNext()) {
				NaElement initiatorInfo = (NaElement) initiatorIter.next();
				

				// Groups without an "initiators" child add no entries.
				if (initiatorInfo.getChildByName("initiators") != null) {
					List initiatorInfoList = initiatorInfo.getChildByName(
							"initiators").getChildren();
					for (Object anInitiatorInfoList : initiatorInfoList) {
						NaElement initiatorElement = (NaElement) anInitiatorInfoList;
						Initiator initiator = new Initiator();

						if (log.isDebugEnabled()) {
							log.debug("Vserver                   : "
									+ initiatorInfo.getChildContent("vserver"));
							log.debug("initiatorName             : "
									+ initiatorElement
											.getChildContent("initiator-name"));
						}

						initiator.setvServerName(initiatorInfo
								.getChildContent("vserver"));
						initiator.setIgroupName(initiatorInfo
								.getChildContent("initiator-group-name"));
						initiator.setInitiatorName(initiatorElement
								.getChildContent("initiator-name"));
						if (log.isDebugEnabled()) {
							log.debug("\n----------------------------------------------------");
						}
						initiatorList.add(initiator);
					}
				}
			}

		}
		return initiatorList;
	}

	public static Snapshot snapshotCreate(String clusterOrVserver, String user,
			String passwd, String vserverName, String volName, String snapshotName)
			throws Exception {
		Snapshot snapshot = null;

		NaServer server = NetAppUtility.getServer(clusterOrVserver, user,
				passwd);
		if (vserverName != null) {
			server.setVserver(vserverName);
		}

		NaElement in = new NaElement("snapshot-create");

		in.addNewChild("snapshot", snapshotName);
		in.addNewChild("volume", volName);
		server.invokeElem(in);
		if (log.isDebugEnabled()) {
			log.debug("Snapshot " + snapshotName, " for volume "
					+ volName + " created successfully!");
		}

		// This is always null. Success is signalled by invokeElem returning without an exception.
		return snapshot;
	}

	public static Snapshot snapshotDelete(String clusterOrVserver, String user,
			String passwd, String vserverName, String volName, String snapshotName, String force)
			throws Exception {
		Snapshot snapshot = null;

		NaServer server = NetAppUtility.getServer(clusterOrVserver, user,
				passwd);
		if (vserverName != null) {
			server.setVserver(vserverName);
		}

		NaElement in = new NaElement("snapshot-delete");

		in.addNewChild("snapshot", snapshotName);
		in.addNewChild("volume", volName);
		// ignore-owners is sent only when force is non-blank, so the array's own default applies
		// otherwise.
		if (StringUtils.isNotBlank(force)) {
			in.addNewChild("ignore-owners", force);
		}
		server.invokeElem(in);
		if (log.isDebugEnabled()) {
			log.debug("Snapshot " + snapshotName, " for volume "
					+ volName + " deleted successfully!");
		}

		// This is always null. Failures propagate from invokeElem.
		return snapshot;
	}

	public static Volume cloneVolume(String clusterOrVserver, String user,
			String passwd, String vserverName, String parentVolName,
			String cloneVolName, String snapshotName, String qosPolicyName,
			String thin, String junctionPath, String protocol) throws Exception {
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user,
				passwd);
		if (StringUtils.isNotBlank(vserverName)) {
			server.setVserver(vserverName);
		}

		if (StringUtils.isBlank(cloneVolName)) {
			// For example, parent "vol1" gives clone name "vol1clone" and, by default, junction
			// path "/vol1clone".
			cloneVolName = parentVolName + "clone";
		}

		// "true" maps to reserve "volume" and "false" to "none". Any other value, including null,
		// leaves space-reserve out of the request.
		String spaceReserve = null;
		if ("true".equalsIgnoreCase(thin)) {
			spaceReserve = "volume";
		} else if ("false".equalsIgnoreCase(thin)) {
			spaceReserve = "none";
		}

		if (StringUtils.isBlank(junctionPath)) {
			junctionPath = "/" + cloneVolName;
		}
		// The protocol is not part of the clone request. It is only passed to getVolumeInfo when
		// the new volume is read back.
		if(StringUtils.isBlank(protocol)){
			protocol = "nfs";
		}

		NaElement in = new NaElement("volume-clone-create");
		in.addNewChild("parent-volume", parentVolName);
		in.addNewChild("volume", cloneVolName);
		in.addNewChild("junction-path", junctionPath);
		if (spaceReserve != null) {
			in.addNewChild("space-reserve", spaceReserve);
		}
		if (StringUtils.isNotBlank(snapshotName)) {
			in.addNewChild("parent-snapshot", snapshotName);
		}
		if (StringUtils.isNotBlank(qosPolicyName)) {
			in.addNewChild("qos-policy-group-name", qosPolicyName);
		}
		server.invokeElem(in);

		if (log.isDebugEnabled()) {
			log.debug("Clone " + cloneVolName + " of volume " + parentVolName
					+ " created successfully");
		}
		// The clone is looked up under the same vserver setting used to create it.
		Volume flexVol = getVolumeInfo(clusterOrVserver, user, passwd,
					vserverName, cloneVolName, protocol);
		return flexVol;
	}

	
	public static List<JobSchedule> showSchedules(String clusterOrVserver, String user,
			String passwd, String vserverName)
			throws Exception {

		List<JobSchedule> jobScheduleList = new ArrayList<JobSchedule>();
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user,
				passwd);
		String tag = "";
		while (tag != null) {
			if (vserverName != null) {
				server.setVserver(vserverName);
			}
			NaElement in = new NaElement("job-schedule-get-iter");
			// set tagelem only if tag value is valid
			if (!tag.equals("")) {
				in.addNewChild("tag", tag);
			}

			NaElement out = server.invokeElem(in);

			// There is no vserver filter in the query. All schedules visible to the connection are
			// listed, and a page with zero records returns null.
			if (out.getChildIntValue("num-records", 0) == 0) {
				if (log.isDebugEnabled())
					log.debug("No schedule policy(s) information available\n");
				return null;
			}

			tag = out.getChildContent("next-tag");
			List scheduleList = out.getChildByName("attributes-list")
					.getChildren();

			for (Object aScheduleList : scheduleList) {
				NaElement scheduleInfo = (NaElement) aScheduleList;
				String scheduleName = scheduleInfo
						.getChildContent("job-schedule-name");
				String scheduleType = scheduleInfo
						.getChildContent("job-schedule-type");
				String scheduleDescription = scheduleInfo
						.getChildContent("job-schedule-description");
				JobSchedule schedule = new JobSchedule();
				schedule.setJobScheduleName(scheduleName);
				schedule.setType(scheduleType);
				schedule.setDescription(scheduleDescription);
				jobScheduleList.add(schedule);
				if (log.isDebugEnabled()) {
					log.debug("Schedule Name : " + scheduleName);
				}

			}

		}

		return jobScheduleList;
	}
       
	public static SnapMirrorPolicy createSnapmirrorPolicy(String clusterOrVserver,
			String user, String passwd, String vServerName,
			String policyName, String volName) throws Exception {

		SnapMirrorPolicy snapmirrorPolicy = null;

		NaServer server = NetAppUtility.getServer(clusterOrVserver, user,
				passwd);
		if (vServerName != null) {
			server.setVserver(vServerName);
		}

		String policyNamel;
		// if policy name is not given assign DPDefault as policy name
		if (StringUtils.isBlank(policyName)) {
			policyNamel = "DPDefault";
		} else {
			policyNamel = policyName;
		}

		NaElement in = new NaElement("export-policy-get");

		in.addNewChild("policy-name", policyNamel);
		// Any API failure on the lookup, not only a missing policy, leads to a create attempt. A
		// failure of the create propagates to the caller.
		try {
		server.invokeElem(in);
		}
		catch (NaAPIFailedException e1) {
			if (log.isInfoEnabled()) {
				log.info("Export policy does not exist.\n");
			}
	          in = new NaElement("export-policy-create");
              in.addNewChild("policy-name", policyNamel);
			    server.invokeElem(in);
			    if (log.isDebugEnabled()) {
					log.debug("Export policy created successfully!");
		    }
	   }

		// This is always null. The method only makes sure the export policy exists.
		return snapmirrorPolicy;

	}	


	public static SnapshotPolicy createSnapshotPolicy(String clusterOrVserver,
			String user, String passwd, String vServerName, Map<String, String> profileDetails,
			String volName) throws Exception {

		SnapshotPolicy snapshotPolicy = null ;
		// profileDetails must not be null. A missing or blank "SnapshotPolicy" entry selects
		// "default".
		String policyName = profileDetails.get("SnapshotPolicy");

		NaServer server = NetAppUtility.getServer(clusterOrVserver, user,
				passwd);
		if (vServerName != null) {
			server.setVserver(vServerName);
		}

		String policyNamel;
		// if policy name is not given assign default as policy name
		if (StringUtils.isBlank(policyName)) {
			policyNamel = "default";
		} else {
			policyNamel = policyName;
		}

		NaElement in = new NaElement("snapshot-policy-get");

		in.addNewChild("policy", policyNamel);
		// If the lookup fails, the policy is created with only its name. A failure of that create
		// propagates.
		try {
			server.invokeElem(in);
		}catch (NaAPIFailedException e1) {
			if (log.isInfoEnabled()) {
				log.info("Snapshot policy does not exist.\n");
			}
			in = new NaElement("snapshot-policy-create");
			in.addNewChild("policy", policyNamel);
			server.invokeElem(in);
			if (log.isDebugEnabled()) {
				log.debug("Snapshot policy created successfully!");
			}
		}
		// This is always null. The method only makes sure the snapshot policy exists.
		return snapshotPolicy;	
	}
}
