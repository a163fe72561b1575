package com.draritra.cmp.connector.cloud.storageserver;

import com.draritra.cmp.connector.dto.Qtree;
import com.draritra.cmp.connector.dto.VServer;
import com.draritra.cmp.connector.dto.VServerPeer;
import com.draritra.cmp.connector.dto.Volume;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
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

/**
 * Helpers for the SVM (vserver) lifecycle and the related qtree, fileshare and
 * network interface lookups.
 */
public class VServerUtil {

    private static final Logger log = LoggerFactory.getLogger(VServerUtil.class);

    private static final String DP = "dp";
    private static final String ONLINE = "online";
    private static final String RW = "rw";
    private static final String RO = "ro";
    private static final String SU = "su";

    public static List<VServer> showVservers(String clusterOrVserver, String user, String passwd,
                                             String vServerName) throws Exception {
        List<VServer> vServerList = new ArrayList<VServer>();
        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
        String tag = "";
        NaElement r;
        NaElement results;
        List vserverList;
        Iterator vserverIter;

        do {
            r = new NaElement("vserver-get-iter");
            if (vServerName != null) server.setVserver(vServerName);
            if (!tag.equals(""))
                r.addNewChild("tag", tag);
            results = server.invokeElem(r);
            if (results.getChildIntValue("num-records", 0) == 0) {
                if (log.isInfoEnabled()) {
                    log.info("No vserver(s) information available\n");
                }
                return Collections.emptyList();
            } else {
                if (log.isInfoEnabled()) {
                    log.info(results.getChildIntValue("num-records", 0)
                            + " vserver(s) found\n");
                }
            }
            tag = results.getChildContent("next-tag");
            results = results.getChildByName("attributes-list");
            vserverList = results.getChildren();
            vserverIter = vserverList.iterator();
            if (log.isDebugEnabled()) {
                log.debug("------------------------- vServers ---------------------------");
            }
            while (vserverIter.hasNext()) {
                VServer vserver = new VServer();
                NaElement vserverInfo = (NaElement) vserverIter.next();
                if (log.isDebugEnabled()) {
                    log.debug("Name                    : "
                            + vserverInfo.getChildContent("vserver-name"));
                    log.debug("Type                    : "
                            + vserverInfo.getChildContent("vserver-type"));
                }
                if (vserverInfo.getChildContent("vserver-type")
                        .equalsIgnoreCase("data")) {
                    vserver.setvServerName(vserverInfo
                            .getChildContent("vserver-name"));
                    vserver.setType(vserverInfo.getChildContent("vserver-type"));
                    String rootVolAggr = vserverInfo
                            .getChildContent("root-volume-aggregate");
                    String rootVol = vserverInfo.getChildContent("root-volume");
                    String secStyle = vserverInfo
                            .getChildContent("root-volume-security-style");

                    String state = vserverInfo.getChildContent("state")
                            .toUpperCase();

                    vserver.setRootVolumeAggregate(rootVolAggr != null ? rootVolAggr : "");
                    vserver.setRootVolume(rootVol != null ? rootVol : "");
                    vserver.setRootVolumeSecurityStyle(secStyle != null ? secStyle : "");
                    vserver.setUuid(vserverInfo.getChildContent("uuid"));
                    vserver.setState(state);

                    if (log.isDebugEnabled()) {
                        log.debug("Root volume aggregate   : "
                                + (rootVolAggr != null ? rootVolAggr : ""));
                        log.debug("Root volume             : "
                                + (rootVol != null ? rootVol : ""));
                        log.debug("Root volume sec style   : "
                                + (secStyle != null ? secStyle : ""));
                        log.debug("UUID                    : "
                                + vserverInfo.getChildContent("uuid"));
                        log.debug("State                   : " + state);
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("Aggregates              : ");
                    }
                    NaElement aggregates;
                    if ((aggregates = vserverInfo
                            .getChildByName("aggr-list")) != null) {
                        List aggrList = aggregates.getChildren();
                        List<String> aggregateList = new ArrayList(aggrList.size());
                        for (Object anAggrList : aggrList) {
                            NaElement aggr = (NaElement) anAggrList;
                            if (log.isDebugEnabled()) {
                                log.debug(aggr.getContent() + " ");
                            }
                            if (StringUtils.isNotEmpty(aggr.getContent())) {
                                aggregateList.add(aggr.getContent());
                            }
                        }
                        vserver.setAggregates(aggregateList);
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("\nAllowed protocols       : ");
                    }
                    NaElement allowedProtocols;
                    if ((allowedProtocols = vserverInfo
                            .getChildByName("allowed-protocols")) != null) {
                        List<String> protocols = new ArrayList<String>();
                        List allowedProtocolsList = allowedProtocols.getChildren();
                        for (Object anAllowedProtocolsList : allowedProtocolsList) {
                            NaElement protocol = (NaElement) anAllowedProtocolsList;
                            if (log.isDebugEnabled()) {
                                log.debug(protocol.getContent() + " ");
                            }
                            protocols.add(protocol.getContent());
                        }
                        vserver.setProtocols(protocols);
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("\nName server switch      : ");
                    }
                    NaElement nameServerSwitch;
                    if ((nameServerSwitch = vserverInfo
                            .getChildByName("name-server-switch")) != null) {
                        List nsSwitchList = nameServerSwitch.getChildren();
                        for (Object aNsSwitchList : nsSwitchList) {
                            NaElement nsSwitch = (NaElement) aNsSwitchList;
                            if (log.isDebugEnabled()) {
                                log.debug(nsSwitch.getContent() + " ");
                            }
                        }
                    }
                    if (log.isDebugEnabled()) {
                        log.debug("\n----------------------------------------------------");
                    }
                    vServerList.add(vserver);
                } else {
                    if (log.isInfoEnabled()) {
                        log.info("Ignoring Non data vserver\n");
                    }
                }
            }

        } while (tag != null);
        return vServerList;
    }

