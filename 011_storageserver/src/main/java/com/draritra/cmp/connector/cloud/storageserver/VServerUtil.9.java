package com.draritra.cmp.connector.cloud.storageserver;

import com.google.common.base.Splitter;
import com.draritra.cmp.connector.dto.JobSchedule;
import com.draritra.cmp.connector.dto.SnapMirrorPolicy;
import com.draritra.cmp.connector.dto.SnapshotPolicy;
import com.draritra.cmp.connector.dto.VServerPeer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaElement;
import netapp.manage.NaServer;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers that build NetApp manage API requests as NaElement trees and send them through an
 * NaServer. Each method gets its own NaServer from NetAppUtility, and no handle is kept between
 * calls.
 */
public class VServerUtil {
    private static final Logger log = LoggerFactory.getLogger(VServerUtil.class);

    /**
     * Creates the snapshot policies described by the template details and returns one
     * SnapshotPolicy entry per template.
     */
    public static List<SnapshotPolicy> seedSnapshotPolicies(String clusterOrVserver, String user, String passwd,
            String vServerName, Map<String, Map> templateDetails, String location) throws Exception {
        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
        List<SnapshotPolicy> snapshotPolicyList = new ArrayList<>();
        // An empty template map yields an empty list. Only the map values are read and the keys
        // are ignored. Each value needs a String "Name", or the cast throws ClassCastException.
        if (!templateDetails.isEmpty()) {
            for (Map templateDetail : templateDetails.values()) {
                String policyName = (String) templateDetail.get("Name");
                // Check to see snapshot policy already exists
                NaElement in = new NaElement("snapshot-policy-get-iter");
                NaElement query = new NaElement("query");
                NaElement querypolicyAttributes = new NaElement("snapshot-policy-info");
                querypolicyAttributes.addNewChild("policy", policyName);
                query.addChildElem(querypolicyAttributes);
                in.addChildElem(query);
                // The create step runs only if the query call returns without
                // NaAPIFailedException. A failure of either the query or the create is logged as
                // "already exists", and the entry below is still added. So the result always has
                // one SnapshotPolicy per template, whether or not anything was created.
                try {
                    server.invokeElem(in);
                    if (log.isInfoEnabled()) {
                        log.info("Snapshot policy does not exist. So creating it.\n");
                    }
                    in = new NaElement("snapshot-policy-create");
                    in.addNewChild("policy", policyName);
                    in.addNewChild("enabled", "true");
                    // Add the child cron and policy schedules
                    if (templateDetail.containsKey("SchedulePolicy")
                            && !((Map) templateDetail.get("SchedulePolicy")).isEmpty()) {
                        Map schedulePolicyInfo = (Map) templateDetail.get("SchedulePolicy");
                        String schedulePolicyName = (String) schedulePolicyInfo.get("Name");

                        // Slots map as 1 = hourly, 2 = daily, 3 = weekly, 4 = monthly. A blank or
                        // non-positive count still sends the slot, with count 0 and the default
                        // schedule. A non-numeric count throws NumberFormatException, which is not
                        // caught here and ends the whole method.
                        if (schedulePolicyInfo.containsKey("HourlyCount")) {
                            if (StringUtils.isNotBlank((String) schedulePolicyInfo.get("HourlyCount"))
                                    && Integer.parseInt(
                                            (String) schedulePolicyInfo.get("HourlyCount")) > 0) {
                                in.addNewChild("count1", (String) schedulePolicyInfo.get("HourlyCount"));
                                // Only the values 6 and 12 give a schedule1 child: "6" sends
                                // "6hourly" and "12" sends "Twicedaily". Another positive value
                                // such as "3" sends no schedule1 at all. A blank or non-positive
                                // HourlySchedule falls back to "Hourly".
                                if (StringUtils
                                                .isNotBlank((String) schedulePolicyInfo
                                                        .get("HourlySchedule"))
                                        && Integer.parseInt((String) schedulePolicyInfo
                                                .get("HourlySchedule")) > 0) {
                                    if (Integer.parseInt((String) schedulePolicyInfo
                                            .get("HourlySchedule")) == 6) {
                                        in.addNewChild("schedule1", "6hourly");
                                    }
                                    if (Integer.parseInt((String) schedulePolicyInfo
                                            .get("HourlySchedule")) == 12) {
                                        in.addNewChild("schedule1", "Twicedaily");
                                    }
                                } else {
                                    in.addNewChild("schedule1", "Hourly");
                                }
                                // The label stays "Hourly" whichever schedule1 was chosen.
                                in.addNewChild("snapmirror-label1", "Hourly");
                            } else {
                                in.addNewChild("count1", String.valueOf(0));
                                in.addNewChild("schedule1", "Hourly");
                                in.addNewChild("snapmirror-label1", "Hourly");
                            }
                        }
                        if (schedulePolicyInfo.containsKey("DailyCount")) {
                            if (StringUtils.isNotBlank((String) schedulePolicyInfo.get("DailyCount"))
                                    && Integer.parseInt(
                                            (String) schedulePolicyInfo.get("DailyCount")) > 0) {
                                in.addNewChild("count2", (String) schedulePolicyInfo.get("DailyCount"));
                                in.addNewChild("schedule2", "Dailybackup");
                                in.addNewChild("snapmirror-label2", "Dailybackup");
                            } else {
                                in.addNewChild("count2", String.valueOf(0));
                                in.addNewChild("schedule2", "Dailybackup");
                                in.addNewChild("snapmirror-label2", "Dailybackup");
                            }
                        }
                        if (schedulePolicyInfo.containsKey("WeeklyCount")) {
                            if (StringUtils.isNotBlank((String) schedulePolicyInfo.get("WeeklyCount"))
                                    && Integer.parseInt(
                                            (String) schedulePolicyInfo.get("WeeklyCount")) > 0) {
                                in.addNewChild("count3", (String) schedulePolicyInfo.get("WeeklyCount"));
                                in.addNewChild("schedule3", "Weekly");
                                in.addNewChild("snapmirror-label3", "Weekly");
                            } else {
                                in.addNewChild("count3", String.valueOf(0));
                                in.addNewChild("schedule3", "Weekly");
                                in.addNewChild("snapmirror-label3", "Weekly");
                            }
                        }
                        if (schedulePolicyInfo.containsKey("MonthlyCount")) {
                            if (StringUtils.isNotBlank((String) schedulePolicyInfo.get("MonthlyCount"))
                                    && Integer.parseInt(
                                            (String) schedulePolicyInfo.get("MonthlyCount")) > 0) {
                                in.addNewChild("count4", (String) schedulePolicyInfo.get("MonthlyCount"));
                                in.addNewChild("schedule4", "Monthly");
                                in.addNewChild("snapmirror-label4", "Monthly");
                            } else {
                                in.addNewChild("count4", String.valueOf(0));
                                in.addNewChild("schedule4", "Monthly");
                                in.addNewChild("snapmirror-label4", "Monthly");
                            }
                        }
                    }
                    server.invokeElem(in);
                    if (log.isDebugEnabled()) {
                        log.debug("snapshot policy created successfully!");
                    }
                } catch (NaAPIFailedException e) {
                    if (log.isInfoEnabled()) {
                        log.info("Snapshot policy already exists.\n");
                    }
                }
                // The template name is used both as the policy name and as the protection
                // template.
                SnapshotPolicy snapshotPolicy = new SnapshotPolicy();
                snapshotPolicy.setPolicyName(policyName);
                snapshotPolicy.setLocation(location);
                snapshotPolicy.setvServerName(vServerName);
                snapshotPolicy.setProtectionTemplate(policyName);
                // The schedule policy name is set only when a non-empty SchedulePolicy map is
                // present, and otherwise stays unset.
                if (templateDetail.containsKey("SchedulePolicy")
                        && !((Map) templateDetail.get("SchedulePolicy")).isEmpty()) {
                    Map schedulePolicyInfo = (Map) templateDetail.get("SchedulePolicy");
                    String schedulePolicyName = (String) schedulePolicyInfo.get("Name");
                    snapshotPolicy.setSchedulePolicy(schedulePolicyName);
                }
                snapshotPolicyList.add(snapshotPolicy);
            }
        }
        return snapshotPolicyList;
    }

