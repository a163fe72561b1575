package com.draritra.cmp.connector.cloud.storageserver;

import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.draritra.cmp.connector.dto.Aggregate;
import com.draritra.cmp.connector.dto.LIF;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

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

    /**
     * Creates LIF
     */
    public static LIF createLIF(String clusterOrVserver, String user, String passwd, String vServerName, String interfaceName,
            String ipaddress, String netmask, String gateWay, String homeNode, String homePort, List<String> protocols) throws Exception {

        // The order matters. The LIF is created first because its routing group name is only known
        // from the create response. A default route is then ensured in that group, and the LIF is
        // read back.
        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
        NaElement in = new NaElement("net-interface-create");

        in.addNewChild("vserver", vServerName);
        in.addNewChild("interface-name", interfaceName);
        in.addNewChild("address", ipaddress);
        in.addNewChild("netmask", netmask);
        in.addNewChild("home-node", homeNode);
        in.addNewChild("home-port", homePort);
        in.addNewChild("firewall-policy", "mgmt");
        in.addNewChild("role", "data");
        // return-record makes the response carry the new interface under
        // result/net-interface-info, which the next lines read to get its routing group.
        in.addNewChild("return-record", "true");
        in.addNewChild("force-subnet-association", "true");

        // A null or empty list omits data-protocols entirely. Blank entries are skipped, so a list
        // of only blanks still sends an empty data-protocols element.
        if (protocols != null && protocols.size() > 0) {
            NaElement dataprotocols = new NaElement("data-protocols");
            in.addChildElem(dataprotocols);

            for (String protocol : protocols) {
                if (StringUtils.isNotBlank(protocol)) {
                    dataprotocols.addNewChild("data-protocol", protocol);
                }
            }
        }

        NaElement out = server.invokeElem(in);
        NaElement netLifInfo = out.getChildByName("result").getChildByName("net-interface-info");

        String routingGroup = netLifInfo.getChildContent("routing-group-name");

        in = new NaElement("net-routing-group-route-get-iter");
        NaElement query = new NaElement("query");
        NaElement info = new NaElement("routing-group-route-info");
        info.addNewChild("routing-group", routingGroup);
        info.addNewChild("vserver", vServerName);

        query.addChildElem(info);
        in.addChildElem(query);
        out = server.invokeElem(in);

        // Any existing route in the group skips route creation. A missing num-records counts as 0.
        if (out.getChildIntValue("num-records", 0) != 0) {
            log.debug("Routing group already exists. LIF created successfully!");
        } else {
            in = new NaElement("net-routing-group-route-create");
            in.addNewChild("vserver", vServerName);

            // Adds a default route for every destination through the given gateway.
            String destAddr = "0.0.0.0/0";
            in.addNewChild("destination-address", destAddr);
            in.addNewChild("gateway-address", gateWay);
            in.addNewChild("routing-group", routingGroup);
            server.invokeElem(in);
        	log.debug("LIF created successfully!");
        }

        List<LIF> lifs = showLIFs(clusterOrVserver, user, passwd, vServerName, interfaceName);

        // Returns null when the read-back finds nothing.
        return (lifs != null && !lifs.isEmpty()) ? lifs.get(0) : null;
    }

    /**
     * Deletes LIF
     */
    public static LIF deleteLIF(String clusterOrVserver, String user, String passwd, String vServerName, String interfaceName)
            throws Exception {

        // The LIF is read before deletion so the returned object describes the removed interface.
        // If none is found, an empty LIF is returned and the delete is still issued.
        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
        LIF lif = new LIF();
        List<LIF> lifs = showLIFs(clusterOrVserver, user, passwd, vServerName, interfaceName);
        if (!lifs.isEmpty()) {
            lif = lifs.get(0);
        }

        NaElement in = new NaElement("net-interface-delete");
        in.addNewChild("vserver", vServerName);
        in.addNewChild("interface-name", interfaceName);
        server.invokeElem(in);
        log.debug("LIF deleted successfully!");
        return lif;

    }

    /**
     * Method to get the list of LIFs
     */
    public static List<LIF> showLIFs(String clusterOrVserver, String user, String passwd, String vServerName, String interfaceName)
            throws Exception {
        // Results are paginated. An empty tag means the first page, so no tag child is sent, and
        // the loop ends when a response carries no next-tag.
        List<LIF> lifsList = null;
        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
        String tag = "";
        while (tag != null) {
        	if (vServerName != null) {
        		// Scopes the calls to the named vserver. A null vServerName leaves the server
        		// unscoped.
        		server.setVserver(vServerName);
        	}
            NaElement in = new NaElement("net-interface-get-iter");
            if (!tag.equals("")) {
                in.addNewChild("tag", tag);
            }
            // The filter is sent only when both names are non-blank. Otherwise every LIF visible
            // to the server is returned.
            if (StringUtils.isNotBlank(interfaceName) && StringUtils.isNotBlank(vServerName)) {
            	NaElement query = new NaElement("query");
            	in.addChildElem(query);
            	NaElement expPolicyInfo = new NaElement("net-interface-info");
            	query.addChildElem(expPolicyInfo);
            	expPolicyInfo.addNewChild("vserver", vServerName);
            	expPolicyInfo.addNewChild("interface-name", interfaceName);
            }
            NaElement out = server.invokeElem(in);

            // check if no records exist
            if (out.getChildIntValue("num-records", 0) == 0) {
                log.info("No interface information available\n");
                return Collections.emptyList();
            }
            if (log.isInfoEnabled()) {
            	log.info(out.getChildIntValue("num-records", 0) + " interface(s) found\n");
            }


            tag = out.getChildContent("next-tag");

            List lifList = out.getChildByName("attributes-list").getChildren();
            lifsList = new ArrayList<>(lifList.size());
            Iterator lifIter = lifList.iterator();
            if (log.isDebugEnabled()) {
            	log.debug("----------------------LIFS------------------------------");
            }
            while (lifIter.hasNext()) {
                NaElement lifInfo = (NaElement) lifIter.next();
                LIF lif = new LIF();
                lif.setvServerName(lifInfo.getChildContent("vserver"));
                lif.setInterfaceName(lifInfo.getChildContent("interface-name"));
                lif.setIpAddress(lifInfo.getChildContent("address"));
                lif.setAdministrativeStatus(lifInfo.getChildContent("administrative-status"));
                lif.setCurrentNode(lifInfo.getChildContent("current-node"));
                lif.setCurrentPort(lifInfo.getChildContent("current-port"));
                lif.setFirewallPolicy(lifInfo.getChildContent("firewall-policy"));
                lif.setIsHome(Boolean.valueOf(lifInfo.getChildContent("is-home")));
                lif.setNetMask(lifInfo.getChildContent("netmask"));
                lif.setRoutingGroupName(lifInfo.getChildContent("routing-group-name"));
                lif.setRole(lifInfo.getChildContent("role"));
                lif.setNetmaskLength(lifInfo.getChildContent("netmask-length"));
                lif.setOperationalStatus(lifInfo.getChildContent("operational-status"));
                lif.setDomain(lifInfo.getChildByName("dns-domain-name").getChildContent("dns-zone"));

                NaElement lifProtocols = lifInfo.getChildByName("data-protocols");

                // data-protocols is optional, and when it is absent the LIF's protocols stay
                // unset.
                if (lifProtocols != null) {

                    List<String> protocols = new ArrayList<>();
                    List allowedProtocolsList = lifProtocols.getChildren();
                    Iterator allowedProtocolsIter = allowedProtocolsList.iterator();

                    while (allowedProtocolsIter.hasNext()) {
                        NaElement protocol = (NaElement) allowedProtocolsIter.next();

                        if (log.isDebugEnabled()) {
                        	log.debug(protocol.getContent() + " ");
                        }
                        protocols.add(protocol.getContent());
                    }
                    lif.setProtocols(protocols);

                }

                lifsList.add(lif);
                if (log.isDebugEnabled()) {
                	log.debug("Vserver Name            : " + lifInfo.getChildContent("vserver"));
                	log.debug("Logical Interface Name  : " + lifInfo.getChildContent("interface-name"));
                	log.debug("Address                 : " + lifInfo.getChildContent("address"));
                	log.debug("Netmask                 : " + lifInfo.getChildContent("netmask"));
                	log.debug("Routing Group Name      : " + lifInfo.getChildContent("routing-group-name"));
                	log.debug("Firewall Policy         : " + lifInfo.getChildContent("firewall-policy"));
                	log.debug("Administrative Status   : " + lifInfo.getChildContent("administrative-status"));
                	log.debug("Operational Status      : " + lifInfo.getChildContent("operational-status"));
                	log.debug("Current Node            : " + lifInfo.getChildContent("current-node"));
                	log.debug("Current Port            : " + lifInfo.getChildContent("current-port"));
                	log.debug("Is Home                 : " + lifInfo.getChildContent("is-home"));
                	log.debug("\n----------------------------------------------------");
                }
            }
        }

        return lifsList;
    }

    /**
     * Method to get the list of Aggregates
     */
    public static List<Aggregate> showAggregates(String clusterOrVserver, String user, String passwd) throws Exception {
        List<Aggregate> aggregateList = null;

        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);

        String tag = "";

        while (tag != null) {

            NaElement in = new NaElement("aggr-get-iter");
            if (!tag.equals("")) {
                in.addNewChild("tag", tag);
            }
            NaElement out = server.invokeElem(in);

            // check if no aggregate records exist
            if (out.getChildIntValue("num-records", 0) == 0) {
            	log.info("No aggregate(s) information available\n");
            	return Collections.emptyList();
            }
            if (log.isInfoEnabled()) {
            	log.info(out.getChildIntValue("num-records", 0) + " aggregate(s) found\n");
            }

            tag = out.getChildContent("next-tag");

            List aggrList = out.getChildByName("attributes-list").getChildren();
            aggregateList = new ArrayList<>(aggrList.size());
            Iterator aggrIter = aggrList.iterator();
            if (log.isDebugEnabled()) {
            	log.debug("----------------------Aggregates------------------------------");
            }
            while (aggrIter.hasNext()) {
                Aggregate aggregate = new Aggregate();
                NaElement aggrInfo = (NaElement) aggrIter.next();
                NaElement aggrSizeAttrs = aggrInfo.getChildByName("aggr-space-attributes");
                NaElement aggrRaidAttrs = aggrInfo.getChildByName("aggr-raid-attributes");
                NaElement aggrVolAttrs = aggrInfo.getChildByName("aggr-volume-count-attributes");
                List nodesList = aggrInfo.getChildByName("nodes").getChildren();
                Iterator nodesIter = nodesList.iterator();
                List<String> aggrNodesList = new ArrayList<>(nodesList.size());
                while (nodesIter.hasNext()) {
                    NaElement nodeInfo = (NaElement) nodesIter.next();
                    aggrNodesList.add(nodeInfo.getContent());
                }

                if (log.isDebugEnabled()) {

                	log.debug("Aggregate Name          : " + aggrInfo.getChildContent("aggregate-name"));
                	log.debug("Size (bytes)            : " + aggrSizeAttrs.getChildContent("size-total"));
                	log.debug("Available Size (bytes)  : " + aggrSizeAttrs.getChildContent("size-available"));
                	log.debug("Used Percentage         : " + aggrSizeAttrs.getChildContent("percent-used-capacity"));
                	log.debug("Aggregate State         : " + aggrRaidAttrs.getChildContent("state"));
                	log.debug("----------------------------------------------------");
                }
                String aggrName = aggrInfo.getChildContent("aggregate-name");
                aggregate.setAggregateName(aggrName);
                aggregate.setState(aggrRaidAttrs.getChildContent("state"));
                aggregate.setIsHybrid(aggrRaidAttrs.getChildContent("is-hybrid"));
                aggregate.setNumDisks(aggrRaidAttrs.getChildContent("disk-count"));
                // NetAppUtility converts the byte counts the API reports, while disk count, volume
                // count and percentage are kept as the returned strings.
                aggregate.setAvailableSize(NetAppUtility.convertBytestoGB(aggrSizeAttrs.getChildContent("size-available")));
                aggregate.setSize(NetAppUtility.convertBytestoGB(aggrSizeAttrs.getChildContent("size-total")));
                aggregate.setUsedPercentage(aggrSizeAttrs.getChildContent("percent-used-capacity"));
                aggregate.setNumVols(aggrVolAttrs.getChildContent("flexvol-count"));
                aggregate.setSizeUsed(NetAppUtility.convertBytestoGB(aggrSizeAttrs.getChildContent("size-used")));
                aggregate.setNodes(aggrNodesList);
                // An empty start makes the disk type hold only this aggregate's types.
                String diskType = "";
                diskType = getDiskType(server, out, aggrName, diskType);
                aggregate.setDiskType(diskType);
                aggregateList.add(aggregate);
            }
        }

        return aggregateList;
    }

    /**
     * Method to get the disk type with aggregate Name
     */
	private static String getDiskType(NaServer server, NaElement out, String aggrName, String diskType) throws IOException, NaAuthenticationException, NaAPIFailedException, NaProtocolException {

		NaElement indt = new NaElement("storage-disk-get-iter");
		NaElement qdt = new NaElement("query");
		indt.addChildElem(qdt);
		NaElement qsdi = new NaElement("storage-disk-info");
		qdt.addChildElem(qsdi);
		NaElement qdri = new NaElement("disk-raid-info");
		qsdi.addChildElem(qdri);
		NaElement qdai = new NaElement("disk-aggregate-info");
		qdri.addChildElem(qdai);
		qdai.addNewChild("aggregate-name", aggrName);
		// desired-attributes asks only for disk-raid-info, which is the only part of each disk
		// record read below.
		NaElement dadt = new NaElement("desired-attributes");
		indt.addChildElem(dadt);
		NaElement dasdi = new NaElement("storage-disk-info");
		dadt.addChildElem(dasdi);
		NaElement dadri = new NaElement("disk-raid-info");
		dasdi.addChildElem(dadri);
		NaElement outdt = server.invokeElem(indt);

		//check aggregate records exist, combine disk types
        if (log.isInfoEnabled()) {
            log.info(aggrName + " has " + out.getChildIntValue("num-records", 0) + " disks");
        }
        if (out.getChildIntValue("num-records", 0) == 0) {
        	if (log.isInfoEnabled()) {
        		log.info("No disk information available\n");
        	}
        } else {
        	if (outdt.getChildByName("attributes-list") != null) {
                List disks = outdt.getChildByName("attributes-list").getChildren();
                Iterator diskIter = disks.iterator();
                ArrayList<String> diskTypes = new ArrayList<>();
                while (diskIter.hasNext()) {
                	NaElement disk = (NaElement) diskIter.next();
                	NaElement ri = disk.getChildByName("disk-raid-info");
                	if (ri != null) {
                		diskTypes.add(ri.getChildContent("effective-disk-type"));
                        if (log.isInfoEnabled()) {
                        	log.info("DiskType " + ri.getChildContent("effective-disk-type"));
                        }
                	}
                }
                // sort the list by type for comparing
                Collections.sort(diskTypes);
                String lastDiskType = "";
                for (String newDiskType : diskTypes) {
                	// get one unique disk type from sorted list
                	if (!StringUtils.equalsIgnoreCase(newDiskType, lastDiskType)) {
                		lastDiskType = newDiskType;
                		if (StringUtils.isNotBlank(diskType)) {
                			diskType = diskType + "," + newDiskType;
                		} else{
                			diskType = newDiskType;
                		}
                	}
                }
        	}
        }
		return diskType;
	}

    /**
     * Get Aggregate with Max Available Space
     */
    private static Aggregate getAggregateWithMaxAvailableSpace(String clusterOrVserver, String user, String passwd,
            String vserverName, String protocol, String homenode, String diskType)
            throws Exception {
        Aggregate aggr = new Aggregate();
        List<Aggregate> aggregateList = null;
        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
        String tag = "";
        // Starting below zero lets the first online aggregate win even with 0 bytes available.
        float maxAvailableSize = -1;

        // An empty list means no assignment filter is applied below.
        List<String> assignedAggrs = new ArrayList<>();
        NaElement in = new NaElement("vserver-get-iter");
        NaElement qvserver = new NaElement("query");
        in.addChildElem(qvserver);
        NaElement qvserverinfo = new NaElement("vserver-info");
        qvserver.addChildElem(qvserverinfo);
        qvserverinfo.addNewChild("vserver-name", vserverName);
        NaElement out = server.invokeElem(in);
        NaElement vserver = out.getChildByName("attributes-list");
        // Only the first vserver-info in the response is read.
        if (vserver != null) {
            NaElement vserverinfo = vserver.getChildByName("vserver-info");
            if (vserverinfo == null || vserverinfo.getChildByName("aggr-list") == null) {
                //vserver has no aggregates assigned
            } else {
                List assignedAggrList = vserverinfo.getChildByName("aggr-list").getChildren();
                for (Object anAssignedAggrList : assignedAggrList) {
                    NaElement assignedAggr = (NaElement) anAssignedAggrList;
                    assignedAggrs.add(assignedAggr.getContent());
                }
            }
        }

        while (tag != null) {

            in = new NaElement("aggr-get-iter");
            if (StringUtils.isNotBlank(homenode)) {
            	NaElement qaggr = new NaElement("query");
            	in.addChildElem(qaggr);
            	NaElement qaggrattr = new NaElement("aggr-attributes");
            	qaggr.addChildElem(qaggrattr);
            	qaggrattr.addNewChild("node-name", homenode);
            }
            if (!tag.equals("")) {
                in.addNewChild("tag", tag);
            }
            // Only an API failure falls back. It returns the first assigned aggregate by name with
            // no size or state, or an empty Aggregate if none are assigned. Other exceptions
            // propagate.
            try {
                out = server.invokeElem(in);
            } catch (NaAPIFailedException e) {
                if (assignedAggrs.size() > 0) {
                    aggr.setAggregateName(assignedAggrs.get(0));
                } else {
                	log.warn("No assign aggregate(s) available\n");
                }
                return aggr;
            }
            // check if no aggregate records exist
            if (out.getChildIntValue("num-records", 0) == 0) {
            	log.debug("No aggregate(s) information available\n");
                return aggr;
            }

            tag = out.getChildContent("next-tag");

            List aggrList = out.getChildByName("attributes-list").getChildren();
            aggregateList = new ArrayList<>(aggrList.size());
            Iterator aggrIter = aggrList.iterator();
            if (log.isDebugEnabled()) {
            	log.debug("----------------------Getting Max Space Aggregate------------------------------");
            }
            while (aggrIter.hasNext()) {
                NaElement aggrInfo = (NaElement) aggrIter.next();
                String aggrName = aggrInfo.getChildContent("aggregate-name");
                if (assignedAggrs.size() > 0) {
                    if (!assignedAggrs.contains(aggrName)) {
                        continue;
                    }
                }
                NaElement aggrSizeAttrs = aggrInfo.getChildByName("aggr-space-attributes");
                NaElement aggrRaidAttrs = aggrInfo.getChildByName("aggr-raid-attributes");
                NaElement aggrOwnershipAttrs = aggrInfo.getChildByName("aggr-ownership-attributes");

                if (StringUtils.equalsIgnoreCase(aggrRaidAttrs.getChildContent("state"), "online")) {
                    // Sizes are compared as raw bytes, before any GB conversion.
                    float availablesize = Float.parseFloat(aggrSizeAttrs.getChildContent("size-available"));
                    if (maxAvailableSize < availablesize) {
                        maxAvailableSize = availablesize;
                        String owningNode = aggrOwnershipAttrs.getChildContent("home-name");
                        int numOfLIFs = 0;
                        if (StringUtils.isNotBlank(protocol)) {
                        	NaElement netin = new NaElement("net-interface-get-iter");
                        	NaElement netq = new NaElement("query");
                        	netin.addChildElem(netq);
                        	NaElement qnetinfo = new NaElement("net-interface-info");
                        	netq.addChildElem(qnetinfo);
                        	qnetinfo.addNewChild("current-node", owningNode);
                        	NaElement qprotocols = new NaElement("data-protocols");
                        	qnetinfo.addChildElem(qprotocols);
                        	qprotocols.addNewChild("data-protocol", protocol);
                        	numOfLIFs = out.getChildIntValue("num-records", 0);
                        }
                        if (StringUtils.isBlank(protocol) || numOfLIFs > 0) {
                        	if (StringUtils.isNotBlank(diskType)) {
                        		String aggregateName = aggrInfo.getChildContent("aggregate-name");
                        		// Passing "" keeps only this aggregate's types in the result, and
                        		// out is the aggr-get-iter page, which supplies the record count
                        		// that getDiskType checks.
                        		String aggrDiskType = getDiskType(server, out, aggregateName, "");
                        		if (StringUtils.isNotBlank(aggrDiskType)) {
                            		// The match is exact and case-sensitive against the
                            		// comma-split list. Example: "SAS,SSD" accepts a diskType of
                            		// "SSD" but not "ssd".
                            		List<String> diskTypeList = Arrays.asList(aggrDiskType.split(","));
                                	if (!diskTypeList.isEmpty() && diskTypeList.contains(diskType)) {
                                		aggr.setAggregateName(aggrInfo.getChildContent("aggregate-name"));
                                		aggr.setState(aggrRaidAttrs.getChildContent("state"));
                                		aggr.setAvailableSize(NetAppUtility.convertBytestoGB(aggrSizeAttrs.getChildContent("size-available")));
                                		aggr.setSize(NetAppUtility.convertBytestoGB(aggrSizeAttrs.getChildContent("size-total")));
                                		aggr.setUsedPercentage(aggrSizeAttrs.getChildContent("percent-used-capacity"));
                                			}
                                		}
                        	} else {
                        		aggr.setAggregateName(aggrInfo.getChildContent("aggregate-name"));
                            	aggr.setState(aggrRaidAttrs.getChildContent("state"));
                            	aggr.setAvailableSize(NetAppUtility.convertBytestoGB(aggrSizeAttrs.getChildContent("size-available")));
                            	aggr.setSize(NetAppUtility.convertBytestoGB(aggrSizeAttrs.getChildContent("size-total")));
                            	aggr.setUsedPercentage(aggrSizeAttrs.getChildContent("percent-used-capacity"));
                        	}
                        }
                    }
                }
            }
        }

        if (log.isDebugEnabled()) {
        	log.debug("------------ Aggregate with Max Space -------------------");
        	log.debug("Aggregate Name          : " + aggr.getAggregateName());
        	log.debug("Size (bytes)            : " + aggr.getSize());
        	log.debug("Available Size (bytes)  : " + aggr.getAvailableSize());
        	log.debug("Used Percentage         : " + aggr.getUsedPercentage());
        	log.debug("Aggregate State         : " + aggr.getvServerName());
        	log.debug("----------------------------------------------------");
        }
        return aggr;
    }

    /**
     * Method to add Aggregates
     */
    public static void addAggregates(String clusterOrVserver, String user, String passwd, String vServerName, String aggregateNames) throws Exception {

        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);

        NaElement in = new NaElement("vserver-modify");
        in.addNewChild("vserver-name", vServerName);

        NaElement aggrList = new NaElement("aggr-list");

        // A null or blank string sends no request at all.
        if (StringUtils.isNotBlank(aggregateNames)) {

            Iterable<String> aggregates = Splitter.on(',').omitEmptyStrings().trimResults().split(aggregateNames);
            int aggregatesCount = Iterables.size(aggregates);
            if (aggregatesCount > 0) {
                for (String aggregateName : aggregates) {
                    aggrList.addNewChild("aggr-name", aggregateName);
                }
            }
            // Input made only of separators, such as ",,", still sends an empty aggr-list.
            in.addChildElem(aggrList);
            server.invokeElem(in);
            if (log.isDebugEnabled()) {
            	log.debug("Aggregate(s) added successfully!");
            }
        } else if (log.isDebugEnabled()) {
        	log.debug("No Aggregate(s) are added!");
        }
    }
}