    public static VServer createVserver(String clusterOrVserver, String user, String passwd, String vServerName,
                                        String rootVolAggr, String rootVolume, String homenode, List<String> protocols,
                                        List<String> nsSwitchist, String password, String size,
                                         Map<String, String> tags) throws Exception {
        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
        NaElement in = new NaElement("vserver-create");
        NaElement nameSrvSwitch = new NaElement("name-server-switch");
        in.addNewChild("vserver-name", vServerName);

        if (StringUtils.isBlank(rootVolAggr) || StringUtils.equalsIgnoreCase(rootVolAggr, "aggregate-with-maxspace")) {
            rootVolAggr = getAggregateWithMaxAvailableSpace(clusterOrVserver, user, passwd, vServerName, null,
                    homenode, null).getAggregateName();
        }
        in.addNewChild("root-volume-aggregate", rootVolAggr);
        if (StringUtils.isBlank(rootVolume)) {
            rootVolume = vServerName + "_root";
        }
        in.addNewChild("root-volume", rootVolume);
        String tagString = "";
        if (tags != null) {
            for (String key : tags.keySet()) {
                tagString = tagString + key + ":" + tags.get(key) + ", ";
            }
        }
        tagString = StringUtils.abbreviate(tagString, 1023);
        in.addNewChild("comment", tagString);

        if (nsSwitchist == null) {
            nameSrvSwitch.addNewChild("nsswitch", "file");
        } else {
            for (String aNsSwitchist : nsSwitchist) {
                nameSrvSwitch.addNewChild("nsswitch", aNsSwitchist);
            }
        }
        in.addChildElem(nameSrvSwitch);
        in.addNewChild("root-volume-security-style", "unix");
        server.invokeElem(in);
        if (log.isDebugEnabled()) {
            log.debug("Vserver created successfully!");
        }
        VServer vServer = null;
        boolean isVServerReady = false;
        int retries = 0;
        do {
            try {
                List<VServer> vServers = showVservers(clusterOrVserver, user, passwd, vServerName);
                vServer = !vServers.isEmpty() ? vServers.get(0) : null;
                if (vServer != null) {
                    isVServerReady = true;
                }
            } catch (Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Vserver created successfully!");
                }
            }
            retries++;
            Thread.sleep(TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS));
        } while (!isVServerReady && retries < 50);

        if (isVServerReady && vServer != null) {
            server.setVserver(vServerName);
            for (String protocol : protocols) {
                if (StringUtils.equalsIgnoreCase(protocol, "nfs")) {
                    in = new NaElement("nfs-service-create");
                    server.invokeElem(in);
                    if (log.isDebugEnabled()) {
                        log.debug("NFS service created successfully!");
                    }
                } else if (StringUtils.equalsIgnoreCase(protocol, "iscsi")) {
                    in = new NaElement("iscsi-service-create");
                    server.invokeElem(in);
                    if (log.isDebugEnabled()) {
                        log.debug("ISCSI service created successfully!");
                    }
                } else if (StringUtils.equalsIgnoreCase(protocol, "fcp")) {
                    in = new NaElement("fcp-service-create");
                    server.invokeElem(in);
                    if (log.isDebugEnabled()) {
                        log.debug("FCP service created successfully!");
                    }
                }
            }
            if (StringUtils.isNotBlank(rootVolAggr)) {
                addAggregates(clusterOrVserver, user, passwd, vServerName, rootVolAggr);
            }

            createExportRule(clusterOrVserver, user, passwd, vServerName, "default", null, "0.0.0.0/0", "rw=any,ro=any,su=any");

            vServer.setSize(size);

            String userName = "vsadmin";
            if (StringUtils.isNotBlank(password)) {
                server.setVserver(vServerName);
                in = new NaElement("security-login-modify-password");
                in.addNewChild("user-name", userName);
                in.addNewChild("new-password", password);
                server.invokeElem(in);

                NaServer server1 = new NaServer(clusterOrVserver, 1, 15);
                server1.setAdminUser(user, passwd);
                NaElement unlock = new NaElement("security-login-unlock");
                unlock.addNewChild("user-name", userName);
                unlock.addNewChild("vserver", vServerName);
                server1.invokeElem(unlock);

                vServer.setUserName(userName);
                vServer.setPassword(password);
            }
        }

        return vServer;
    }

    public static void startVserver(String clusterOrVserver, String user, String passwd,
                                    String vServerName) throws Exception {
        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
        NaElement in = new NaElement("vserver-start");
        in.addNewChild("vserver-name", vServerName);
        server.invokeElem(in);

        if (log.isDebugEnabled()) {
            log.debug("Vserver started successfully!");
        }
    }

    public static void stopVserver(String clusterOrVserver, String user, String passwd,
                                   String vServerName) throws Exception {
        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
        NaElement in = new NaElement("vserver-stop");
        in.addNewChild("vserver-name", vServerName);
        server.invokeElem(in);

        if (log.isDebugEnabled()) {
            log.debug("Vserver stopped successfully!");
        }
    }

    public static void deleteVserver(String clusterOrVserver, String user, String passwd, String vserverName) throws Exception {
        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);

        List<Volume> flexVols = showVolumesPrivate(clusterOrVserver, user, passwd, vserverName, null);
        for (Volume flexvol : flexVols) {
            deleteVolume(clusterOrVserver, user, passwd, vserverName, flexvol.getVolumeName(), "true", flexvol);
        }

        Map<String, List<VServerPeer>> vServerPeers = showVServerPeers(clusterOrVserver, user, passwd, vserverName);
        if (vServerPeers.size() > 0) {
            List<String> peers = new ArrayList<String>(vServerPeers.size());
            List<VServerPeer> vServerPeersList = vServerPeers.get(vserverName);
            if (!vServerPeersList.isEmpty()) {
                for (VServerPeer vServerPeer : vServerPeersList) {
                    peers.add(vServerPeer.getPeerVServerName());
                }
                deleteSVMPeers(clusterOrVserver, user, passwd, vserverName, peers);
            }
        }
        deleteMirrorPolicies(clusterOrVserver, user, passwd, vserverName);
        NaElement in = new NaElement("vserver-destroy");
        in.addNewChild("vserver-name", vserverName);
        server.invokeElem(in);
        if (log.isDebugEnabled()) log.debug("Vserver deleted successfully!");
    }

    private static Qtree createQtree(String clusterOrVserver, String user, String passwd, String vServerName,
                                     String volume, String qtreeName, String size) throws Exception {

        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
        if (vServerName != null) server.setVserver(vServerName);
        NaElement in = new NaElement("qtree-create");
        BigDecimal multiplier = new BigDecimal("1048576.00");
        BigDecimal softdisk_multiplier = new BigDecimal("0.80");
        BigDecimal threshhold_multiplier = new BigDecimal("0.75");

        if (StringUtils.isNotEmpty(size)) {

            BigDecimal sizeinkilobytes = new BigDecimal(size);
            sizeinkilobytes = sizeinkilobytes.multiply(multiplier);
            BigDecimal softdiskLimit = sizeinkilobytes
                    .multiply(softdisk_multiplier);
            BigDecimal thresholdLimit = sizeinkilobytes
                    .multiply(threshhold_multiplier);

            in.addNewChild("volume", volume);
            in.addNewChild("qtree", qtreeName);
            server.invokeElem(in);
            in = new NaElement("quota-add-entry");
            in.addNewChild("quota-type", "tree");
            in.addNewChild("disk-limit", sizeinkilobytes.toString());
            in.addNewChild("soft-disk-limit", softdiskLimit.toString());
            in.addNewChild("threshold", thresholdLimit.toString());
            in.addNewChild("volume", volume);
            in.addNewChild("qtree", "");
            in.addNewChild("quota-target", "/vol/" + volume + "/" + qtreeName);

            server.invokeElem(in);
            if (log.isDebugEnabled()) log.debug("Qtree Created successfully!");
        } else {
            log.error("Volume size cannot be empty!");
        }
        return new Qtree();
    }

    public static Volume createFileshare(String clusterOrVserver, String user,
                                         String passwd, String vServerName, String containingAggrName,
                                         String volume, String size, String thin, String dedupe,
                                         String volAccessType, String qtreeName, Map<String, String> tags) throws Exception {
        if (StringUtils.isBlank(thin)) {
            thin = "true";
        }
        if (StringUtils.isBlank(dedupe)) {
            dedupe = "true";
        }
        if (StringUtils.isBlank(volAccessType)) {
            volAccessType = "rw";
        }
        List<Volume> volumes = showVolumesPrivate(clusterOrVserver, user, passwd, vServerName, volume);
        if (volumes.size() > 0) {
            log.debug("Volume with name {} already exists in SVM {}. Reusing the same.", volume, vServerName);
        } else {
            createVolume(clusterOrVserver, user, passwd, vServerName,
                    containingAggrName, volume, size, thin, dedupe, volAccessType, null, null, tags, false);
        }
        createQtree(clusterOrVserver, user, passwd, vServerName, volume, qtreeName, size);
        return getFileShareInfo(clusterOrVserver, user, passwd, vServerName, volume, qtreeName);
    }

    private static Volume getFileShareInfo(String clusterOrVserver, String user, String passwd,
                                           String vServerName, String volume, String qtreeName) throws Exception {

        Volume fileShare = new Volume();
        fileShare.setFileShareName(qtreeName);

        fileShare.setFileShareProductType("Netapp.Qtree");
        fileShare.setFileShareType("nfs");

        String fileSharePath;
        List<Volume> volumes = showVolumesPrivate(clusterOrVserver, user, passwd, vServerName, volume);
        if (volumes.size() > 0) {
            if (!StringUtils.equalsIgnoreCase(volumes.get(0).getVolumeAccessType(), "rw") || StringUtils.isEmpty(
                    volumes.get(0).getPath())) {
                return null;
            }
            fileShare.setContainer(volumes.get(0).getVolumeName());
            fileShare.setStorageServer(volumes.get(0).getvServerName());
            fileShare.setStoragePool(volumes.get(0).getAggregateName());
            fileShare.setSizeAvailableGB(volumes.get(0).getAvailableSize());
            fileShare.setSizeTotalGB(volumes.get(0).getSize());
            fileShare.setSizeUsedGB(volumes.get(0).getUsedSize());

            fileShare.setVolumeName(volumes.get(0).getVolumeName());
            fileShare.setVolumeType("NAS");

        }

        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
        if (vServerName != null) server.setVserver(vServerName);
        NaElement in = new NaElement("volume-get-volume-path");
        in.addNewChild("volume", volume);
        in.addNewChild("is-style-cifs", "false");
        NaElement out = server.invokeElem(in);
        fileSharePath = out.getChildContent("junction") + "/" + qtreeName;
        if (log.isInfoEnabled()) {
            log.debug("Fileshare Path             : " + fileSharePath);
        }
        fileShare.setSharePath(fileSharePath);

        in = new NaElement("net-interface-get-iter");
        NaElement query = new NaElement("query");
        in.addChildElem(query);
        NaElement interfaceInfo = new NaElement("net-interface-info");
        query.addChildElem(interfaceInfo);
        NaElement dp;
        dp = new NaElement("data-protocols");
        interfaceInfo.addChildElem(dp);
        dp.addNewChild("data-protocol", "nfs");
        NaElement out1 = server.invokeElem(in);

        List interfaceInfoList = new ArrayList();
        if (out1.getChildByName("attributes-list") != null) {
            interfaceInfoList = out1.getChildByName("attributes-list").getChildren();
        }
        Iterator interfaceInfoListIter = interfaceInfoList.iterator();
        if (log.isDebugEnabled()) {
            log.debug("---------------------Net Interface Info List-------------------------------");
        }
        if (interfaceInfoListIter.hasNext()) {
            NaElement netinterfaceInfo = (NaElement) interfaceInfoListIter.next();
            String address = netinterfaceInfo.getChildContent("address");
            if (log.isInfoEnabled()) {
                log.debug("Address             : " + address);
            }
            fileShare.setShareServer(address);
        }
        return fileShare;
    }

    private static Volume getVolumeInfo(String clusterOrVserver, String user, String passwd,
                                        String vServerName, String volume, String protocol) throws Exception {

        Volume volumeInfo = new Volume();
        List<Volume> volumes = showVolumesPrivate(clusterOrVserver, user, passwd, vServerName, volume);
        if (volumes.size() > 0) {
            if (!StringUtils.equalsIgnoreCase(volumes.get(0).getVolumeAccessType(), "rw") ||
                    StringUtils.isEmpty(volumes.get(0).getPath())) {
                return null;
            }
            volumeInfo = volumes.get(0);
        }

        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
        if (vServerName != null) server.setVserver(vServerName);
        getNetInterfaceInfo(volume, protocol, volumeInfo, server);
        return volumeInfo;
    }

    private static void getNetInterfaceInfo(String volume, String protocol, Volume volumeInfo,
                                            NaServer server)
            throws IOException, NaAuthenticationException,
            NaAPIFailedException, NaProtocolException {
        // Determine aggr home node
        NaElement in;
        NaElement out;

        in = new NaElement("aggr-get-iter");
        NaElement q = new NaElement("query");
        in.addChildElem(q);
        NaElement qaggr = new NaElement("aggr-attributes");
        q.addChildElem(qaggr);
        qaggr.addNewChild("aggregate-name", volumeInfo.getAggregateName());
        String aggrNode = null;
        try {
            out = server.invokeElem(in);
            NaElement aggrOwner =
                    out.getChildByName("aggr-ownership-attributes");
            if (null != aggrOwner) {
                aggrNode = aggrOwner.getChildContent("owner-name");
            }
        } catch (NaAPIFailedException e) {
            aggrNode = null;
        }

        in = new NaElement("net-interface-get-iter");
        NaElement query = new NaElement("query");
        in.addChildElem(query);
        NaElement interfaceInfo = new NaElement("net-interface-info");
        query.addChildElem(interfaceInfo);
        NaElement dp;
        dp = new NaElement("data-protocols");
        interfaceInfo.addChildElem(dp);
        dp.addNewChild("data-protocol", protocol);
        NaElement out1 = server.invokeElem(in);
        if (out1 != null && out1.getChildByName("attributes-list") != null) {
            List interfaceInfoList = out1.getChildByName("attributes-list").getChildren();
            Iterator interfaceInfoListIter = interfaceInfoList.iterator();
            if (log.isDebugEnabled()) {
                log.debug("---------------------Net Interface Info List-------------------------------");
            }
            String address = null;
            String lastAddress = null;
            while (interfaceInfoListIter.hasNext()) {
                NaElement netinterfaceInfo = (NaElement) interfaceInfoListIter.next();
                lastAddress = netinterfaceInfo.getChildContent("address");
                if ((null == aggrNode) ||
                        aggrNode.equals(netinterfaceInfo.getChildContent("current-node"))) {
                    address = lastAddress;
                    if (log.isInfoEnabled()) {
                        log.debug("Address             : " + address);
                    }
                    break;
                }
            }
            if (null == address) {
                // No interface on the aggregate's home node: use the last address seen
                address = lastAddress;
            }
            volumeInfo.setStorageServerIP(address);
        }
    }
}