    /**
     * Creates cron job schedules from the templates. Unlike seedSnapshotPolicies, a JobSchedule is
     * returned only when its create call succeeds. Templates whose query or create throws
     * NaAPIFailedException are logged and left out of the result.
     */
    public static List<JobSchedule> seedJobSchedules(String clusterOrVserver, String user, String passwd,
            String vServerName, List<Map> templateDetails) throws Exception {
        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
        List<JobSchedule> jobScheduleList = new ArrayList<>();
        if (!templateDetails.isEmpty()) {
            for (Map templateDetail : templateDetails) {
                String scheduleName = (String) templateDetail.get("Name");
                NaElement in = new NaElement("job-schedule-cron-get-iter");
                NaElement query = new NaElement("query");
                NaElement querypolicyAttributes = new NaElement("job-schedule-cron-info");
                querypolicyAttributes.addNewChild("job-schedule-name", scheduleName);
                query.addChildElem(querypolicyAttributes);
                in.addChildElem(query);
                try {
                    server.invokeElem(in);
                    if (log.isInfoEnabled()) {
                        log.info("Snapshot policy does not exist. So creating it.\n");
                    }
                    in = new NaElement("job-schedule-cron-create");
                    in.addNewChild("job-schedule-name", scheduleName);

                    JobSchedule jobSchedule = new JobSchedule();
                    jobSchedule.setJobScheduleName(scheduleName);
                    // A minute-0 child is sent whenever the HourlySchedule key exists, even if its
                    // value is blank. The hour element starts with hour 0 and is attached only for
                    // a positive value. The extra hours come from the schedule name, not from the
                    // value. For example, a name containing "6 Hourly" sends hours 0, 5, 11 and
                    // 17, and "Twice Daily" sends 0 and 11.
                    if (templateDetail.containsKey("HourlySchedule")) {
                        NaElement hourly = new NaElement("job-schedule-cron-hour");
                        hourly.addNewChild("cron-hour", String.valueOf(0));
                        NaElement minute = new NaElement("job-schedule-cron-minute");
                        minute.addNewChild("cron-minute", String.valueOf(0));
                        in.addChildElem(minute);
                        if (StringUtils.isNotBlank((String) templateDetail.get("HourlySchedule"))
                                && Integer.parseInt(
                                        (String) templateDetail.get("HourlySchedule")) > 0) {
                            jobSchedule.setHourly((String) templateDetail.get("HourlySchedule"));
                            if (scheduleName.contains("6 Hourly")) {
                                hourly.addNewChild("cron-hour", String.valueOf(5));
                                hourly.addNewChild("cron-hour", String.valueOf(11));
                                hourly.addNewChild("cron-hour", String.valueOf(17));
                            }
                            if (scheduleName.contains("Twice Daily")) {
                                hourly.addNewChild("cron-hour", String.valueOf(11));
                            }
                            in.addChildElem(hourly);
                        }
                    }
                    // The daily branch adds only a minute-0 element and no hour element.
                    if (templateDetail.containsKey("DailySchedule") && StringUtils
                            .isNotBlank((String) templateDetail.get("DailySchedule"))
                            && Integer.parseInt((String) templateDetail.get("DailySchedule")) > 0) {
                        jobSchedule.setDaily((String) templateDetail.get("DailySchedule"));
                        NaElement minute = new NaElement("job-schedule-cron-minute");
                        minute.addNewChild("cron-minute", String.valueOf(0));
                        in.addChildElem(minute);

                    }
                    // Each of the hourly, daily and weekly branches adds its own cron-minute
                    // element. A template with several of them set therefore sends several minute
                    // elements.
                    if (templateDetail.containsKey("WeeklySchedule") && StringUtils
                            .isNotBlank((String) templateDetail.get("WeeklySchedule"))
                            && Integer.parseInt((String) templateDetail.get("WeeklySchedule"))
                                    > 0) {
                        jobSchedule.setWeekly((String) templateDetail.get("WeeklySchedule"));
                        NaElement weekly = new NaElement("job-schedule-cron-day-of-week");
                        weekly.addNewChild("cron-day-of-week", String.valueOf(0));
                        in.addChildElem(weekly);
                        NaElement minute = new NaElement("job-schedule-cron-minute");
                        minute.addNewChild("cron-minute", String.valueOf(0));
                        in.addChildElem(minute);
                    }
                    if (templateDetail.containsKey("MonthlySchedule") && StringUtils
                            .isNotBlank((String) templateDetail.get("MonthlySchedule"))
                            && Integer.parseInt((String) templateDetail.get("MonthlySchedule"))
                                    > 0) {
                        jobSchedule.setMonthly((String) templateDetail.get("MonthlySchedule"));
                        // Monthly runs on day 1, and this branch adds no minute element.
                        NaElement monthly = new NaElement("job-schedule-cron-day");
                        monthly.addNewChild("cron-day-of-month", String.valueOf(1));
                        in.addChildElem(monthly);
                    }
                    // The counts are recorded only on the returned JobSchedule and are never sent
                    // in the create request.
                    if (templateDetail.containsKey("HourlyCount") && StringUtils
                            .isNotBlank((String) templateDetail.get("HourlyCount"))
                            && Integer.parseInt((String) templateDetail.get("HourlyCount")) > 0) {
                        jobSchedule.setHourlyCount((String) templateDetail.get("HourlyCount"));

                    }
                    if (templateDetail.containsKey("DailyCount") && StringUtils
                            .isNotBlank((String) templateDetail.get("DailyCount"))
                            && Integer.parseInt((String) templateDetail.get("DailyCount")) > 0) {
                        jobSchedule.setDailyCount((String) templateDetail.get("DailyCount"));
                    }
                    if (templateDetail.containsKey("WeeklyCount") && StringUtils
                            .isNotBlank((String) templateDetail.get("WeeklyCount")) && Integer
                                    .parseInt((String) templateDetail.get("WeeklyCount")) > 0) {
                        jobSchedule.setWeeklyCount((String) templateDetail.get("WeeklyCount"));
                    }
                    if (templateDetail.containsKey("MonthlyCount") && StringUtils
                            .isNotBlank((String) templateDetail.get("MonthlyCount")) && Integer
                                    .parseInt((String) templateDetail.get("MonthlyCount")) > 0) {
                        jobSchedule.setMonthlyCount((String) templateDetail.get("MonthlyCount"));
                    }
                    server.invokeElem(in);
                    if (log.isDebugEnabled()) {
                        log.debug("Schedule created successfully!");
                    }
                    jobScheduleList.add(jobSchedule);
                } catch (NaAPIFailedException e) {
                    if (log.isInfoEnabled()) {
                        log.info("Schedule already exists.\n");
                    }

                }
            }
        }
        return jobScheduleList;
    }

