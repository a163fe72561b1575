package com.draritra.cmp.connector.cloud.storageserver;

import com.google.common.base.Splitter;
import com.draritra.cmp.connector.dto.EfficiencyPolicy;
import com.draritra.cmp.connector.dto.ProtectionPolicy;
import com.draritra.cmp.connector.dto.QoSPolicyGroup;
import com.draritra.cmp.connector.dto.SnapMirrorPolicy;

import java.io.IOException;
import java.util.ArrayList;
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
 * Static helpers that make sure storage policies exist on each named vserver through NetApp API
 * calls, and build policy DTO lists from template maps for the caller.
 */
public class VServerUtil {
    private static final Logger log = LoggerFactory.getLogger(VServerUtil.class);     

    /**
     * Builds the DTOs from templates alone without contacting the server. A blank vServerName or
     * an empty template list gives an empty list, and a null template list throws
     * NullPointerException.
     */
    public static List<ProtectionPolicy> seedProtectionPolicies(String clusterOrVserver, String user, String passwd, String vServerName, List<Map> templateDetails, String location) throws NaProtocolException, NaAuthenticationException,NaAPIFailedException, IOException{

           String policyName = null;
           ProtectionPolicy protectionPolicy = null;
           List<ProtectionPolicy> protectionPolicyList = new ArrayList<ProtectionPolicy>();
           if(StringUtils.isNotBlank(vServerName) && !templateDetails.isEmpty()){
                  for(Map templateDetail : templateDetails){
                         policyName = (String) templateDetail.get("TemplateID");
                         protectionPolicy = new ProtectionPolicy();
                         protectionPolicy.setName(policyName);
                         protectionPolicy.setLocation(location);
                         // Each template must hold MirrorTemplate, RemoteBackupTemplate and
                         // SnapshotTemplate maps; a missing one throws NullPointerException.
                         protectionPolicy.setMirrorTemplate((String)((Map) templateDetail.get("MirrorTemplate")).get("Name"));
                         protectionPolicy.setRemoteBackupTemplate((String)((Map) templateDetail.get("RemoteBackupTemplate")).get("Name"));
                         protectionPolicy.setSnapshotTemplate((String)((Map) templateDetail.get("SnapshotTemplate")).get("Name"));
                         protectionPolicyList.add(protectionPolicy);
                  }
           }

                  return protectionPolicyList;
    }

    public static List<SnapMirrorPolicy> seedMirrorPolicies(String clusterOrVserver, String user, String passwd, String vServerName, Map<String, Map> templatesList, String location) throws Exception {

           NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);

           // Names are split on commas, trimmed, and empty pieces dropped, so " vs1, ,vs2" yields
           // "vs1" and "vs2". A null vServerName throws before any vserver is probed.
           Iterable<String> vServerNames = Splitter.on(',').omitEmptyStrings().trimResults().split(vServerName);
           SnapMirrorPolicy snapmirrorPolicy = null;
           List<SnapMirrorPolicy> snapmirrorPolicyList = new ArrayList<SnapMirrorPolicy>();
           if(vServerNames != null){

                  for(String vserverName : vServerNames){
                         NaElement in = new NaElement("vserver-get-iter");
                         NaElement query = new NaElement("query");
                         NaElement queryvServerAttributes = new NaElement("vserver-info");
                         queryvServerAttributes.addNewChild("vserver-name", vserverName);
                         query.addChildElem(queryvServerAttributes);
                         in.addChildElem(query);
                         try {
                                // This probes that the vserver exists. An API failure skips only
                                // this vserver; protocol, authentication and I/O errors propagate
                                // and stop the whole run.
                                server.invokeElem(in);
                                // The server connection is shared across loop iterations. Setting
                                // the vserver here redirects the policy calls that follow to this
                                // vserver, and the last one set stays on the connection after the
                                // loop.
                                server.setVserver(vserverName);
                                seedVServerMirrorPolicy(server, vserverName, templatesList);
                         } catch (NaAPIFailedException e1) {
                                if(log.isInfoEnabled())
                                       log.info("VServerUtil doesnot exists.");
                         }
                  }

                  // One entry per template is returned regardless of which vservers were found or
                  // seeded. Each carries the whole comma-separated vServerName as given.
                  for (Map.Entry<String, Map> template : templatesList.entrySet()) {
                         snapmirrorPolicy = new SnapMirrorPolicy();
                         snapmirrorPolicy.setPolicyName((String) template.getValue().get("Name"));
                         snapmirrorPolicy.setvServerName(vServerName);
                         snapmirrorPolicy.setCloudLocation(location);
                         snapmirrorPolicy.setProtectionTemplate(template.getKey());
                         // RPO and RTO must be stored as Integer; any other type throws
                         // ClassCastException.
                         snapmirrorPolicy.setRpo((Integer) template.getValue().get("RPO"));
                         snapmirrorPolicy.setRto((Integer) template.getValue().get("RTO"));
                         // Every template must have a SchedulePolicy map here, or this throws
                         // NullPointerException.
                         snapmirrorPolicy.setSchedulePolicy((String) ((Map) template.getValue().get("SchedulePolicy")).get("Name"));
                         snapmirrorPolicyList.add(snapmirrorPolicy);
                  }

           }

