package com.draritra.cmp.connector.cloud.storageserver;
import com.draritra.cmp.connector.dto.ExportRule;
import com.draritra.cmp.connector.dto.NIS;
import com.draritra.cmp.connector.dto.Node;
import com.draritra.cmp.connector.dto.StorageAccessPolicy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import netapp.manage.NaAPIFailedException;
import netapp.manage.NaElement;
import netapp.manage.NaProtocolException;
import netapp.manage.NaServer;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VServerUtil {

	private static final Logger log = LoggerFactory.getLogger(VServerUtil.class);

	/**
	 * Creates a NIS domain with a single server address. The vserver is set only when a name is
	 * given, otherwise the request goes to the connection target as is.
	 */
	public static void createNIS(String clusterOrVserver,String user,String passwd,String vServerName,String nisDomain,String isActive,String ipAddress) throws Exception
	{
		NaServer server = NetAppUtility.getServer(clusterOrVserver,user,passwd);
		NaElement in = new NaElement("nis-create");

		if( (vServerName != null) ){
			server.setVserver(vServerName);
		}
		in.addNewChild("nis-domain", nisDomain);
		in.addNewChild("is-active",isActive);
		NaElement nisServers = new NaElement("nis-servers");
		nisServers.addNewChild("ip-address", ipAddress);
		in.addChildElem(nisServers);

		server.invokeElem(in);
		if (log.isDebugEnabled()) {
			log.debug("NIS domain created successfully!");
		}
	}
	/**
	 * Lists NIS domains of the vserver, or of the connection target when vServerName is null. A
	 * response with zero records returns an immutable empty list.
	 */
	public static List<NIS> showNIS(String clusterOrVserver,String user,String passwd,String vServerName)
			throws Exception {
		List<NIS> nisList = null;
		NIS nis = null;
		NaServer server = NetAppUtility.getServer(clusterOrVserver,user,passwd);
		String tag = "";
		// Paging starts with an empty tag, and the loop stops once the response has no next-tag.
		while (tag != null) {
			NaElement in = new NaElement("nis-get-iter");
			if( (vServerName != null) ){
				server.setVserver(vServerName);
			}
			if (!tag.equals("")) {
				in.addNewChild("tag", tag);
			}
			NaElement out = server.invokeElem(in);

			if (out.getChildIntValue("num-records", 0) == 0) {
				log.debug("No nis domain information available\n");
				return Collections.emptyList();
			}

			tag = out.getChildContent("next-tag");

			// Go through each NIS domain and log its details
			List nisDomainList = out.getChildByName("attributes-list").getChildren();
			nisList = new ArrayList<NIS>(nisDomainList.size());
			Iterator nisDomainIter = nisDomainList.iterator();
			if (log.isDebugEnabled()) {
				log.debug("-------------------------NIS---------------------------");
			}
			while (nisDomainIter.hasNext()) {
				NaElement nisDomainInfo = (NaElement) nisDomainIter.next();
				nis = new NIS();
				if (log.isDebugEnabled()) {
					log.debug("NIS Domain              : " + nisDomainInfo.getChildContent("nis-domain"));

					log.debug("Is Active               : " + nisDomainInfo.getChildContent("is-active"));
					log.debug("Vserver                 : " + nisDomainInfo.getChildContent("vserver"));

					log.debug("NIS Server(s)           : ");
				}
				// Boolean.valueOf gives true only for "true" in any case. A missing or other value
				// gives false.
				nis.setActive(Boolean.valueOf(nisDomainInfo.getChildContent("is-active")));
				nis.setNisDomain(nisDomainInfo.getChildContent("nis-domain"));
				nis.setvServerName(nisDomainInfo.getChildContent("vserver"));
				// The server addresses are only logged and are not stored on the NIS object.
				NaElement nisServers = nisDomainInfo.getChildByName("nis-servers");
				if (nisServers != null) {
					List ipaddrList = nisServers.getChildren();
					Iterator ipaddrIter = ipaddrList.iterator();
					while (ipaddrIter.hasNext()) {
						NaElement ipaddr = (NaElement) ipaddrIter.next();
						if (log.isDebugEnabled()) {
							log.debug(ipaddr.getContent() + " ");
						}
					}

				}
				if (log.isDebugEnabled()) {
					log.debug("\n----------------------------------------------------");
				}
				nisList.add(nis);
			}

		}
		return nisList;
	}

	/**
	 * Makes sure the export policy exists, adds one NFS rule for the given clients unless a rule
	 * with the same client-match is already listed, and returns the first matching access policy,
	 * or an empty one.
	 */
	public static StorageAccessPolicy createExportRule(String clusterOrVserver, String user, String passwd,String vServerName,String policyName,String volName,String clientMatch,String accessRules)
			throws Exception
	{

		NaServer server = NetAppUtility.getServer(clusterOrVserver,user,passwd);
		if( (vServerName != null) ){
			server.setVserver(vServerName);
		}
		//Check whether the policy exists. If not, create one.

		NaElement in= new NaElement("export-policy-get");
		in.addNewChild("policy-name", policyName);
		// A failed lookup, whether an API error or a protocol error, leads to createExportPolicy,
		// which also attaches the policy to volName. The lookup sends policyName as given, while
		// createExportPolicy falls back to "default" when it is blank.
		try{
			server.invokeElem(in);
		}catch(NaAPIFailedException e){
			createExportPolicy(clusterOrVserver, user, passwd,vServerName, policyName, volName );
		} catch (NaProtocolException e1) {
			createExportPolicy(clusterOrVserver, user, passwd,vServerName, policyName, volName );
		}

		String policyNamel = "";
		String clientMatchl = "";
		String roSecurityFlavorl = "";
		String rwSecurityFlavorl = "";
		String suSecurityFlavorl = "";
		String roSecurityFlavor = "";
		String rwSecurityFlavor = "";
		String suSecurityFlavor = "";

		//If policy name is empty, use the default name

		if ((policyName != null) && !policyName.isEmpty()) {
			policyNamel = policyName;
		} else {
			policyNamel = "default";
		}

		if ((clientMatch!= null) && !clientMatch.isEmpty()) {
			clientMatch = clientMatch.trim();
			if(StringUtils.startsWith(clientMatch,","))
			{
				clientMatch = StringUtils.substring(clientMatch, 1);
			}
			if(StringUtils.endsWith(clientMatch,","))
			{
				clientMatch = StringUtils.substring(clientMatch, 0,clientMatch.length()-1);
			}
			clientMatchl = clientMatch;
		} else {
			// With no client match given, the rule matches every IPv4 client.
			clientMatchl = "0.0.0.0/0";
		}
		// The expected form is "rw=krb5,ro=sys". Each entry must contain '=', or reading
		// securityflavor[1] throws ArrayIndexOutOfBoundsException. Keys are matched
		// case-insensitively, unknown keys are ignored, and a later duplicate key wins.
		if(StringUtils.isNotBlank(accessRules)  ){
			String[] accessRuleValues =  accessRules.split(",");
			for(String accessRuleValue : accessRuleValues){
				String[] securityflavor = accessRuleValue.split("=");
				if(securityflavor[0].equalsIgnoreCase("rw")){
					rwSecurityFlavor = securityflavor[1];
				}
				if(securityflavor[0].equalsIgnoreCase("ro")){
					roSecurityFlavor = securityflavor[1];
				}
				if(securityflavor[0].equalsIgnoreCase("su")){
					suSecurityFlavor = securityflavor[1];
				}
			}

		}

		// Any flavor not given falls back to "any".
		if(StringUtils.isEmpty(roSecurityFlavor)) {
			roSecurityFlavorl = "any";
		}else{
			roSecurityFlavorl = roSecurityFlavor;
		}
		if(StringUtils.isEmpty(rwSecurityFlavor)) {
			rwSecurityFlavorl	= "any";
		}else{
			rwSecurityFlavorl = rwSecurityFlavor;
		}
		if(StringUtils.isEmpty(suSecurityFlavor)) {
			suSecurityFlavorl = "any";
		} else{
			suSecurityFlavorl = suSecurityFlavor;
		}

		// Create export rule - export-rule-create
		in = new NaElement("export-rule-create");
		in.addNewChild("policy-name",policyNamel );
		in.addNewChild("client-match", clientMatchl);
		// New rules always take index 1. The anonymous user id is 0, and set-uid and device
		// creation are disabled.
		in.addNewChild("rule-index", "1");
		NaElement accessProtocol = new NaElement("protocol");
		accessProtocol.addNewChild("access-protocol", "nfs");
		in.addChildElem(accessProtocol);
		in.addNewChild("anonymous-user-id", "0");
		in.addNewChild("is-allow-set-uid-enabled","false");
		in.addNewChild("is-allow-dev-is-enabled","false");

		NaElement roRule = new NaElement("ro-rule");
		roRule.addNewChild("security-flavor",roSecurityFlavorl);


		NaElement rwRule = new NaElement("rw-rule");
		rwRule.addNewChild("security-flavor",rwSecurityFlavorl);

		NaElement suRule = new NaElement("super-user-security");
		suRule.addNewChild("security-flavor",suSecurityFlavorl);


		in.addChildElem(roRule);
		in.addChildElem(rwRule);
		in.addChildElem(suRule);
		boolean isAlreadyExists=false;

		//check if the given rule is already existing
		List<ExportRule> exportRuleList = showExportRules(clusterOrVserver,user,passwd, vServerName, policyName);
		for (ExportRule exportRule : exportRuleList) {
			if(StringUtils.isNotBlank(exportRule.getClientMatch())&& clientMatchl.equals(exportRule.getClientMatch()))
			{

				isAlreadyExists =true;
				break;
			}
		}

		// When the rule already exists, nothing is sent, yet the success message and the returned
		// policy are the same as after a creation.
		if(!isAlreadyExists){
			server.invokeElem(in);
		}
		if (log.isDebugEnabled()) {
			log.debug("Export rule created successfully!");
		}

		List<StorageAccessPolicy> storageAccessPolicyList = showStorageAccessPolicies(clusterOrVserver,user,passwd, vServerName, policyName);
		return !storageAccessPolicyList.isEmpty() ? storageAccessPolicyList.get(0) : new StorageAccessPolicy();
	}


	/**
	 * A literal "null" in any case counts as blank, as do null, empty and whitespace-only strings.
	 */
	private static boolean isNotBlank(String str){
		boolean isNotBlank = false;
		if(StringUtils.isNotBlank(str) && !StringUtils.equalsIgnoreCase("null",str)){
			isNotBlank = true;
		}
		return isNotBlank;
	}

	/**
	 * Creates the policy when the lookup reports an API failure, then sets it as the export policy
	 * of the volume named volName. A protocol failure during the lookup propagates to the caller.
	 */
	public static StorageAccessPolicy createExportPolicy(String clusterOrVserver,String user,String passwd,String vServerName,String policyName,String volName)
			throws Exception {

		NaServer server = NetAppUtility.getServer(clusterOrVserver,user,passwd);
		if (vServerName != null)
		{
			server.setVserver(vServerName);
		}
		String policyNamel="";
		// A blank name maps to "default", so an existing "default" policy is attached to the
		// volume and not created.
		if (!(StringUtils.isBlank(policyName)))
		{
			policyNamel = policyName;
		}
		else
		{
			policyNamel = "default";
		}
		NaElement in = null;
		//If policy does not exist, create one and attach it to the volume

		in= new NaElement("export-policy-get");
		in.addNewChild("policy-name", policyNamel);
		try{
			server.invokeElem(in);
		}catch(NaAPIFailedException e1){
			if (log.isInfoEnabled()) {
				log.info("Export policy does not exist.\n");
			}
			// Create Export Policy - export-policy-create
			in = new NaElement("export-policy-create");
			in.addNewChild("policy-name", policyNamel);
			server.invokeElem(in);
			if (log.isDebugEnabled()) {
				log.debug("Export policy created successfully!");
			}
		}


		// attach a policy to the volume
		in = new NaElement("volume-modify-iter");
		NaElement query = new NaElement("query");
		in.addChildElem(query);
		NaElement qva = new NaElement("volume-attributes");
		query.addChildElem(qva);
		NaElement qvid = new NaElement("volume-id-attributes");
		qva.addChildElem(qvid);
		qvid.addNewChild("name", volName);
		NaElement data = new NaElement("attributes");
		in.addChildElem(data);
		NaElement dva = new NaElement("volume-attributes");
		data.addChildElem(dva);
		NaElement dvex = new NaElement("volume-export-attributes");
		dva.addChildElem(dvex);
		dvex.addNewChild("policy", policyNamel);

		server.invokeElem(in);
		if (log.isDebugEnabled()) {
			log.debug("Export policy attached to the volume successfully!");
		}
		// The lookup uses policyName as passed, not the "default" fallback.
		List<StorageAccessPolicy> storageAccessPolicyList = showStorageAccessPolicies(clusterOrVserver,user,passwd, vServerName, policyName);

		return !storageAccessPolicyList.isEmpty() ? storageAccessPolicyList.get(0) : new StorageAccessPolicy();
	}


	public static void deleteExportPolicy(String clusterOrVserver,String user,String passwd,String vServerName,String policyName)
			throws Exception {
		NaServer server = NetAppUtility.getServer(clusterOrVserver,user,passwd);
		if (vServerName != null)
		{
			server.setVserver(vServerName);
		}
		// Null, blank and "default" (any case) policies are never destroyed.
		if (((policyName != null) && !StringUtils.isBlank(policyName)) && !(policyName.equalsIgnoreCase("default"))) {
			NaElement in = new NaElement("export-policy-destroy");
			in.addNewChild("policy-name", policyName);
			try{
				server.invokeElem(in);

				if (log.isInfoEnabled()) {
					log.info("Export policy "+policyName+" deleted successfully!");
				}
			}catch(Exception ex){
				log.warn("Export policy "+policyName+" in use and hence not deleted!");
				log.error("Export policy "+policyName+" does not exist!",ex.getMessage());
			}
		}else{
			log.warn("Export policy is null or blank or default. Hence not deleted. ");
		}

	}


	public static StorageAccessPolicy deleteExportRule(String clusterOrVserver,String user,String passwd,String vServerName,String policyName,
			String ruleIndex,String clientMatch)
					throws Exception {
		NaServer server = NetAppUtility.getServer(clusterOrVserver,user,passwd);
		if (vServerName != null)
		{
			server.setVserver(vServerName);
		}
		if (((policyName == null) || StringUtils.isBlank(policyName)) || (policyName.equalsIgnoreCase("default"))) {
			if (log.isDebugEnabled()) {
				log.debug("Export policy is null or blank or default. Hence not deleted. ");
			}
		}
		NaElement in = new NaElement("export-rule-destroy");
		in.addNewChild("policy-name", policyName);
		// When a client match is given, the index of the first listed rule whose client-match is
		// exactly equal replaces ruleIndex. If the listing fails or nothing matches, the ruleIndex
		// passed in is used.
		if(StringUtils.isNotBlank(clientMatch))
		{
			List<ExportRule> exportRuleList = null;
			try{
				exportRuleList = showExportRules(clusterOrVserver,user,passwd, vServerName, policyName);
			}catch(Exception e){}
			if(exportRuleList != null){
				for (ExportRule exportRule : exportRuleList) {
					if(StringUtils.isNotBlank(exportRule.getClientMatch())&& clientMatch.equals(exportRule.getClientMatch())){
						ruleIndex = exportRule.getRuleIndex();
						break;
					}
				}
			}

		}
		in.addNewChild("rule-index", ruleIndex);
		try{
			server.invokeElem(in);
			if (log.isDebugEnabled()) {
				log.debug("Export rule "+ruleIndex+"for "+policyName+" deleted successfully!");
			}
		}catch(NaAPIFailedException ex){
			if (log.isDebugEnabled()) {
				log.debug("Export rule "+ruleIndex+"for "+policyName+" in use and hence not deleted!");
			}
		}
		List<StorageAccessPolicy> storageAccessPolicyList = showStorageAccessPolicies(clusterOrVserver,user,passwd, vServerName,policyName);
		return (storageAccessPolicyList != null && !storageAccessPolicyList.isEmpty()) ? storageAccessPolicyList.get(0) : new StorageAccessPolicy();
	}

	/**
	 * Returns export rules page by page. The policy and vserver filter is added only when both
	 * names are non-blank. A response with zero records returns an immutable empty list.
	 */
	public static List<ExportRule> showExportRules(String clusterOrVserver,String user,String passwd,String vServerName,String policyName) throws Exception {
		List<ExportRule> expRuleList = null;
		ExportRule exportRule = null;
		NaServer server = NetAppUtility.getServer(clusterOrVserver,user,passwd);
		String tag = "";
		// An empty tag requests the first page. The loop ends when the response carries no
		// next-tag.
		while (tag != null) {
			if (vServerName != null)
			{
				server.setVserver(vServerName);
			}

			NaElement in = new NaElement("export-rule-get-iter");
			if(StringUtils.isNotBlank(policyName) && StringUtils.isNotBlank(vServerName)){
				NaElement query = new NaElement("query");
				in.addChildElem(query);
				NaElement ruleInfo = new NaElement("export-rule-info");
				query.addChildElem(ruleInfo);
				ruleInfo.addNewChild("vserver-name", vServerName);
				ruleInfo.addNewChild("policy-name", policyName);
			}
			// The tag from the previous response asks for the following page.
			if (!tag.equals("")) {
				in.addNewChild("tag", tag);
			}
			NaElement out = server.invokeElem(in);
			if (out.getChildIntValue("num-records", 0) == 0) {
				if (log.isInfoEnabled()) {
					log.info("No export rule(s) information available\n");
				}
				return Collections.emptyList();
			} else {
				if (log.isInfoEnabled()) {
					log.info(out.getChildIntValue("num-records", 0) + " export rule(s) found\n");
				}
			}

			tag = out.getChildContent("next-tag");

			List exportRuleList = out.getChildByName("attributes-list").getChildren();
			expRuleList = new ArrayList<ExportRule>(exportRuleList.size());
			Iterator exportRuleIter = exportRuleList.iterator();
			if (log.isDebugEnabled()) {
				log.debug("------------------Export Rules----------------------------------");
			}
			while (exportRuleIter.hasNext()) {
				exportRule = new ExportRule();
				NaElement exportRuleInfo = (NaElement) exportRuleIter.next();
				if (log.isDebugEnabled()) {
					log.debug("Vserver                 : " + exportRuleInfo.getChildContent("vserver-name"));
					log.debug("Policy Name             : " + exportRuleInfo.getChildContent("policy-name"));
					log.debug("Rule Index              : " + exportRuleInfo.getChildContent("rule-index"));
				}
				exportRule.setvServerName(exportRuleInfo.getChildContent("vserver-name"));
				exportRule.setPolicyName(exportRuleInfo.getChildContent("policy-name"));
				exportRule.setRuleIndex(exportRuleInfo.getChildContent("rule-index"));
				exportRule.setClientMatch(exportRuleInfo.getChildContent("client-match"));

				// Each rule element is expected to carry "protocol" and "ro-rule" children.
				// Without them getChildByName returns null and getChildren throws a
				// NullPointerException.
				List protocolList = exportRuleInfo.getChildByName("protocol").getChildren();
				Iterator protocolIter = protocolList.iterator();
				if (log.isDebugEnabled()) {
					log.debug("Access Protocols        : ");
				}
				while (protocolIter.hasNext()) {
					NaElement protocol = (NaElement) protocolIter.next();
					log.debug(protocol.getContent() + " ");
				}

				if (log.isDebugEnabled()) {
					log.debug("\nClient Match Spec       : " + exportRuleInfo.getChildContent("client-match"));
				}
				List roRuleList = exportRuleInfo.getChildByName("ro-rule").getChildren();
				Iterator roRuleIter = roRuleList.iterator();

				if (log.isDebugEnabled()) {
					log.debug("RO Access Rule          : ");
				}
				while (roRuleIter.hasNext()) {
					NaElement roRule = (NaElement) roRuleIter.next();
					if (log.isDebugEnabled()) {
						log.debug(roRule.getContent() + " ");
					}
				}
				if (log.isDebugEnabled()) {
					log.debug("\n----------------------------------------------------");
				}
				expRuleList.add(exportRule);
			}

		}
		return expRuleList;
	}
	/**
	 * Lists cluster nodes. No vserver is set here, so the request runs against the connection
	 * target itself.
	 */
	public static List<Node> showNodes(String clusterOrVserver,String user,String passwd) throws Exception {
		List<Node> nodeList = null;
		Node node = null;
		NaServer server = NetAppUtility.getServer(clusterOrVserver,user,passwd);
		String tag = "";
		// Same paging as the other listings: an empty tag asks for the first page, and a missing
		// next-tag ends the loop.
		while (tag != null) {

			NaElement in = new NaElement("system-node-get-iter");

			if (!tag.equals("")) {
				in.addNewChild("tag", tag);
			}
			NaElement out = server.invokeElem(in);
			if (out.getChildIntValue("num-records", 0) == 0) {
				if (log.isInfoEnabled()) {
					log.info("No node(s) information available\n");
				}
				return Collections.emptyList();
			} else {
				if (log.isInfoEnabled()) {
					log.info(out.getChildIntValue("num-records", 0) + " node(s) found\n");
				}
			}


			tag = out.getChildContent("next-tag");

			List nodeInfoList = out.getChildByName("attributes-list").getChildren();
			nodeList = new ArrayList<Node>(nodeInfoList.size());
			Iterator nodeInfoIter = nodeInfoList.iterator();
			if (log.isDebugEnabled()) {
				log.debug("-------------------------Nodes---------------------------");
			}

			while (nodeInfoIter.hasNext()) {
				node = new Node();
				NaElement nodeInfo = (NaElement) nodeInfoIter.next();
				node.setNodeName(nodeInfo.getChildContent("node"));
				node.setUuid(nodeInfo.getChildContent("node-uuid"));
				String upTime = convertSecondstoDays(nodeInfo.getChildContent("node-uptime"));
				node.setUpTime(upTime);
				node.setVersion(nodeInfo.getChildContent("product-version"));
				node.setModel(nodeInfo.getChildContent("node-model"));
				node.setSystemId(nodeInfo.getChildContent("node-system-id"));
				node.setSerialNo(nodeInfo.getChildContent("node-serial-number"));
				node.setLocation(nodeInfo.getChildContent("node-location"));
				node.setState(nodeInfo.getChildContent("is-node-healthy").equals("true") ? "Healthy" : "Healthy");

				if (log.isDebugEnabled()) {
					log.debug("Node Name               : " + nodeInfo.getChildContent("node"));
					log.debug("UUID                    : " + nodeInfo.getChildContent("node-uuid"));
					log.debug("----------------------------------------------------");
				}
				nodeList.add(node);

			}
		}

		return nodeList;
	}

}