    /**
     * Peers two vservers for the snapmirror application and returns the peer map of vserverName,
     * with the peer's own list stored under peervserverName. If either name is blank it returns
     * null. A failed create is not caught here and propagates to the caller.
     */
    public static Map<String, List<VServerPeer>> createSVMPeer(String clusterOrVserver, String user, String passwd,
            String vserverName, String peervserverName) throws Exception {
        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
        Map<String, List<VServerPeer>> vServerPeers = null;
        if (StringUtils.isNotBlank(vserverName) && StringUtils.isNotBlank(peervserverName)) {
            NaElement in = new NaElement("vserver-peer-create");
            in.addNewChild("vserver", vserverName);
            in.addNewChild("peer-vserver", peervserverName);
            NaElement application = new NaElement("applications");
            application.addNewChild("vserver-peer-application", "snapmirror");
            in.addChildElem(application);
            server.invokeElem(in);
            if (log.isDebugEnabled()) {
                log.debug("Vserver Peer for the vserver " + vserverName
                        + " has been created successfully with the vserver " + peervserverName);
            }
            if (log.isDebugEnabled()) {
                log.debug("Vserver default user login is unlocked successfully.");
            }
            // Both lookups use the same connection parameters, so the peer side is read from the
            // same endpoint as the source.
            vServerPeers = showVServerPeers(clusterOrVserver, user, passwd, vserverName);
            // To check the relationship on the secondary
            if (StringUtils.isNotBlank(peervserverName)) {
                Map<String, List<VServerPeer>> secondarySVMPeers = showVServerPeers(clusterOrVserver, user, passwd,
                        peervserverName);
                vServerPeers.put(peervserverName, secondarySVMPeers.get(peervserverName));
            }

        } else if (log.isDebugEnabled()) {
            log.debug("Vserver name and peer vserver name should not be empty.");
        }
        return vServerPeers;
    }