           return snapmirrorPolicyList;
    }

    public static List<SnapMirrorPolicy> seedVServerMirrorPolicy(NaServer server, String vServerName, Map<String, Map> templateDetails) throws NaProtocolException, NaAuthenticationException,NaAPIFailedException, IOException{

           String policyName = null;
           SnapMirrorPolicy snapmirrorPolicy = null;
           List<SnapMirrorPolicy> snapmirrorPolicyList = new ArrayList<SnapMirrorPolicy>();
           // A blank vserver name or no templates returns an empty list without calling the
           // server.
           if(StringUtils.isNotBlank(vServerName) && !templateDetails.isEmpty()){
                  for(Map templateDetail : templateDetails.values()){

                         NaElement in = new NaElement("snapmirror-policy-get");

                      policyName = (String) templateDetail.get("Name");
                         in.addNewChild("policy-name", policyName);
                      // A failed get is taken to mean the policy is missing, so any API failure
                      // here triggers a create. A failure of that create is not caught and
                      // propagates to the caller.
                      try {
                             server.invokeElem(in);
                      } catch (NaAPIFailedException e1) {
                             // the policy is missing, so create it
                             if(log.isInfoEnabled())
                                    log.info("Snapmirror policy does not exist.\n");
                             in = new NaElement("snapmirror-policy-create");
                             in.addNewChild("policy-name", policyName);
                             server.invokeElem(in);
                             if (log.isDebugEnabled())
                                    log.debug("snapmirror policy created successfully!");
                             snapmirrorPolicy = new SnapMirrorPolicy();
                             snapmirrorPolicy.setPolicyName(policyName);
                             snapmirrorPolicy.setvServerName(vServerName);
                             snapmirrorPolicy.setProtectionTemplate(policyName);
                             // SchedulePolicy must be a non-null map, since isEmpty is called on
                             // it directly. An empty map creates the policy without recording a
                             // schedule.
                             if(!((Map) templateDetail.get("SchedulePolicy")).isEmpty()){
                                    Map schedulePolicyInfo = (Map)templateDetail.get("SchedulePolicy");
                                    String schedulePolicyName = (String)schedulePolicyInfo.get("Name");
                                    snapmirrorPolicy.setSchedulePolicy(schedulePolicyName);
                             }
                             // Only policies created by this call are returned; policies that
                             // already existed add nothing to the list.
                             snapmirrorPolicyList.add(snapmirrorPolicy);
                      }
                  }
           }

           return snapmirrorPolicyList;
    }


    public static List<SnapMirrorPolicy> seedVaultPolicies(String clusterOrVserver, String user, String passwd, String vServerName, Map<String, Map> templatesList,String location) throws Exception {

           NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);

           Iterable<String> vServerNames = Splitter.on(',').omitEmptyStrings().trimResults().split(vServerName);
           SnapMirrorPolicy snapmirrorPolicy = null;
           List<SnapMirrorPolicy> snapmirrorPolicyList = new ArrayList<SnapMirrorPolicy>();
           if(vServerNames != null){

                  for(String vserverName : vServerNames){

                         NaElement in = new NaElement("vserver-get-iter");
                         NaElement query = new NaElement("query");
                         NaElement queryvServerAttributes = new NaElement("vserver-info");
                         queryvServerAttributes.addNewChild("vserver-name", vserverName);
                         query.addChildElem(queryvServerAttributes);
                         in.addChildElem(query);
                         try {
                                server.invokeElem(in);
                                server.setVserver(vserverName);
                                // Same flow as the mirror seeding, but missing policies also get
                                // retention rules from their schedule counts.
                                seedVServerVaultPolicy(server, clusterOrVserver, user, passwd, vserverName, templatesList);
                         } catch (NaAPIFailedException e1) {
                                if(log.isInfoEnabled())
                                       log.info("VServerUtil doesnot exists.");
                         }
                  }
                  for (Map.Entry<String, Map> template : templatesList.entrySet()) {
                         snapmirrorPolicy = new SnapMirrorPolicy();
                         snapmirrorPolicy.setPolicyName((String) template.getValue().get("Name"));
                         snapmirrorPolicy.setvServerName(vServerName);
                         snapmirrorPolicy.setCloudLocation(location);
                         snapmirrorPolicy.setProtectionTemplate(template.getKey());
                         snapmirrorPolicy.setSchedulePolicy((String) ((Map) template.getValue().get("SchedulePolicy")).get("Name"));
                         snapmirrorPolicyList.add(snapmirrorPolicy);
                  }
           }

           return snapmirrorPolicyList;
    }

    /**
     * Retention rules are added only when this call creates the policy; an existing policy is not
     * changed.
     */
    public static List<SnapMirrorPolicy> seedVServerVaultPolicy(NaServer server, String clusterOrVserver, String user, String passwd, String vServerName, Map<String, Map> templateDetails) throws NaProtocolException, NaAuthenticationException,NaAPIFailedException, IOException{

           String policyName = null;
           List<SnapMirrorPolicy> snapmirrorPolicyList = new ArrayList<SnapMirrorPolicy>();
           if(StringUtils.isNotBlank(vServerName) && !templateDetails.isEmpty()){
                  for(Map templateDetail : templateDetails.values()){
                         SnapMirrorPolicy vaultPolicy = new SnapMirrorPolicy();
                         NaElement in = new NaElement("snapmirror-policy-get");
                      policyName = (String) templateDetail.get("Name");
                         in.addNewChild("policy-name", policyName);
                         try {
                                server.invokeElem(in);
                                vaultPolicy.setProtectionTemplate(policyName);
                         } catch (NaAPIFailedException e1) {
                                if(log.isInfoEnabled())
                                       log.info("Snapmirror policy does not exist.\n");
                                in = new NaElement("snapmirror-policy-create");
                                in.addNewChild("policy-name", policyName);
                                // The policy must exist before any add-rule call, because each
                                // rule names it by policy-name. A failure here, or in any later
                                // rule call, propagates out of the method, and the rules not yet
                                // added stay missing on a policy that now exists.
                                server.invokeElem(in);
                                if (log.isDebugEnabled())
                                       log.debug("snapmirror policy created successfully!");
                                // add a retention rule for each positive snapshot count in the schedule
                                if(!((Map) templateDetail.get("SchedulePolicy")).isEmpty()){
                                       Map schedulePolicyInfo = (Map)templateDetail.get("SchedulePolicy");
                                       String schedulePolicyName = (String)schedulePolicyInfo.get("Name");
                                       vaultPolicy.setSchedulePolicy(schedulePolicyName);
                                       // Counts arrive as strings and are parsed only to test
                                       // them; a non-numeric count throws NumberFormatException.
                                       // The original string is what gets sent as "keep", so "06"
                                       // passes the test as 6 and is sent as "06". Zero or
                                       // negative counts add no rule.
                                       if(schedulePolicyInfo.containsKey("HourlyCount") && Integer.parseInt((String) schedulePolicyInfo.get("HourlyCount")) > 0){
                                              NaElement hourly = new NaElement("snapmirror-policy-add-rule");
                                              hourly.addNewChild("policy-name", policyName);
                                              hourly.addNewChild("snapmirror-label", "Hourly");
                                              hourly.addNewChild("keep",(String) schedulePolicyInfo.get("HourlyCount"));
                                              in.addChildElem(hourly);
                                              // Each rule is sent as its own request. Appending it
                                              // to the create element above does not send it
                                              // again, since that element was already invoked.
                                              server.invokeElem(hourly);
                                       }
                                       if(schedulePolicyInfo.containsKey("DailyCount") && Integer.parseInt((String) schedulePolicyInfo.get("DailyCount")) > 0){
                                              NaElement daily = new NaElement("snapmirror-policy-add-rule");
                                              daily.addNewChild("policy-name", policyName);
                                              daily.addNewChild("snapmirror-label", "Daily");
                                              daily.addNewChild("keep",(String)schedulePolicyInfo.get("DailyCount"));
                                              in.addChildElem(daily);
                                              server.invokeElem(daily);
                                       }
                                       if(schedulePolicyInfo.containsKey("WeeklyCount") && Integer.parseInt((String) schedulePolicyInfo.get("WeeklyCount")) > 0){
                                              NaElement weekly = new NaElement("snapmirror-policy-add-rule");
                                              weekly.addNewChild("policy-name", policyName);
                                              weekly.addNewChild("snapmirror-label", "Weekly");
                                              weekly.addNewChild("keep",(String)schedulePolicyInfo.get("WeeklyCount"));
                                              in.addChildElem(weekly);
                                              server.invokeElem(weekly);
                                       }
                                       if(schedulePolicyInfo.containsKey("MonthlyCount") && Integer.parseInt((String)schedulePolicyInfo.get("MonthlyCount")) > 0){
                                              NaElement monthly = new NaElement("snapmirror-policy-add-rule");
                                              monthly.addNewChild("policy-name", policyName);
                                              monthly.addNewChild("snapmirror-label", "Monthly");
                                              monthly.addNewChild("keep",(String)schedulePolicyInfo.get("MonthlyCount"));
                                              in.addChildElem(monthly);
                                              server.invokeElem(monthly);
                                       }
                                }
                         }
                  }
           }

           return snapmirrorPolicyList;
    }
    public static List<QoSPolicyGroup> seedQoSPolicyGroups(String clusterOrVserver, String user, String passwd, String vServerName, List<Map> templatesList, String location) throws Exception{

           NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
           Iterable<String> vServerNames = Splitter.on(',').omitEmptyStrings().trimResults().split(vServerName);

           List<QoSPolicyGroup> qoSPolicyGroupList = new ArrayList<QoSPolicyGroup>();
           QoSPolicyGroup qoSPolicyGroup = null;

           if(vServerNames != null){

                  for(String vserverName : vServerNames){

                         NaElement in = new NaElement("vserver-get-iter");
                         NaElement query = new NaElement("query");
                         NaElement queryvServerAttributes = new NaElement("vserver-info");
                         queryvServerAttributes.addNewChild("vserver-name", vserverName);
                         query.addChildElem(queryvServerAttributes);
                         in.addChildElem(query);
                         try {
                                server.invokeElem(in);
                                // No vserver is set on the connection here; the QoS calls name the
                                // vserver explicitly in each request instead.
                                seedQoSPolicyGroup(server, vserverName, templatesList);
                         } catch (NaAPIFailedException e1) {
                                if(log.isInfoEnabled())
                                       log.info("VServerUtil doesnot exists.");
                         }
                  }

           for(Map templateDetail : templatesList){
                  qoSPolicyGroup = new QoSPolicyGroup();
                  // The returned groups carry the bare TemplateID and the full comma-separated
                  // vserver string, not the per-vserver names created above. The list is built
                  // from the templates whatever the server calls did.
                  qoSPolicyGroup.setName((String)templateDetail.get("TemplateID"));
                  qoSPolicyGroup.setVserver(vServerName);
                  qoSPolicyGroup.setLocation(location);
                  qoSPolicyGroup.setQoslimitIOPS((Integer)templateDetail.get("IOPS"));
                  qoSPolicyGroup.setSlaIOPS((Integer)templateDetail.get("MBPS"));
                  qoSPolicyGroupList.add(qoSPolicyGroup);
           }

           }

           return qoSPolicyGroupList;
    }

    public static List<QoSPolicyGroup> seedQoSPolicyGroup(NaServer server, String vServerName, List<Map> templateDetails) throws NaProtocolException, NaAuthenticationException,NaAPIFailedException, IOException{
           String policyName = null;
           String policyGroupName = null;
           List<QoSPolicyGroup> qoSPolicyGroupList = new ArrayList<QoSPolicyGroup>();
           QoSPolicyGroup qoSPolicyGroup = null;
           // A blank vserver name or no templates returns an empty list without calling the
           // server.
           if(StringUtils.isNotBlank(vServerName) && !templateDetails.isEmpty()){
                  for(Map templateDetail : templateDetails){
                         policyName = (String) templateDetail.get("TemplateID");
                         // The group is created on the server as TemplateID plus "_" plus the
                         // vserver name, so template "gold" on vserver "vs1" becomes "gold_vs1".
                         // The lookup uses the same name, so each vserver gets its own group.
                         policyGroupName = policyName + "_" + vServerName;
                         // Both IOPS and MBPS must be present Integer values. A missing one fails
                         // unboxing with NullPointerException, and that exception is not caught
                         // below.
                         int qosLimitIOPS = (Integer)templateDetail.get("IOPS");
                         int slaIOPS = (Integer)templateDetail.get("MBPS");
                         NaElement in = new NaElement("qos-policy-group-get-iter");
                         NaElement query = new NaElement("query");
                         NaElement querypolicyAttributes = new NaElement("qos-policy-group-info");
                         querypolicyAttributes.addNewChild("policy-group",policyGroupName);
                         querypolicyAttributes.addNewChild("vserver",vServerName);
                         query.addChildElem(querypolicyAttributes);
                         in.addChildElem(query);
                         try {
                                NaElement out = server.invokeElem(in);
                                // A missing num-records counts as zero, so an empty reply leads to
                                // a create attempt.
                                if(out.getChildIntValue("num-records", 0) == 0){
                                       if(log.isInfoEnabled()) {
                                              log.info("QoS policy group does not exist.\n");
                                       }
                                       in = new NaElement("qos-policy-group-create");
                                       in.addNewChild("policy-group",policyGroupName);
                                       in.addNewChild("vserver",vServerName);
                                       // The IOPS value becomes a throughput string with the unit
                                       // appended, so 500 is sent as "500iops". MBPS is not sent;
                                       // it is only recorded on the returned object as slaIOPS.
                                       in.addNewChild("max-throughput",String.valueOf(qosLimitIOPS) + "iops");
                                       server.invokeElem(in);
                                       if(log.isDebugEnabled()) {
                                              log.debug("QoS policy group created successfully!");
                                       }
                                       qoSPolicyGroup = new QoSPolicyGroup();
                                       qoSPolicyGroup.setName(policyGroupName);
                                       qoSPolicyGroup.setVserver(vServerName);
                                       qoSPolicyGroup.setQoslimitIOPS(qosLimitIOPS);
                                       qoSPolicyGroup.setSlaIOPS(slaIOPS);
                                       qoSPolicyGroupList.add(qoSPolicyGroup);
                                }
                         } catch (NaAPIFailedException e1) {
                                if(log.isDebugEnabled()) {
                                       log.debug("Could not create Qos policy {},", e1);
                                }
                         }
                  }
           }

                  return qoSPolicyGroupList;
    }
    public static List<EfficiencyPolicy> seedEfficiencyPolicies(String clusterOrVserver, String user, String passwd, String vServerName, List<Map> templatesList, String location) throws Exception{

           NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);

           List<EfficiencyPolicy> efficiencyPolicyList = new ArrayList<EfficiencyPolicy>();

           Iterable<String> vServerNames =
                  Splitter.on(',').omitEmptyStrings().trimResults().split(vServerName);
           EfficiencyPolicy efficiencyPolicy = null;

           if(vServerNames != null){

                  for(String vserverName : vServerNames){

                         NaElement in = new NaElement("vserver-get-iter");
                         NaElement query = new NaElement("query");
                         NaElement queryvServerAttributes = new NaElement("vserver-info");
                         queryvServerAttributes.addNewChild("vserver-name", vserverName);
                         query.addChildElem(queryvServerAttributes);
                         in.addChildElem(query);
                         try {
                                server.invokeElem(in);
                                seedEfficiencyPolicy(server, vserverName, templatesList);
                         } catch (NaAPIFailedException e1) {
                                if(log.isInfoEnabled())
                                       log.info("VServerUtil doesnot exists.");
                         }
                  }

                  // Built from the templates whatever the server calls did, using the bare
                  // TemplateID as the name.
                  for(Map templateDetail : templatesList){
                         efficiencyPolicy = new EfficiencyPolicy();
                         efficiencyPolicy.setPolicyName((String)templateDetail.get("TemplateID"));
                         efficiencyPolicy.setLocation(location);
                         efficiencyPolicy.setCompression((String) ((Map) templateDetail.get("Compression")).get("Name"));
                         efficiencyPolicyList.add(efficiencyPolicy);
                  }
           }

           return efficiencyPolicyList;
    }

    public static List<EfficiencyPolicy> seedEfficiencyPolicy(NaServer server, String vServerName, List<Map> templateDetails) throws NaProtocolException, NaAuthenticationException,NaAPIFailedException, IOException{

           String policyName = null;
           List<EfficiencyPolicy> efficiencyPolicyList = new ArrayList<EfficiencyPolicy>();
           EfficiencyPolicy efficiencyPolicy = null;

           if(StringUtils.isNotBlank(vServerName) && !templateDetails.isEmpty()){
                  // Sets the target vserver before the loop, so every sis-policy call below runs
                  // against this vserver.
                  server.setVserver(vServerName);
                  for(Map templateDetail : templateDetails){
                         policyName = (String) templateDetail.get("TemplateID");
                         NaElement in = new NaElement("sis-policy-get-iter");
                         NaElement query = new NaElement("query");
                         NaElement querypolicyAttributes = new NaElement("sis-policy-info");
                         querypolicyAttributes.addNewChild("policy-name",policyName);
                         querypolicyAttributes.addNewChild("vserver",vServerName);
                         query.addChildElem(querypolicyAttributes);
                         in.addChildElem(query);
                         try {
                                NaElement out = server.invokeElem(in);
                                // An existing policy with the same name on this vserver is left
                                // unchanged and is not returned.
                                if(out.getChildIntValue("num-records", 0) == 0){
                                       if(log.isInfoEnabled()) {
                                              log.info("Efficiency does not exist.\n");
                                       }
                                       in = new NaElement("sis-policy-create");
                                       in.addNewChild("policy-name",policyName);
                                       server.invokeElem(in);
                                       if(log.isDebugEnabled()) {
                                              log.debug("Efficiency policy created successfully!");
                                       }
                                       efficiencyPolicy = new EfficiencyPolicy();
                                       efficiencyPolicy.setPolicyName(policyName);
                                       // Compression must be a map in the template, or this throws
                                       // NullPointerException after the policy has already been
                                       // created.
                                       efficiencyPolicy.setCompression((String)((Map) templateDetail.get("Compression")).get("Name"));
                                       efficiencyPolicyList.add(efficiencyPolicy);
                                }
                         } catch (NaAPIFailedException e1) {
                                if(log.isDebugEnabled()) {
                                       log.debug("Could not create efficiency policy {},", e1);
                                }
                         }
                  }
           }

           return efficiencyPolicyList;
    }
}
