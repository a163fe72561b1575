package com.draritra.cmp.connector.cloud.storageserver;

import com.draritra.cmp.connector.dto.Aggregate;
import com.draritra.cmp.connector.dto.EfficiencyPolicy;
import com.draritra.cmp.connector.dto.ExportRule;
import com.draritra.cmp.connector.dto.Initiator;
import com.draritra.cmp.connector.dto.JobSchedule;
import com.draritra.cmp.connector.dto.LIF;
import com.draritra.cmp.connector.dto.NFS;
import com.draritra.cmp.connector.dto.NIS;
import com.draritra.cmp.connector.dto.Node;
import com.draritra.cmp.connector.dto.ProtectionPolicy;
import com.draritra.cmp.connector.dto.QoSPolicyGroup;
import com.draritra.cmp.connector.dto.Qtree;
import com.draritra.cmp.connector.dto.Role;
import com.draritra.cmp.connector.dto.SnapMirrorDestination;
import com.draritra.cmp.connector.dto.SnapMirrorPolicy;
import com.draritra.cmp.connector.dto.Snapshot;
import com.draritra.cmp.connector.dto.SnapshotPolicy;
import com.draritra.cmp.connector.dto.StorageAccessPolicy;
import com.draritra.cmp.connector.dto.User;
import com.draritra.cmp.connector.dto.VServer;
import com.draritra.cmp.connector.dto.VServerPeer;
import com.draritra.cmp.connector.dto.Volume;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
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

    /**
     * Pages through vserver-get-iter and returns one VServer per data-type vserver, skipping every
     * other type. Passing a vServerName scopes the connection to that vserver for every page. A
     * page reporting zero records returns what earlier pages collected, so an empty first page
     * yields an empty list rather than null. createVserver relies on this method to detect when a
     * new vserver has become visible.
     */
    public static List<VServer> showVservers(String clusterOrVserver, String user, String passwd,
                                             String vServerName) throws Exception {
        List<VServer> vServerList = new ArrayList<VServer>();
        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
        // An empty tag asks for the first page; after each page the tag takes the reply's
        // next-tag, and a missing next-tag (null) ends the do-while loop.
        String tag = "";
        NaElement r;
        NaElement results;
        List vserverList;
        Iterator vserverIter;

        do {
            r = new NaElement("vserver-get-iter");
            // The scope is applied before every invoke of the page loop, on the one connection
            // created above.
            if (vServerName != null) server.setVserver(vServerName);
            if (!tag.equals(""))
                r.addNewChild("tag", tag);
            results = server.invokeElem(r);
            if (results.getChildIntValue("num-records", 0) == 0) {
                if (log.isInfoEnabled()) {
                    log.info("No vserver(s) information available\n");
                }
                return vServerList;
            } else {
                if (log.isInfoEnabled()) {
                    log.info(results.getChildIntValue("num-records", 0)
                            + " vserver(s) found\n");
                }
            }
            // The tag has to be read here, before results is reassigned to its attributes-list
            // child on the next line; read afterwards it would be looked up on the wrong element.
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
                // Only vservers whose type equals "data" ignoring case are mapped and added;
                // admin, node or any other type is just logged and never reaches the returned
                // list.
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

                    // State is upper-cased before storing, so a reply of "running" is kept as
                    // "RUNNING"; callers comparing the state must use the upper-case form.
                    String state = vserverInfo.getChildContent("state")
                            .toUpperCase();

                    // Missing root-volume fields are stored as empty strings rather than null, so
                    // DTO consumers can call string methods on them; the uuid, by contrast, is
                    // stored exactly as returned.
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
                        // Aggregate entries with empty content are dropped, so an aggr-list of
                        // three entries with one blank gives a two-element list; the aggregates
                        // field is set only when aggr-list exists in the reply.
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
                            // Protocol names are kept as returned and in reply order, with no
                            // blank filtering, unlike the aggregate list above.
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
                        // The name-server-switch entries are only logged; they are not stored on
                        // the VServer.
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

    /**
     * Creates a vserver, waits for it to appear, then configures it in order: protocol services,
     * aggregate assignment, a default export rule and, when a password is given, the vsadmin
     * login. Returns the VServer read back by showVservers with size and credentials set on it, or
     * null if the vserver never became visible within the polling window, in which case none of
     * the follow-up steps run. Any failing API call after creation propagates and leaves the
     * vserver partly configured.
     */
    public static VServer createVserver(String clusterOrVserver, String user, String passwd, String vServerName,
                                        String rootVolAggr, String rootVolume, String homenode, List<String> protocols,
                                        List<String> nsSwitchist, String password, String size,
                                         Map<String, String> tags) throws Exception {
        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
        NaElement in = new NaElement("vserver-create");
        NaElement nameSrvSwitch = new NaElement("name-server-switch");
        in.addNewChild("vserver-name", vServerName);

        // A blank aggregate or the literal "aggregate-with-maxspace" asks for automatic choice:
        // getAggregateWithMaxAvailableSpace is called with the home node as filter and no protocol
        // or disk-type constraint. If nothing qualifies, the chosen name is null and is sent as it
        // is.
        if (StringUtils.isBlank(rootVolAggr) || StringUtils.equalsIgnoreCase(rootVolAggr, "aggregate-with-maxspace")) {
            rootVolAggr = getAggregateWithMaxAvailableSpace(clusterOrVserver, user, passwd, vServerName, null,
                    homenode, null).getAggregateName();
        }
        in.addNewChild("root-volume-aggregate", rootVolAggr);
        if (StringUtils.isBlank(rootVolume)) {
            // The default root volume name is the vserver name plus "_root", e.g. "svm1" gives
            // "svm1_root".
            rootVolume = vServerName + "_root";
        }
        in.addNewChild("root-volume", rootVolume);
        // Tags are flattened into "key:value, " pairs in the map's iteration order, e.g.
        // {env=prod} gives "env:prod, " with the trailing separator kept; abbreviate then cuts any
        // string longer than 1023 characters to its first 1020 characters plus "...".
        String tagString = "";
        if (tags != null) {
            for (String key : tags.keySet()) {
                tagString = tagString + key + ":" + tags.get(key) + ", ";
            }
        }
        tagString = StringUtils.abbreviate(tagString, 1023);
        in.addNewChild("comment", tagString);

        // A null list defaults to the single source "file"; an empty non-null list adds no
        // nsswitch children at all.
        if (nsSwitchist == null) {
            nameSrvSwitch.addNewChild("nsswitch", "file");
        } else {
            for (String aNsSwitchist : nsSwitchist) {
                nameSrvSwitch.addNewChild("nsswitch", aNsSwitchist);
            }
        }
        in.addChildElem(nameSrvSwitch);
        // The root volume security style is fixed to unix, whatever protocols are requested.
        in.addNewChild("root-volume-security-style", "unix");
        server.invokeElem(in);
        if (log.isDebugEnabled()) {
            log.debug("Vserver created successfully!");
        }
        VServer vServer = null;
        boolean isVServerReady = false;
        int retries = 0;
        // Polls showVservers up to 50 times, sleeping 5 seconds after every try including the
        // successful one, so readiness costs at least 5 seconds and the loop gives up after about
        // 250 seconds. Exceptions from the lookup are swallowed and count as a failed try.
        do {
            try {
                // The lookup passes the new vserver's name, so showVservers scopes its connection
                // to it and an empty list means it is not visible yet.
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

        // Everything below runs only once the vserver is visible; otherwise the method returns the
        // null vServer without enabling any service.
        if (isVServerReady && vServer != null) {
            // Scopes this connection to the new vserver so the service-create requests below run
            // inside it.
            server.setVserver(vServerName);
            // Protocol names match ignoring case; only nfs, iscsi and fcp trigger a service
            // create, and any other entry, such as cifs, is skipped without a message.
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
            // rootVolAggr is blank here only when automatic choice produced a null name, and then
            // no aggregate is assigned. Otherwise it goes to addAggregates, which splits on
            // commas, so a comma-separated value assigns several aggregates.
            if (StringUtils.isNotBlank(rootVolAggr)) {
                addAggregates(clusterOrVserver, user, passwd, vServerName, rootVolAggr);
            }

            createExportRule(clusterOrVserver, user, passwd, vServerName, "default", null, "0.0.0.0/0", "rw=any,ro=any,su=any");

            // The size is recorded on the returned DTO only; it is not sent to the array.
            vServer.setSize(size);

            // The vsadmin password is changed only when one was supplied, using the vserver-scoped
            // connection.
            String userName = "vsadmin";
            if (StringUtils.isNotBlank(password)) {
                server.setVserver(vServerName);
                in = new NaElement("security-login-modify-password");
                in.addNewChild("user-name", userName);
                in.addNewChild("new-password", password);
                server.invokeElem(in);

                // Unlocking uses a second connection built directly with the caller's admin
                // credentials and no vserver scope; the vserver is named inside the
                // security-login-unlock request instead.
                NaServer server1 = new NaServer(clusterOrVserver, StorageServerConstants.API_MAJOR_VERSION, StorageServerConstants.API_MINOR_VERSION);
                server1.setAdminUser(user, passwd);
                NaElement unlock = new NaElement("security-login-unlock");
                unlock.addNewChild("user-name", userName);
                unlock.addNewChild("vserver", vServerName);
                server1.invokeElem(unlock);

                // Credentials are set on the returned DTO only on this password path.
                vServer.setUserName(userName);
                vServer.setPassword(password);
            }
        }

        return vServer;
    }

    /**
     * Sends vserver-start for the named vserver; an API failure propagates as an exception.
     */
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

    /**
     * Sends vserver-stop for the named vserver; an API failure propagates as an exception.
     */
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

    /**
     * Tears a vserver down in a fixed order: force-delete each of its volumes, remove its peer
     * relationships, delete its snapmirror policies, then issue vserver-destroy. Volume and
     * destroy failures propagate and stop the sequence; peer-delete and per-policy delete failures
     * are only logged inside the helpers.
     */
    public static void deleteVserver(String clusterOrVserver, String user, String passwd, String vserverName) throws Exception {
        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);

        // Each volume is deleted with force "true" and its own listed DTO, so volumes listed as
        // online are taken offline before being destroyed.
        List<Volume> flexVols = showVolumesPrivate(clusterOrVserver, user, passwd, vserverName, null);
        for (Volume flexvol : flexVols) {
            deleteVolume(clusterOrVserver, user, passwd, vserverName, flexvol.getVolumeName(), "true", flexvol);
        }

        // Peers come back grouped by local vserver name; only the list under this vserver's key is
        // used, and its peer vserver names are handed to deleteSVMPeers.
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
        // Mirror policies are removed after the volumes and peers and just before vserver-destroy.
        deleteMirrorPolicies(clusterOrVserver, user, passwd, vserverName);
        NaElement in = new NaElement("vserver-destroy");
        in.addNewChild("vserver-name", vserverName);
        server.invokeElem(in);
        if (log.isDebugEnabled()) log.debug("Vserver deleted successfully!");
    }

    /**
     * Creates a qtree in an existing volume plus a tree quota on it sized from the same size value
     * the volume was created with. The quota carries a hard disk limit, a soft limit at 80% and a
     * threshold at 75% of it. An empty size skips both calls and logs an error; in every case an
     * empty Qtree object is returned.
     */
    private static Qtree createQtree(String clusterOrVserver, String user, String passwd, String vServerName,
                                     String volume, String qtreeName, String size) throws Exception {

        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
        if (vServerName != null) server.setVserver(vServerName);
        NaElement in = new NaElement("qtree-create");
        // Worked example for size "2": disk limit 2 x 1048576.00 = 2097152.00, soft limit
        // 2097152.00 x 0.80 = 1677721.6000, threshold 2097152.00 x 0.75 = 1572864.0000; the
        // BigDecimal scales carry through into the strings sent.
        BigDecimal multiplier = new BigDecimal("1048576.00");
        BigDecimal softdisk_multiplier = new BigDecimal("0.80");
        BigDecimal threshold_multiplier = new BigDecimal("0.75");

        if (StringUtils.isNotEmpty(size)) {

            // A non-numeric size throws NumberFormatException from the BigDecimal constructor
            // before any request is sent.
            BigDecimal sizeinkilobytes = new BigDecimal(size);
            sizeinkilobytes = sizeinkilobytes.multiply(multiplier);
            BigDecimal softdiskLimit = sizeinkilobytes
                    .multiply(softdisk_multiplier);
            BigDecimal thresholdLimit = sizeinkilobytes
                    .multiply(threshold_multiplier);

            in.addNewChild("volume", volume);
            in.addNewChild("qtree", qtreeName);
            // The qtree is created first; a failure there propagates and no quota entry is added.
            server.invokeElem(in);
            in = new NaElement("quota-add-entry");
            in.addNewChild("quota-type", "tree");
            in.addNewChild("disk-limit", sizeinkilobytes.toString());
            in.addNewChild("soft-disk-limit", softdiskLimit.toString());
            in.addNewChild("threshold", thresholdLimit.toString());
            in.addNewChild("volume", volume);
            // The quota is addressed by the full path in quota-target, e.g. volume "vol1" and
            // qtree "q1" give "/vol/vol1/q1", while the qtree field itself is sent empty.
            in.addNewChild("qtree", "");
            in.addNewChild("quota-target", "/vol/" + volume + "/" + qtreeName);

            server.invokeElem(in);
            if (log.isDebugEnabled()) log.debug("Qtree Created successfully!");
        } else {
            log.error("Volume size cannot be empty!");
        }
        return new Qtree();
    }

    /**
     * Provisions an NFS fileshare as a qtree: reuses a volume of the given name in the vserver or
     * creates one through createVolume, then adds the qtree with its quota and returns the
     * fileshare description from getFileShareInfo. That result is null when the volume is not of
     * type rw or has no junction path.
     */
    public static Volume createFileshare(String clusterOrVserver, String user,
                                         String passwd, String vServerName, String containingAggrName,
                                         String volume, String size, String thin, String dedupe,
                                         String volAccessType, String qtreeName, Map<String, String> tags) throws Exception {
        // Blank thin and dedupe default to "true" and a blank access type to "rw", the same
        // defaults createVolume applies.
        if (StringUtils.isBlank(thin)) {
            thin = "true";
        }
        if (StringUtils.isBlank(dedupe)) {
            dedupe = "true";
        }
        if (StringUtils.isBlank(volAccessType)) {
            volAccessType = "rw";
        }
        // An existing volume with this name is reused unchanged, ignoring the size, aggregate and
        // tags passed in; the qtree quota still uses the given size.
        List<Volume> volumes = showVolumesPrivate(clusterOrVserver, user, passwd, vServerName, volume);
        if (volumes.size() > 0) {
            log.debug("Volume with name {} already exists in SVM {}. Reusing the same.", volume, vServerName);
        } else {
            // A new volume gets no profile and no security style, so createVolume applies its own
            // defaults (unix security, C.UTF-8 language, 0% snapshot reserve) and mounts it at "/"
            // + volume because it is rw and not a LUN container.
            createVolume(clusterOrVserver, user, passwd, vServerName,
                    containingAggrName, volume, size, thin, dedupe, volAccessType, null, null, tags, false);
        }
        createQtree(clusterOrVserver, user, passwd, vServerName, volume, qtreeName, size);
        return getFileShareInfo(clusterOrVserver, user, passwd, vServerName, volume, qtreeName);
    }

    /**
     * Builds a Volume DTO describing one qtree as an NFS fileshare: container and sizes from the
     * volume listing, share path from the volume's junction, and share server from the first
     * NFS-capable interface. Returns null when the volume is listed but is not of type rw or has
     * no junction path. If the volume is not listed at all, only the names, product type and share
     * type are filled before the path and interface lookups run.
     */
    private static Volume getFileShareInfo(String clusterOrVserver, String user, String passwd,
                                           String vServerName, String volume, String qtreeName) throws Exception {

        Volume fileShare = new Volume();
        fileShare.setFileShareName(qtreeName);

        fileShare.setFileShareProductType("Netapp.Qtree");
        fileShare.setFileShareType("nfs");

        String fileSharePath;
        List<Volume> volumes = showVolumesPrivate(clusterOrVserver, user, passwd, vServerName, volume);
        if (volumes.size() > 0) {
            // Only rw volumes with a junction path are exposed as fileshares; dp volumes and
            // unmounted volumes yield null.
            if (!StringUtils.equalsIgnoreCase(volumes.get(0).getVolumeAccessType(), "rw") || StringUtils.isEmpty(
                    volumes.get(0).getPath())) {
                return null;
            }
            fileShare.setContainer(volumes.get(0).getVolumeName());
            fileShare.setStorageServer(volumes.get(0).getvServerName());
            fileShare.setStoragePool(volumes.get(0).getAggregateName());
            // Sizes are the GB strings produced by showVolumesPrivate's byte conversion.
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
        // The share path joins the volume junction and the qtree name, e.g. junction "/vol1" and
        // qtree "q1" give "/vol1/q1"; a reply without a junction gives "null/q1".
        fileSharePath = out.getChildContent("junction") + "/" + qtreeName;
        if (log.isInfoEnabled()) {
            log.debug("Fileshare Path             : " + fileSharePath);
        }
        fileShare.setSharePath(fileSharePath);

        in = new NaElement("net-interface-get-iter");
        // Any interface carrying the nfs data protocol within the connection's scope qualifies;
        // unlike getNetInterfaceInfo there is no preference for the aggregate's owner node.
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
        // Only the first interface is used; with no interfaces listed the share server stays
        // unset.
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

    /**
     * Returns the listed Volume for the name with its storage IP filled by getNetInterfaceInfo for
     * the given protocol. Returns null when the volume is listed but is not rw or has no junction
     * path; when it is not listed at all, a blank Volume is enriched and returned instead.
     */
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
        // The interface lookup overwrites any storage IP showVolumesPrivate may already have set,
        // this time for the requested protocol.
        getNetInterfaceInfo(volume, protocol, volumeInfo, server);
        return volumeInfo;
    }

    /**
     * Picks a data interface address for the volume and stores it as the volume's storage IP. It
     * first looks up the node owning the volume's aggregate, then lists interfaces carrying the
     * protocol and prefers the first one currently on that node. Example: interfaces A on n1 and B
     * on n2 with the aggregate owned by n2 give B; with no interface on the owner node the last
     * listed address is used; with the owner unknown the first interface is taken.
     */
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
            NaElement aggrAttrs = out.getChildByName("attributes-list");
            if (aggrAttrs != null) {
                aggrAttrs = aggrAttrs.getChildByName("aggr-attributes");
            }
            // A missing attributes-list, aggr-attributes or ownership block leaves aggrNode null
            // rather than failing.
            NaElement aggrOwner = (aggrAttrs == null) ? null :
                    aggrAttrs.getChildByName("aggr-ownership-attributes");
            if (null != aggrOwner) {
                aggrNode = aggrOwner.getChildContent("owner-name");
            }
        } catch (NaAPIFailedException e) {
            // An API failure in the aggregate lookup is tolerated; with aggrNode null the loop
            // below accepts the first interface.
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
        // This interface lookup is not wrapped, so an API failure here propagates to the caller.
        NaElement out1 = server.invokeElem(in);
        // When the reply has no attributes-list the storage IP is left as it was.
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
                // lastAddress tracks every interface seen so the fallback below can use the final
                // one when none sits on the owner node.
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

	/**
	 * Lists every qtree with a non-empty name visible to the connection, optionally scoped to a
	 * vserver, and converts each into a fileshare DTO through getFileShareInfo. Each qtree costs
	 * further calls: a volume listing, a junction lookup and an interface listing. Returns null if
	 * the first page reports zero records, otherwise the collected list, which leaves out qtrees
	 * whose volume is not rw or not mounted.
	 */
	public static List<Volume> showFileShares(String clusterOrVserver,String user, String passwd, String vServerName) throws Exception {

		List<Volume> fileshareList = new ArrayList<Volume>();

		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
		
		
		String tag = "";
		while (tag != null) {

			if (vServerName != null) {
				server.setVserver(vServerName);
			}
	      NaElement in = new NaElement("qtree-list-iter");
			if (!(tag.equals("")))
		        in.addNewChild("tag", tag);

			NaElement out = server.invokeElem(in);
			if (out.getChildIntValue("num-records", 0) == 0) 
			{
				if (log.isDebugEnabled())
					log.debug( "No fileshare(s) information available\n");
				return fileshareList.isEmpty() ? null : fileshareList;
			}

			tag = out.getChildContent("next-tag");
			List qtreeList = out.getChildByName("attributes-list").getChildren();
			Iterator qtreeIter = qtreeList.iterator();

			if (log.isDebugEnabled())
				log.debug("---------------------Qtree-------------------------------");

			while (qtreeIter.hasNext()) {
				NaElement qtreeInfo = (NaElement) qtreeIter.next();

				String qtreeName = "";
				String volName = "";
				String vserverName = "";

				qtreeName = qtreeInfo.getChildContent("qtree");
				// Entries whose qtree name is null or empty are skipped.
				if(StringUtils.isEmpty(qtreeName)){
					continue;
				}
				vserverName = qtreeInfo.getChildContent("vserver");
				volName = qtreeInfo.getChildContent("volume");

				// The qtree's own vserver from the reply is used rather than the vServerName
				// parameter, so a cluster-wide listing resolves each share within its vserver.
				Volume fs = getFileShareInfo(clusterOrVserver, user, passwd, vserverName, volName, qtreeName);
				if(fs != null)
					fileshareList.add(fs);
			}

		}

		return fileshareList;
	}
	
	
	/**
	 * Creates a volume sized from a numeric size, picks its aggregate, snapshot policy and space
	 * settings, then waits for it to come online and applies autosize, QoS and, for LUN
	 * containers, the LUN defaults. Optional settings are driven by profile keys. A volume that
	 * already exists is returned marked alreadyExists with nothing changed. Returns null when size
	 * is empty, and the last polled DTO (possibly null) when the volume never reported online
	 * within the polling window, in which case the post-creation settings are skipped.
	 */
	public static Volume createVolume(String clusterOrVserver,String user, String passwd, 
             String vServerName, String containingAggrName, String volume, String size,
             String thin, String dedupe, String volAccessType, String volumeSecurityStyle, 
             Map<String, String> profileDetails, Map<String,String> tags, boolean lunRequested) throws Exception{
		
		netapp.manage.NaElement in;
		Volume flexVol = null;
		String languageCode = "C.UTF-8";
		String autosizeMode = "";
		String diskType = "";
		int snapshotReserve = 0;
		int maxAutosizeMultiplier = 0;
		
	    // Blank thin and dedupe default to "true", a blank access type to "rw" and a blank
	    // security style to "unix".
	    if(StringUtils.isBlank(thin))
            thin = "true";
        if(StringUtils.isBlank(dedupe))
            dedupe = "true";
        if(StringUtils.isBlank(volAccessType))
            volAccessType = "rw";
        if(StringUtils.isBlank(volumeSecurityStyle))
            volumeSecurityStyle = "unix";
		
        //Set defaults
		if(profileDetails != null && profileDetails.containsKey("SnapshotReserve"))
			snapshotReserve = Integer.parseInt(profileDetails.get("SnapshotReserve"));
		// Language defaults to C.UTF-8 and disk type to empty (no disk filter) unless the profile
		// supplies LanguageCode or Disktype; SnapshotReserve is parsed with Integer.parseInt, so a
		// non-integer value throws before any request is built.
		if(profileDetails != null && profileDetails.containsKey("LanguageCode"))
			languageCode = profileDetails.get("LanguageCode");

		if(profileDetails != null && profileDetails.containsKey("Disktype"))
			diskType = profileDetails.get("Disktype");
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user,passwd);
		in = new netapp.manage.NaElement("volume-create");
		if (vServerName != null) {
			server.setVserver(vServerName);
		}
		
		// The requested size is multiplied by a fixed factor: 1288490188.8 normally, 1588490188.8
		// for a LUN container. Example: size "10" gives 12884901888.0, or 15884901888.0 with
		// lunRequested; that decimal string is sent as the size.
		BigDecimal mult = new BigDecimal("1288490188.8");
		
		if(lunRequested)
			mult = new BigDecimal("1588490188.8");
		// Everything, creation included, happens only for a non-empty size; an empty size logs an
		// error and the method returns null.
		if(StringUtils.isNotEmpty(size)){

			BigDecimal sizeinbytes = new BigDecimal(size);
			sizeinbytes = sizeinbytes.multiply(mult);
		
			String aggregateName = "";
			// Automatic aggregate choice here requires nfs interfaces on the owner node and the
			// profile's disk type when given, but applies no home-node filter.
			if(StringUtils.isBlank(containingAggrName) || StringUtils.equalsIgnoreCase(containingAggrName, "aggregate-with-maxspace")){
				aggregateName = getAggregateWithMaxAvailableSpace(clusterOrVserver,
		                user,passwd, vServerName, "nfs", null, diskType).getAggregateName();
			}
			else{
				aggregateName = containingAggrName;
			}
			
			String tagString = "";
			
			// Tags become the volume comment the same way as in createVserver: "key:value, " pairs
			// cut to 1023 characters.
			if(tags != null){
				for(String key : tags.keySet()){
					tagString += key+":"+tags.get(key)+", ";
				}
			}
			tagString = StringUtils.abbreviate(tagString, 1023);
				
			in.addNewChild("containing-aggr-name", aggregateName);
			in.addNewChild("volume", volume);
			in.addNewChild("size", sizeinbytes.toString());
			in.addNewChild("volume-security-style", volumeSecurityStyle);
			in.addNewChild("language-code", languageCode);
			in.addNewChild("volume-comment", tagString);

			in.addNewChild("percentage-snapshot-reserve", String
					.valueOf(snapshotReserve));


			// A snapshot policy is resolved only when the profile names one and the volume is not
			// of type dp; otherwise no snapshot-policy child is sent.
			if (profileDetails != null && profileDetails.containsKey("SnapshotPolicy") && !"dp".equalsIgnoreCase(volAccessType)) {
				final String snapShotPolicy = StringUtils.trimToEmpty(profileDetails.get("SnapshotPolicy"));

                if (log.isDebugEnabled())
                {
                    log.debug("Searching for snapshot policies starting with - {}", snapShotPolicy);
                }

				// The listing is filtered by the requested name only when both it and the vserver
				// name are non-blank; with a null vserver all visible policies come back, and a
				// null result means none were found.
				final List<SnapshotPolicy> snapshotPolicies = showSnapShotPolicies(clusterOrVserver, user, passwd, vServerName, snapShotPolicy);

				// Exactly one result carrying the identical name is used directly; one result with
				// a different name, or a null result, falls through to "default".
				if (snapshotPolicies != null && snapshotPolicies.size() == 1 && snapshotPolicies.get(0).getPolicyName().equals(snapShotPolicy))
                {
                    in.addNewChild("snapshot-policy", snapshotPolicies.get(0).getPolicyName());
                }
                else if (snapshotPolicies != null && snapshotPolicies.size() > 1)
                {
                    // With several results an exact match ignoring case wins and the requested
                    // spelling is sent; otherwise a random policy whose name starts with the
                    // requested text is chosen, and "default" if none does. Example: request
                    // "gold" with results "gold_a" and "gold_b" sends one of those two.
                    String computedSnapshotPolicyName = "";
                    for (final SnapshotPolicy snapshotPolicy : snapshotPolicies)
                    {
                        if (StringUtils.equalsIgnoreCase(snapshotPolicy.getPolicyName(), snapShotPolicy))
                        {
                            computedSnapshotPolicyName = snapShotPolicy;
                            if (log.isDebugEnabled())
                            {
                                log.debug("Found an exact match - {}", computedSnapshotPolicyName);
                            }
                            break;
                        }
                    }

                    if (StringUtils.isBlank(computedSnapshotPolicyName))
                    {
                        final List<String> matchingPolicyNames = new ArrayList<String>();
                        for (final SnapshotPolicy snapshotPolicy : snapshotPolicies)
                        {
                            if (StringUtils.startsWithIgnoreCase(snapshotPolicy.getPolicyName(), snapShotPolicy))
                            {
                                matchingPolicyNames.add(snapshotPolicy.getPolicyName());
                            }
                        }

                        if (matchingPolicyNames.size() > 0)
                        {
                            // The shuffle is seeded with the current time, so repeated calls can
                            // pick different matching policies.
                            final Random randomizer = new Random(System.currentTimeMillis());
                            Collections.shuffle(matchingPolicyNames, randomizer);

                            if (log.isDebugEnabled())
                            {
                                log.debug("Attempting to find a random policy from {}", matchingPolicyNames);
                            }
                            computedSnapshotPolicyName = matchingPolicyNames.get(0);
                        }
                        else
                        {
                            computedSnapshotPolicyName = "default";
                        }
                    }

                    if(log.isDebugEnabled())
                    {
                        log.debug("Snapshot policy was computed as - {}", computedSnapshotPolicyName);
                    }

                    in.addNewChild("snapshot-policy", computedSnapshotPolicyName);
                }
                else
                {
                    /* Fall back to the default snapshot policy when no matching policy was found */
			        in.addNewChild("snapshot-policy", "default");
                }
			}
		
			// space-reserve is "none" only for the exact string "true"; "TRUE", "yes" or "false"
			// all give "volume".
			if(StringUtils.isNotEmpty(thin) && StringUtils.equals(thin, "true")){
				in.addNewChild("space-reserve","none");
			}
			else{
				in.addNewChild("space-reserve", "volume");
			}
			
			if(StringUtils.isNotEmpty(volAccessType)){
				in.addNewChild("volume-type", volAccessType);
			}
			// Only rw volumes that are not LUN containers get the junction path "/" + name, e.g.
			// "vol1" at "/vol1"; dp volumes and LUN containers stay unmounted.
			if(!lunRequested && StringUtils.equals(volAccessType, "rw"))
				in.addNewChild("junction-path", "/"+volume);
			
			// The existence check comes after the request is built; an existing volume skips
			// creation and every later setting and is returned flagged alreadyExists.
			List<Volume> flexVols = showVolumesPrivate(clusterOrVserver, user, passwd, vServerName, volume);
			flexVol = !flexVols.isEmpty() ? flexVols.get(0) : null;
                	
			if(flexVol == null){
				// A volume-create failure propagates; nothing has been changed on the array before
				// this call.
				server.invokeElem(in);
				
				in = new netapp.manage.NaElement("sis-enable");
             	// Deduplication is enabled with sis-enable on "/vol/" + name only when dedupe is
             	// exactly "true" and the volume is not dp.
             	if(StringUtils.isNotEmpty(dedupe) && StringUtils.equals(dedupe, "true")){
					in.addNewChild("path", "/vol/" + volume);
				    if (!"dp".equalsIgnoreCase(volAccessType)) {
		                server.invokeElem(in);
		            }
				}

				// Polls up to 50 times with a 5-second sleep after each try until the listed state
				// is exactly "online"; lookup exceptions count as a failed try.
				int retries = 0 ;
				boolean isVolumeReady = false;

				do {

					try {
						List<Volume> volumes = showVolumesPrivate(clusterOrVserver, user, passwd, vServerName, volume);
						flexVol = !volumes.isEmpty() ? volumes.get(0) : null;

						if (flexVol != null && "online".equals(flexVol.getState())) {
							isVolumeReady = true;
					
						}
					} catch (Exception e) {
						if (log.isDebugEnabled()) {
							log.debug("Volume is not ready. Waiting...");
						}
					}

				    retries++;
					Thread.sleep(TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS));

				} while (!isVolumeReady &&  retries < 50);

				if(isVolumeReady && flexVol != null){
						// The volume is listed once more after the poll, and that fresh DTO is the
						// one configured and returned.
						flexVol = showVolumesPrivate(clusterOrVserver, user, passwd, vServerName, volume).get(0);
						boolean placeAutoSizeCall = false;
						NaElement autosize = new NaElement("volume-autosize-set");
						autosize.addNewChild("volume", flexVol.getVolumeName());

						// Autosize mode: AutosizeEnabled maps "true" to "grow" and anything else
						// to "off", but a mode child is sent only when AutosizeMode is present,
						// and then the AutosizeEnabled value overrides it. Example:
						// AutosizeEnabled "false" with AutosizeMode "grow" sends "off";
						// AutosizeEnabled alone sends no mode at all.
						if (profileDetails != null && (profileDetails.containsKey("AutosizeEnabled") || profileDetails.containsKey("AutosizeMode"))) {

							if (profileDetails.containsKey("AutosizeEnabled")) {
								
								String autosizeEnabled = profileDetails.get("AutosizeEnabled");
								autosizeMode = StringUtils.equals(autosizeEnabled, "true") ? "grow" : "off";
							}

							if (profileDetails != null && profileDetails.containsKey("AutosizeMode")) {
							    autosize.addNewChild("mode", StringUtils.isNotBlank(autosizeMode) ? autosizeMode : profileDetails.get("AutosizeMode"));
								placeAutoSizeCall = true;
							}

						}

						// The maximum autosize is the created size times MaxAutosizeMultiplier,
						// and is skipped for dp volumes. Example: size "10" on a LUN container
						// (15884901888.0 bytes) with multiplier 3 gives 47654705664.0.
						if (profileDetails != null && profileDetails.containsKey("MaxAutosizeMultiplier") && !"dp".equalsIgnoreCase(volAccessType)) {
							maxAutosizeMultiplier = Integer.parseInt(profileDetails.get("MaxAutosizeMultiplier"));
						} 

						if(maxAutosizeMultiplier > 0){
							String maxAutoSizeValue = sizeinbytes.multiply(BigDecimal.valueOf(maxAutosizeMultiplier)).toString();
							autosize.addNewChild("maximum-size", maxAutoSizeValue);
							placeAutoSizeCall = true;
						}		
						// The grow threshold is sent only for a positive integer; zero or a
						// negative value is ignored and a non-integer throws
						// NumberFormatException.
						if (profileDetails != null && profileDetails.containsKey("GrowThresholdPercentage")) {
							int threshold = Integer.parseInt(profileDetails.get("GrowThresholdPercentage"));

							if (threshold > 0) {
								if (log.isDebugEnabled()) {
									log.debug("Setting auto grow threshold : "
											+ threshold + " for the volume "
											+ volume);
								}
								autosize.addNewChild("grow-threshold-percent",
										String.valueOf(threshold));
								placeAutoSizeCall = true;
							}
						}

						// The increment is a percentage of the created size, bytes x increment /
						// 100. Example: 15884901888.0 with 25 gives 3971225472.0. Dividing by 100
						// always terminates, so the unbounded BigDecimal divide cannot throw here.
						if (profileDetails != null && profileDetails.containsKey("AutosizeIncrement")) {
							String autoIncrement = profileDetails.get("AutosizeIncrement");

							if(StringUtils.isNotBlank(autoIncrement)){
								int autoIncrementSize = Integer.parseInt(autoIncrement); 
								String autoIncrementSizeValue = sizeinbytes.multiply(BigDecimal.valueOf(autoIncrementSize)).divide(BigDecimal.valueOf(100)).toString();

								if(log.isDebugEnabled()){
									log.debug("Setting auto increment size : "+ autoIncrement + " for the volume " + volume);
								}

								autosize.addNewChild("increment-size",autoIncrementSizeValue);
								placeAutoSizeCall = true;
							}

						}

						// All autosize options go into one volume-autosize-set call, sent only if
						// at least one option was added.
						if (placeAutoSizeCall) {
								server.invokeElem(autosize);
							}

						//Set QoS policy

						if(profileDetails != null && profileDetails.containsKey("QoSPolicy")){

							in = new netapp.manage.NaElement("volume-modify-iter");

							// The QoS policy group name is the profile value plus "_" plus the
							// vserver name, e.g. "Gold" on "svm1" gives "Gold_svm1", the same
							// naming seedQoSPolicyGroup uses when creating groups; the query
							// selects the volume by name only.
							NaElement query = new NaElement("query");
							in.addChildElem(query);

							NaElement qva = new NaElement("volume-attributes");
							query.addChildElem(qva);

							NaElement qvid = new NaElement("volume-id-attributes");
							qva.addChildElem(qvid);
							qvid.addNewChild("name", flexVol.getVolumeName());

							NaElement data = new NaElement("attributes");
							in.addChildElem(data);

							NaElement dva = new NaElement("volume-attributes");
							data.addChildElem(dva);
					
							NaElement dvex = new NaElement("volume-qos-attributes");
							dva.addChildElem(dvex);
							dvex.addNewChild("policy-group-name", profileDetails.get("QoSPolicy") + "_" +vServerName);
							server.invokeElem(in);

							if(log.isDebugEnabled()){
								log.debug("QoS policy attached to the volume successfully!");
							}

						}

						// LUN containers then get the thin-provisioning options from
						// setDefaultsForLUNVolume, whose individual failures are logged there
						// rather than thrown.
						if(lunRequested)
							setDefaultsForLUNVolume(server, profileDetails, flexVol);
					}
			}
			else{
				// Only the alreadyExists flag is set on an existing volume; none of the requested
				// settings are applied to it.
				flexVol.setAlreadyExists(true);
			}

		}
		else{
			log.error("Volume size cannot be empty!");
		}

		return flexVol != null ? flexVol : null;
	}
	/**
	 * Applies snapshot-autodelete options (state, commitment, trigger, target_free_space,
	 * delete_order, defer_delete) and then volume options (fractional_reserve, try_first,
	 * guarantee) to a LUN container, one request per non-blank profile value. Each request sits in
	 * its own try, so a rejected option is logged and the rest still run. TargetFreeSpace and
	 * FractionalReserve pass through Integer.parseInt, so "05" is sent as "5" and a non-integer is
	 * logged and skipped. A null profile or volume does nothing.
	 */
	private static void setDefaultsForLUNVolume(NaServer server, Map<String, String> profileDetails, Volume flexvol)
			throws NaAPIFailedException, NaAuthenticationException,
			NaProtocolException, IOException {

		String guarantee = null;
		String tryFirst = null;
		String deferDelete = null;
		String deleteOrder = null;
		String targetFreeSpace = null;
		String trigger = null;
		String commitment = null;
		String state = null; //Snapshot auto delete
		String fractionalReserve = null;
		String snapReserve = null;


		if(profileDetails != null && flexvol != null){

			String flexvolName = flexvol.getVolumeName();

             if(profileDetails.containsKey("State")){
                 state = profileDetails.get("State");
                 if(StringUtils.isNotBlank(state))
            	 {
            	     try {

         		        if(log.isDebugEnabled())
         				    log.debug("Setting snapshot auto delete state : " + state + " for the volume " + flexvolName);
         	
         		        NaElement snapShotAutoDelete = new NaElement("snapshot-autodelete-set-option");
         		        snapShotAutoDelete.addNewChild("option-name", "state");
         		        snapShotAutoDelete.addNewChild("option-value", state);
         		        snapShotAutoDelete.addNewChild("volume", flexvolName);	
         		        server.invokeElem(snapShotAutoDelete);
         	        }
         	        catch(Exception ex){
        	        	log.error("Could not set snapshot autodelete state", ex.getMessage());
        	        }
            	 }
             }

             if(profileDetails.containsKey("Commitment")){
                 commitment = profileDetails.get("Commitment");

                 if(StringUtils.isNotBlank(commitment))
                 {
                     try{

        			    if(log.isDebugEnabled())
        				    log.debug("Setting snapshot auto delete commitment : " + commitment + " for the volume " + flexvolName);
        	
        			   NaElement snapShotAutoDelete = new NaElement("snapshot-autodelete-set-option");
        			   snapShotAutoDelete.addNewChild("option-name", "commitment");
        			   snapShotAutoDelete.addNewChild("option-value", commitment);
        			   snapShotAutoDelete.addNewChild("volume", flexvolName);	
        			   server.invokeElem(snapShotAutoDelete);
                     }
                     catch(Exception ex){
        	        	log.error("Could not set snapshot autodelete commitment", ex.getMessage());
         	        }
                 }
             }

             if(profileDetails.containsKey("Trigger")){
                 trigger = profileDetails.get("Trigger");

                 if(StringUtils.isNotBlank(trigger))
                 {
        	        try {

        		        if(log.isDebugEnabled())
        				    log.debug("Setting snapshot auto delete trigger : " + trigger + " for the volume " + flexvolName);
        	
        				NaElement snapShotAutoDelete = new NaElement("snapshot-autodelete-set-option");
        				snapShotAutoDelete.addNewChild("option-name", "trigger");
        				snapShotAutoDelete.addNewChild("option-value", trigger);
        				snapShotAutoDelete.addNewChild("volume", flexvolName);	
        				server.invokeElem(snapShotAutoDelete);
                    }
                    catch(Exception ex){
        	        	log.error("Could not set snapshot autodelete trigger", ex.getMessage());
        	        }
                 }
             }

             if(profileDetails.containsKey("TargetFreeSpace")){
                 targetFreeSpace = profileDetails.get("TargetFreeSpace");

                 if(StringUtils.isNotBlank(targetFreeSpace))
                  {
        	          try {

        		        if(log.isDebugEnabled())
        				    log.debug("Setting snapshot auto delete targetFreeSpace : " + targetFreeSpace + " for the volume " + flexvolName);
        	
        				NaElement snapShotAutoDelete = new NaElement("snapshot-autodelete-set-option");
        				snapShotAutoDelete.addNewChild("option-name", "target_free_space");
        				snapShotAutoDelete.addNewChild("option-value", String.valueOf(Integer.parseInt(targetFreeSpace)));
        				snapShotAutoDelete.addNewChild("volume", flexvolName);	
        				server.invokeElem(snapShotAutoDelete);
                    }
                    catch(Exception ex){
        	        	log.error("Could not set snapshot autodelete target free space", ex.getMessage());
        	        }
                  }
             }

             if(profileDetails.containsKey("DeleteOrder")){
                 deleteOrder = profileDetails.get("DeleteOrder");

                 if(StringUtils.isNotBlank(deleteOrder))
                  {
        	          try {

        		        if(log.isDebugEnabled())
        				    log.debug("Setting snapshot auto delete deleteOrder : " + deleteOrder + " for the volume " + flexvolName);
        	
        				NaElement snapShotAutoDelete = new NaElement("snapshot-autodelete-set-option");
        				snapShotAutoDelete.addNewChild("option-name", "delete_order");
        				snapShotAutoDelete.addNewChild("option-value", deleteOrder);
        				snapShotAutoDelete.addNewChild("volume", flexvolName);	
        				server.invokeElem(snapShotAutoDelete);		  	
                     }
                     catch(Exception ex){
        	        	log.error("Could not set snapshot autodelete deleteOrder", ex.getMessage());
        	        }
                  }
             }

             if(profileDetails.containsKey("DeferDelete")){
                 deferDelete = profileDetails.get("DeferDelete");

                 if(StringUtils.isNotBlank(deferDelete))
                  {
        	          try {

        		        if(log.isDebugEnabled())
        				    log.debug("Setting snapshot auto delete deferDelete : " + deferDelete + " for the volume " + flexvolName);
        	
        				NaElement snapShotAutoDelete = new NaElement("snapshot-autodelete-set-option");
        				snapShotAutoDelete.addNewChild("option-name", "defer_delete");
        				snapShotAutoDelete.addNewChild("option-value", deferDelete);
        				snapShotAutoDelete.addNewChild("volume", flexvolName);	
        				server.invokeElem(snapShotAutoDelete);
                    }
                    catch(Exception ex){
        	        	log.error("Could not set snapshot autodelete deferDelete", ex.getMessage());
        	        }
                  }
             }

             if(profileDetails.containsKey("SnapshotReserve"))
	             snapReserve = profileDetails.get("SnapshotReserve");
             if(profileDetails.containsKey("FractionalReserve")){
	             fractionalReserve = profileDetails.get("FractionalReserve");	            	

	             if(StringUtils.isNotBlank(fractionalReserve))
            	 {
	            	 try{
	            		 if(log.isDebugEnabled())
	   	 	            	log.debug("Setting fractionalReserve : " + fractionalReserve + " for the volume " + flexvolName);

	                     NaElement volumeOptions = new NaElement("volume-set-option");
	                     volumeOptions.addNewChild("option-name", "fractional_reserve");
	                     volumeOptions.addNewChild("option-value", String.valueOf(Integer.parseInt(fractionalReserve)));
	                     volumeOptions.addNewChild("volume", flexvolName);
	                 	
	                     server.invokeElem(volumeOptions);
	            	 }
	            	 catch(Exception ex){
	            		 log.error("Could not set fractionalReserve", ex.getMessage());
	            	 }
	            		
            	 }
             }

             if(profileDetails.containsKey("TryFirst")){
                 tryFirst = profileDetails.get("TryFirst");

                 if(StringUtils.isNotBlank(tryFirst))
            	 {
	            	 try{
	            		 if(log.isDebugEnabled())
	   	 	            	log.debug("Setting tryFirst : " + tryFirst + " for the volume " + flexvolName);
	                     
	                     NaElement volumeOptions = new NaElement("volume-set-option");
	                     volumeOptions.addNewChild("option-name", "try_first");
	                     volumeOptions.addNewChild("option-value", tryFirst);
	                     volumeOptions.addNewChild("volume", flexvolName);
	                 	
	                     server.invokeElem(volumeOptions);
	            	 }
	            	 catch(Exception ex){
   	 	            	log.error("Could not set tryFirst", ex.getMessage());
	            	 }
            	 }
             }

             if(profileDetails.containsKey("Guarantee")){
                 guarantee = profileDetails.get("Guarantee");

                 if(StringUtils.isNotBlank(guarantee))
            	 {
	            	 try{
	            		 if(log.isDebugEnabled())
		 	            	log.debug("Setting guarantee : " + guarantee + " for the volume " + flexvolName);
	                     
	                     NaElement volumeOptions = new NaElement("volume-set-option");
	                     volumeOptions.addNewChild("option-name", "guarantee");
	                     volumeOptions.addNewChild("option-value", guarantee);
	                     volumeOptions.addNewChild("volume", flexvolName);
	                 	
	                     server.invokeElem(volumeOptions);
	            	 }
	            	 catch(Exception ex){
	            		 log.error("Could not set guarantee", ex.getMessage());
	            	 }
            	 }
            } 
		}
	}

	/**
	 * Deletes one volume after detaching it from snapmirror: first releases destination records,
	 * then deletes its relationships, then unmounts, offlines and destroys it through
	 * deleteVolume. Returns a one-element list; when the volume is not listed, that element is a
	 * placeholder holding just the name and vserver, so callers get the same shape either way. A
	 * listed volume with a blank name leaves the list empty.
	 */
	public static List<Volume> deleteVolumes(String clusterOrVserver, String user, String passwd, String vServerName,
			String volume, String force, String deleteMirror) throws Exception {

		List<Volume> deletedVolumes = new ArrayList<>();

		List<SnapMirrorDestination> snapMirrorDestinationList = SnapMirrorUtil.getSnapMirrorDestinationItems(clusterOrVserver, user, passwd, vServerName, volume, null, null, null);
		if(!snapMirrorDestinationList.isEmpty()) {
			for(SnapMirrorDestination snapMirrorDestination: snapMirrorDestinationList){
				// Release failures are not caught here, so a failing release aborts the whole
				// delete before the volume is touched.
				SnapMirrorUtil.snapMirrorRelease(clusterOrVserver, user, passwd, snapMirrorDestination.getSourceLocation(), snapMirrorDestination.getDestinationLocation());
			}
		}

		// Delete the snapmirror relationships of the volume
		List<SnapMirrorDestination> snapMirrorRelationships = SnapMirrorUtil.getSnapMirrorRelationships(clusterOrVserver, user, passwd, vServerName, volume);
		if(!snapMirrorRelationships.isEmpty()) {
			for(SnapMirrorDestination relationship : snapMirrorRelationships) {
				// Relationship deletes are best effort: each failure is logged as a warning and
				// the next relationship is tried.
				try {
					SnapMirrorUtil.deleteSnapMirror(clusterOrVserver, user, passwd, vServerName, relationship.getSourceLocation(), relationship.getDestinationLocation());
				} catch (Exception e) {
					// Don't fail if we are unable to break the relationship
					log.warn("Could not delete snapmirror", e);
				}
			}
		}

		// The volume is listed after the snapmirror cleanup, so its current state decides whether
		// it is offlined.
		List<Volume> flexVols = showVolumesPrivate(clusterOrVserver, user, passwd, vServerName, volume);

		if (flexVols.isEmpty()) {
			Volume nonExistingVol = new Volume();
			nonExistingVol.setVolumeName(volume);
			nonExistingVol.setvServerName(vServerName);
			deletedVolumes.add(nonExistingVol);
		}

		Volume flexVol = flexVols != null && !flexVols.isEmpty() ? flexVols.get(0) : null;
		if(flexVol != null &&  StringUtils.isNotBlank(flexVol.getVolumeName())) {
			// The caller's force flag goes through to the unmount; deleteVolume uses the listed
			// DTO to decide whether to offline first.
			deletedVolumes.add(deleteVolume(clusterOrVserver, user, passwd, vServerName, volume, force, flexVol));
		}

		return deletedVolumes;
	}


	/**
	 * Unmounts, offlines if needed, and destroys a volume in that order, then returns a fresh DTO
	 * carrying only the name and vserver. An unmount API failure is tolerated; offline and destroy
	 * failures propagate.
	 */
	public static Volume deleteVolume(String clusterOrVserver, String user, String passwd, String vServerName, String volume,
									   String force, Volume flexVol) throws Exception {
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
		if (vServerName != null){
			server.setVserver(vServerName);
		}

		NaElement in = new NaElement("volume-unmount");
		in.addNewChild("volume-name", volume);
		in.addNewChild("force", force);

		try {
			server.invokeElem(in);
			if(log.isDebugEnabled()){
				log.debug("Volume '" + volume + "' unmounted successfully!");
			}
		} catch (NaAPIFailedException e){
			// Don't fail if we are unable to unmount the volume. The volume might not have been mounted
			log.debug("Could not unmount volume {}", volume);
		}

		// A null DTO skips the offline step entirely; otherwise only a state of exactly "online"
		// triggers volume-offline, and any other state is taken as already offline.
		if (flexVol != null) {
			if ("online".equals(flexVol.getState())) {
				in = new NaElement("volume-offline");
				in.addNewChild("name", volume);
				server.invokeElem(in);
				if(log.isDebugEnabled()){
					log.debug("Volume '" + volume + "' offlined successfully!");
				}
			} else if ( log.isDebugEnabled()) {
				log.debug("Volume '" + volume + "' is already offline");
			}
		}

		in = new NaElement("volume-destroy");
		in.addNewChild("name", volume);
		server.invokeElem(in);
		if(log.isDebugEnabled()){
			log.debug("Volume '" + volume + "'deleted successfully!");
		}


		Volume vol = new Volume();
		vol.setVolumeName(volume);
		vol.setvServerName(vServerName);

		return vol;
	}

	/**
	 * Public entry point returning the same result as showVolumesPrivate.
	 */
	public static List<Volume> showVolumes(String clusterOrVserver, String user, String passwd, String vServerName, String volume ) throws Exception {
		return showVolumesPrivate(clusterOrVserver, user, passwd, vServerName, volume);
	}

	/**
	 * Lists cluster volumes 50 per page, optionally scoped to a vserver and filtered to one exact
	 * name, and builds a Volume per entry with identity, state, export policy, protocol, sizes in
	 * GB, storage IP and snapmirror protection. Per volume it may make two interface lookups and
	 * one snapmirror lookup, so listing is costly for large vservers. A page with zero records
	 * ends the listing and returns what was collected, an empty list when nothing matches.
	 */
	public static List<Volume> showVolumesPrivate(String clusterOrVserver, String user, String passwd, String vServerName, String volume) throws Exception {

		List<Volume> volumeList = new ArrayList<>();

		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);

		String tag = "";
		while (tag != null) {

			if (vServerName != null){
				server.setVserver(vServerName);
			}

			NaElement in = new NaElement("volume-get-iter");
			// Pages are capped at 50 records; larger sets come through the next-tag loop.
			in.addNewChild("max-records", "50");

			if (!tag.equals("")) {
				in.addNewChild("tag", tag);
			}
			// The name filter is an exact match on volume-id-attributes/name; a blank name lists
			// every volume in scope.
			if (StringUtils.isNotBlank(volume)) {
				NaElement query = new NaElement("query");
				NaElement queryVolumeAttributes = new NaElement("volume-attributes");
				NaElement queryVolumeIDAttributes = new NaElement("volume-id-attributes");
				query.addChildElem(queryVolumeAttributes);
				queryVolumeAttributes.addChildElem(queryVolumeIDAttributes);

				queryVolumeIDAttributes.addNewChild("name", volume);
				in.addChildElem(query);
			}

			NaElement out = server.invokeElem(in);

			if (out.getChildIntValue("num-records", 0) == 0) {
				if(log.isInfoEnabled()){
					log.info("No volume(s) information available\n");
				}
				return volumeList;
			}

			if(log.isInfoEnabled()){
				log.info(out.getChildIntValue("num-records", 0)  + " volume(s) found\n");
			}
			// next-tag is read before the attributes; a missing tag ends the page loop once this
			// page is processed.
			tag = out.getChildContent("next-tag");

			List volList = out.getChildByName("attributes-list").getChildren();
			Iterator volIter = volList.iterator();
			if(log.isDebugEnabled()){
				log.debug("---------------------Volumes-------------------------------");
			}
			while (volIter.hasNext())
			{

				NaElement volInfo = (NaElement) volIter.next();
				String protectedBy = "";
				String path = "";
				String usedSize = "";
				String totalSize = "";
				String availSize = "";
				String size = "";
				String volState = "";
				String volType = "";
				String aggrName = "";
				String volName = "";
				String vserverName = "";

				Volume vol = new Volume();

				NaElement volIdAttrs = volInfo.getChildByName("volume-id-attributes");
				if(volIdAttrs != null) {
					vserverName = volIdAttrs.getChildContent("owning-vserver-name");
					volName = volIdAttrs.getChildContent("name");
					aggrName = volIdAttrs.getChildContent("containing-aggregate-name");
					volType = volIdAttrs.getChildContent("type");
					path = volIdAttrs.getChildContent("junction-path");
				}
				// Missing id fields are stored as empty strings; volumeAccessType receives the
				// volume type, such as rw or dp, which other methods compare against.
				vol.setVolumeName(volName != null ? volName : StringUtils.EMPTY);
				vol.setvServerName(vserverName != null ? vserverName : StringUtils.EMPTY);
				vol.setAggregateName(aggrName != null ? aggrName : StringUtils.EMPTY);
				vol.setVolumeAccessType(volType != null ? volType : StringUtils.EMPTY);
				vol.setPath(path != null ? path : StringUtils.EMPTY);

				if(log.isDebugEnabled()){
					log.debug("Vserver Name            : " + (vserverName != null ? vserverName : StringUtils.EMPTY));
					log.debug("Volume Name             : " + (volName != null ? volName : StringUtils.EMPTY));
					log.debug("Aggregate Name          : " + (aggrName != null ? aggrName : StringUtils.EMPTY));
					log.debug("Volume type             : " + (volType != null ? volType : StringUtils.EMPTY));
				}
				NaElement volStateAttrs = volInfo.getChildByName("volume-state-attributes");
				if(volStateAttrs != null) {
					volState = volStateAttrs.getChildContent("state");
					vol.setState(volState != null ? volState : StringUtils.EMPTY);
				}
				NaElement volExportAttrs = volInfo.getChildByName("volume-export-attributes");
				if (volExportAttrs != null) {
					String volPolicy = volExportAttrs.getChildContent("policy");
					vol.setPolicy(volPolicy != null ? volPolicy : StringUtils.EMPTY);
				}
				NaElement volSecurityAttrs = volInfo.getChildByName("volume-security-attributes");
				if (volSecurityAttrs != null){
					String volSecurity = volSecurityAttrs.getChildContent("style");
					// The security style sets the protocol: "unix" gives nfs, "ntfs" gives cifs,
					// any other non-blank style gives null, and a blank style leaves the protocol
					// unset.
					if (StringUtils.isNotBlank(volSecurity)) {
						if ("unix".equals(volSecurity)) {
							vol.setProtocol("nfs");
						} else if ("ntfs".equals(volSecurity)) {
							vol.setProtocol("cifs");
						} else {
							vol.setProtocol(null);
						}
					}
				}

				// The interface lookup runs only for volumes with a protocol that are rw or
				// mounted, and costs an aggregate query plus an interface query per volume.
				if (StringUtils.isNotBlank(vol.getProtocol()) && (StringUtils.equalsIgnoreCase(vol.getVolumeAccessType(),"rw")
						|| StringUtils.isNotEmpty(vol.getPath()))){
					getNetInterfaceInfo(vol.getVolumeName(), vol.getProtocol(), vol, server);
				}

				if(log.isDebugEnabled()){
					log.debug("Volume state            : " + (volState != null ? volState : StringUtils.EMPTY));
				}

				NaElement volSizeAttrs = volInfo.getChildByName("volume-space-attributes");
				if(volSizeAttrs != null) {
					// Sizes are converted from bytes with NetAppUtility.convertBytestoGB; a
					// missing space block or a null conversion leaves them as empty strings.
					size = NetAppUtility.convertBytestoGB(volSizeAttrs.getChildContent("size"));
					availSize = NetAppUtility.convertBytestoGB(volSizeAttrs.getChildContent("size-available"));
					totalSize = NetAppUtility.convertBytestoGB(volSizeAttrs.getChildContent("size-total"));
					usedSize = NetAppUtility.convertBytestoGB(volSizeAttrs.getChildContent("size-used"));
				}
				vol.setSize(size != null ? size : StringUtils.EMPTY);
				vol.setAvailableSize(availSize != null ? availSize : StringUtils.EMPTY);
				vol.setTotalSize(totalSize != null ? totalSize : StringUtils.EMPTY);
				vol.setUsedSize(usedSize != null ? usedSize : StringUtils.EMPTY);

				// Node root volumes skip the snapmirror lookup; for the rest, destinations are
				// listed, stored as secondary volumes and their relationship types summarized into
				// protectedBy.
				if (!"true".equals(volStateAttrs.getChildContent("is-node-root"))) {
					List<SnapMirrorDestination> snapMirrorDestinationList = SnapMirrorUtil.getSnapMirrorDestinationItems(clusterOrVserver, user, passwd, vserverName, volName, null, null, null);
					vol.setSecondaryVolumes(snapMirrorDestinationList);
					String protectedByType = StringUtils.EMPTY;
					// Each type is compared only with the previous distinct one, and
					// "data_protection" is shown as "mirror". Example: data_protection,
					// data_protection, vault gives "mirror,vault"; vault, data_protection, vault
					// gives "vault,mirror,vault".
					for (SnapMirrorDestination snapMirrorDestination : snapMirrorDestinationList) {
						if (!StringUtils.equalsIgnoreCase(snapMirrorDestination.getRelationshipType(), protectedByType)) {
							protectedByType = snapMirrorDestination.getRelationshipType();
							if (StringUtils.isNotBlank(protectedBy)) {
								protectedBy = protectedBy + "," + (StringUtils.equalsIgnoreCase(snapMirrorDestination.getRelationshipType(), "data_protection") ? "mirror" : snapMirrorDestination.getRelationshipType());
							} else {
								protectedBy = StringUtils.equalsIgnoreCase(snapMirrorDestination.getRelationshipType(), "data_protection") ? "mirror" : snapMirrorDestination.getRelationshipType();
							}
						}
					}
					if (StringUtils.isNotBlank(protectedBy)) {
						vol.setProtectedBy(protectedBy);
					}
				}
				if(log.isDebugEnabled()){
					log.debug("Size (bytes)            : " + (size != null ? size : StringUtils.EMPTY));
					log.debug("Available Size (bytes)  : " + (availSize != null ? availSize : StringUtils.EMPTY));
					log.debug("----------------------------------------------------");
				}

				// Only entries whose is-cluster-volume is "true" are returned; others are dropped
				// after all their lookups have already run.
				if("true".equals(volStateAttrs.getChildContent("is-cluster-volume"))) {
					volumeList.add(vol);
				}

			}
		}

		return volumeList;
	}

	/**
	 * Returns the name of the cluster's admin vserver by querying vserver-get-iter for type
	 * "admin". createRole and createUser attach their roles and accounts to it.
	 */
	private static String getAdminVserver(String clusterOrVserver, String user, String passwd) throws Exception {
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
		NaElement in = new NaElement ("vserver-get-iter");

		NaElement query = new NaElement ("query");
		NaElement qinfo = new NaElement ("vserver-info");
		qinfo.addNewChild("vserver-type", "admin");
		query.addChildElem(qinfo);

		NaElement desiredAttrs = new NaElement("desired-attributes");
		NaElement dinfo = new NaElement ("vserver-info");
		// An empty vserver-name under desired-attributes asks the reply to carry only that field.
		dinfo.addNewChild("vserver-name", "");
		desiredAttrs.addChildElem(dinfo);

		in.addChildElem(query);
		in.addChildElem(desiredAttrs);

		NaElement out = server.invokeElem(in);

		NaElement attr = out.getChildByName("attributes-list");
		// The first vserver-info entry is taken; a reply without attributes-list throws
		// NullPointerException here.
		NaElement vserverInfo = attr.getChildByName("vserver-info");
		return vserverInfo.getChildContent("vserver-name");
	}

	/**
	 * Creates a login role on the admin vserver, either the four-entry default set or a single
	 * entry for the given command directory.
	 */
	public static void createRole(String clusterOrVserver, String user, String passwd, String roleName, String commandDirectoryName) throws Exception {
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
		String vserver = getAdminVserver(clusterOrVserver, user, passwd);

		int index = 0;
		String cmddir, accessLevel = "all";

		// A null command directory creates the default role: four entries under one role name,
		// "vserver show" and "volume show" read-only, "vserver start" and "vserver stop" with full
		// access. index++ < 4 runs the body for index 1 through 4.
		if (commandDirectoryName==null) {
			//Create the default set of roles if Command Directory name is not specified
			while (index++ < 4) {
				accessLevel = "all";
				if (index == 1) {
					cmddir = "vserver show";
					accessLevel = "readonly";
				} else if (index == 2) {
					cmddir = "vserver start";
				} else if (index == 3) {
					cmddir = "vserver stop";
				} else {
					cmddir = "volume show";
					accessLevel = "readonly";
				}

				NaElement in = new NaElement("security-login-role-create");
				in.addNewChild("vserver", vserver);
				in.addNewChild("role-name", roleName);
				in.addNewChild("command-directory-name", cmddir);
				in.addNewChild("access-level", accessLevel);
				// Each entry is a separate call; a failure stops the loop and leaves the earlier
				// entries created.
				server.invokeElem(in);
			}
		} else {
			//create a single role
			NaElement in = new NaElement("security-login-role-create");
			// A given command directory becomes one entry with access level "all".
			in.addNewChild("vserver", vserver);
			in.addNewChild("role-name", roleName);
			in.addNewChild("command-directory-name", commandDirectoryName);
			in.addNewChild("access-level", "all");
			server.invokeElem(in);
		}

		log.debug("Role created successfully!");
	}

	/**
	 * Lists login roles page by page, filtered to one vserver when a name is given, and maps name,
	 * vserver, access level, command directory and query onto Role objects.
	 */
	public static List<Role> showRoles(String clusterOrVserver, String user, String passwd, String vServerName) throws Exception {
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
		List<Role> vServerRoleList = new ArrayList<>();
		String tag = "";
		while (tag != null)
		{
			NaElement in = new NaElement("security-login-role-get-iter");

			// Without a vserver name no query is sent, so roles of every vserver come back.
			if (vServerName != null) {
				NaElement query = new NaElement("query");
				NaElement info = new NaElement("security-login-role-info");
				info.addNewChild("vserver", vServerName);
				query.addChildElem(info);
				in.addChildElem(query);
			}

			if (!tag.equals("")) {
				in.addNewChild("tag", tag);
			}

			NaElement  out = server.invokeElem(in);

			if (out.getChildIntValue("num-records", 0) == 0) {
				if(log.isDebugEnabled()){
					log.debug("No role(s) information available\n");
				}
				// Returns null rather than an empty list when no page has records, so callers
				// must check for null.
				return vServerRoleList.isEmpty() ? null : vServerRoleList;
			}
			tag = out.getChildContent("next-tag");

			List roleList = out.getChildByName("attributes-list").getChildren();

			Iterator roleIter = roleList.iterator();
			log.debug("----------------------Roles ------------------------------");
			while(roleIter.hasNext())
			{
				NaElement roleInfo = (NaElement)roleIter.next();
				if(log.isDebugEnabled()){
					log.debug("Role Name               : " + roleInfo.getChildContent("role-name"));
					log.debug("Vserver                 : " + roleInfo.getChildContent("vserver"));
					log.debug("Command                 : " + roleInfo.getChildContent("command-directory-name"));
					log.debug("Query                   : " + roleInfo.getChildContent("role-query"));
					log.debug("Access Level            : " + roleInfo.getChildContent("access-level"));
					log.debug("----------------------------------------------------");
				}
				Role role = new Role();
				role.setRoleName(roleInfo.getChildContent("role-name"));
				role.setvServerName(roleInfo.getChildContent("vserver"));
				role.setAccessLevel(roleInfo.getChildContent("access-level"));
				role.setCommandDirectoryName(roleInfo.getChildContent("command-directory-name"));
				role.setRoleQuery(roleInfo.getChildContent("role-query"));

				vServerRoleList.add(role);
			}
		}
		return vServerRoleList;
	}

	/**
	 * Creates a login account on the admin vserver for the ontapi application with password
	 * authentication and the given role name, passed as is; createRole creates roles on that same
	 * admin vserver.
	 */
	public static void createUser(String clusterOrVserver, String user, String passwd, String userName, String pwd, String roleName) throws Exception {
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
		String vserver = getAdminVserver(clusterOrVserver, user, passwd);

		NaElement in = new NaElement("security-login-create");
		in.addNewChild("application", "ontapi");
		in.addNewChild("authentication-method", "password");
		in.addNewChild("vserver", vserver);
		in.addNewChild("user-name", userName);
		in.addNewChild("password", pwd);
		in.addNewChild("role-name", roleName);
		server.invokeElem(in);
		if(log.isDebugEnabled()){
			log.debug("User created successfully!");
		}
	}

	/**
	 * Lists login accounts, filtered to one vserver when a name is given. Only the single reply is
	 * read, with no next-tag paging, and zero records returns null rather than an empty list.
	 */
	public static List<User> showUsers(String clusterOrVserver, String user, String passwd, String vServerName) throws Exception {
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
		NaElement in = new NaElement("security-login-get-iter");
		if (vServerName != null) {
			NaElement query = new NaElement("query");
			NaElement info = new NaElement("security-login-account-info");
			info.addNewChild("vserver", vServerName);
			query.addChildElem(info);
			in.addChildElem(query);
		}
		NaElement out = server.invokeElem(in);

		if (out.getChildIntValue("num-records", 0) == 0) {
			log.debug("No user(s) information available\n");
			return null;
		}

		List userList  = out.getChildByName("attributes-list").getChildren();
		Iterator userIter = userList.iterator();
		if(log.isDebugEnabled()){
			log.debug("-----------------------Users-----------------------------");
		}
		List<User> vServerUserList = new ArrayList<>();
		while(userIter.hasNext())
		{
			NaElement accountInfo = (NaElement)userIter.next();
			if(log.isDebugEnabled()){
				log.debug("User Name               : " + accountInfo.getChildContent("user-name"));
				log.debug("Role Name               : " + accountInfo.getChildContent("role-name"));
				log.debug("Vserver                 : " + accountInfo.getChildContent("vserver"));
				log.debug("Account Locked          : " + accountInfo.getChildContent("is-locked"));
				log.debug("Application             : " + accountInfo.getChildContent("application"));
				log.debug("Authentication          : " + accountInfo.getChildContent("authentication-method"));
				log.debug("----------------------------------------------------");
			}
			User vServerUser = new User();
			vServerUser.setvServerName(accountInfo.getChildContent("vserver"));
			vServerUser.setUserName(accountInfo.getChildContent("user-name"));
			vServerUser.setRoleName(accountInfo.getChildContent("role-name"));
			vServerUser.setApplication(accountInfo.getChildContent("application"));
			// is-locked is parsed with Boolean.valueOf, so any value other than "true" ignoring
			// case, a missing one included, reads as unlocked.
			vServerUser.setAccountLocked(Boolean.valueOf(accountInfo.getChildContent("is-locked")));
			vServerUser.setAuthenticationMethod(accountInfo.getChildContent("authentication-method"));
			vServerUserList.add(vServerUser);
		}
		return vServerUserList;
	}

	/**
	 * Creates the NFS service on the connection, scoped to the vserver when a name is given;
	 * failures propagate.
	 */
	public static void configureNFS(String clusterOrVserver, String user, String passwd, String vServerName) throws Exception {
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);

		NaElement in = new NaElement("nfs-service-create");
		if (vServerName != null) {
			server.setVserver(vServerName);
		}
		server.invokeElem(in);
		if(log.isDebugEnabled()){
			log.debug("NFS service created successfully!");
		}
	}

	/**
	 * Sends nfs-enable on the connection, scoped to the vserver when a name is given; failures
	 * propagate.
	 */
	public static void enableNFS(String clusterOrVserver, String user, String passwd, String vServerName) throws Exception {
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);

		NaElement in = new NaElement("nfs-enable");
		if (vServerName != null) {
			server.setVserver(vServerName);
		}
		server.invokeElem(in);
		if(log.isDebugEnabled()){
			log.debug("NFS service enabled successfully!");
		}
	}

	/**
	 * Sends nfs-disable on the connection, scoped to the vserver when a name is given; failures
	 * propagate.
	 */
	public static void disableNFS(String clusterOrVserver, String user, String passwd, String vServerName) throws Exception {
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);

		NaElement in = new NaElement("nfs-disable");
		if (vServerName != null) {
			server.setVserver(vServerName);
		}
		server.invokeElem(in);
		if(log.isDebugEnabled()){
			log.debug("NFS service disabled successfully!");
		}
	}

	/**
	 * Reads the vserver's NFS service settings and reports general access, v3 and v4.0 as
	 * booleans.
	 */
	public static NFS showNFS(String clusterOrVserver, String user, String passwd, String vServerName) throws Exception {
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);

		NaElement in = new NaElement("nfs-service-get");
		if (vServerName != null) {
			server.setVserver(vServerName);
		}
		NaElement out = server.invokeElem(in);

		NaElement attrs = out.getChildByName("attributes");
		if (attrs == null){
			if(log.isDebugEnabled()){
				log.debug("NFS information in not available\n");
			}
		}
		NaElement nfsInfo = attrs.getChildByName("nfs-info");

		String nfsAccess = "enabled";
		// Each flag counts as enabled unless the reply says "false" ignoring case, so "FALSE"
		// reads as disabled and "true" or any other text as enabled.
		if (nfsInfo.getChildContent("is-nfs-access-enabled").compareToIgnoreCase("false") == 0) {
			nfsAccess = "disabled";
		}
		String nfsv3 = "enabled";
		if (nfsInfo.getChildContent("is-nfsv3-enabled").compareToIgnoreCase("false") == 0) {
			nfsv3 = "disabled";
		}
		String nfsv4 = "enabled";
		if (nfsInfo.getChildContent("is-nfsv40-enabled").compareToIgnoreCase("false") == 0) {
			nfsv4 = "disabled";
		}

		if(log.isDebugEnabled()){
			log.debug("----------------------------------------------------");
			log.debug("Vserver Name            : " + nfsInfo.getChildContent("vserver"));
			log.debug("General NFS access      : " + nfsAccess);
			log.debug("NFS v3                  : " + nfsv3);
			log.debug("NFS v4.0                : " + nfsv4);
			log.debug("----------------------------------------------------");
		}


		NFS nfs = new NFS();
		// The vserver name on the result comes from the parameter, not from the reply.
		nfs.setvServerName(vServerName);
		nfs.setNFSAccess("enabled".equals(nfsAccess));
		nfs.setNFSV3("enabled".equals(nfsv3));
		nfs.setNFSV4("enabled".equals(nfsv4));

		return nfs;
	}

    /**
     * Creates LIF
     */
    public static LIF createLIF(String clusterOrVserver, String user, String passwd, String vServerName, String interfaceName,
            String ipaddress, String netmask, String gateWay, String homeNode, String homePort, List<String> protocols) throws Exception {

        // Creates a data interface with the given home node and port, the mgmt firewall policy and
        // the given data protocols, then makes sure its routing group has a route. return-record
        // asks for the new interface in the reply so its routing group can be read below; the
        // result is read back through showLIFs.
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
        in.addNewChild("return-record", "true");
        in.addNewChild("force-subnet-association", "true");

        // Blank protocol names are skipped; a null or empty list sends no data-protocols element.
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
        // The created interface sits under result/net-interface-info in the reply, and its
        // routing-group-name drives the route check below.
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

        if (out.getChildIntValue("num-records", 0) != 0) {
            log.debug("Routing group already exists. LIF created successfully!");
        } else {
            in = new NaElement("net-routing-group-route-create");
            in.addNewChild("vserver", vServerName);

            String destAddr = "0.0.0.0/0";
            in.addNewChild("destination-address", destAddr);
            in.addNewChild("gateway-address", gateWay);
            in.addNewChild("routing-group", routingGroup);
            server.invokeElem(in);
        	log.debug("LIF created successfully!");
        }

        // The result is read back through showLIFs filtered by vserver and interface name; null
        // when that listing is empty.
        List<LIF> lifs = showLIFs(clusterOrVserver, user, passwd, vServerName, interfaceName);

        return (lifs != null && !lifs.isEmpty()) ? lifs.get(0) : null;
    }

    /**
     * Deletes LIF
     */
    public static LIF deleteLIF(String clusterOrVserver, String user, String passwd, String vServerName, String interfaceName)
            throws Exception {

        // Looks the interface up before deleting it so its details can be returned; if it is not
        // listed an empty LIF is returned, yet the delete is still sent and its failure
        // propagates.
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
        // Lists network interfaces page by page. The vserver and interface filter is sent only
        // when both names are non-blank; with only a vserver name, scoping alone limits the
        // listing. Zero records on a page returns the collected list.
        List<LIF> lifsList = new ArrayList<>();
        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
        String tag = "";
        while (tag != null) {
        	if (vServerName != null) {
        		server.setVserver(vServerName);
        	}
            NaElement in = new NaElement("net-interface-get-iter");
            if (!tag.equals("")) {
                in.addNewChild("tag", tag);
            }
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
                return lifsList;
            }
            if (log.isInfoEnabled()) {
            	log.info(out.getChildIntValue("num-records", 0) + " interface(s) found\n");
            }


            tag = out.getChildContent("next-tag");

            List lifList = out.getChildByName("attributes-list").getChildren();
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
                // is-home goes through Boolean.valueOf, so only "true" ignoring case reads as
                // true.
                lif.setIsHome(Boolean.valueOf(lifInfo.getChildContent("is-home")));
                lif.setNetMask(lifInfo.getChildContent("netmask"));
                lif.setRoutingGroupName(lifInfo.getChildContent("routing-group-name"));
                lif.setRole(lifInfo.getChildContent("role"));
                lif.setNetmaskLength(lifInfo.getChildContent("netmask-length"));
                lif.setOperationalStatus(lifInfo.getChildContent("operational-status"));
                lif.setDomain(lifInfo.getChildByName("dns-domain-name").getChildContent("dns-zone"));

                // Data protocols are stored in reply order when present; an interface without the
                // element gets no protocol list.
                NaElement lifProtocols = lifInfo.getChildByName("data-protocols");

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
        // Lists aggregates page by page with sizes in GB, RAID state, hybrid flag, disk and volume
        // counts and node names. For each aggregate getDiskType makes one more request to
        // summarize its disk types. Zero records on a page returns the collected list.
        List<Aggregate> aggregateList = new ArrayList<>();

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
            	return aggregateList;
            }
            if (log.isInfoEnabled()) {
            	log.info(out.getChildIntValue("num-records", 0) + " aggregate(s) found\n");
            }

            tag = out.getChildContent("next-tag");

            List aggrList = out.getChildByName("attributes-list").getChildren();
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
                // The aggregate's node names are collected from its "nodes" element in reply
                // order.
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
                aggregate.setAvailableSize(NetAppUtility.convertBytestoGB(aggrSizeAttrs.getChildContent("size-available")));
                aggregate.setSize(NetAppUtility.convertBytestoGB(aggrSizeAttrs.getChildContent("size-total")));
                aggregate.setUsedPercentage(aggrSizeAttrs.getChildContent("percent-used-capacity"));
                aggregate.setNumVols(aggrVolAttrs.getChildContent("flexvol-count"));
                aggregate.setSizeUsed(NetAppUtility.convertBytestoGB(aggrSizeAttrs.getChildContent("size-used")));
                aggregate.setNodes(aggrNodesList);
                String diskType = "";
                // The page reply out is passed along; getDiskType checks its record count before
                // looking at disks.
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

		// Queries the disks belonging to the aggregate, asking only for their RAID info, and folds
		// their effective disk types into a comma list appended to the diskType passed in.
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
        // Whether disks are read depends on the record count of out, the reply the caller
        // supplied, while the disks themselves come from outdt.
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
                	// Disks without disk-raid-info add no type.
                	if (ri != null) {
                		diskTypes.add(ri.getChildContent("effective-disk-type"));
                        if (log.isInfoEnabled()) {
                        	log.info("DiskType " + ri.getChildContent("effective-disk-type"));
                        }
                	}
                }
                // sort the list by type for comparing
                Collections.sort(diskTypes);
                // After sorting, equal types sit together, so comparing with the last kept type
                // drops repeats case-insensitively. Example: SSD, SAS, SSD sorts to SAS, SSD, SSD
                // and yields "SAS,SSD"; a non-blank incoming diskType gets these appended after a
                // comma.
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
        // Chooses the online aggregate with the most available bytes, limited to the vserver's
        // assigned aggregates when it has any, to a home node when given, to owner nodes with an
        // interface for the protocol when given, and to aggregates containing the disk type when
        // given. The result starts as an empty Aggregate, so when nothing qualifies its name is
        // null and callers pass that on.
        Aggregate aggr = new Aggregate();
        List<Aggregate> aggregateList = null;
        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
        String tag = "";
        float maxAvailableSize = -1;

        List<String> assignedAggrs = new ArrayList<>();
        // The vserver's aggr-list is read first; a missing vserver, info block or list leaves
        // assignedAggrs empty, which makes every aggregate eligible.
        NaElement in = new NaElement("vserver-get-iter");
        NaElement qvserver = new NaElement("query");
        in.addChildElem(qvserver);
        NaElement qvserverinfo = new NaElement("vserver-info");
        qvserver.addChildElem(qvserverinfo);
        qvserverinfo.addNewChild("vserver-name", vserverName);
        NaElement out = server.invokeElem(in);
        NaElement vserver = out.getChildByName("attributes-list");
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
            // The home node filter is sent as an aggregate query on node-name; a blank node means
            // all nodes.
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
            try {
                out = server.invokeElem(in);
            } catch (NaAPIFailedException e) {
                // If the aggregate listing itself fails, the first assigned aggregate name is
                // returned without any space check, or the empty result when none is assigned.
                if (assignedAggrs.size() > 0) {
                    aggr.setAggregateName(assignedAggrs.get(0));
                } else {
                	log.warn("No assign aggregate(s) available\n");
                }
                return aggr;
            }
            // check if no aggregate records exist
            if (out.getChildIntValue("num-records", 0) == 0) {
            	// A page with zero records returns the best aggregate found so far.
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
                // With assigned aggregates, any aggregate outside that list is skipped before its
                // attributes are read.
                if (assignedAggrs.size() > 0) {
                    if (!assignedAggrs.contains(aggrName)) {
                        continue;
                    }
                }
                NaElement aggrSizeAttrs = aggrInfo.getChildByName("aggr-space-attributes");
                NaElement aggrRaidAttrs = aggrInfo.getChildByName("aggr-raid-attributes");
                NaElement aggrOwnershipAttrs = aggrInfo.getChildByName("aggr-ownership-attributes");

                if (StringUtils.equalsIgnoreCase(aggrRaidAttrs.getChildContent("state"), "online")) {
                    // Available bytes are parsed as a float and compared with the running maximum,
                    // which moves only when a candidate passes every filter. Example: A with 500
                    // and no interface, then B with 300 and one interface, gives B when a protocol
                    // is given and A when not.
                    float availablesize = Float.parseFloat(aggrSizeAttrs.getChildContent("size-available"));
                    if (maxAvailableSize < availablesize) {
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
                        	// Interfaces are counted by the reply's num-records, querying for the
                        	// aggregate's home node (home-name) as current node together with the
                        	// protocol.
                        	numOfLIFs = server.invokeElem(netin).getChildIntValue("num-records", 0);
                        }
                        if (StringUtils.isBlank(protocol) || numOfLIFs > 0) {
                        	if (StringUtils.isNotBlank(diskType)) {
                        		String aggregateName = aggrInfo.getChildContent("aggregate-name");
                        		// Disk type uses a fresh getDiskType call and then an exact,
                        		// case-sensitive match against its comma-separated parts, e.g.
                        		// "SAS,SSD" contains "SSD" but not "ssd".
                        		String aggrDiskType = getDiskType(server, out, aggregateName, "");
                        		if (StringUtils.isNotBlank(aggrDiskType)) {
                            		List<String> diskTypeList = Arrays.asList(aggrDiskType.split(","));
                                	if (!diskTypeList.isEmpty() && diskTypeList.contains(diskType)) {
                                		maxAvailableSize = availablesize;
                                		aggr.setAggregateName(aggrInfo.getChildContent("aggregate-name"));
                                		aggr.setState(aggrRaidAttrs.getChildContent("state"));
                                		aggr.setAvailableSize(NetAppUtility.convertBytestoGB(aggrSizeAttrs.getChildContent("size-available")));
                                		aggr.setSize(NetAppUtility.convertBytestoGB(aggrSizeAttrs.getChildContent("size-total")));
                                		aggr.setUsedPercentage(aggrSizeAttrs.getChildContent("percent-used-capacity"));
                                			}
                                		}
                        	} else {
                        		maxAvailableSize = availablesize;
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

        // Assigns aggregates to a vserver with one vserver-modify carrying every name from a comma
        // list. Splitting trims and drops empty parts, e.g. "aggr1, ,aggr2" sends aggr1 and aggr2;
        // a value of only commas sends an empty aggr-list, and a blank value sends nothing.
        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);

        NaElement in = new NaElement("vserver-modify");
        in.addNewChild("vserver-name", vServerName);

        NaElement aggrList = new NaElement("aggr-list");

        if (StringUtils.isNotBlank(aggregateNames)) {

            Iterable<String> aggregates = Splitter.on(',').omitEmptyStrings().trimResults().split(aggregateNames);
            int aggregatesCount = Iterables.size(aggregates);
            if (aggregatesCount > 0) {
                for (String aggregateName : aggregates) {
                    aggrList.addNewChild("aggr-name", aggregateName);
                }
            }
            in.addChildElem(aggrList);
            server.invokeElem(in);
            if (log.isDebugEnabled()) {
            	log.debug("Aggregate(s) added successfully!");
            }
        } else if (log.isDebugEnabled()) {
        	log.debug("No Aggregate(s) are added!");
        }
    }

	/**
	 * Creates an NIS domain in the vserver with a single server address; isActive is passed
	 * through as given.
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
	 * page with zero records ends the listing; with no domains at all an immutable empty list is
	 * returned.
	 */
	public static List<NIS> showNIS(String clusterOrVserver,String user,String passwd,String vServerName)
			throws Exception {
		List<NIS> nisList = new ArrayList<NIS>();
		NIS nis = null;
		NaServer server = NetAppUtility.getServer(clusterOrVserver,user,passwd);
		String tag = "";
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
				return nisList;
			}

			tag = out.getChildContent("next-tag");

			// Go through each NIS domain and log its details
			List nisDomainList = out.getChildByName("attributes-list").getChildren();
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
				// is-active is parsed with Boolean.valueOf; server addresses are only logged and
				// not stored on the NIS object.
				nis.setActive(Boolean.valueOf(nisDomainInfo.getChildContent("is-active")));
				nis.setNisDomain(nisDomainInfo.getChildContent("nis-domain"));
				nis.setvServerName(nisDomainInfo.getChildContent("vserver"));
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
	 * Makes sure an export policy exists and adds an NFS rule to it for a client match, unless a
	 * rule with the same client match is already there. Returns the policy read back through
	 * showStorageAccessPolicies, or an empty StorageAccessPolicy.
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
		// The existence probe uses the raw policyName; if it fails with an API or a protocol
		// error, createExportPolicy creates the policy and attaches it to volName.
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
			// The fallback to "default" happens only for null or empty here; a name made of spaces
			// is kept.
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
			clientMatchl = "0.0.0.0/0";
		}
		// Access rules are "key=flavor" pairs separated by commas; keys rw, ro and su match
		// ignoring case and a later duplicate wins. Example: "rw=krb5,ro=sys" sets rw to krb5, ro
		// to sys and leaves su for the "any" default. An entry without "=" throws
		// ArrayIndexOutOfBoundsException.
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

		// Any flavor left empty defaults to "any".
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
		// The rule is always created at index 1 for NFS only, with anonymous user id 0 and setuid
		// and device creation disabled.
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
		// Duplicates are detected by client match alone, compared with the cleaned value; a match
		// skips the create, though the success message is still logged.
		for (ExportRule exportRule : exportRuleList) {
			if(StringUtils.isNotBlank(exportRule.getClientMatch())&& clientMatchl.equals(exportRule.getClientMatch()))
			{

				isAlreadyExists =true;
				break;
			}
		}

		if(!isAlreadyExists){
			server.invokeElem(in);
		}
		if (log.isDebugEnabled()) {
			log.debug("Export rule created successfully!");
		}

		// The policy is re-read by the raw name; when that name is blank the query filter is
		// omitted and the first listed policy is returned.
		List<StorageAccessPolicy> storageAccessPolicyList = showStorageAccessPolicies(clusterOrVserver,user,passwd, vServerName, policyName);
		return !storageAccessPolicyList.isEmpty() ? storageAccessPolicyList.get(0) : new StorageAccessPolicy();
	}


	private static boolean isNotBlank(String str){
		boolean isNotBlank = false;
		if(StringUtils.isNotBlank(str) && !StringUtils.equalsIgnoreCase("null",str)){
			isNotBlank = true;
		}
		return isNotBlank;
	}

	/**
	 * Creates the named export policy when its lookup fails, then attaches it to volName through
	 * volume-modify-iter, and returns the policy read back. A blank name means "default".
	 */
	public static StorageAccessPolicy createExportPolicy(String clusterOrVserver,String user,String passwd,String vServerName,String policyName,String volName)
			throws Exception {

		NaServer server = NetAppUtility.getServer(clusterOrVserver,user,passwd);
		if (vServerName != null)
		{
			server.setVserver(vServerName);
		}
		String policyNamel="";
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
		// Only an API failure on the lookup triggers creation; a protocol error propagates.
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
		// The volume is selected by name and its export policy set to this one.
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
		// The read-back uses the raw policyName, so a blank name returns the first policy listed
		// rather than "default".
		List<StorageAccessPolicy> storageAccessPolicyList = showStorageAccessPolicies(clusterOrVserver,user,passwd, vServerName, policyName);

		return !storageAccessPolicyList.isEmpty() ? storageAccessPolicyList.get(0) : new StorageAccessPolicy();
	}


	/**
	 * Destroys a named export policy; null, blank and "default" in any case are refused with a
	 * warning. Any failure of the destroy is logged and swallowed.
	 */
	public static void deleteExportPolicy(String clusterOrVserver,String user,String passwd,String vServerName,String policyName)
			throws Exception {
		NaServer server = NetAppUtility.getServer(clusterOrVserver,user,passwd);
		if (vServerName != null)
		{
			server.setVserver(vServerName);
		}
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


	/**
	 * Destroys one rule of a policy other than "default" and returns the policy read back. When
	 * clientMatch is non-blank, the rule index is taken from the first rule with exactly that
	 * client match, replacing the ruleIndex argument; if none matches or the lookup fails, the
	 * argument is used. An API failure on the destroy is logged at debug level only.
	 */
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
			return new StorageAccessPolicy();
		}
		NaElement in = new NaElement("export-rule-destroy");
		in.addNewChild("policy-name", policyName);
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
	 * names are non-blank. A page with zero records ends the listing; with no rules at all an
	 * immutable empty list is returned.
	 */
	public static List<ExportRule> showExportRules(String clusterOrVserver,String user,String passwd,String vServerName,String policyName) throws Exception {
		List<ExportRule> expRuleList = new ArrayList<ExportRule>();
		ExportRule exportRule = null;
		NaServer server = NetAppUtility.getServer(clusterOrVserver,user,passwd);
		String tag = "";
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
			if (!tag.equals("")) {
				in.addNewChild("tag", tag);
			}
			NaElement out = server.invokeElem(in);
			if (out.getChildIntValue("num-records", 0) == 0) {
				if (log.isInfoEnabled()) {
					log.info("No export rule(s) information available\n");
				}
				return expRuleList;
			} else {
				if (log.isInfoEnabled()) {
					log.info(out.getChildIntValue("num-records", 0) + " export rule(s) found\n");
				}
			}

			tag = out.getChildContent("next-tag");

			List exportRuleList = out.getChildByName("attributes-list").getChildren();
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

				// Protocol and read-only rule entries are only logged; the ExportRule keeps
				// vserver, policy, index and client match, and rw and superuser rules are not
				// read.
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
	 * Lists cluster nodes page by page into Node objects, converting uptime seconds with
	 * convertSecondstoDays and mapping is-node-healthy "true" to "Healthy" and anything else to
	 * "Unhealthy".
	 */
	public static List<Node> showNodes(String clusterOrVserver,String user,String passwd) throws Exception {
		List<Node> nodeList = new ArrayList<Node>();
		Node node = null;
		NaServer server = NetAppUtility.getServer(clusterOrVserver,user,passwd);
		String tag = "";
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
				return nodeList;
			} else {
				if (log.isInfoEnabled()) {
					log.info(out.getChildIntValue("num-records", 0) + " node(s) found\n");
				}
			}


			tag = out.getChildContent("next-tag");

			List nodeInfoList = out.getChildByName("attributes-list").getChildren();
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
				node.setState(nodeInfo.getChildContent("is-node-healthy").equals("true") ? "Healthy" : "Unhealthy");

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

	/**
	 * Lists vserver peer relationships, filtered to one local vserver when a name is given, and
	 * groups them in a map keyed by the local vserver name.
	 */
	public static Map<String,java.util.List<VServerPeer>> showVServerPeers(String clusterOrVserver,
			String user, String passwd, String vServerName) throws Exception {

		Map<String,java.util.List<VServerPeer>> vserverpeers = new HashMap<String,java.util.List<VServerPeer>>();
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
		String tag = "";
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
				// A page reporting zero records ends the listing; an empty map means no peers at all.
				return vserverpeers;
			}
			if (log.isInfoEnabled()) {
				log.info(out.getChildIntValue("num-records",0) + " peers(s) found\n");
			}
			tag = out.getChildContent("next-tag");
			List vserverPeerInfoList = out.getChildByName("attributes-list").getChildren();
			Iterator vserverPeerInfoIter = vserverPeerInfoList.iterator();
			if (log.isDebugEnabled()) {
				log.debug("-------------------------Peers---------------------------");
			}
			while(vserverPeerInfoIter.hasNext()) {
				VServerPeer vserverPeer = new VServerPeer();
				NaElement peerInfo = (NaElement)vserverPeerInfoIter.next();
				// The peer name is the local and peer vserver names joined by "_", e.g. "svm1"
				// peered with "svm2" gives "svm1_svm2".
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
				// Entries for a key already in the map are appended to its list; otherwise the
				// fresh list is stored under that key.
				java.util.List<VServerPeer> vserverpeerList = new ArrayList<VServerPeer>(vserverPeerInfoList.size());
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

	/**
	 * Deletes a qtree fileshare, or its whole volume when few qtree records remain. The qtree
	 * listing for the volume is counted: more than two records deletes only this qtree, two or
	 * fewer deletes the volume with force "true", whatever force was passed. Example: three
	 * records delete the qtree, two delete the volume.
	 */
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
			// qtreePath is expected as "/<volume>/<qtree>", since deleteQtree prefixes "/vol".
			deleteQtree(clusterOrVserver,user,passwd,vServerName,qtreePath,force);
		}
		//delete the entire container
		else {
			List<Volume> flexVols = showVolumesPrivate(clusterOrVserver, user, passwd, vServerName, volName);
			// The volume's DTO, when listed, lets deleteVolume offline it first; snapmirror
			// relationships are not released on this path.
			deleteVolume(clusterOrVserver,user,passwd,vServerName,volName,"true", !flexVols.isEmpty() ? flexVols.get(0) : null);
		}
	}

	/**
	 * Deletes a qtree by "/vol" + qtreePath, e.g. "/vol1/q1" becomes "/vol/vol1/q1"; force is sent
	 * only when non-blank.
	 */
	private static void deleteQtree(String clusterOrVserver,
			String user, String passwd, String vServerName, String qtreePath, String force) throws Exception {
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
		if(vServerName !=null)
		{
			server.setVserver(vServerName);
		}
		NaElement in = new NaElement("qtree-delete");
		in.addNewChild("qtree", "/vol" + qtreePath);
		if(StringUtils.isNotBlank(force)){
			in.addNewChild("force", force);
		}
		server.invokeElem(in);
	}

	/**
	 * Provisions a LUN: ensures the container volume (creating it with LUN defaults if absent),
	 * creates the LUN by size, waits for it to be listed, ensures an igroup, maps the LUN and
	 * builds a mapped descriptor from the LIF address, LUN id and iSCSI node name. Returns the
	 * listed LUN with request values layered on; if it never became visible, an empty Volume is
	 * returned without igroup or mapping.
	 */
	public static Volume createLUN(String clusterOrVserver, String user, String passwd,
			String vserverName, String containingAggrName, String flexvol, String lunName, String size, String thin, String dedupe,
			String osType, String lunType, String igroupName, String portsetName, String initiatorGroupType,
			Map<String,String> profileDetails, Map<String,String> tags) throws Exception{

		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
		if(vserverName !=null)
		{
			server.setVserver(vserverName);
		}

		// Defaults: thin and dedupe "true", igroup "<lun>_igrp" (e.g. "lun1_igrp"), OS type
		// "windows_2008".
		if (StringUtils.isBlank(thin)) {
			thin = "true";
		}

		if (StringUtils.isBlank(dedupe)) {
			dedupe = "true";
		}

		if (StringUtils.isBlank(igroupName)) {
			igroupName = lunName + "_igrp";
		}

		if (StringUtils.isBlank(osType)) {
			osType = "windows_2008";
		}

		//Convert size to bytes
		String lunSize = "";
		// The LUN size is the GB value converted by NetAppUtility.convertGBtoBytesLong; the
		// container volume is sized separately by createVolume.
		if (StringUtils.isNotBlank(size)) {
			lunSize = String.valueOf(NetAppUtility.convertGBtoBytesLong(size));
		}

		// Should check for LUN arrangements in the same SVM.
		List<Volume> volumes = showVolumesPrivate(clusterOrVserver, user, passwd, vserverName, flexvol);
		// An existing container volume is reused as it is, whatever its size or settings.
		if (volumes.size() > 0) {
			// No need to create a new volume as it already exists.
			// It is assumed that the size of the container would have "enough" capacity to accommodate as many as LUNs as possible.
			log.debug("Volume with name {} already exists in SVM {}. Reusing the same.", flexvol, vserverName);
		} else {
			// Disabling guarantees for the LUNs container with 0 SnapReserve and autogrow enabled
			// Fraction and Minumum % of space preserved to provide LUN is set to 100%
			Map<String, String> profileDefaults = new HashMap<String, String>();
			// These fixed container settings replace the caller's profile; only SnapshotPolicy is
			// copied over, and profileDetails must be non-null for that check.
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
			// The container is created as rw with lunRequested true: size x 1588490188.8, no
			// junction path, then setDefaultsForLUNVolume with the settings above.
			createVolume(clusterOrVserver, user, passwd, vserverName, containingAggrName, flexvol, size, thin, dedupe, "rw", null, profileDefaults, tags, true);
		}

		//create LUN
		NaElement in = new NaElement("lun-create-by-size");
		String path = "/vol/" + flexvol + "/" + lunName;

		in.addNewChild("ostype",osType );
		in.addNewChild("path",path);
		// thin is inverted into space-reservation-enabled: the exact string "true" sends false,
		// anything else sends true.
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
		// Polls showLUNs by exact path up to 50 times with a 5-second sleep after each try.
		// showLUNs returns null for an empty listing, so luns.isEmpty() throws and the catch
		// treats that as not ready.
		do {
			try {
				List<Volume> luns = showLUNs(clusterOrVserver, user, passwd, vserverName, path);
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
			Thread.sleep(TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS));
		} while(!isLunReady && retries < 50);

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
			// lun-id 1 is requested only when the igroup was created just now; otherwise the id is
			// left to the array and read from lun-id-assigned.
			if(lunCreated) {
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
			// For Windows OS types every matching LIF address is joined with ":"; for others only
			// the first is used.
			String lifAddress = getLIFAddress(lunType, server, StringUtils.containsIgnoreCase(osType, "windows"));

			String nodename = getInitiatorNodeName(server,vserverName);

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
				if (! getAllIp) {
					break;
				}
			}
			return lifAddress;
		}
		return null;
	}

	/**
	 * Returns the node-name of the first iSCSI service entry for the vserver, or an empty string
	 * when none is listed.
	 */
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
		if(out.getChildIntValue("num-records",0)>0) {
			List serviceInfoList = out.getChildByName("attributes-list").getChildren();
			Iterator serviceInfoListIter = serviceInfoList.iterator();
			if (serviceInfoListIter.hasNext()) {
				NaElement serviceInfo = (NaElement) serviceInfoListIter.next();
				nodename = serviceInfo.getChildContent("node-name");
				if (log.isInfoEnabled()) {
					log.debug("NodeName             : " + nodename);
				}
			}
		}
		return nodename;
	}

	/**
	 * Creates an igroup if none with that name is listed and returns true; returns false when it
	 * already exists, leaving it unchanged. Windows-like or blank OS types become "windows" and a
	 * blank group type becomes "iscsi"; a portset is bound only when named.
	 */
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
		// An empty listing for the name is what marks the igroup as missing.
		if(out.getChildIntValue("num-records",0)==0) {

			//create igroup;
			in = new NaElement("igroup-create");
			in.addNewChild("initiator-group-name", igroupName);
			if(StringUtils.isNotBlank(portsetName)){
				in.addNewChild("bind-portset",portsetName);
			}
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

	/**
	 * Adds one initiator to an igroup; a blank initiator or igroup name returns silently, and API
	 * failures propagate.
	 */
	public static void addISCSIInitiator(String clusterOrVserver, String user, String passwd,
			String vserverName, String igroupName, String initiatorName) throws Exception{
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
		if(vserverName !=null)
		{
			server.setVserver(vserverName);
		}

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


	/**
	 * Deletes a LUN, or its whole container volume when it holds no other LUN. More than one LUN
	 * in the volume takes this LUN offline and destroys it; one or none deletes the volume through
	 * deleteVolumes, which releases snapmirror relationships first, provided the volume is listed.
	 */
	public static void deleteLUN(String clusterOrVserver, String user, String passwd,
			String vserverName, String lunName, String flexvol, String force) throws Exception{

		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
		if(vserverName !=null)
		{
			server.setVserver(vserverName);
		}
		// The LUN path is "/vol/<volume>/<lun>", e.g. "/vol/v1/lun1".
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
		// The count covers every LUN in the volume, this one included, so a count of 1 means it is
		// the last.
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

	/**
	 * Lists LUNs page by page, optionally for one exact path, into Volume DTOs with state, OS
	 * type, thin flag, sizes in GB, LUN id and mapped descriptor. Returns null when the first page
	 * reports zero records. Each LUN costs three more requests: a LUN map lookup, an iSCSI service
	 * lookup and an interface lookup.
	 */
	public static List<Volume> showLUNs(String clusterOrVserver, String user, String passwd, String vserverName, String lunPath)
			throws Exception {
		List<Volume> lunList = new ArrayList<Volume>();
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);

		String tag = "";
		while(tag != null) {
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
				return lunList.isEmpty() ? null : lunList;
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
				String[] lunsplitpath = path.split("/");
				// The LUN name is the last path segment, e.g. "/vol/v1/lun1" gives "lun1".
				lunName = lunsplitpath[lunsplitpath.length-1];
				volName = lunInfo.getChildContent("volume");
				lunvserver = lunInfo.getChildContent("vserver");
				state = (lunInfo.getChildContent("online").equals("true") ? "online" : "offline");
				ostype = lunInfo.getChildContent("multiprotocol-type");
				// thin is the inverse of is-space-reservation-enabled: "true" gives "false",
				// anything else "true".
				thin = (lunInfo.getChildContent("is-space-reservation-enabled").equals("true") ? "false" : "true");
				size = lunInfo.getChildContent("size");
				sizeused = lunInfo.getChildContent("size-used");
				// No uuid is known here, so the map lookup filters by vserver and path.
				lunId = getLunId(server, lunvserver, uuid, path);
				nodename = getInitiatorNodeName(server, lunvserver);
				luntype = "iscsi";
				// The descriptor always uses iscsi and only the first interface, unlike createLUN,
				// which joins all addresses for Windows hosts.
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

	/**
	 * Looks up LUN maps for the vserver and a uuid or path and returns the lun-id of the last map
	 * listed. Returns "" when the vserver or both keys are blank, and null when no map exists; a
	 * map without lun-id gives the string "null" through String.valueOf.
	 */
	private static String getLunId(NaServer server, String lunvserver, String uuid, String path)
			throws NaProtocolException, NaAuthenticationException, NaAPIFailedException, IOException {
		NaElement lunmap;
		NaElement lunIdInfo;
		String lunId = "";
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
				lunId = String.valueOf(lunmapInfo.getChildContent("lun-id"));
			}
		}
		return lunId;
	}

	/**
	 * Formats seconds as "D days H:M" without zero padding, e.g. 90061 is 1 day, 1 hour and 1
	 * minute and gives "1 days 1:1". Null or empty gives null; a non-integer or a value beyond the
	 * int range throws NumberFormatException.
	 */
	private static String convertSecondstoDays(String seconds) {
		if (StringUtils.isNotEmpty(seconds)) {
			int numberOfSeconds = Integer.parseInt(seconds);
			int days = numberOfSeconds / 86400;
			int hours = (numberOfSeconds % 86400) / 3600;
			int minutes = ((numberOfSeconds % 86400) % 3600) / 60;
			return days + " days " + hours + ":" + minutes;
		}
		return null;
	}

	/**
	 * Lists export policies page by page, filtered to one policy only when both vserver and policy
	 * names are non-blank, and attaches each policy's rules from showExportRules.
	 */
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

			// A page with zero records ends the listing. With no policies at all the method returns
			// null. Callers must handle both null and a list.
			if (out.getChildIntValue("num-records", 0) == 0) {
				if (log.isDebugEnabled())
					log.debug("No export policy(s) information available\n");
				return storageAccessPolicyList.isEmpty() ? null : storageAccessPolicyList;
			}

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

				// Rules are fetched with each policy's own vserver and name, so every policy gets
				// a filtered listing, at the cost of one extra paged call per policy.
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

	/**
	 * Lists snapshot policies page by page, filtered by vserver and policy name when both are
	 * non-blank, keeping name and vserver; policyId is set to an empty string for every entry.
	 */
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

			// A page with zero records ends the listing; null is returned only when no page had
			// policies.
			if (out.getChildIntValue("num-records", 0) == 0) {
				if (log.isDebugEnabled())
					log.debug("No snap shot policy(s) information available\n");
				return snapShotPolicyList.isEmpty() ? null : snapShotPolicyList;
			}

			tag = out.getChildContent("next-tag");
			List policyList = out.getChildByName("attributes-list")
					.getChildren();
			Iterator policyIter = policyList.iterator();
			while (policyIter.hasNext()) {
				NaElement policyInfo = (NaElement) policyIter.next();
				String policyId = "";
				String vserver = policyInfo.getChildContent("vserver-name");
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

	/**
	 * Grows a volume by a relative amount and returns it read back. The increment is size x
	 * 1288490188.8 truncated to whole bytes and sent with a "+" prefix, e.g. "5" gives
	 * "+6442450944". Returns null when the volume is not listed or size is empty; resize failures
	 * are logged and rethrown.
	 */
	public static Volume resizeNAS(String clusterOrVserver, String user,
			String passwd, String vserverName, String volumeName, String size)
			throws Exception {
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user,
				passwd);
		if (vserverName != null && StringUtils.isNotBlank(vserverName)) {
			server.setVserver(vserverName);
		}
		Volume flexVol = null;
		List<Volume> flexVols= showVolumesPrivate(clusterOrVserver, user,
				passwd, vserverName, volumeName);
		if(flexVols!=null && !flexVols.isEmpty() && StringUtils.isNotEmpty(size)){
			BigDecimal multiplier = new BigDecimal("1288490188.8");
			BigDecimal sizeinbytes= new BigDecimal(size);
			sizeinbytes= sizeinbytes.multiply(multiplier);
			
			try {
				NaElement resizeVol = new NaElement("volume-size");
				resizeVol.addNewChild("volume", volumeName);
				// longValue drops the fractional part of the byte count before the "+" is
				// prefixed.
				resizeVol.addNewChild("new-size", "+"+String.valueOf(sizeinbytes.longValue()));
				server.invokeElem(resizeVol);
				if (log.isDebugEnabled()) {
					log.debug("Volume {} resized successfully!", volumeName);
				}
			}catch(Exception e){
				log.error("Exception occured while resizing the volume :"+volumeName , e.getMessage());
				log.error("Could not resize volume", e);
				throw e;
			}
			List<Volume> extendedVols= showVolumesPrivate(clusterOrVserver, user,
					passwd, vserverName, volumeName);
			if(extendedVols!=null && !extendedVols.isEmpty()){
				flexVol=extendedVols.get(0);
			}
			
		}		
		return flexVol;
	}
	
	/**
	 * Sets a LUN to an absolute size of newSize x 1588490188.8 truncated to whole bytes, e.g. "10"
	 * sends 15884901888; an empty newSize sends lun-resize without a size child.
	 */
	public static Volume resizeLUN(String clusterOrVserver, String user, String passwd,
			String vserverName, String volumeContainer, String lunName,
			String volumeId, String newSize) throws IOException,
			NaAPIFailedException, NaAuthenticationException,
			NaProtocolException {
		String path = "/vol/" + volumeContainer + "/" + lunName;
		try {
			// This server is built directly rather than through NetAppUtility. Every exception in
			// this block, including those from construction and login, is logged and rethrown.
			NaServer server = new NaServer(clusterOrVserver, StorageServerConstants.API_MAJOR_VERSION, StorageServerConstants.API_MINOR_VERSION);
			server.setAdminUser(user, passwd);
			if (vserverName != null
					&& StringUtils.isNotBlank(vserverName)) {
				server.setVserver(vserverName);
			}
			NaElement in = new NaElement("lun-resize");
			in.addNewChild("path", path);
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
			throw e;
		}
		// This object is built from the inputs, not read back from the array; it is returned only
		// when the resize call succeeded.
		Volume lunObj = new Volume();
		lunObj.setLunName(lunName);
		lunObj.setLunvserver(vserverName);
		lunObj.setSize(newSize);
		lunObj.setPath(path);
		lunObj.setVolumeName(volumeContainer);
		return lunObj;
	}
	

	/**
	 * Removes an initiator from an igroup and destroys the igroup with force once it has no
	 * initiators left. A blank initiator or igroup name does nothing; an API failure on the
	 * removal is logged and the emptiness check still runs.
	 */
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
			// The initiator listing filters on the igroup only when the vserver name is also
			// non-blank; without it every igroup in scope is counted, so the group is destroyed
			// only when none of them has initiators.
			List<Initiator> initiators = showIGroupInitiators(clusterOrVserver,
					user, passwd, vserverName, igroupName);
			if (initiators == null || initiators.isEmpty()) {
				if (log.isDebugEnabled()) {
					log.debug("No more initiators are there for the igroup "
							+ igroupName + ", so deleting it.");
				}
				deleteIGroup(clusterOrVserver, user, passwd, vserverName,
						igroupName, "true");

			}
		}
	}

	/**
	 * Destroys an igroup with the given force flag; a blank name returns at once and an API
	 * failure is logged at debug level only.
	 */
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

	/**
	 * Lists igroups page by page and flattens them into one Initiator per member, carrying the
	 * vserver and igroup names.
	 */
	public static List<Initiator> showIGroupInitiators(String clusterOrVserver,
			String user, String passwd, String vServerName, String igroupName)
			throws Exception {

		List<Initiator> initiatorList = new ArrayList<Initiator>();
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
				return initiatorList;
			} else {
				if (log.isInfoEnabled()) {
					log.info(out.getChildIntValue("num-records", 0)
							+ " initiator(s) found\n");
				}
			}
			tag = out.getChildContent("next-tag");
			List igroupInitiatorList = out.getChildByName("attributes-list")
					.getChildren();
			Iterator initiatorIter = igroupInitiatorList.iterator();
			if (log.isDebugEnabled()) {
				log.debug("------------------ Initator ----------------------------------");
			}
			while (initiatorIter.hasNext()) {
				NaElement initiatorInfo = (NaElement) initiatorIter.next();
				

				// Igroups without an initiators element add nothing to the list.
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

	/**
	 * Creates a named snapshot of a volume; the returned Snapshot is the local set to null, so
	 * callers get null on success and an exception on failure.
	 */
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

		return snapshot;
	}

	/**
	 * Deletes a named snapshot; a non-blank force is sent as ignore-owners. Returns null in the
	 * same way as snapshotCreate.
	 */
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
		if (StringUtils.isNotBlank(force)) {
			in.addNewChild("ignore-owners", force);
		}
		server.invokeElem(in);
		if (log.isDebugEnabled()) {
			log.debug("Snapshot " + snapshotName, " for volume "
					+ volName + " deleted successfully!");
		}

		return snapshot;
	}

	/**
	 * Creates a clone of a volume, optionally from a snapshot and with a QoS group, mounts it at a
	 * junction and returns it through getVolumeInfo.
	 */
	public static Volume cloneVolume(String clusterOrVserver, String user,
			String passwd, String vserverName, String parentVolName,
			String cloneVolName, String snapshotName, String qosPolicyName,
			String thin, String junctionPath, String protocol) throws Exception {
		NaServer server = NetAppUtility.getServer(clusterOrVserver, user,
				passwd);
		if (StringUtils.isNotBlank(vserverName)) {
			server.setVserver(vserverName);
		}

		// Defaults: the clone name is the parent name plus "clone" (e.g. "vol1" gives
		// "vol1clone"), the junction is "/" + clone name and the protocol is nfs.
		if (StringUtils.isBlank(cloneVolName)) {
			cloneVolName = parentVolName + "clone";
		}

		String spaceReserve = null;
		// thin "true" maps to space-reserve "volume" and "false" to "none", ignoring case; any
		// other value sends no space-reserve.
		if ("true".equalsIgnoreCase(thin)) {
			spaceReserve = "volume";
		} else if ("false".equalsIgnoreCase(thin)) {
			spaceReserve = "none";
		}

		if (StringUtils.isBlank(junctionPath)) {
			junctionPath = "/" + cloneVolName;
		}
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
		// The protocol only picks the interface for the storage IP; the result is null when the
		// clone is not rw or has no junction path.
		Volume flexVol = getVolumeInfo(clusterOrVserver, user, passwd,
					vserverName, cloneVolName, protocol);
		return flexVol;
	}

	
	/**
	 * Lists job schedules page by page into JobSchedule objects with name, type and description.
	 */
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
			// listed, and null is returned only when no page has records.
			if (out.getChildIntValue("num-records", 0) == 0) {
				if (log.isDebugEnabled())
					log.debug("No schedule policy(s) information available\n");
				return jobScheduleList.isEmpty() ? null : jobScheduleList;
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
       
	/**
	 * Makes sure a snapmirror policy exists in the vserver: a failed lookup of the name,
	 * "DPDefault" when blank, triggers snapmirror-policy-create with no further options.
	 */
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

		NaElement in = new NaElement("snapmirror-policy-get");

		in.addNewChild("policy-name", policyNamel);
		try {
		server.invokeElem(in);
		}
		catch (NaAPIFailedException e1) {
			if (log.isInfoEnabled()) {
				log.info("Snapmirror policy does not exist.\n");
			}
	          in = new NaElement("snapmirror-policy-create");
              in.addNewChild("policy-name", policyNamel);
			    server.invokeElem(in);
			    if (log.isDebugEnabled()) {
					log.debug("Snapmirror policy created successfully!");
		    }
	   }

		// This is always null. The method only makes sure the snapmirror policy exists.
		return snapmirrorPolicy;

	}	


	/**
	 * Makes sure the snapshot policy named by the profile's SnapshotPolicy entry exists, "default"
	 * when blank, creating it with only a name when the lookup fails. Returns null; profileDetails
	 * must be non-null.
	 */
	public static SnapshotPolicy createSnapshotPolicy(String clusterOrVserver,
			String user, String passwd, String vServerName, Map<String, String> profileDetails,
			String volName) throws Exception {

		SnapshotPolicy snapshotPolicy = null ;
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
		return snapshotPolicy;	
	}

    /**
     * Builds ProtectionPolicy DTOs from templates without calling the array. Each template map
     * must hold TemplateID and MirrorTemplate, RemoteBackupTemplate and SnapshotTemplate maps with
     * a Name; a missing map throws NullPointerException. A blank vserver name or an empty template
     * list returns an empty list.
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
                         protectionPolicy.setMirrorTemplate((String)((Map) templateDetail.get("MirrorTemplate")).get("Name"));
                         protectionPolicy.setRemoteBackupTemplate((String)((Map) templateDetail.get("RemoteBackupTemplate")).get("Name"));
                         protectionPolicy.setSnapshotTemplate((String)((Map) templateDetail.get("SnapshotTemplate")).get("Name"));
                         protectionPolicyList.add(protectionPolicy);
                  }
           }

                  return protectionPolicyList;
    }

    /**
     * For each name in the comma-separated vServerName, probes the vserver and, unless the probe
     * fails with an API error, scopes the connection to it and creates the missing snapmirror
     * policies. The returned list is built from the templates alone, one entry per template with
     * the raw vServerName string, whatever was created.
     */
    public static List<SnapMirrorPolicy> seedMirrorPolicies(String clusterOrVserver, String user, String passwd, String vServerName, Map<String, Map> templatesList, String location) throws Exception {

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
                                // The same connection is re-scoped to each vserver in turn before
                                // seeding.
                                server.setVserver(vserverName);
                                seedVServerMirrorPolicy(server, vserverName, templatesList);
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
                         // RPO and RTO must be Integer values in the template map and
                         // SchedulePolicy a map with a Name; other types throw ClassCastException.
                         snapmirrorPolicy.setRpo((Integer) template.getValue().get("RPO"));
                         snapmirrorPolicy.setRto((Integer) template.getValue().get("RTO"));
                         snapmirrorPolicy.setSchedulePolicy((String) ((Map) template.getValue().get("SchedulePolicy")).get("Name"));
                         snapmirrorPolicyList.add(snapmirrorPolicy);
                  }

           }

           return snapmirrorPolicyList;
    }

    /**
     * Creates each template's snapmirror policy in the connection's current vserver when the
     * lookup by Name fails, and returns DTOs only for the policies it created; existing policies
     * are left untouched and not reported. A template's SchedulePolicy map must be present, and an
     * empty one leaves the schedule unset.
     */
    public static List<SnapMirrorPolicy> seedVServerMirrorPolicy(NaServer server, String vServerName, Map<String, Map> templateDetails) throws NaProtocolException, NaAuthenticationException,NaAPIFailedException, IOException{

           String policyName = null;
           SnapMirrorPolicy snapmirrorPolicy = null;
           List<SnapMirrorPolicy> snapmirrorPolicyList = new ArrayList<SnapMirrorPolicy>();
           if(StringUtils.isNotBlank(vServerName) && !templateDetails.isEmpty()){
                  for(Map templateDetail : templateDetails.values()){

                         NaElement in = new NaElement("snapmirror-policy-get");

                      policyName = (String) templateDetail.get("Name");
                         in.addNewChild("policy-name", policyName);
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
                             if(!((Map) templateDetail.get("SchedulePolicy")).isEmpty()){
                                    Map schedulePolicyInfo = (Map)templateDetail.get("SchedulePolicy");
                                    String schedulePolicyName = (String)schedulePolicyInfo.get("Name");
                                    snapmirrorPolicy.setSchedulePolicy(schedulePolicyName);
                             }
                             snapmirrorPolicyList.add(snapmirrorPolicy);
                      }
                  }
           }

           return snapmirrorPolicyList;
    }


    /**
     * Same flow as seedMirrorPolicies, but seeds through seedVServerVaultPolicy and the returned
     * entries carry no RPO or RTO.
     */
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
     * Creates each template's snapmirror policy when its lookup fails and, for a non-empty
     * SchedulePolicy, adds one retention rule per positive count, labelled Hourly, Daily, Weekly
     * or Monthly with keep set to the count. Example: HourlyCount "6" and DailyCount "0" add only
     * an Hourly rule keeping 6. Policies that already exist get no rules added.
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
                                server.invokeElem(in);
                                if (log.isDebugEnabled())
                                       log.debug("snapmirror policy created successfully!");
                                // add a retention rule for each positive snapshot count in the schedule
                                if(!((Map) templateDetail.get("SchedulePolicy")).isEmpty()){
                                       Map schedulePolicyInfo = (Map)templateDetail.get("SchedulePolicy");
                                       String schedulePolicyName = (String)schedulePolicyInfo.get("Name");
                                       vaultPolicy.setSchedulePolicy(schedulePolicyName);
                                       // Counts are parsed with Integer.parseInt; a non-numeric
                                       // count throws NumberFormatException, which the surrounding
                                       // catch does not handle.
                                       if(schedulePolicyInfo.containsKey("HourlyCount") && Integer.parseInt((String) schedulePolicyInfo.get("HourlyCount")) > 0){
                                              NaElement hourly = new NaElement("snapmirror-policy-add-rule");
                                              hourly.addNewChild("policy-name", policyName);
                                              hourly.addNewChild("snapmirror-label", "Hourly");
                                              hourly.addNewChild("keep",(String) schedulePolicyInfo.get("HourlyCount"));
                                              in.addChildElem(hourly);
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
    /**
     * For each comma-separated vserver the probe does not reject, creates missing QoS policy
     * groups through seedQoSPolicyGroup, then returns one DTO per template named by TemplateID,
     * with IOPS as the limit and MBPS as the SLA value.
     */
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
                                seedQoSPolicyGroup(server, vserverName, templatesList);
                         } catch (NaAPIFailedException e1) {
                                if(log.isInfoEnabled())
                                       log.info("VServerUtil doesnot exists.");
                         }
                  }

           for(Map templateDetail : templatesList){
                  qoSPolicyGroup = new QoSPolicyGroup();
                  qoSPolicyGroup.setName((String)templateDetail.get("TemplateID"));
                  // These DTOs carry the bare template ID and the raw vServerName string, while
                  // the created groups are named "<template>_<vserver>".
                  qoSPolicyGroup.setVserver(vServerName);
                  qoSPolicyGroup.setLocation(location);
                  qoSPolicyGroup.setQoslimitIOPS((Integer)templateDetail.get("IOPS"));
                  qoSPolicyGroup.setSlaIOPS((Integer)templateDetail.get("MBPS"));
                  qoSPolicyGroupList.add(qoSPolicyGroup);
           }

           }

           return qoSPolicyGroupList;
    }

    /**
     * Creates a QoS policy group per template when none is listed, named template ID plus "_" plus
     * vserver (e.g. "Gold" on "svm1" gives "Gold_svm1"), the name createVolume attaches through
     * its QoSPolicy profile key. The throughput cap is the IOPS value with "iops" appended, e.g.
     * 500 gives "500iops"; MBPS is only stored. API failures are logged at debug level, and only
     * created groups are returned.
     */
    public static List<QoSPolicyGroup> seedQoSPolicyGroup(NaServer server, String vServerName, List<Map> templateDetails) throws NaProtocolException, NaAuthenticationException,NaAPIFailedException, IOException{
           String policyName = null;
           String policyGroupName = null;
           List<QoSPolicyGroup> qoSPolicyGroupList = new ArrayList<QoSPolicyGroup>();
           QoSPolicyGroup qoSPolicyGroup = null;
           if(StringUtils.isNotBlank(vServerName) && !templateDetails.isEmpty()){
                  for(Map templateDetail : templateDetails){
                         policyName = (String) templateDetail.get("TemplateID");
                         policyGroupName = policyName + "_" + vServerName;
                         // IOPS and MBPS must be present Integer values; a missing one throws
                         // NullPointerException on unboxing.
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
                                if(out.getChildIntValue("num-records", 0) == 0){
                                       if(log.isInfoEnabled()) {
                                              log.info("QoS policy group does not exist.\n");
                                       }
                                       in = new NaElement("qos-policy-group-create");
                                       in.addNewChild("policy-group",policyGroupName);
                                       in.addNewChild("vserver",vServerName);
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
    /**
     * For each comma-separated vserver the probe does not reject, creates missing efficiency
     * policies, then returns one DTO per template carrying its ID and the Compression map's Name.
     */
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

    /**
     * Scopes the connection to the vserver and, per template, creates an efficiency policy with
     * only its name when none is listed; Compression is stored on the DTO but not sent. Returns
     * DTOs only for created policies.
     */
    public static List<EfficiencyPolicy> seedEfficiencyPolicy(NaServer server, String vServerName, List<Map> templateDetails) throws NaProtocolException, NaAuthenticationException,NaAPIFailedException, IOException{

           String policyName = null;
           List<EfficiencyPolicy> efficiencyPolicyList = new ArrayList<EfficiencyPolicy>();
           EfficiencyPolicy efficiencyPolicy = null;

           if(StringUtils.isNotBlank(vServerName) && !templateDetails.isEmpty()){
                  // The scope is set once before the loop and reused by every lookup and create in
                  // it.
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

    /**
     * Creates the snapshot policies described by the template details and returns one
     * SnapshotPolicy entry per template.
     */
    public static List<SnapshotPolicy> seedSnapshotPolicies(String clusterOrVserver, String user, String passwd,
            String vServerName, Map<String, Map> templateDetails, String location) throws Exception {
        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
        List<SnapshotPolicy> snapshotPolicyList = new ArrayList<>();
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
                try {
                    // The create below is sent whenever the lookup call succeeds, whatever its
                    // record count, and an API failure from either the lookup or the create is
                    // treated as "already exists". The connection is not scoped, so vServerName is
                    // only stored on the DTOs.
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

                        // Slot 1 is hourly: a positive HourlyCount sets count1, with
                        // HourlySchedule 6 giving "6hourly", 12 giving "Twicedaily", and a blank
                        // or non-positive schedule giving "Hourly"; any other positive schedule,
                        // such as 8, sends no schedule1. A non-positive count sends count 0 with
                        // "Hourly".
                        if (schedulePolicyInfo.containsKey("HourlyCount")) {
                            if (StringUtils.isNotBlank((String) schedulePolicyInfo.get("HourlyCount"))
                                    && Integer.parseInt(
                                            (String) schedulePolicyInfo.get("HourlyCount")) > 0) {
                                in.addNewChild("count1", (String) schedulePolicyInfo.get("HourlyCount"));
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
                                in.addNewChild("snapmirror-label1", "Hourly");
                            } else {
                                in.addNewChild("count1", String.valueOf(0));
                                in.addNewChild("schedule1", "Hourly");
                                in.addNewChild("snapmirror-label1", "Hourly");
                            }
                        }
                        // Slots 2 to 4 are daily, weekly and monthly with fixed schedule and label
                        // names; a missing key omits the slot and a non-positive count sends 0.
                        // Non-numeric counts throw NumberFormatException, which the catch here
                        // does not handle.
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
                // A DTO is added for every template, whether its policy was created or already
                // existed.
                SnapshotPolicy snapshotPolicy = new SnapshotPolicy();
                snapshotPolicy.setPolicyName(policyName);
                snapshotPolicy.setLocation(location);
                snapshotPolicy.setvServerName(vServerName);
                snapshotPolicy.setProtectionTemplate(policyName);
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
     * Creates a cron job schedule per template Name and returns DTOs only for those created. As in
     * seedSnapshotPolicies, the create is sent whenever the lookup call succeeds, and an API
     * failure from either call is taken as "already exists"; the connection is not scoped to
     * vServerName.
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
                    // An HourlySchedule key always adds minute 0, while the hour element, starting
                    // with hour 0, is attached only for a positive value. Names containing "6
                    // Hourly" add hours 5, 11 and 17 and names containing "Twice Daily" add 11,
                    // e.g. "6 Hourly Snap" gets hours 0, 5, 11 and 17.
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
                    // A positive DailySchedule adds another minute-0 element; a positive
                    // WeeklySchedule adds day-of-week 0 and minute 0; a positive MonthlySchedule
                    // adds day-of-month 1.
                    if (templateDetail.containsKey("DailySchedule") && StringUtils
                            .isNotBlank((String) templateDetail.get("DailySchedule"))
                            && Integer.parseInt((String) templateDetail.get("DailySchedule")) > 0) {
                        jobSchedule.setDaily((String) templateDetail.get("DailySchedule"));
                        NaElement minute = new NaElement("job-schedule-cron-minute");
                        minute.addNewChild("cron-minute", String.valueOf(0));
                        in.addChildElem(minute);

                    }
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
                        NaElement monthly = new NaElement("job-schedule-cron-day");
                        monthly.addNewChild("cron-day-of-month", String.valueOf(1));
                        in.addChildElem(monthly);
                    }
                    // The four count values are only stored on the DTO; they are not part of the
                    // cron request.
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
     * Creates a snapmirror peer relationship between two vservers and returns the peers listed
     * from both sides in one map: the local vserver's key from its own listing and the peer's key
     * replaced by the peer-side listing. Blank names skip everything and return null.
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
            vServerPeers = showVServerPeers(clusterOrVserver, user, passwd, vserverName);
            // To check the relationship on the secondary
            if (StringUtils.isNotBlank(peervserverName)) {
                Map<String, List<VServerPeer>> secondarySVMPeers = showVServerPeers(clusterOrVserver, user, passwd,
                        peervserverName);
                // If the peer side lists nothing, its key is stored with a null value.
                vServerPeers.put(peervserverName, secondarySVMPeers.get(peervserverName));
            }

        } else if (log.isDebugEnabled()) {
            log.debug("Vserver name and peer vserver name should not be empty.");
        }
        return vServerPeers;
    }

    /**
     * Deletes each listed peer relationship of the vserver and returns the peers still listed
     * afterwards; a blank vserver name returns null. Individual delete failures are only logged by
     * deleteSVMPeer.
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
     * Force-deletes one peer relationship; blank names do nothing, and an API failure is logged as
     * an error instead of being thrown.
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
     * For each comma-separated vserver, scopes the connection to it, lists its snapmirror policies
     * from the first reply and tries to delete each one. A vserver with no policies makes the
     * method return null at once, skipping any later names; an API failure on a listing is logged
     * and the next name is tried. Otherwise the returned list is empty.
     */
    public static List<SnapMirrorPolicy> deleteMirrorPolicies(String clusterOrVserver, String user, String passwd,
            String vServerName) throws Exception {
        NaServer server = NetAppUtility.getServer(clusterOrVserver, user, passwd);
        Iterable<String> vServerNames = Splitter.on(',').omitEmptyStrings().trimResults().split(vServerName);
        List<SnapMirrorPolicy> snapmirrorPolicyList = new ArrayList<>();
        String tag = "";
        if (vServerNames != null) {
            for (String vserverName : vServerNames) {
                if (StringUtils.isNotBlank(vServerName)) {
                    try {
                        NaElement out = null;
                        NaElement in = new NaElement("snapmirror-policy-get-iter");
                        server.setVserver(vserverName);
                        out = server.invokeElem(in);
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
                                try{
                                    // Each delete is independent; a policy the array refuses to
                                    // delete is logged and the rest continue.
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