    /**
     * Deletes each listed peer in order, then returns the peers still shown for vserverName. A
     * failed single delete is logged inside deleteSVMPeer and does not stop the loop. Returns null
     * if vserverName is blank; a null peer list throws NullPointerException.
     */
    public static Map<String, List<VServerPeer>> deleteSVMPeers(String clusterOrVserver, String user, String passwd,
            String vserverName, List<String> peerVServers) throws Exception {
        Map<String, List<VServerPeer>> vServerPeers = null;
        if (StringUtils.isNotBlank(vserverName)) {
            if (!peerVServers.isEmpty()) {
                for (String peerVServer : peerVServers) {
                    deleteSVMPeer(clusterOrVserver, user, passwd, vserverName, peerVServer);
                }
            }
            vServerPeers = showVServerPeers(clusterOrVserver, user, passwd, vserverName);
        } else if (log.isDebugEnabled()) {
            log.debug("Vserver name should not be empty.");
        }
        return vServerPeers;
    }

    /**
     * Deletes one peer relationship with force set. An NaAPIFailedException is logged and not
     * rethrown, so callers cannot tell that the delete failed. Blank names send nothing.
     */
    public static void deleteSVMPeer(String clusterOrVserver, String user, String passwd, String vserverName,
            String peervserverName) throws Exception {
        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
        Map<String, List<VServerPeer>> vServerPeers = null;
        if (StringUtils.isNotBlank(vserverName) && StringUtils.isNotBlank(peervserverName)) {
            NaElement in = new NaElement("vserver-peer-delete");
            in.addNewChild("vserver", vserverName);
            in.addNewChild("peer-vserver", peervserverName);
            in.addNewChild("force", "true");
            try {
                server.invokeElem(in);
                if (log.isDebugEnabled()) {
                    log.debug("Vserver Peer for the vserver " + vserverName
                            + " has been deleted successfully from the peer vserver " + peervserverName);
                }
            } catch (NaAPIFailedException ex) {
                log.error("Exception occured while deleting the peer relationship: {}", ex.getMessage());
            }
        } else if (log.isDebugEnabled()) {
            log.debug("Vserver name and peer vserver name should not be empty.");
        }
    }

