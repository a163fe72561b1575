package com.draritra.cmp.connector.cloud.storageserver.provider;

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

import java.util.List;
import java.util.Map;

/**
 * This interface provides operations for storage server related resources.
 *
 */

public interface StorageServerProvider {

    /**
     * List all the vservers
     *
     * @return list of vservers
     */
    public List<VServer> listVServers(Map<String, Object> headerMap) throws Exception;

    /**
     * List the peers of all vservers
     *
     * @return list of peers
     */
    public Map<String, List<VServerPeer>> listVServerPeers(Map<String, Object> headerMap) throws Exception;

    /**
     * List all the volumes
     *
     * @return list of volumes
     */
    public List<Volume> listVolumes(Map<String, Object> headerMap) throws Exception;

    /**
     * List all the nodes
     *
     * @return list of nodes
     */
    public List<Node> listNodes(Map<String, Object> headerMap) throws Exception;

    /**
     * List all the aggregates
     *
     * @return list of aggregates
     */
    public List<Aggregate> listAggregates(Map<String, Object> headerMap) throws Exception;

    /**
     * List all the exportrules
     *
     * @return list of exportrules
     */
    public List<ExportRule> listExportRules(Map<String, Object> headerMap) throws Exception;

    /**
     * List all the LIFs
     *
     * @return list of LIFs
     */
    public List<LIF> listLIFs(Map<String, Object> headerMap) throws Exception;

    /**
     * List all the snapmirror policies
     *
     * @return list of snapmirror policies
     */
    public List<SnapMirrorPolicy> listMirrorPolicies(Map<String, Object> headerMap) throws Exception;

    /**
     * List all the NFS services
     */
    public NFS listNFS(Map<String, Object> headerMap) throws Exception;

    /**
     * List the NIS services
     */
    public List<NIS> listNIS(Map<String, Object> headerMap) throws Exception;

    /**
     * List all the schedule policies
     *
     * @return list of schedule policies
     */
    public List<JobSchedule> listSchedulePolicies(Map<String, Object> headerMap) throws Exception;

    /**
     * List all the snapshot policies
     *
     * @return list of snapshot policies
     */
    public List<SnapshotPolicy> listSnapshotPolicies(Map<String, Object> headerMap) throws Exception;

    /**
     * List all the export policies
     *
     * @return list of export policies
     */
    public List<StorageAccessPolicy> listStorageAccessPolicies(Map<String, Object> headerMap) throws Exception;

    /**
     * List users
     */
    public List<User> listUsers(Map<String, Object> headerMap) throws Exception;

    /**
     * List roles
     */
    public List<Role> listRoles(Map<String, Object> headerMap) throws Exception;

    /**
     * List all the LUNs
     *
     * @return list of LUNs
     */
    public List<Volume> listLUNs(Map<String, Object> headerMap) throws Exception;

    /**
     * List all the file shares
     *
     * @return list of file shares
     */
    public List<Volume> listFileShares(Map<String, Object> headerMap) throws Exception;

    /**
     * Create vserver.
     */
    public VServer createVServer(Map<String, Object> headerMap) throws Exception;

    /**
     * Remove vserver.
     */
    public void deleteVServer(Map<String, Object> headerMap) throws Exception;

    /**
     * Start vserver.
     */
    public void startVServer(Map<String, Object> headerMap) throws Exception;

    /**
     * Stop vserver.
     */
    public void stopVServer(Map<String, Object> headerMap) throws Exception;

    /**
     * Create vserver peer.
     */
    public Map<String, List<VServerPeer>> createVServerPeer(Map<String, Object> headerMap) throws Exception;

    /**
     * Add aggregates to the vserver.
     */
    public List<Aggregate> addAggregates(Map<String, Object> headerMap) throws Exception;

    /**
     * Create LIF
     */
    public LIF createLIF(Map<String, Object> headerMap) throws Exception;

    /**
     * Delete LIF
     */
    public LIF deleteLIF(Map<String, Object> headerMap) throws Exception;

    /**
     * create NIS service
     */
    public NIS createNIS(Map<String, Object> headerMap) throws Exception;

    /**
     * create export policy
     */
    public StorageAccessPolicy createExportPolicy(Map<String, Object> headerMap) throws Exception;

    /**
     * Delete exportpolicy
     */
    public StorageAccessPolicy deleteExportPolicy(Map<String, Object> headerMap) throws Exception;

    /**
     * Create export rule
     */
    public StorageAccessPolicy createExportRule(Map<String, Object> headerMap) throws Exception;

    /**
     * deletes the export rule
     */
    public StorageAccessPolicy deleteExportRule(Map<String, Object> headerMap) throws Exception;

    /**
     * add iscsi initiators
     */
    public void addISCSIInitiator(Map<String, Object> headerMap) throws Exception;

    /**
     * deletes the iscsi initiator
     */
    public void deleteISCSIInitiator(Map<String, Object> headerMap) throws Exception;
}