    /**
     * vServerName is a comma-separated list: "a, ,b" splits into "a" and "b", with empty parts
     * dropped and the rest trimmed. A null input makes Splitter throw NullPointerException. The
     * returned list is never filled, so the method returns either an empty list or null.
     */
    public static List<SnapMirrorPolicy> deleteMirrorPolicies(String clusterOrVserver, String user, String passwd,
            String vServerName) throws Exception {
        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
        Iterable<String> vServerNames = Splitter.on(',').omitEmptyStrings().trimResults().split(vServerName);
        List<SnapMirrorPolicy> snapmirrorPolicyList = new ArrayList<>();
        String tag = "";
        if (vServerNames != null) {
            for (String vserverName : vServerNames) {
                // This blank test looks at the whole input string, while the split names are
                // already non-empty.
                if (StringUtils.isNotBlank(vServerName)) {
                    try {
                        NaElement out = null;
                        NaElement in = new NaElement("snapmirror-policy-get-iter");
                        // This retargets the shared NaServer to each name in turn, so it stays set
                        // to the last vserver processed.
                        server.setVserver(vserverName);
                        out = server.invokeElem(in);
                        // Only the records in this single response are processed. If any vserver
                        // has no policies, the method returns null at once and skips the remaining
                        // names.
                        if (out.getChildIntValue("num-records", 0) != 0) {
                            if (log.isInfoEnabled()) {
                                log.info(out.getChildIntValue("num-records", 0) + " snapmirror policy(s) found\n");
                            }

                            tag = out.getChildContent("next-tag");
                            List policyList = out.getChildByName("attributes-list").getChildren();
                            Iterator policyIter = policyList.iterator();
                            if (log.isDebugEnabled()) {
                                log.debug(
                                        "---------------------Snapmirror Policies-------------------------------");
                            }
                            while (policyIter.hasNext()) {
                                NaElement policyInfo = (NaElement) policyIter.next();
                                in = new NaElement("snapmirror-policy-delete");
                                in.addNewChild("policy-name", policyInfo.getChildContent("policy-name"));
                                // A failed delete of one policy is logged and the loop moves on to
                                // the next policy.
                                try{
                                    server.invokeElem(in);
                                    if (log.isInfoEnabled()){
                                        log.info(policyInfo.getChildContent("policy-name")+ " snapmirror policy deleted successfully.");
                                    }
                                } catch (NaAPIFailedException e) {
                                    if (log.isInfoEnabled()) {
                                        log.info("Cannot delete the snap mirror policy " + policyInfo.getChildContent("policy-name"));
                                    }
                                }

                            }
                        } else {
                            if (log.isInfoEnabled()) {
                                log.info("No snapmirror policy(s) information available\n");
                            }
                            return null;
                        }
                    } catch (NaAPIFailedException e) {
                        if (log.isInfoEnabled()) {
                            log.info("VServerUtil doesnot exists.");
                        }
                    }
                }
            }
        }
        return snapmirrorPolicyList;
    }
}
