/*
 * Implements compute-provider operations against a vCenter server through the vim25 managed-object
 * API: cloning, power actions, resizing, snapshots and discovery. Each vCenter operation opens its
 * own session with login() and closes it with logout() in a finally block, so the only state
 * shared between calls is the trimmed URL, credentials and datacenter name set by the constructor.
 * createNode picks a template, resource pool, optional host and datastore, and builds a spec with
 * createCloneSpec. createClone then clones, rewires the first NIC, powers on, runs guest scripts
 * and polls for an address. VMs become CloudCompute objects either from live VirtualMachine
 * objects or from batched property-collector tables.
 */
package com.draritra.cmp.connector.cloud.compute.provider.impl;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Longs;
import com.draritra.cmp.connector.cloud.compute.provider.AbstractComputeProvider;
import com.draritra.cmp.connector.cloud.compute.provider.ComputeProvider;
import com.draritra.cmp.connector.dto.Address;
import com.draritra.cmp.connector.dto.CloudCompute;
import com.draritra.cmp.connector.dto.ClusterDatastore;
import com.draritra.cmp.connector.dto.Firewall;
import com.draritra.cmp.connector.dto.Hardware;
import com.draritra.cmp.connector.dto.Image;
import com.draritra.cmp.connector.dto.KeyValue;
import com.draritra.cmp.connector.dto.LaunchConfiguration;
import com.draritra.cmp.connector.dto.Location;
import com.draritra.cmp.connector.dto.NetworkInterface;
import com.draritra.cmp.connector.dto.Snapshot;
import com.draritra.cmp.connector.dto.VMwareRequest;
import com.draritra.cmp.connector.util.ComputeServiceUtil;
import com.draritra.cmp.connector.util.GuestOpsManager;
import com.draritra.cmp.connector.util.HeaderUtil;
import com.draritra.cmp.connector.util.MiscUtil;
import com.draritra.cmp.connector.util.NetworkPortMapper;
import com.draritra.cmp.connector.util.PortNameAndSwitchMap;
import com.draritra.cmp.connector.util.VMUtils;
import com.draritra.cmp.connector.util.VMwareBrowser;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.vmware.vim25.CustomizationAdapterMapping;
import com.vmware.vim25.CustomizationFixedIp;
import com.vmware.vim25.CustomizationIPSettings;
import com.vmware.vim25.CustomizationSpec;
import com.vmware.vim25.CustomizationSpecItem;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.DistributedVirtualSwitchPortConnection;
import com.vmware.vim25.FileNotFound;
import com.vmware.vim25.GuestNicInfo;
import com.vmware.vim25.HostMountInfo;
import com.vmware.vim25.InvalidGuestLogin;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ToolsConfigInfo;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceBackingInfo;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDeviceFileBackingInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer1BackingInfo;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskRawDiskMappingVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer1BackingInfo;
import com.vmware.vim25.VirtualDiskSparseVer2BackingInfo;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardDistributedVirtualPortBackingInfo;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.VirtualHardware;
import com.vmware.vim25.VirtualMachineCloneSpec;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRelocateDiskMoveOptions;
import com.vmware.vim25.VirtualMachineRelocateSpec;
import com.vmware.vim25.VirtualMachineRelocateSpecDiskLocator;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.CustomizationSpecManager;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.SearchIndex;
import com.vmware.vim25.mo.ServerConnection;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;

import java.nio.charset.StandardCharsets;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class vSphereComputeProvider extends AbstractComputeProvider implements ComputeProvider {
    private static final Logger fLogger = LoggerFactory.getLogger(vSphereComputeProvider.class);
    /**
     * Used only by listNodes, to parse the ObjectID filter into lists of IDs or names.
     */
    private ComputeServiceUtil fComputeServiceUtil = new ComputeServiceUtil();
    private static final String CLOUD_TYPE = "vSphere";
    /**
     * Cloning-strategy values. createCloneSpec and createClone compare against the literal strings
     * "linked" and "full", so these must stay equal to those literals.
     */
    private final String LINKED = "linked";
    private final String FULL = "full";
    /**
     * The assign mode in which no static address is pushed and no address polling is done; the
     * rest of the class compares against the same literal inline.
     */
    private final String DHCP_RESERVED = "DHCP Reserved";
    /**
     * Connection settings read by every login(). fLocationId is the datacenter name searched for
     * by createNode, listImages, listNodesByNames and the network setup in createClone.
     */
    private String fUrl;
    private String fUserName;
    private String fPassword;
    private String fLocationId;

    /**
     * Trims each argument and turns null into an empty string, so a missing URL or user name is
     * only reported when login() is first called, not here.
     */
    public vSphereComputeProvider(String url, String userName, String password, String locationId) throws Exception {
        fUrl = StringUtils.trimToEmpty(url);
        fUserName = StringUtils.trimToEmpty(userName);
        fPassword = StringUtils.trimToEmpty(password);
        fLocationId = StringUtils.trimToEmpty(locationId);
    }

    /**
     * Returns the device keys of virtual disks whose backing reports a disk mode containing
     * "independent", such as independent_persistent or independent_nonpersistent. Backings outside
     * the five listed flat, raw-mapping and sparse types keep the empty mode and are never
     * selected. createCloneSpec uses these keys to give such disks their own locators in a linked
     * clone.
     */
    private static ArrayList<Integer> getIndependentVirtualDiskKeys(VirtualMachine vm) throws Exception {
        ArrayList<Integer> diskKeys = new ArrayList<>();
        // Reads the device list straight from the config.hardware.device property path, so the
        // VM's config must be readable.
        VirtualDevice[] devices = (VirtualDevice[]) vm.getPropertyByPath("config.hardware.device");

        for (VirtualDevice device : devices) {
            if (device instanceof VirtualDisk) {
                VirtualDisk vDisk = (VirtualDisk) device;
                String diskMode = "";
                VirtualDeviceBackingInfo vdbi = vDisk.getBacking();
                if (vdbi instanceof VirtualDiskFlatVer1BackingInfo) {
                    diskMode = ((VirtualDiskFlatVer1BackingInfo) vdbi).getDiskMode();
                } else if (vdbi instanceof VirtualDiskFlatVer2BackingInfo) {
                    diskMode =
                            ((VirtualDiskFlatVer2BackingInfo) vdbi).getDiskMode();
                } else if (vdbi instanceof VirtualDiskRawDiskMappingVer1BackingInfo) {
                    diskMode =
                            ((VirtualDiskRawDiskMappingVer1BackingInfo) vdbi).getDiskMode();
                } else if (vdbi instanceof VirtualDiskSparseVer1BackingInfo) {
                    diskMode =
                            ((VirtualDiskSparseVer1BackingInfo) vdbi).getDiskMode();
                } else if (vdbi instanceof VirtualDiskSparseVer2BackingInfo) {
                    diskMode =
                            ((VirtualDiskSparseVer2BackingInfo) vdbi).getDiskMode();
                }
                // A plain "persistent" or "nonpersistent" mode does not contain the substring and
                // is left out.
                if (diskMode.contains("independent")) {
                    diskKeys.add(vDisk.getKey());
                }
            }
        }
        return diskKeys;
    }

    /**
     * Clones the template named by templateId into a new VM and returns it as a CloudCompute, or
     * null when metadata is null. Placement is settled in this order: storage pod recommendation,
     * cluster resource pool, requested or fallback host, then datastore and cloning strategy.
     * createCloneSpec and createClone do the vCenter work. For Linux families it then pushes
     * public keys and the host name over the first pingable address, and reads the VM again. Any
     * exception is logged and rethrown after the session is closed.
     */
    @Override
    public CloudCompute createNode(Map<String, Object> metadata) throws Exception {
        ServiceInstance serviceInstance = null;
        CloudCompute computeNode = null;
        try {
            serviceInstance = login();
            if (serviceInstance != null && metadata != null) {
                // Starts as a linked clone and switches to a full clone further down when the
                // source is a template or a datastore was named.
                String cloningStrategy = LINKED;
                String name = HeaderUtil.getSafeValue(metadata, "NodeName");
                String datastoreName = HeaderUtil.getSafeValue(metadata, "Datastore");
                String folderName = HeaderUtil.getSafeValue(metadata, "VMFolder");
                String hostName = HeaderUtil.getSafeValue(metadata, "HostName");
                String clusterName = HeaderUtil.getSafeValue(metadata, "ClusterName");
                String datastoreClusterName = HeaderUtil.getSafeValue(metadata, "ClusterDatastore");
                String imageId = HeaderUtil.getSafeValue(metadata, "templateId");
                String customizationSpecName = HeaderUtil.getSafeValue(metadata, "CustomizationSpecName");
                String ipConfig = HeaderUtil.getSafeValue(metadata, "IPConfig");
                String assignMode = HeaderUtil.getSafeValue(metadata, "IPAssignMode");
                String resourcePoolId = HeaderUtil.getSafeValue(metadata, "ResourcePoolId");
                String remoteUser = HeaderUtil.getSafeValue(metadata, "User");
                String password = HeaderUtil.getSafeValue(metadata, "Password");
                String osFamily = HeaderUtil.getSafeValue(metadata, "OSFamily");
                String publicKey = HeaderUtil.getSafeValue(metadata, "PublicKey");
                String mgmtPubKey = HeaderUtil.getSafeValue(metadata, "MgmtPublicKey");
                String infuseKeyStr = HeaderUtil.getSafeValue(metadata, "infuse_key");
                String updateHostNameStr = HeaderUtil.getSafeValue(metadata, "update_host_name");
                // Each tag becomes one "key : value" line. Tags {env=dev, owner=ops} give two
                // lines, and createClone stores the text as the clone's annotation.
                String annotationDetails = "";
                if (fLogger.isDebugEnabled()) {
                    fLogger.debug("Creating node with name '" + name + "'");
                }
                // The tags map is iterated directly below, so metadata must carry a non-null
                // "tags" map. proxyInfo is only passed through to the key and host-name calls.
                Map<String, String> allTags = (Map) metadata.get("tags");
                Map<String, String> proxyInfo = (Map) metadata.get("proxyInfo");

                for (String tagKey : allTags.keySet()) {
                    annotationDetails = annotationDetails + tagKey + " : " + allTags.get(tagKey) + "\n";
                }

                // The datacenter and the template are both looked up by name. listImages reports a
                // template's name as its image ID, and that is what templateId is expected to hold
                // here.
                Datacenter datacenter = (Datacenter) (new InventoryNavigator(serviceInstance.getRootFolder())).searchManagedEntity("Datacenter", fLocationId);
                ManagedEntity managedEntity = (new InventoryNavigator(datacenter)).searchManagedEntity("VirtualMachine", imageId);
                if (managedEntity == null) {
                    throw new RuntimeException("Could not find image - " + imageId);
                }
                VirtualMachine master = (VirtualMachine) managedEntity;
                ResourcePool resourcePool = null;
                VMUtils vmUtils = new VMUtils();
                ManagedObjectReference hostMor = null;
                // A requested host is only checked for maintenance mode at this point. It is
                // validated again against the template's datastores further down.
                if (StringUtils.isNotBlank(hostName)) {
                    HostSystem hostSystem = (HostSystem) (new InventoryNavigator(datacenter)).searchManagedEntity("HostSystem", hostName);
                    vmUtils.validateMaintenanceMode(hostSystem);
                }

                // A storage pod overrides both host and datastore with the recommendation from
                // VMUtils. Both values must come back non-null or creation stops.
                if (StringUtils.isNotBlank(datastoreClusterName)) {
                    Map<String, Object> recommendationsForPOD = vmUtils.getRecommendationsForPOD(serviceInstance, fLocationId, datastoreClusterName);
                    hostName = (String) recommendationsForPOD.get("Host");
                    datastoreName = (String) recommendationsForPOD.get("Datastore");
                    if (fLogger.isDebugEnabled()) {
                        fLogger.debug("Host name - '" + hostName + "', datastore - '" + datastoreName + "' for storage pod - '" + datastoreClusterName + "'");
                    }
                    if (hostName == null || datastoreName == null) {
                        throw new RuntimeException("Could not find host/datastore for storage pod - " + datastoreClusterName);
                    }
                }

                // A cluster name yields a resource pool. In that case the host-selection block
                // below is skipped and hostMor stays null, so the clone spec carries no host.
                if (StringUtils.isNotBlank(clusterName)) {
                    resourcePool = getResourcePool(serviceInstance, datacenter, clusterName, resourcePoolId);
                }
                if (resourcePool == null) {
                    // With no host named, the first host mounting the template's first datastore
                    // is taken, and its parent compute resource's root pool is used. hostMor stays
                    // null in this branch.
                    if (StringUtils.isBlank(hostName)) {
                        Datastore bestBet = master.getDatastores()[0];
                        DatastoreHostMount hostMount = bestBet.getHost()[0];
                        HostSystem hostSystem = new HostSystem(serviceInstance.getServerConnection(), hostMount.getKey());
                        if (fLogger.isDebugEnabled()) {
                            fLogger.debug("Resolved hostName as '" + hostSystem.getName() + "'");
                        }
                        // A host's parent is its compute resource, and that resource's root pool
                        // receives the clone.
                        ComputeResource parentPool = new ComputeResource(serviceInstance.getServerConnection(), hostSystem.getParent().getMOR());
                        resourcePool = parentPool.getResourcePool();
                    } else {
                        if (fLogger.isDebugEnabled()) {
                            fLogger.debug("HostName was specified as '" + hostName + "'. Validating host...");
                        }
                        String validatedHost = null;
                        Datastore[] datastores = master.getDatastores();
                        boolean validHost = false;
                        // The requested host must mount one of the template's datastores
                        for (Datastore datastore : datastores) {
                            // Names are compared ignoring case. After a match the outer loop keeps
                            // running but does nothing more, because the inner break only leaves
                            // the mount loop and this flag guards the rest.
                            if (!validHost) {
                                DatastoreHostMount[] hostMounts = datastore.getHost();
                                for (DatastoreHostMount hostMount : hostMounts) {
                                    HostSystem hostSystem = new HostSystem(serviceInstance.getServerConnection(), hostMount.getKey());
                                    if (StringUtils.equalsIgnoreCase(hostSystem.getName(), hostName)) {
                                        validHost = true;
                                        validatedHost = hostName;
                                        break;
                                    }
                                }
                            }
                        }

                        // A host that does not mount any template datastore is not an error. It is
                        // replaced by the same first-datastore, first-mount host used when no host
                        // is given.
                        if (!validHost) {
                            if (fLogger.isInfoEnabled()) {
                                fLogger.info("Ignoring invalid host '" + hostName + "'. Attempting to find a safe default now...");
                            }

                            Datastore bestBet = master.getDatastores()[0];
                            DatastoreHostMount hostMount = bestBet.getHost()[0];
                            HostSystem hostSystem = new HostSystem(serviceInstance.getServerConnection(), hostMount.getKey());
                            validatedHost = hostSystem.getName();
                            if (fLogger.isDebugEnabled()) {
                                fLogger.debug("Resolved safe-default host as '" + validatedHost + "'");
                            }
                        }

                        // The validated host is fetched again by name so its parent pool and MOR
                        // are available. The MOR is pinned into the clone spec's location after
                        // the spec is built.
                        HostSystem hostSystem = (HostSystem) (new InventoryNavigator(datacenter)).searchManagedEntity("HostSystem", validatedHost);
                        ComputeResource parentPool = new ComputeResource(serviceInstance.getServerConnection(), hostSystem.getParent().getMOR());
                        resourcePool = parentPool.getResourcePool();
                        hostMor = hostSystem.getMOR();
                    }
                }

                if (fLogger.isDebugEnabled()) {
                    fLogger.debug("Resolved resourcePool as '" + resourcePool.getName() + "'");
                }

                // Evaluated as isTemplate() || (named datastore). A plain VM source with no
                // datastore stays linked, while any template, or any source with "ds1" given,
                // becomes a full clone, because the linked spec sets no target datastore.
                if (master.getConfig().isTemplate() || datastoreName != null && !datastoreName.trim().isEmpty()) {
                    cloningStrategy = FULL;
                }

                if (fLogger.isDebugEnabled()) {
                    fLogger.debug("Cloning strategy is '" + cloningStrategy + "'");
                }
                Datastore datastore = null;
                // A non-null name must match one of the datacenter's datastores, ignoring case;
                // otherwise creation fails rather than falling back to another store.
                if (datastoreName != null) {
                    for (Datastore store : datacenter.getDatastores()) {
                        if (StringUtils.equalsIgnoreCase(store.getName(), datastoreName)) {
                            datastore = store;
                            break;
                        }
                    }

                    if (datastore == null) {
                        throw new RuntimeException("Could not find specified datastore - " + datastoreName);
                    }
                } else {
                    // Without a name, a datastore is added once for every host mount whose access
                    // mode is not readOnly. A store mounted read-write on three hosts is added
                    // three times, and one that is read-only everywhere is not added at all.
                    List<Datastore> availableDatastores = new ArrayList<>();
                    if (datacenter.getDatastores() == null) {
                        throw new RuntimeException("Could not find a datastore in datacenter - " + datacenter.getName());
                    }

                    for (Datastore ds : datacenter.getDatastores()) {
                        for (DatastoreHostMount dhm : ds.getHost()) {
                            HostMountInfo hmi = dhm.getMountInfo();
                            if (!StringUtils.equalsIgnoreCase(hmi.getAccessMode(), "readOnly")) {
                                availableDatastores.add(ds);
                            }
                        }
                    }

                    if (availableDatastores.isEmpty()) {
                        throw new RuntimeException("Could not find a datastore with required access mode in datacenter - " + datacenter.getName());
                    }

                    // Duplicates from the mount loop collapse in the HashSet, and the store with
                    // the largest summary capacity wins. With capacities of 500 GB and 2 TB, the 2
                    // TB store is chosen.
                    if (availableDatastores.size() > 1) {
                        // Pick the datastore with the largest capacity
                        Ordering<Datastore> byCapacityOrdering = new Ordering<Datastore>() {
                            @Override
                            public int compare(Datastore left, Datastore right) {
                                return Longs.compare(left.getSummary().getCapacity(), right.getSummary().getCapacity());
                            }
                        };
                        Set<Datastore> stores = new HashSet<>();
                        Collections.addAll(stores, availableDatastores.toArray(new Datastore[availableDatastores.size()]));
                        datastore = this.getDatastoreByPolicy(stores, byCapacityOrdering);
                    } else {
                        datastore = availableDatastores.get(0);
                    }
                }

                // The host pin is applied after the spec is built, because createCloneSpec only
                // sets pool and datastore on the relocate spec.
                VirtualMachineCloneSpec cloneSpec = this.createCloneSpec(serviceInstance, cloningStrategy, master, resourcePool, datastore, customizationSpecName, ipConfig);
                if (hostMor != null) {
                    cloneSpec.getLocation().setHost(hostMor);
                }

                // VMFolder is treated as a Folder managed-object ID, the form listFolders returns,
                // not as a display name. folderName is then overwritten with the resolved folder's
                // display name, which is used for logging and the node group.
                ManagedObjectReference folderMor = MorUtil.createMOR("Folder", folderName);
                Folder clonedLocation = (Folder) MorUtil.createExactManagedObject(serviceInstance.getServerConnection(), folderMor);
                // Fall back to the template's folder when the requested one cannot be resolved
                try {
                    if (clonedLocation.getName() == null) {
                        clonedLocation = (Folder) master.getParent();
                    }
                } catch (Exception e) {
                    clonedLocation = (Folder) master.getParent();
                }
                folderName = clonedLocation.getName();
                // createClone throws if the clone's config cannot be read afterwards. Failures
                // inside its host-name and IP customization block are logged there rather than
                // thrown.
                VirtualMachine cloned = this.createClone(serviceInstance, name, folderName, master, cloneSpec, annotationDetails, cloningStrategy, metadata, clonedLocation);
                if (cloned != null) {
                    // Tools count as present when the reported tools version is above zero. DHCP
                    // Reserved mode makes getComputeNode use ipConfig instead of reading guest
                    // addresses.
                    boolean toolsAvailable = cloned.getConfig().getTools().getToolsVersion().intValue() > 0;
                    boolean updateHostName = StringUtils.equalsIgnoreCase(updateHostNameStr, "1");
                    boolean infuseKeys = StringUtils.equalsIgnoreCase(infuseKeyStr, "1");
                    computeNode = this.getComputeNode(cloned, StringUtils.equalsIgnoreCase(assignMode, "DHCP Reserved"), toolsAvailable, ipConfig);
                    computeNode.setNodeGroup(folderName);

                    // Only Linux families get remote post-configuration, over the first pingable
                    // public or private address. The management key is added only when infuse_key
                    // is "1", the user key whenever one is given, and the host name only when
                    // update_host_name is "1".
                    if (MiscUtil.isLinuxFamily(osFamily)) {
                        String nodeAddress = MiscUtil.findFirstPingableAddress(computeNode.getPublicIps(), computeNode.getPrivateIps());
                        if (StringUtils.isBlank(nodeAddress)) {
                            if (computeNode.isToolsAvailable()) {
                                fLogger.warn("VMware Tools was not found on VM. Skipping all post-configuration activities");
                            } else {
                                fLogger.warn("Could not locate an IP address on the VM. Skipping all post-configuration activities");
                            }
                        }

                        if (StringUtils.isNotBlank(nodeAddress)) {
                            if (infuseKeys && StringUtils.isNotBlank(mgmtPubKey)) {
                                this.infusePublicKey(nodeAddress, mgmtPubKey, remoteUser, password, null, proxyInfo);
                            }

                            if (StringUtils.isNotBlank(publicKey)) {
                                this.infusePublicKey(nodeAddress, publicKey, remoteUser, password, null, proxyInfo);
                            }

                            if (updateHostName) {
                                this.updateHostName(nodeAddress, name, remoteUser, password, null, proxyInfo);
                            }
                        }
                    }

                    // The VM is converted a second time so the returned object is read after the
                    // key and host-name steps.
                    computeNode = this.getComputeNode(cloned, StringUtils.equalsIgnoreCase(assignMode, "DHCP Reserved"), toolsAvailable, ipConfig);
                }

                if (fLogger.isDebugEnabled()) {
                    fLogger.debug("VM clone complete");
                }
            }

            // Stays null when metadata is null. The finally block always closes the session, even
            // after an exception.
            return computeNode;
        } catch (Exception e) {
            fLogger.error("Could not create node on vmware. Error Details - " + e);
            throw e;
        } finally {
            this.logout(serviceInstance);
        }
    }

    /**
     * Finds the VM by its config UUID, which is the node ID that getComputeNode reports, powers it
     * on and waits for the task. With tools it polls for an address for up to about 250 seconds.
     * The result is built with skipIPRead set, so its IP sets hold just that address, or an empty
     * string without tools.
     */
    @Override
    public CloudCompute startNode(Map<String, Object> metadata) throws Exception {
        ServiceInstance serviceInstance = null;
        try {
            serviceInstance = login();
            if (serviceInstance == null) {
                return null;
            } else {

                String nodeId = HeaderUtil.getSafeValue(metadata, "NodeID");
                // A null datacenter searches the whole inventory, and the true flag limits matches
                // to virtual machines.
                VirtualMachine virtualMachine = (VirtualMachine) serviceInstance.getSearchIndex().findByUuid(null, nodeId, true);
                this.awaitComplete(virtualMachine.powerOnVM_Task(null));
                boolean toolsAvailable = virtualMachine.getConfig().getTools().getToolsVersion().intValue() > 0;
                String ipAddress = toolsAvailable ? this.waitForAddress(serviceInstance, nodeId) : "";
                return this.getComputeNode(virtualMachine, true, toolsAvailable, ipAddress);
            }

        } finally {
            this.logout(serviceInstance);
        }
    }

    /**
     * Suspends the VM with the given NodeID and reports its managed-object ID. If no exception
     * escapes, the result map always holds nodeId and TASK_RESULT "success"; objectId is added
     * only once a session was opened.
     */
    @Override
    public Map<String, Object> stopNode(Map<String, Object> metadata) throws Exception {
        ServiceInstance serviceInstance = null;
        Map<String, Object> result = new HashMap();
        String nodeId = HeaderUtil.getSafeValue(metadata, "NodeID");
        try {
            serviceInstance = this.login();
            if (serviceInstance != null) {
                VirtualMachine virtualMachine = (VirtualMachine) serviceInstance.getSearchIndex().findByUuid(null, HeaderUtil.getSafeValue(metadata, "NodeID"), true);
                result.put("objectId", virtualMachine.getMOR().get_value());
                this.awaitComplete(virtualMachine.suspendVM_Task());
            }
        } finally {
            this.logout(serviceInstance);
        }

        result.put("nodeId", nodeId);
        result.put("TASK_RESULT", "success");
        return result;
    }

    /**
     * Deletes the VM with the given NodeID and reports whether its boot disk is gone. Before
     * destroying, it remembers the backing file path of the disk labelled "Hard disk 1". A
     * suspended VM is first powered on, anything not powered off is then powered off, and the
     * destroy task is awaited. A missing VM is not an error: the map still carries nodeId and
     * TASK_RESULT "success".
     */
    @Override
    public Map<String, Object> destroyNode(Map<String, Object> metadata) throws Exception {

        String nodeId = (String) metadata.get("NodeID");
        ServiceInstance serviceInstance = null;
        Map<String, Object> result = new HashMap();
        String vDisk = null;
        try {
            serviceInstance = this.login();
            if (serviceInstance != null) {
                SearchIndex searchIndex = serviceInstance.getSearchIndex();
                VirtualMachine virtualMachine = (VirtualMachine) searchIndex.findByUuid(null, nodeId, true);
                if (virtualMachine != null) {
                    result.put("objectId", virtualMachine.getMOR().get_value());
                    VirtualDevice[] virtualDevices = (VirtualDevice[]) virtualMachine.getPropertyByPath("config.hardware.device");
                    List<Map> vmAssociatedDisk = this.getVMAssociatedDisk(virtualDevices);
                    for (Map disk : vmAssociatedDisk) {
                        if (StringUtils.equalsIgnoreCase(String.valueOf(disk.get("Device")), "Hard disk 1")) {
                            vDisk = String.valueOf(disk.get("VolumeId"));
                        }
                    }
                    // The power state is read again for each check, so a VM just resumed by the
                    // first task is seen as on and powered off by the second.
                    if (virtualMachine.getSummary().getRuntime().getPowerState() == VirtualMachinePowerState.suspended) {
                        this.awaitComplete(virtualMachine.powerOnVM_Task(null));
                    }
                    if (virtualMachine.getSummary().getRuntime().getPowerState() != VirtualMachinePowerState.poweredOff) {
                        this.awaitComplete(virtualMachine.powerOffVM_Task());
                    }

                    this.awaitComplete(virtualMachine.destroy_Task());
                    fLogger.info("VM with id '" + nodeId + "' is destroyed");
                }
                // Report the boot disk as removed only if it no longer exists
                if (StringUtils.isNotBlank(vDisk)) {
                    try {
                        Datacenter datacenter = (Datacenter) (new InventoryNavigator(serviceInstance.getRootFolder())).searchManagedEntity("Datacenter", fLocationId);
                        // Querying the geometry of the old disk path tells whether the file still
                        // exists. A FileNotFound adds volumeId; success or any other error leaves
                        // it out.
                        serviceInstance.getVirtualDiskManager().queryVirtualDiskGeometry(vDisk, datacenter);
                    } catch (Exception e) {
                        if (e instanceof FileNotFound) {
                            result.put("volumeId", vDisk);
                        }
                    }
                }
            }
        } finally {
            this.logout(serviceInstance);
        }

        result.put("nodeId", nodeId);
        result.put("TASK_RESULT", "success");
        return result;
    }

    /**
     * Changes the CPU count, memory in MB and optionally the first hard disk's size, then boots
     * the VM and returns it as a CloudCompute, or null when no VM matches. CPU and RAM are both
     * required, or an exception is thrown before any login. A running VM gets a guest shutdown, a
     * fixed 90-second wait and then a hard power off if still on. After reconfiguring it waits 15
     * seconds, powers on and waits another 90 seconds. A resize therefore takes at least 105
     * seconds, or 195 seconds for a running VM.
     */
    @Override
    public CloudCompute resizeNode(String nodeId, Map<String, String> resizeInfo) throws Exception {
        ServiceInstance serviceInstance = null;
        CloudCompute computeNode = null;
        if (resizeInfo != null && resizeInfo.get("CPU") != null && resizeInfo.get("RAM") != null) {
            if (fLogger.isDebugEnabled()) {
                fLogger.debug("Resizing node '" + nodeId + "'");
            }

            try {
                serviceInstance = this.login();
                if (serviceInstance != null) {
                    VirtualMachine virtualMachine = (VirtualMachine) serviceInstance.getSearchIndex().findByUuid(null, nodeId, true);
                    if (virtualMachine != null) {
                        // shutdownGuest only asks the guest OS to stop and returns at once, hence
                        // the fixed sleep and the power state read again below.
                        if (virtualMachine.getSummary().getRuntime().getPowerState() != VirtualMachinePowerState.poweredOff) {
                            virtualMachine.shutdownGuest();
                            Thread.sleep(TimeUnit.MILLISECONDS.convert(90L, TimeUnit.SECONDS));
                        }
                        virtualMachine = (VirtualMachine) serviceInstance.getSearchIndex().findByUuid(null, nodeId, true);
                        if (virtualMachine.getSummary().getRuntime().getPowerState() != VirtualMachinePowerState.poweredOff) {
                            this.awaitComplete(virtualMachine.powerOffVM_Task());
                        }
                        VirtualMachineConfigSpec virtualMachineConfigSpec = new VirtualMachineConfigSpec();
                        // CPU and RAM are parsed as plain numbers. A non-numeric value throws
                        // NumberFormatException after the VM has already been powered off.
                        virtualMachineConfigSpec.setNumCPUs(Integer.parseInt(resizeInfo.get("CPU")));
                        virtualMachineConfigSpec.setMemoryMB(Long.parseLong(resizeInfo.get("RAM")));
                        if (resizeInfo.get("DiskSize") != null) {
                            String diskSize = resizeInfo.get("DiskSize");
                            VirtualDisk hardDisk = (VirtualDisk) this.findDeviceByName(virtualMachine, "Hard Disk 1");
                            // DiskSize is taken in GB and converted to KB: a value of 40 gives 40
                            // × 1024 × 1024 = 41,943,040 KB, applied as an edit of the existing
                            // device.
                            hardDisk.setCapacityInKB(Long.parseLong(diskSize) * 1024L * 1024L);
                            VirtualDeviceConfigSpec virtualDeviceConfigSpec = new VirtualDeviceConfigSpec();
                            virtualDeviceConfigSpec.setDevice(hardDisk);
                            virtualDeviceConfigSpec.setOperation(VirtualDeviceConfigSpecOperation.edit);
                            virtualMachineConfigSpec.setDeviceChange(new VirtualDeviceConfigSpec[]{virtualDeviceConfigSpec});
                        }

                        this.awaitComplete(virtualMachine.reconfigVM_Task(virtualMachineConfigSpec));
                        Thread.sleep(TimeUnit.MILLISECONDS.convert(15L, TimeUnit.SECONDS));

                        this.awaitComplete(virtualMachine.powerOnVM_Task(null));
                        Thread.sleep(TimeUnit.MILLISECONDS.convert(90L, TimeUnit.SECONDS));
                        virtualMachine = (VirtualMachine) serviceInstance.getSearchIndex().findByUuid(null, nodeId, true);
                        boolean toolsAvailable = virtualMachine.getConfig().getTools().getToolsVersion().intValue() > 0;
                        String ipAddress = toolsAvailable ? this.waitForAddress(serviceInstance, nodeId) : "";
                        // The first attempt reads guest addresses through getAllAddresses. If that
                        // throws, the node is built again from the address already waited for.
                        try {
                            computeNode = this.getComputeNode(virtualMachine, false, toolsAvailable, ipAddress);
                        } catch (Exception e) {
                            fLogger.debug("Exception when getting the computeNode in resize flow. It could be due to multiple nics. So going to read without the IP address.");
                            computeNode = this.getComputeNode(virtualMachine, true, toolsAvailable, ipAddress);
                        }
                    }
                }
            } finally {
                this.logout(serviceInstance);
            }

            return computeNode;
        } else {
            throw new Exception("Cannot resize node without configuration details");
        }
    }

    /**
     * Returns null; launch configurations are not offered by this provider.
     */
    @Override
    public List<LaunchConfiguration> listLaunchConfiguration(Map<String, Object> metadata) throws Exception {
        return null;
    }

    /**
     * Returns the same fixed catalogue of five size entries on every call, without contacting
     * vCenter. getComputeNode always reports the first entry's ID, t1.micro, as a VM's hardware.
     */
    @Override
    public List<Hardware> listHardware(Map<String, Object> metadata) throws Exception {
        List<Hardware> hardwareDTOs = new ArrayList();
        hardwareDTOs.add(new Hardware("t1.micro", "t1.micro", 0L, 1, 1, 0.5D, "vSphere", "vSphere Hardware"));
        hardwareDTOs.add(new Hardware("m1.small", "m1.small", 160L, 1, 1, 2.0D, "vSphere", "vSphere Hardware"));
        hardwareDTOs.add(new Hardware("m1.medium", "m1.medium", 410L, 1, 2, 4.0D, "vSphere", "vSphere Hardware"));
        hardwareDTOs.add(new Hardware("m1.large", "m1.large", 840L, 1, 4, 8.0D, "vSphere", "vSphere Hardware"));
        hardwareDTOs.add(new Hardware("m1.xlarge", "m1.xlarge", 1680L, 1, 8, 16.0D, "vSphere", "vSphere Hardware"));
        if (fLogger.isInfoEnabled()) {
            fLogger.info("Discovery Found '" + hardwareDTOs.size() + "' hardware types");
        }
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("Discovery Found hardware types '" + hardwareDTOs + "'");
        }
        return hardwareDTOs;
    }

    /**
     * Lists the templates in the configured datacenter as Image objects. All VMs are fetched in
     * one property-collector call limited to getTemplateProperties. Only rows whose
     * summary.config.template is true are mapped through getImage. A missing datacenter gives an
     * empty list.
     */
    @Override
    public List<Image> listImages(Map<String, Object> metadata) throws Exception {
        ServiceInstance serviceInstance = null;
        List<Image> images = new ArrayList();

        try {
            serviceInstance = this.login();
            if (serviceInstance != null) {
                Datacenter datacenter = (Datacenter) (new InventoryNavigator(serviceInstance.getRootFolder())).searchManagedEntity("Datacenter", this.fLocationId);
                if (datacenter != null) {
                    ManagedEntity[] entities = (new InventoryNavigator(datacenter)).searchManagedEntities("VirtualMachine");
                    Hashtable<Object, Object>[] vmProperties = PropertyCollectorUtil.retrieveProperties((ManagedObject[]) entities, "VirtualMachine", this.getTemplateProperties());
                    if (vmProperties != null) {
                        for (Hashtable<Object, Object> vm : vmProperties) {
                            if ((Boolean) vm.get("summary.config.template")) {
                                Image image = this.getImage(vm);
                                image.setLocation(this.fLocationId);
                                images.add(image);
                            }
                        }
                    }
                }
            }
        } finally {
            this.logout(serviceInstance);
        }

        return images;
    }

    /**
     * Maps one property row to an Image, using the VM name as both image name and image ID so
     * createNode can find the template by that ID. The guest ID decides OS family and
     * architecture: "windows9_64Guest" gives WINDOWS and x86_64, "ubuntuGuest" gives UBUNTU and
     * x86, and an unmatched ID such as "rhel7_64Guest" gives an empty family with x86_64.
     */
    private Image getImage(Hashtable<Object, Object> properties) throws Exception {
        Image image = new Image();

        for (Object property : properties.keySet()) {
            if ("summary.config.name".equalsIgnoreCase((String) property)) {
                image.setImageName((String) properties.get(property));
                image.setImageId((String) properties.get(property));
            } else if ("summary.config.memorySizeMB".equalsIgnoreCase((String) property)) {
                image.setMemorySize(properties.get(property).toString());
            } else if ("summary.config.numCpu".equalsIgnoreCase((String) property)) {
                image.setCpuCount(((Integer) properties.get(property)).intValue());
            } else if ("summary.config.numEthernetCards".equalsIgnoreCase((String) property)) {
                image.setNicCount(((Integer) properties.get(property)).intValue());
            } else if ("summary.config.guestFullName".equalsIgnoreCase((String) property)) {
                image.setPlatform(properties.get(property).toString());
            } else if ("summary.config.guestId".equalsIgnoreCase((String) property)) {
                String osFamily = "";
                String osArch = "x86";
                String templateValue = properties.get(property).toString();
                // Windows is tested before Ubuntu and CentOS, so an ID containing several of these
                // words takes the first match.
                if (StringUtils.containsIgnoreCase(templateValue, "windows")) {
                    osFamily = "WINDOWS";
                } else if (StringUtils.containsIgnoreCase(templateValue, "ubuntu")) {
                    osFamily = "UBUNTU";
                } else if (StringUtils.containsIgnoreCase(templateValue, "centos")) {
                    osFamily = "CENTOS";
                }
                // Architecture is checked separately from family, so it is set even when the
                // family stays empty.
                if (StringUtils.containsIgnoreCase(templateValue, "64Guest")) {
                    osArch = "x86_64";
                }
                image.setOsFamily(osFamily);
                image.setArchitecture(osArch);
            }
        }

        image.setImageType("MACHINE");
        image.setImageState("AVAILABLE");
        image.setCloudType("vSphere");
        image.setProductType("vSphere Compute");
        return image;
    }

    /**
     * Property paths fetched for templates. Every entry except summary.config.template needs a
     * matching branch in getImage; listImages reads the template flag itself.
     */
    private String[] getTemplateProperties() {
        List<String> templateProperties = new ArrayList(6);
        templateProperties.add("summary.config.name");
        templateProperties.add("summary.config.template");
        templateProperties.add("summary.config.guestId");
        templateProperties.add("summary.config.guestFullName");
        templateProperties.add("summary.config.numEthernetCards");
        templateProperties.add("summary.config.memorySizeMB");
        templateProperties.add("summary.config.numCpu");
        return templateProperties.toArray(new String[templateProperties.size()]);
    }

    /**
     * Returns the pool named by resourcePoolId, treated as a managed-object ID, when one is given;
     * otherwise it returns the named cluster's root pool. The cluster must exist only in the
     * second case.
     */
    private ResourcePool getResourcePool(ServiceInstance serviceInstance, Datacenter datacenter, String clusterName, String resourcePoolId) throws Exception {
        ClusterComputeResource clusterPool = (ClusterComputeResource) (new InventoryNavigator(datacenter)).searchManagedEntity("ClusterComputeResource", clusterName);
        ResourcePool existingPool = null;
        if (StringUtils.isNotBlank(resourcePoolId)) {
            ManagedObjectReference resourcePoolMor = MorUtil.createMOR("ResourcePool", resourcePoolId);
            existingPool = (ResourcePool) MorUtil.createExactManagedObject(serviceInstance.getServerConnection(), resourcePoolMor);
        } else {
            if (clusterPool == null) {
                throw new Exception("Could not find cluster " + clusterName);
            }
            existingPool = clusterPool.getResourcePool();
        }
        return existingPool;
    }

    /**
     * Opens a new vCenter session from the stored URL and credentials on every call. A blank URL
     * or user name fails before any network call. An InvalidLogin is reported as "Invalid Login"
     * and any other failure with a generic message, both as RuntimeException.
     */
    private ServiceInstance login() throws Exception {
        if (StringUtils.isBlank(this.fUrl)) {
            throw new RuntimeException("vCenter URL was not provided. Cannot proceed");
        } else if (StringUtils.isBlank(this.fUserName)) {
            throw new RuntimeException("vCenter username was not provided. Cannot proceed");
        } else {
            try {
                return new ServiceInstance(new URL(this.fUrl), this.fUserName, this.fPassword, false);
            } catch (Exception e) {
                String errorCause = "Could not login on vmware instance";
                if (e instanceof InvalidLogin) {
                    errorCause = "Invalid Login";
                }
                fLogger.error("Could not login on vmware instance. Error Details - " + errorCause);
                throw new RuntimeException(errorCause, e.getCause());
            }
        }
    }

    /**
     * Accepts null so finally blocks can call it even when login() threw before a session existed.
     */
    private void logout(ServiceInstance serviceInstance) {
        if (serviceInstance != null) {
            serviceInstance.getServerConnection().logout();
        }

    }

    // Walks up the inventory tree until the owning datacenter is reached
    private String findDatacenter(VirtualMachine virtualMachine) throws Exception {
        // The loop only ends on reaching a Datacenter ancestor, so the VM must have one. For a VM
        // in folder "apps" under datacenter "DC1", it steps up through the folders and returns
        // "DC1".
        Object o = virtualMachine;
        boolean foundLocation = false;
        ManagedEntity parentEntity;
        do {
            parentEntity = ((ManagedEntity) o).getParent();
            o = parentEntity;
            if (parentEntity instanceof Datacenter) {
                foundLocation = true;
            }
        } while (!foundLocation);

        return parentEntity.getName();
    }

    /**
     * Builds a CloudCompute from a live VM, with the UUID as node ID, cluster or host as resident,
     * datacenter as location, plus hardware, NICs, volumes and IP sets. ipConfig may be a bare
     * address or a "key=value;..." list, from which IPAddress is taken. With skipIPRead the IP
     * sets hold just that address. Otherwise, with tools, they hold the guest's primary address
     * found by VM name; without tools they are left unset.
     */
    private CloudCompute getComputeNode(VirtualMachine virtualMachine, boolean skipIPRead, boolean toolsAvailable, String ipConfig) throws Exception {
        String ipAddress = ipConfig;
        if (StringUtils.contains(ipConfig, ";")) {
            Map<String, String> ipDetails = Splitter.on(";").omitEmptyStrings().withKeyValueSeparator("=").split(ipConfig);
            ipAddress = ipDetails.get("IPAddress");
        }
        String datacenterName = this.findDatacenter(virtualMachine);
        int processorCount = 1;
        // The fallback of one CPU and 1024 MB is kept when the hardware config cannot be read.
        int ram = 1024;
        try {
            VirtualHardware hardware = virtualMachine.getConfig().getHardware();
            processorCount = hardware.getNumCPU();
            ram = hardware.getMemoryMB();
        } catch (Exception e) {
            fLogger.warn("Could not get hardware configuration for node '" + virtualMachine.getName() + "'. Defaulting to safe values");
        }

        String residentOn = this.findResidentOn(virtualMachine);
        String vmState = "RUNNING";
        // Without tools the state is always RUNNING. With tools it is the guest state upper-cased,
        // so "running" becomes "RUNNING" and "notRunning" becomes "NOTRUNNING".
        if (toolsAvailable) {
            vmState = virtualMachine.getGuest().getGuestState().toUpperCase();
        }

        // The hardware ID is always "t1.micro", and the resident name fills both host fields.
        CloudCompute computeNode = new CloudCompute(virtualMachine.getConfig().getUuid(), virtualMachine.getName(), null, null, vmState, null, residentOn, residentOn, null, "t1.micro", String.valueOf(ram), String.valueOf(processorCount), null);
        if (virtualMachine.getParent() instanceof Folder) {
            computeNode.setNodeGroup(virtualMachine.getParent().getName());
        }

        computeNode.setObjectId(virtualMachine.getMOR().get_value());
        computeNode.setLocation(datacenterName);
        if (toolsAvailable) {
            computeNode.setOsName(virtualMachine.getGuest().getGuestFullName());
            computeNode.setOsVersion(virtualMachine.getGuest().getGuestId());
        }

        // NIC details are gathered after the location is set, because the interface ID built from
        // them reads the node's location. The same NIC list fills both the private and public
        // address lists.
        List<KeyValue> nicInfo = this.fetchNicInfo(virtualMachine, computeNode);
        this.populateNetworkInterfaceObject(nicInfo, ipAddress, computeNode);
        computeNode.setPrivateAddresses(nicInfo);
        computeNode.setPublicAddresses(nicInfo);
        computeNode.setToolsAvailable(toolsAvailable);
        // ImmutableSet.of rejects null, so callers passing skipIPRead need a non-null address. In
        // DHCP Reserved mode createNode passes ipConfig itself.
        if (skipIPRead) {
            computeNode.setPrivateIps(ImmutableSet.of(ipAddress));
            computeNode.setPublicIps(ImmutableSet.of(ipAddress));
        } else if (toolsAvailable) {
            computeNode.setPrivateIps(this.getAllAddresses(virtualMachine.getServerConnection().getServiceInstance(), virtualMachine.getName()));
            computeNode.setPublicIps(this.getAllAddresses(virtualMachine.getServerConnection().getServiceInstance(), virtualMachine.getName()));
        }

        // Volumes come from the device list, the same source destroyNode uses to find the boot
        // disk path.
        VirtualDevice[] virtualDevices = (VirtualDevice[]) virtualMachine.getPropertyByPath("config.hardware.device");
        computeNode.setVolumes(this.getVMAssociatedDisk(virtualDevices));
        return computeNode;
    }

    /**
     * Builds a single interface named "<location>/<nodeId>-eth0", for example "DC1/<uuid>-eth0".
     * Its private and public lists both hold every NIC address from nicInfo, and its network ID is
     * the first NIC's network. When nicInfo is empty, both lists hold just the given address,
     * which may itself be null or empty.
     */
    private void populateNetworkInterfaceObject(List<KeyValue> nicInfo, String ipAddress, CloudCompute computeNode) {
        List<NetworkInterface> networkInterfaces = new ArrayList();
        List<String> privateIPs = new ArrayList();
        List<String> publicIPs = new ArrayList();
        nicInfo.forEach((keyValue) -> {
            privateIPs.add(keyValue.getValue());
        });
        nicInfo.forEach((keyValue) -> {
            publicIPs.add(keyValue.getValue());
        });
        NetworkInterface networkInterface = new NetworkInterface();
        if (nicInfo.size() > 0) {
            networkInterface.setNetworkId(nicInfo.get(0).getDescription());
        }

        if (privateIPs.size() > 0) {
            networkInterface.setPrivateIPAddresses(privateIPs);
        } else {
            privateIPs.add(ipAddress);
            networkInterface.setPrivateIPAddresses(privateIPs);
        }

        if (publicIPs.size() > 0) {
            networkInterface.setPublicIPAddresses(publicIPs);
        } else {
            publicIPs.add(ipAddress);
            networkInterface.setPublicIPAddresses(publicIPs);
        }

        networkInterface.setNetworkInterfaceId(computeNode.getLocation() + "/" + computeNode.getNodeId() + "-eth0");
        networkInterfaces.add(networkInterface);
        computeNode.setNetworkInterfaces(networkInterfaces);
    }

    /**
     * Reports the cluster name when the VM's host sits in a cluster, and the host name otherwise.
     * Any failure yields an empty string instead of an error.
     */
    private String findResidentOn(VirtualMachine virtualMachine) {
        String residentOn = "";
        try {
            ManagedObjectReference hostReference = virtualMachine.getRuntime().getHost();
            HostSystem hostEntity = (HostSystem) MorUtil.createExactManagedEntity(virtualMachine.getServerConnection(), hostReference);
            if (hostEntity.getParent() instanceof ClusterComputeResource) {
                residentOn = hostEntity.getParent().getName();
            } else {
                residentOn = hostEntity.getName();
            }
        } catch (Exception e) {
        }

        return residentOn;
    }

    /**
     * Collects one KeyValue per guest NIC that has an address: key is the MAC, value the first
     * address, description the network name. A first address containing ":" is skipped, so a NIC
     * whose first address is IPv6 is left out even if it also holds an IPv4 address. Without tools
     * or guest network info the list is empty.
     */
    private List<KeyValue> fetchNicInfo(VirtualMachine virtualMachine, CloudCompute cloudCompute) {
        List<KeyValue> nicInfo = new ArrayList();
        if (virtualMachine.getConfig().getTools() != null && virtualMachine.getConfig().getTools().getToolsVersion().intValue() > 0) {
            if (virtualMachine.getGuest().getNet() != null) {
                for (GuestNicInfo guestNicInfo : virtualMachine.getGuest().getNet()) {
                    KeyValue nic = new KeyValue();
                    if (guestNicInfo.getIpAddress() != null && guestNicInfo.getIpAddress().length > 0) {
                        String ipaddr = guestNicInfo.getIpAddress()[0];
                        // IPv6 addresses are skipped
                        if (!StringUtils.contains(ipaddr, ":")) {
                            nic.setValue(guestNicInfo.getIpAddress()[0]);
                            nic.setKey(guestNicInfo.getMacAddress());
                            nic.setDescription(guestNicInfo.getNetwork());
                            nicInfo.add(nic);
                            if (fLogger.isDebugEnabled()) {
                                fLogger.debug("VMware tools installed. Found network interface details :'" + nicInfo + "'");
                            }
                        }
                    }
                }
            } else if (fLogger.isDebugEnabled()) {
                fLogger.debug("VMware tools not installed. Couldn't find network interface details.");
            }
        } else if (fLogger.isDebugEnabled()) {
            fLogger.debug("VMware tools not installed. Couldn't find network interface details.");
        }

        return nicInfo;
    }

    /**
     * Looks the VM up by name across the whole inventory, so with duplicate names the first match
     * is used. Returns at most one address, the guest's primary one; a blank address gives an
     * empty set.
     */
    private Set<String> getAllAddresses(ServiceInstance serviceInstance, String instanceName) throws Exception {
        VirtualMachine virtualMachine = (VirtualMachine) (new InventoryNavigator(serviceInstance.getRootFolder())).searchManagedEntity("VirtualMachine", instanceName);
        Set<String> allAddresses = new HashSet();
        if (virtualMachine.getGuest() != null && StringUtils.isNotBlank(virtualMachine.getGuest().getIpAddress())) {
            allAddresses.add(virtualMachine.getGuest().getIpAddress());
        }

        return allAddresses;
    }

    /**
     * Returns the greatest element under the given ordering. With the capacity ordering from
     * createNode, that is the largest datastore.
     */
    private Datastore getDatastoreByPolicy(Set<Datastore> availableDatastores, Ordering<Datastore> policy) {
        return policy.max(availableDatastores);
    }

    /**
     * Builds the clone spec: a relocate spec for the chosen strategy, power-on and template flags
     * off, and an optional customization spec. Linked clones get new child disk backings in the
     * resource pool with no target datastore. Full clones get the target datastore and pool. Any
     * other strategy throws.
     */
    private VirtualMachineCloneSpec createCloneSpec(ServiceInstance serviceInstance, String cloningStrategy, VirtualMachine master, ResourcePool resourcePool, Datastore datastore, String customizationSpecName, String ipDetails) throws Exception {
        VirtualMachineRelocateSpec relocateSpec = new VirtualMachineRelocateSpec();
        if (StringUtils.equals(cloningStrategy, "linked")) {
            // Independent disks cannot be child disks, so they are moved onto the template's first datastore
            ArrayList<Integer> diskKeys = getIndependentVirtualDiskKeys(master);
            // Each independent disk gets its own locator on the template's first datastore, with
            // moveAllDiskBackingsAndDisallowSharing. The spec-level move type stays
            // createNewChildDiskBacking for the other disks. Two independent disks give a
            // two-element locator array.
            if (diskKeys.size() > 0) {
                Datastore[] stores = master.getDatastores();
                VirtualMachineRelocateSpecDiskLocator[] diskLocator = new VirtualMachineRelocateSpecDiskLocator[diskKeys.size()];
                int count = 0;

                for (Integer key : diskKeys) {
                    diskLocator[count] = new VirtualMachineRelocateSpecDiskLocator();
                    diskLocator[count].setDatastore(stores[0].getMOR());
                    diskLocator[count].setDiskMoveType(VirtualMachineRelocateDiskMoveOptions.moveAllDiskBackingsAndDisallowSharing.toString());
                    diskLocator[count].setDiskId(key.intValue());
                    count++;
                }

                relocateSpec.setDiskMoveType(VirtualMachineRelocateDiskMoveOptions.createNewChildDiskBacking.toString());
                relocateSpec.setDisk(diskLocator);
            } else {
                relocateSpec.setDiskMoveType(VirtualMachineRelocateDiskMoveOptions.createNewChildDiskBacking.toString());
            }

            relocateSpec.setPool(resourcePool.getMOR());
        } else {
            if (!StringUtils.equals(cloningStrategy, "full")) {
                throw new Exception(String.format("Cloning strategy %s not supported", cloningStrategy));
            }

            relocateSpec.setDatastore(datastore.getMOR());
            relocateSpec.setPool(resourcePool.getMOR());
        }

        // Only config.guestId is used. The match is case-sensitive on the lower-case word
        // "windows", as in "windows9_64Guest".
        Hashtable<Object, Object> vmProperties = master.getPropertiesByPaths(this.getGuestFamilyProperties());
        String vmGuestFamily = String.valueOf(vmProperties.get("config.guestId"));
        boolean isWindows = false;
        if (vmGuestFamily != null && vmGuestFamily.contains("windows")) {
            isWindows = true;
        }

        VirtualMachineCloneSpec cloneSpec = new VirtualMachineCloneSpec();
        cloneSpec.setPowerOn(false);
        cloneSpec.setTemplate(false);
        // A named spec must exist; otherwise getNamedCustomizationSpec throws and the clone is
        // never started.
        if (StringUtils.isNotBlank(customizationSpecName)) {
            CustomizationSpecItem customizationSpecItem = this.getNamedCustomizationSpec(serviceInstance, customizationSpecName);
            if (customizationSpecItem != null) {
                CustomizationSpec customizationSpec = customizationSpecItem.getSpec();
                if (fLogger.isDebugEnabled()) {
                    fLogger.debug("Found customizationSpec '" + customizationSpecName + "'");
                }

                if (isWindows && StringUtils.isNotBlank(ipDetails)) {
                    Map<String, String> ipConfig = Splitter.on(";").omitEmptyStrings().withKeyValueSeparator("=").split(ipDetails);
                    CustomizationAdapterMapping adapterMapping = new CustomizationAdapterMapping();
                    CustomizationIPSettings adapter = new CustomizationIPSettings();
                    CustomizationFixedIp fixedIp = new CustomizationFixedIp();
                    String[] dnsServers = new String[]{ipConfig.get("DNS1"), ipConfig.get("DNS2")};
                    String[] gateway = new String[]{ipConfig.get("Gateway")};
                    adapter.setDnsServerList(dnsServers);
                    adapter.setGateway(gateway);
                    fixedIp.setIpAddress(ipConfig.get("IPAddress"));
                    adapter.setIp(fixedIp);
                    adapter.setSubnetMask(ipConfig.get("Netmask"));
                    adapterMapping.setAdapter(adapter);
                    CustomizationAdapterMapping[] nicSettingMap = new CustomizationAdapterMapping[]{adapterMapping};
                    customizationSpec.setNicSettingMap(nicSettingMap);
                }
                cloneSpec.setCustomization(customizationSpec);
            }
        }
        cloneSpec.setLocation(relocateSpec);
        return cloneSpec;
    }

    /**
     * Checks that the spec exists before fetching it. A missing spec or a lookup failure is
     * wrapped in a RuntimeException naming the spec.
     */
    private CustomizationSpecItem getNamedCustomizationSpec(ServiceInstance serviceInstance, String customizationSpecName) {
        CustomizationSpecItem customizationSpecItem = null;
        CustomizationSpecManager customizationSpecManager = serviceInstance.getCustomizationSpecManager();

        try {
            if (!customizationSpecManager.doesCustomizationSpecExist(customizationSpecName)) {
                throw new Exception("Could not find customization specification : " + customizationSpecName);
            }

            customizationSpecItem = customizationSpecManager.getCustomizationSpec(customizationSpecName);
        } catch (Exception failedSpecLocation) {
            fLogger.warn("Could not locate specified customization spec '" + failedSpecLocation + "'");
            throw new RuntimeException("Could not locate specified customization spec '" + customizationSpecName + "'", failedSpecLocation);
        }

        return customizationSpecItem;
    }

    /**
     * Three guest property paths, read in one call by createCloneSpec, which only looks at
     * config.guestId.
     */
    private String[] getGuestFamilyProperties() {
        List<String> vmProperties = new ArrayList(1);
        vmProperties.add("config.guestFullName");
        vmProperties.add("config.guestId");
        vmProperties.add("guest.guestFamily");
        return vmProperties.toArray(new String[1]);
    }

    /**
     * Runs the clone task, then prepares the new VM. It fixes the first NIC, powers on and, when
     * tools are present, customizes the guest through GuestOpsManager before waiting for an
     * address. Windows guests with a customization spec first wait for sysprep. Linux guests get
     * udev cleanup for linked clones, a static IP, the host name and the post-init script, run as
     * root. Windows guests without a spec get IP and host-name scripts, and any post-init script.
     * Errors inside the customization try block are only logged.
     */
    private VirtualMachine createClone(ServiceInstance serviceInstance, String instanceName, String folderName, VirtualMachine master, VirtualMachineCloneSpec cloneSpec, String annotationDetails, String cloningStrategy, Map<String, Object> metadata, Folder clonedLocation) throws Exception {
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("Creating vm '" + instanceName + "' in folder '" + folderName + "'");
        }

        // The tools upgrade policy and the annotation are set on the spec's config, so an empty
        // config is created when the spec carries none.
        if (cloneSpec.getConfig() == null) {
            cloneSpec.setConfig(new VirtualMachineConfigSpec());
        }

        if (cloneSpec.getConfig().getTools() != null) {
            cloneSpec.getConfig().getTools().setToolsUpgradePolicy("upgradeAtPowerCycle");
        } else {
            ToolsConfigInfo toolsConfigInfo = new ToolsConfigInfo();
            toolsConfigInfo.setToolsUpgradePolicy("upgradeAtPowerCycle");
            cloneSpec.getConfig().setTools(toolsConfigInfo);
        }

        String macAddress = (String) metadata.get("MacAddress");
        String networkMorId = (String) metadata.get("Network");
        cloneSpec.getConfig().setAnnotation(annotationDetails);
        this.awaitComplete(master.cloneVM_Task(clonedLocation, instanceName, cloneSpec));
        VirtualMachine cloned = (VirtualMachine) (new InventoryNavigator(clonedLocation)).searchManagedEntity("VirtualMachine", instanceName);
        // The network edit happens while the clone is still powered off, before the power-on task.
        // Errors there propagate and abort createNode.
        this.configureNetworking(cloned, networkMorId, macAddress, serviceInstance, this.fLocationId);
        this.awaitComplete(cloned.powerOnVM_Task(null));
        boolean toolsAvailable = cloned.getConfig().getTools().getToolsVersion().intValue() > 0;
        String assignMode = HeaderUtil.getSafeValue(metadata, "IPAssignMode");
        if (toolsAvailable) {
            if (fLogger.isDebugEnabled()) {
                fLogger.debug("About to start post-cloning customizations for instance '" + instanceName + "'");
            }

            String userName = HeaderUtil.getSafeValue(metadata, "User");
            String password = HeaderUtil.getSafeValue(metadata, "Password");
            String postSysprepName = HeaderUtil.getSafeValue(metadata, "User");
            String customizationSpecName = HeaderUtil.getSafeValue(metadata, "CustomizationSpecName");
            String ipConfig = HeaderUtil.getSafeValue(metadata, "IPConfig");
            String postInitScript = HeaderUtil.getSafeValue(metadata, "PostInitScript");
            String updateHostNameStr = HeaderUtil.getSafeValue(metadata, "update_host_name");
            boolean updateHostName = StringUtils.equalsIgnoreCase(updateHostNameStr, "1");
            // Windows is detected here by a guest ID starting with "win", a looser test than the
            // one in createCloneSpec.
            boolean windowsFamily = StringUtils.startsWithIgnoreCase(cloned.getConfig().getGuestId(), "win");
            if (StringUtils.isNotBlank(customizationSpecName) && windowsFamily) {
                if (StringUtils.isNotBlank(userName)) {
                    if (fLogger.isDebugEnabled()) {
                        fLogger.debug("SysPrep '" + customizationSpecName + "' was requested for instance '" + instanceName + "'. Waiting for SysPrep to complete");
                    }

                    // Sysprep waiting uses the supplied guest credentials.
                    // waitForSysprepCompletion may switch to a VM-qualified login and returns that
                    // name, or null when no switch happened.
                    GuestOpsManager gom = this.getGuestOpsManager(serviceInstance, cloned, userName, password);
                    this.waitForGuestOperationsManagerInitComplete(gom, instanceName);

                    boolean containsSlash = StringUtils.indexOf(userName, "\\") != 0;

                    if (!containsSlash) {
                        postSysprepName = instanceName + "\\" + userName;
                    } else {
                        postSysprepName = userName;
                    }

                    postSysprepName = this.waitForSysprepCompletion(serviceInstance, gom, cloned, postSysprepName, password);
                } else {
                    fLogger.warn("SysPrep %s was requested for %s but a valid username/password was not specified. Will not be able to wait for sysprep to complete", new Object[]{metadata.get("CustomizationSpecName"), instanceName});
                }
            }

            try {
                if (StringUtils.isNotBlank(userName)) {
                    String scriptPath = "/tmp/setHostName.sh";
                    GuestOpsManager gom = this.getGuestOpsManager(serviceInstance, cloned, userName, password);
                    this.waitForGuestOperationsManagerInitComplete(gom, instanceName);
                    // In the Linux branch, udev cleanup runs only for linked clones, and the
                    // static IP script only when IPConfig is given and the mode is not DHCP
                    // Reserved. The post-init script sits inside the host-name branch, so it runs
                    // only when update_host_name is "1".
                    if (!windowsFamily) {
                        if (StringUtils.equals(cloningStrategy, "linked")) {
                            this.cleanUDevIfNeeded(gom, instanceName, password);
                        }

                        if (StringUtils.isNotBlank(ipConfig) && !StringUtils.equalsIgnoreCase(assignMode, "DHCP Reserved")) {
                            this.setNixIPAddress(instanceName, ipConfig, password, gom);
                        }

                        if (updateHostName) {
                            if (fLogger.isDebugEnabled()) {
                                fLogger.debug("Updating hostName to '" + instanceName + "'");
                            }

                            // The bundled script's #HOSTNAME# placeholder is replaced by the
                            // instance name before the script is uploaded and run through the root
                            // runner.
                            String scriptContent = IOUtils.resourceToString("com/draritra/cmp/connector/cloud/compute/setHostName.sh", StandardCharsets.UTF_8, vSphereComputeProvider.class.getClassLoader());
                            scriptContent = StringUtils.replace(scriptContent, "#HOSTNAME#", instanceName);
                            this.executeScriptAsRoot(gom, instanceName, password, scriptPath, scriptContent);
                            if (StringUtils.isNotBlank(postInitScript)) {
                                this.executeScriptAsRoot(gom, instanceName, password, scriptPath, postInitScript);
                            }
                        }
                    } else {
                        // The Windows static IP is pushed only when no customization spec is used,
                        // since a spec already carries the fixed IP set by createCloneSpec, and
                        // never in DHCP Reserved mode.
                        if (StringUtils.isNotBlank(ipConfig) && StringUtils.isBlank(customizationSpecName) && !StringUtils.equalsIgnoreCase(assignMode, "DHCP Reserved")) {
                            gom = this.getGuestOpsManager(serviceInstance, cloned, postSysprepName, password);
                            this.waitForGuestOperationsManagerInitComplete(gom, instanceName);
                            this.setWinIPAddress(ipConfig, gom, StringUtils.startsWithIgnoreCase(cloned.getConfig().getGuestId(), "windows8"));
                        }

                        if (updateHostName && StringUtils.isBlank(customizationSpecName)) {
                            if (fLogger.isDebugEnabled()) {
                                fLogger.debug("SysPrep was not specified. Updating hostName to '" + instanceName + "'");
                            }

                            // The Windows host-name script gets the host name, user name and
                            // password substituted into its placeholders.
                            scriptPath = "c:\\windows\\temp\\updateHostName.cmd";
                            String scriptContent = IOUtils.resourceToString("com/draritra/cmp/connector/cloud/compute/setHostName.cmd", StandardCharsets.UTF_8, vSphereComputeProvider.class.getClassLoader());
                            scriptContent = StringUtils.replace(scriptContent, "#HOSTNAME#", instanceName);
                            scriptContent = StringUtils.replace(scriptContent, "#UserName#", userName);
                            scriptContent = StringUtils.replace(scriptContent, "#Password#", password);
                            gom = this.getGuestOpsManager(serviceInstance, cloned, postSysprepName, password);
                            this.waitForGuestOperationsManagerInitComplete(gom, instanceName);
                            // The permission value is the octal string 0777 parsed in base 8,
                            // which gives 511.
                            gom.uploadFile(scriptContent, Integer.parseInt("0777", 8), scriptPath, true);
                            long pid = gom.executeScript(scriptPath, "", "c:\\windows\\temp\\");
                            if (fLogger.isDebugEnabled()) {
                                fLogger.debug("ran update script with pid '" + pid + "'");
                            }
                        }

                        if (StringUtils.isNotBlank(postInitScript)) {
                            // A script wrapped in <powershell>...</powershell> is written to a
                            // .ps1 file and started from a .cmd launcher, with output appended to
                            // postInitScript.out. Anything else has its <script> tags stripped and
                            // runs as a .cmd. "<powershell>Get-Date</powershell>" leaves just
                            // "Get-Date" in the .ps1.
                            boolean isPowerShell = StringUtils.startsWithIgnoreCase(postInitScript, "<powershell>") && StringUtils.endsWithIgnoreCase(postInitScript, "</powershell>");
                            gom = this.getGuestOpsManager(serviceInstance, cloned, postSysprepName, password);
                            this.waitForGuestOperationsManagerInitComplete(gom, instanceName);
                            String postInitScriptCmd = "c:\\windows\\temp\\postInitScript.cmd";

                            long pid;
                            if (!isPowerShell) {
                                postInitScript = StringUtils.replace(postInitScript, "<script>", "");
                                postInitScript = StringUtils.replace(postInitScript, "</script>", "");
                                gom.uploadFile(postInitScript, Integer.parseInt("0777", 8), postInitScriptCmd, true);
                                pid = gom.executeScript(postInitScriptCmd, "", "c:\\windows\\temp\\");
                            } else {
                                postInitScript = StringUtils.replace(postInitScript, "<powershell>", "");
                                postInitScript = StringUtils.replace(postInitScript, "</powershell>", "");
                                String executor = "c:\\windows\\syswow64\\windowspowershell\\v1.0\\powershell.exe -ExecutionPolicy ByPass -InputFormat none -NoProfile -NonInteractive -F c:\\windows\\temp\\postInitScript.ps1";
                                gom.uploadFile(postInitScript, Integer.parseInt("0777", 8), "c:\\windows\\temp\\postInitScript.ps1", true);
                                gom.uploadFile(executor, Integer.parseInt("0777", 8), postInitScriptCmd, true);
                                pid = gom.executeScript(postInitScriptCmd, ">> c:\\windows\\temp\\postInitScript.out", "c:\\windows\\temp");
                            }

                            if (fLogger.isDebugEnabled()) {
                                fLogger.debug("ran post init script with pid '" + pid + "'");
                            }
                        }
                    }

                    // Outside DHCP Reserved mode, tools are polled every 20 seconds, up to 50
                    // times (about 1000 seconds). With an IPAddress, polling continues until that
                    // exact address shows; without one, it starts after a 20-second pause and
                    // waits for any address. No IPConfig means no polling here, and neither loop
                    // fails on timeout.
                    if (!StringUtils.equalsIgnoreCase(assignMode, "DHCP Reserved")) {
                        int timeUnit = 20;
                        // Wait until VMware Tools reports the expected (or any) address
                        if (StringUtils.isNotBlank(ipConfig)) {
                            Map<String, String> ipDetails = Splitter.on(";").omitEmptyStrings().withKeyValueSeparator("=").split(ipConfig);
                            if (StringUtils.isNotBlank(ipDetails.get("IPAddress"))) {
                                int retries = 0;
                                boolean reportTrue = false;

                                do {
                                    Set<String> toolReporting = this.getAllAddresses(serviceInstance, instanceName);
                                    if (!toolReporting.contains(ipDetails.get("IPAddress"))) {
                                        Thread.sleep(TimeUnit.MILLISECONDS.convert(timeUnit, TimeUnit.SECONDS));
                                    } else {
                                        reportTrue = true;
                                    }

                                    ++retries;
                                } while (!reportTrue && retries < 50);
                            } else {
                                Thread.sleep(TimeUnit.MILLISECONDS.convert(timeUnit, TimeUnit.SECONDS));
                                int retries = 0;
                                boolean reportTrue = false;

                                do {
                                    Set<String> toolReporting = this.getAllAddresses(serviceInstance, instanceName);
                                    if (toolReporting.size() > 0) {
                                        reportTrue = true;
                                    } else {
                                        Thread.sleep(TimeUnit.MILLISECONDS.convert(timeUnit, TimeUnit.SECONDS));
                                    }

                                    ++retries;
                                } while (!reportTrue && retries < 50);
                            }
                        }

                        // Temporary scripts are removed in both modes. The readiness check
                        // afterwards only waits; it never fails.
                        this.cleanUpTempScripts(gom, windowsFamily);
                        this.waitForGuestOperationsManagerInitComplete(gom, instanceName);
                    } else {
                        this.cleanUpTempScripts(gom, windowsFamily);
                    }
                } else {
                    fLogger.warn("Cannot customize hostname without a valid username");
                }
            } catch (Exception e) {
                fLogger.warn("Could not customize host name for instance '" + instanceName + "'. Error Details -" + e);
            }
        }

        // A readable config marks success. With tools and outside DHCP Reserved mode, the address
        // is polled once more by UUID, for up to about 250 seconds.
        if (cloned.getConfig() != null) {
            if (toolsAvailable && !StringUtils.equalsIgnoreCase(assignMode, "DHCP Reserved")) {
                this.waitForAddress(serviceInstance, cloned.getConfig().getUuid());
            }

            return cloned;
        } else {
            throw new RuntimeException("The cloning was not successful for instance : " + instanceName);
        }
    }

    /**
     * Polls a Windows guest until sysprep is done. Each round uploads and runs the bundled wait
     * script, sleeps 5 seconds and reads sysprepOutput.txt, finishing when the file contains
     * IMAGE_STATE_COMPLETE. Unfinished rounds then sleep 60 seconds, for at most 30 rounds, or
     * roughly 32 minutes; timing out is not an error. An InvalidGuestLogin switches to a
     * VM-qualified user name, which is returned; otherwise null is returned.
     */
    private String waitForSysprepCompletion(ServiceInstance serviceInstance, GuestOpsManager gom, VirtualMachine virtualMachine, String userId, String password) throws Exception {
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("About to check sysprep completion for VM '" + virtualMachine.getName() + "'");
        }

        String targetPath = "c:\\windows\\temp\\waitForSysPrep.cmd";
        String sysPrepOutputPath = "c:\\windows\\temp\\sysprepOutput.txt";
        String updatedUserName = null;
        boolean sysprepReady = false;
        int retries = 0;
        String waitForSysprepScript = IOUtils.resourceToString("com/draritra/cmp/connector/cloud/compute/waitForSysprepCompletion.cmd", StandardCharsets.UTF_8, vSphereComputeProvider.class.getClassLoader());

        do {
            try {
                gom.uploadFile(waitForSysprepScript, Integer.parseInt("0777", 8), targetPath, true);
                gom.executeScript(targetPath, "", "c:\\windows\\temp\\");
                Thread.sleep(TimeUnit.MILLISECONDS.convert(5L, TimeUnit.SECONDS));
                String fileContents = gom.getFileContents(sysPrepOutputPath);
                sysprepReady = StringUtils.contains(fileContents, "IMAGE_STATE_COMPLETE");
                if (!sysprepReady && fLogger.isDebugEnabled()) {
                    fLogger.debug("SysPrep in progress for VM '" + virtualMachine.getName() + "'...");
                }
            } catch (InvalidGuestLogin invalidGuestLogin) {
                // On a rejected login, the user is requalified with the VM name and a fresh
                // GuestOpsManager is used for the next round.
                updatedUserName = this.getProperLoginName(userId, virtualMachine.getName());
                gom = this.getGuestOpsManager(serviceInstance, virtualMachine, updatedUserName, password);
            } catch (Exception e) {
                fLogger.warn("SysPrep in progress. Error ..." + e);
            }

            ++retries;
            if (!sysprepReady) {
                Thread.sleep(TimeUnit.MILLISECONDS.convert(60L, TimeUnit.SECONDS));
            }
        } while (!sysprepReady && retries < 30);

        // Only the wait script is deleted here; the output file is left in place.
        gom.deleteFileSilently(targetPath);
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("SysPrep completed on VM '" + virtualMachine.getName() + "'");
        }

        return updatedUserName;
    }

    // Qualifies the user with the VM name, replacing any existing domain prefix
    private String getProperLoginName(String userId, String vmName) {
        // For "DOMAIN\admin" and VM "web01" the result is "web01\admin", and a bare "admin" gives
        // the same. Only the second backslash-separated segment of the user ID is kept.
        String updatedUserName;
        if (StringUtils.contains(userId, "\\")) {
            String[] userIdSplit = StringUtils.split(userId, "\\");
            updatedUserName = vmName + "\\" + userIdSplit[1];
        } else {
            updatedUserName = vmName + "\\" + userId;
        }

        return updatedUserName;
    }


    /**
     * Waits for a vCenter task and throws a RuntimeException carrying the task's error message
     * unless the task ends in success. A failed wait is retried once. If that also fails, the
     * method sleeps 10 seconds and, with no status, throws from the success check. A null task
     * only causes a 100-second sleep. The method returns true whenever it returns.
     */
    private boolean awaitComplete(Task task) throws RemoteException, InterruptedException, RuntimeException {
        String taskStatus = null;
        if (task != null) {
            try {
                taskStatus = task.waitForTask();
            } catch (Exception npe) {
                try {
                    taskStatus = task.waitForTask();
                } catch (Exception e) {
                    Thread.sleep(TimeUnit.MILLISECONDS.convert(10L, TimeUnit.SECONDS));
                }
            }

            if (!StringUtils.equalsIgnoreCase(taskStatus, "success")) {
                String message = task.getTaskInfo().getError().getLocalizedMessage();
                if (fLogger.isDebugEnabled()) {
                    fLogger.debug(message);
                }

                throw new RuntimeException(message);
            }
        } else {
            Thread.sleep(TimeUnit.MILLISECONDS.convert(100L, TimeUnit.SECONDS));
        }

        return true;
    }

    /**
     * Polls up to 50 times, sleeping 5 seconds before each lookup, so it gives up after about 250
     * seconds. The VM is fetched again by UUID each round so its guest info is current. Returns
     * the last value seen, which may be empty or null.
     */
    private String waitForAddress(ServiceInstance serviceInstance, String nodeId) throws Exception {
        int retries = 0;
        String validIpAddress;
        do {
            Thread.sleep(TimeUnit.MILLISECONDS.convert(5L, TimeUnit.SECONDS));
            VirtualMachine virtualMachine = (VirtualMachine) serviceInstance.getSearchIndex().findByUuid(null, nodeId, true);
            validIpAddress = this.findIpAddress(virtualMachine);
            if (fLogger.isInfoEnabled()) {
                fLogger.info("Found Client IPAddress '%s' for the VM '%s'", new Object[]{validIpAddress, virtualMachine.getName()});
            }
            ++retries;
        } while (StringUtils.isBlank(validIpAddress) && retries < 50);

        return validIpAddress;
    }

    /**
     * Returns null without tools. Otherwise it returns the guest's primary address, falling back
     * to the first address of the first NIC; unlike fetchNicInfo, it does not skip IPv6 values. An
     * empty string means tools are running but report no address.
     */
    private String findIpAddress(VirtualMachine virtualMachine) {
        String clientIpAddress = null;
        if (virtualMachine.getConfig().getTools() != null && virtualMachine.getConfig().getTools().getToolsVersion().intValue() > 0) {
            clientIpAddress = Strings.nullToEmpty(virtualMachine.getGuest().getIpAddress());
            if (StringUtils.isBlank(clientIpAddress) && virtualMachine.getGuest().getNet() != null && virtualMachine.getGuest().getNet().length > 0 && virtualMachine.getGuest().getNet()[0].getIpAddress() != null && virtualMachine.getGuest().getNet()[0].getIpAddress().length > 0) {
                clientIpAddress = Strings.nullToEmpty(virtualMachine.getGuest().getNet()[0].getIpAddress()[0]);
            }
        }

        return clientIpAddress;
    }

    /**
     * Retries construction every 20 seconds, with no upper limit, until a GuestOpsManager is
     * obtained.
     */
    private GuestOpsManager getGuestOpsManager(ServiceInstance serviceInstance, VirtualMachine virtualMachine, String userId, String password) throws Exception {
        GuestOpsManager gom = null;
        do {
            try {
                gom = new GuestOpsManager(serviceInstance, virtualMachine, userId, password);
            } catch (Exception e) {
                fLogger.warn("Waiting to obtain GuestOpsManager");
            }

            if (gom == null) {
                Thread.sleep(TimeUnit.MILLISECONDS.convert(20L, TimeUnit.SECONDS));
            }
        } while (gom == null);

        return gom;
    }

    /**
     * Calls checkGomInit until it succeeds, waiting 20 seconds after each of up to 50 failures
     * (about 1000 seconds). It returns normally even when the guest never becomes ready.
     */
    private void waitForGuestOperationsManagerInitComplete(GuestOpsManager gom, String name) throws Exception {
        boolean gomReady = false;
        int retries = 0;
        do {
            try {
                gom.checkGomInit();
                gomReady = true;
                if (fLogger.isInfoEnabled()) {
                    fLogger.info("VM '" + name + "' is now ready. Guest Operations are available.");
                }
            } catch (Exception e) {
                fLogger.warn("VM '" + name + "' is not yet ready. Reason -" + e);
                ++retries;
                Thread.sleep(TimeUnit.MILLISECONDS.convert(20L, TimeUnit.SECONDS));
            }
        } while (!gomReady && retries < 50);
    }

    /**
     * Runs the bundled udev cleanup script as root and then pauses 5 seconds. createClone calls it
     * only for linked clones on non-Windows guests.
     */
    private void cleanUDevIfNeeded(GuestOpsManager gom, String vmName, String password) throws Exception {
        String cleanUdev = "/tmp/cleanUdev.sh";
        String scriptContent = IOUtils.resourceToString("com/draritra/cmp/connector/cloud/compute/cleanUdev.sh", StandardCharsets.UTF_8, vSphereComputeProvider.class.getClassLoader());
        long pid = this.executeScriptAsRoot(gom, vmName, password, cleanUdev, scriptContent);
        Thread.sleep(TimeUnit.MILLISECONDS.convert(5L, TimeUnit.SECONDS));
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("ran udev cleaner script with pid '" + pid + "'");
        }

    }

    /**
     * Uploads the root-runner template with its #Password# and #ScriptPath# placeholders filled,
     * uploads the target script to scriptPath, then runs the runner from /tmp. Upload failures
     * propagate, but a failed run is only logged and returns pid 0.
     */
    private long executeScriptAsRoot(GuestOpsManager gom, String vmName, String password, String scriptPath, String scriptContent) throws Exception {
        long pid = 0L;
        String rootScriptRunner = "/tmp/runScriptAsRoot.sh";
        String runScriptAsRoot = IOUtils.resourceToString("com/draritra/cmp/connector/cloud/compute/runScriptAsRoot.sh", StandardCharsets.UTF_8, vSphereComputeProvider.class.getClassLoader());
        runScriptAsRoot = StringUtils.replace(runScriptAsRoot, "#Password#", password);
        runScriptAsRoot = StringUtils.replace(runScriptAsRoot, "#ScriptPath#", scriptPath);
        gom.uploadFile(runScriptAsRoot, Integer.parseInt("0777", 8), rootScriptRunner, false);
        gom.uploadFile(scriptContent, Integer.parseInt("0777", 8), scriptPath, false);

        try {
            pid = gom.executeScript(rootScriptRunner, "", "/tmp");
            if (fLogger.isDebugEnabled()) {
                fLogger.debug("ran script as root in node '" + vmName + "' with pid '" + pid + "'");
            }
        } catch (Exception e) {
            fLogger.warn("Could not run script on node '" + vmName + "'. Error Details - " + e);
        }

        return pid;
    }

    /**
     * Deletes a fixed set of temporary script paths for the given OS family. Each path matches one
     * written by createClone, waitForSysprepCompletion, setNixIPAddress, setWinIPAddress or
     * cleanUDevIfNeeded.
     */
    private void cleanUpTempScripts(GuestOpsManager gom, boolean isWindowsFamily) {
        if (isWindowsFamily) {
            gom.deleteFileSilently("c:\\windows\\temp\\waitForSysPrep.cmd");
            gom.deleteFileSilently("c:\\windows\\temp\\updateHostName.cmd");
            gom.deleteFileSilently("c:\\windows\\temp\\setStaticIP.cmd");
            gom.deleteFileSilently("c:\\windows\\temp\\postInitScript.ps1");
            gom.deleteFileSilently("c:\\windows\\temp\\postInitScript.cmd");
        } else {
            gom.deleteFileSilently("/tmp/cleanUdev.sh");
            gom.deleteFileSilently("/tmp/runScriptAsRoot.sh");
            gom.deleteFileSilently("/tmp/setHostName.sh");
            gom.deleteFileSilently("/tmp/setStaticIP.sh");
        }
    }

    /**
     * Fills the static IP template with host name, address, gateway, netmask and two DNS servers
     * from the "key=value;" config, runs it as root, then pauses 5 seconds. Nothing runs when
     * IPAddress is blank or the config itself holds IPAssignMode=DHCP Reserved.
     */
    private void setNixIPAddress(String name, String config, String password, GuestOpsManager gom) throws Exception {
        if (StringUtils.isNotBlank(config)) {
            Map<String, String> ipConfig = Splitter.on(";").omitEmptyStrings().withKeyValueSeparator("=").split(config);
            if (!StringUtils.equalsIgnoreCase(ipConfig.get("IPAssignMode"), "DHCP Reserved") && StringUtils.isNotBlank(ipConfig.get("IPAddress"))) {
                String scriptContent = IOUtils.resourceToString("com/draritra/cmp/connector/cloud/compute/setStaticIP.sh", StandardCharsets.UTF_8, vSphereComputeProvider.class.getClassLoader());
                String setStaticIp = "/tmp/setStaticIP.sh";
                scriptContent = StringUtils.replace(scriptContent, "#HOSTNAME#", name);
                scriptContent = StringUtils.replace(scriptContent, "#IPADDRESS#", ipConfig.get("IPAddress"));
                scriptContent = StringUtils.replace(scriptContent, "#GATEWAY#", ipConfig.get("Gateway"));
                scriptContent = StringUtils.replace(scriptContent, "#NETMASK#", ipConfig.get("Netmask"));
                scriptContent = StringUtils.replace(scriptContent, "#DNS_SERVER_1#", ipConfig.get("DNS1"));
                scriptContent = StringUtils.replace(scriptContent, "#DNS_SERVER_2#", ipConfig.get("DNS2"));
                long pid = this.executeScriptAsRoot(gom, name, password, setStaticIp, scriptContent);
                Thread.sleep(TimeUnit.MILLISECONDS.convert(5L, TimeUnit.SECONDS));
                if (fLogger.isDebugEnabled()) {
                    fLogger.debug("ran static IP script with pid '" + pid + "'");
                }
            }
        }

    }

    /**
     * Windows counterpart of setNixIPAddress, without the root runner. isWin12 selects the
     * alternate template, and createClone sets it for guest IDs starting with "windows8". Unlike
     * the Linux version, it does not require IPAddress.
     */
    private void setWinIPAddress(String config, GuestOpsManager gom, boolean isWin12) throws Exception {
        if (StringUtils.isNotBlank(config)) {
            Map<String, String> ipConfig = Splitter.on(";").omitEmptyStrings().withKeyValueSeparator("=").split(config);
            if (!StringUtils.equalsIgnoreCase(ipConfig.get("IPAssignMode"), "DHCP Reserved")) {
                String setStaticIp = "c:\\windows\\temp\\setStaticIP.cmd";
                String scriptContent;
                if (!isWin12) {
                    scriptContent = IOUtils.resourceToString("com/draritra/cmp/connector/cloud/compute/setStaticIP.cmd", StandardCharsets.UTF_8, vSphereComputeProvider.class.getClassLoader());
                } else {
                    scriptContent = IOUtils.resourceToString("com/draritra/cmp/connector/cloud/compute/setStaticIP-win12.cmd", StandardCharsets.UTF_8, vSphereComputeProvider.class.getClassLoader());
                }

                scriptContent = StringUtils.replace(scriptContent, "#IPADDRESS#", ipConfig.get("IPAddress"));
                scriptContent = StringUtils.replace(scriptContent, "#GATEWAY#", ipConfig.get("Gateway"));
                scriptContent = StringUtils.replace(scriptContent, "#NETMASK#", ipConfig.get("Netmask"));
                scriptContent = StringUtils.replace(scriptContent, "#DNS_SERVER_1#", ipConfig.get("DNS1"));
                scriptContent = StringUtils.replace(scriptContent, "#DNS_SERVER_2#", ipConfig.get("DNS2"));
                gom.uploadFile(scriptContent, Integer.parseInt("0777", 8), setStaticIp, true);
                long pid = gom.executeScript(setStaticIp, "", "c:\\windows\\temp\\");
                Thread.sleep(TimeUnit.MILLISECONDS.convert(5L, TimeUnit.SECONDS));
                if (fLogger.isDebugEnabled()) {
                    fLogger.debug("ran static IP script with pid '" + pid + "'");
                }
            }
        }

    }

    /**
     * Lists VMs for the explicit IDs or names parsed from ObjectID or, when ObjectID is blank,
     * host by host across the Location datacenter. The host walk fills one shared list and resets
     * every collected node's location to Location after each host. It pauses 10 seconds between
     * hosts when there are several, and logs and skips a host that fails. The logged counts are
     * cumulative.
     */
    @Override
    public List<CloudCompute> listNodes(Map<String, Object> metadata) throws Exception {
        String locationId = HeaderUtil.getSafeValue(metadata, "Location");
        String objectId = HeaderUtil.getSafeValue(metadata, "ObjectID");
        List<CloudCompute> computeNodes = new ArrayList();
        if (StringUtils.isNotBlank(objectId)) {
            // The filter map's FilterType selects lookup by UUID or lookup by name. Any other type
            // leaves the list empty.
            Map<String, Object> filters = this.fComputeServiceUtil.filterDiscoveryObjects(objectId);
            if ("FilterByObjectIDs".equals(filters.get("FilterType"))) {
                computeNodes = this.listNodesByIds((List) filters.get("Filter"));
            } else if ("FilterByObjectNames".equals(filters.get("FilterType"))) {
                computeNodes = this.listNodesByNames((List) filters.get("ObjectNames"));
            }
        } else {
            List<String> hosts = this.listHostNames(locationId);
            boolean waitBetweenHosts = false;
            if (hosts.size() > 1) {
                waitBetweenHosts = true;
            }

            for (String host : hosts) {
                try {
                    this.listNodes(host, computeNodes);

                    for (CloudCompute computeNode : computeNodes) {
                        computeNode.setLocation(locationId);
                    }

                    if (computeNodes.size() > 0) {
                        if (fLogger.isInfoEnabled()) {
                            fLogger.info("Async Discovery found '" + computeNodes.size() + "' virtual servers");
                        }

                        if (fLogger.isDebugEnabled()) {
                            fLogger.debug("Async Discovery found Virtual Servers '" + computeNodes + "'");
                        }
                    }

                    if (waitBetweenHosts) {
                        Thread.sleep(TimeUnit.MILLISECONDS.convert(10L, TimeUnit.SECONDS));
                    }
                } catch (Exception e) {
                    fLogger.error("Failed to discover VM's on host '" + host + "'  Error Details -" + e);
                }
            }
        }

        return computeNodes;
    }

    /**
     * Looks up each UUID separately. An unmatched UUID adds a null entry to the list.
     */
    private List<CloudCompute> listNodesByIds(List<String> nodes) throws Exception {
        ServiceInstance serviceInstance = null;
        List<CloudCompute> computeNodes = new ArrayList();

        try {
            serviceInstance = this.login();
            if (serviceInstance != null) {
                for (String node : nodes) {
                    VirtualMachine virtualMachine = (VirtualMachine) serviceInstance.getSearchIndex().findByUuid(null, node, true);
                    computeNodes.add(this.populateVMObject(serviceInstance, virtualMachine));
                }
            }
        } finally {
            this.logout(serviceInstance);
        }

        return computeNodes;
    }

    /**
     * Converts one live VM, waiting up to about 250 seconds for its address when tools are
     * present. Listing many such VMs without addresses multiplies that wait.
     */
    private CloudCompute populateVMObject(ServiceInstance serviceInstance, VirtualMachine virtualMachine) throws Exception {
        if (virtualMachine != null) {
            boolean toolsAvailable = virtualMachine.getConfig().getTools().getToolsVersion().intValue() > 0;
            String vmUUID = virtualMachine.getConfig().getUuid();
            String ipAddress = toolsAvailable ? this.waitForAddress(serviceInstance, vmUUID) : "";
            return this.getComputeNode(virtualMachine, true, toolsAvailable, ipAddress);
        } else {
            return null;
        }
    }

    /**
     * Searches by name in the configured datacenter, not the request's Location. Unmatched names
     * add null entries.
     */
    private List<CloudCompute> listNodesByNames(List<String> nodeNames) throws Exception {
        ServiceInstance serviceInstance = null;
        List<CloudCompute> computeNodes = new ArrayList();

        try {
            serviceInstance = this.login();
            if (serviceInstance != null) {
                Datacenter datacenter = (Datacenter) (new InventoryNavigator(serviceInstance.getRootFolder())).searchManagedEntity("Datacenter", this.fLocationId);

                for (String nodeName : nodeNames) {
                    ManagedEntity managedEntity = (new InventoryNavigator(datacenter)).searchManagedEntity("VirtualMachine", nodeName);
                    computeNodes.add(this.populateVMObject(serviceInstance, (VirtualMachine) managedEntity));
                }
            }
        } finally {
            this.logout(serviceInstance);
        }

        return computeNodes;
    }

    /**
     * Returns the names of all hosts in the named datacenter, or an empty list when it has none.
     */
    private List<String> listHostNames(String locationId) throws Exception {
        ServiceInstance serviceInstance = null;
        List<String> hosts = new ArrayList();

        try {
            serviceInstance = this.login();
            if (serviceInstance != null) {
                Datacenter datacenter = (Datacenter) (new InventoryNavigator(serviceInstance.getRootFolder())).searchManagedEntity("Datacenter", locationId);
                ManagedEntity[] entities = (new InventoryNavigator(datacenter)).searchManagedEntities("HostSystem");
                if (entities != null) {
                    for (ManagedEntity managedEntity : entities) {
                        hosts.add(managedEntity.getName());
                    }
                }
            }
        } finally {
            this.logout(serviceInstance);
        }

        return hosts;
    }

    /**
     * Appends every non-template VM under the named host, or under the whole inventory when the
     * filter is blank, to computeNodes and returns that same list. Properties for all VMs are
     * fetched in one batch, and the first entity's connection resolves host and folder references.
     */
    private List<CloudCompute> listNodes(String hostFilter, List<CloudCompute> computeNodes) throws Exception {
        ServiceInstance serviceInstance = null;

        try {
            serviceInstance = this.login();
            if (serviceInstance != null) {
                ManagedEntity searchLocation;
                if (StringUtils.isNotBlank(hostFilter)) {
                    searchLocation = (new InventoryNavigator(serviceInstance.getRootFolder())).searchManagedEntity("HostSystem", hostFilter);
                } else {
                    searchLocation = serviceInstance.getRootFolder();
                }

                ManagedEntity[] entities = (new InventoryNavigator(searchLocation)).searchManagedEntities("VirtualMachine");
                Hashtable<Object, Object>[] vmProperties = PropertyCollectorUtil.retrieveProperties((ManagedObject[]) entities, "VirtualMachine", this.getAllProperties());
                if (vmProperties != null) {
                    for (Hashtable<Object, Object> vm : vmProperties) {
                        if (!(Boolean) vm.get("summary.config.template")) {
                            computeNodes.add(this.getComputeNode(entities[0].getServerConnection(), vm));
                        }
                    }
                }
            }
        } finally {
            this.logout(serviceInstance);
        }

        return computeNodes;
    }

    /**
     * Property paths fetched for VM discovery. getComputeNode(ServerConnection, Hashtable) maps
     * them by name, and listNodes reads summary.config.template to drop templates.
     */
    private String[] getAllProperties() {
        List<String> vmProperties = new ArrayList(11);
        vmProperties.add("name");
        vmProperties.add("summary.config.uuid");
        vmProperties.add("summary.config.numCpu");
        vmProperties.add("summary.config.memorySizeMB");
        vmProperties.add("config.guestFullName");
        vmProperties.add("config.guestId");
        vmProperties.add("runtime.host");
        vmProperties.add("guest.ipAddress");
        vmProperties.add("guest.net");
        vmProperties.add("summary.runtime.powerState");
        vmProperties.add("summary.config.template");
        vmProperties.add("parent");
        vmProperties.add("config.hardware.device");
        return vmProperties.toArray(new String[vmProperties.size()]);
    }

    /**
     * Maps one property row to a CloudCompute by property name, so the row's key order does not
     * matter. A "%2f" in the name is turned back into "/", so "web%2f01" becomes "web/01". The
     * poweredOff state becomes STOPPED, and every other state, suspended included, becomes
     * RUNNING. A host in a cluster is reported by the cluster name.
     */
    private CloudCompute getComputeNode(ServerConnection serverConnection, Hashtable<Object, Object> properties) throws Exception {
        CloudCompute computeNode = new CloudCompute();

        for (Object property : properties.keySet()) {
            String propertyName = (String) property;
            if (StringUtils.equalsIgnoreCase(propertyName, "name")) {
                computeNode.setNodeName(StringUtils.replace((String) properties.get(property), "%2f", "/"));
            } else if (StringUtils.equalsIgnoreCase(propertyName, "summary.config.uuid")) {
                computeNode.setNodeId((String) properties.get(property));
            } else if (StringUtils.equalsIgnoreCase(propertyName, "summary.config.numCpu")) {
                computeNode.setProcessors(String.valueOf(properties.get(property)));
            } else if (StringUtils.equalsIgnoreCase(propertyName, "summary.config.memorySizeMB")) {
                computeNode.setRam(properties.get(property).toString());
            } else if (StringUtils.equalsIgnoreCase(propertyName, "config.guestFullName")) {
                computeNode.setOsName((String) properties.get(property));
            } else if (StringUtils.equalsIgnoreCase(propertyName, "config.guestId")) {
                // The guest ID goes into the OS vendor field here, while the live-VM path puts it
                // into the OS version.
                computeNode.setOsVendor((String) properties.get(property));
            } else if (StringUtils.equalsIgnoreCase(propertyName, "runtime.host")) {
                HostSystem hostEntity = (HostSystem) MorUtil.createExactManagedEntity(serverConnection, (ManagedObjectReference) properties.get(property));
                if (hostEntity.getParent() instanceof ClusterComputeResource) {
                    computeNode.setHostServer(hostEntity.getParent().getName());
                    computeNode.setHostName(hostEntity.getParent().getName());
                } else {
                    computeNode.setHostServer(hostEntity.getName());
                    computeNode.setHostName(hostEntity.getName());
                }
            } else if (StringUtils.equalsIgnoreCase(propertyName, "guest.ipAddress")) {
                // The single guest address fills both the private and the public set.
                computeNode.setPrivateIps(ImmutableSet.of((String) properties.get(property)));
                computeNode.setPublicIps(ImmutableSet.of((String) properties.get(property)));
            } else if (StringUtils.equalsIgnoreCase(propertyName, "summary.runtime.powerState")) {
                String powerState = "RUNNING";
                if (StringUtils.equalsIgnoreCase(properties.get(property).toString(), "poweredOff")) {
                    powerState = "STOPPED";
                }

                computeNode.setState(powerState);
            } else if (StringUtils.equalsIgnoreCase(propertyName, "parent")) {
                // Only a Folder parent sets the node group; other parent types leave it unset.
                if (StringUtils.equalsIgnoreCase(((ManagedObjectReference) properties.get(property)).getType(), "Folder")) {
                    Folder folder = (Folder) MorUtil.createExactManagedEntity(serverConnection, (ManagedObjectReference) properties.get(property));
                    computeNode.setNodeGroup(folder.getName());
                }
            } else if (StringUtils.equalsIgnoreCase(propertyName, "config.hardware.device")) {
                computeNode.setVolumes(this.getVMAssociatedDisk((VirtualDevice[]) properties.get(property)));
            }
        }

        computeNode.setProvider("vSphere");
        computeNode.setTerminated("false");
        return computeNode;
    }

    /**
     * Returns null; availability zones are not offered.
     */
    @Override
    public List<Location> listAvailabilityZones(Map<String, Object> metadata) throws Exception {
        return null;
    }

    /**
     * Returns null; security groups are not listed.
     */
    @Override
    public List<Firewall> listSecurityGroups(Map<String, Object> metadata) throws Exception {
        return null;
    }

    /**
     * Does nothing; associating an IP has no effect in this provider.
     */
    @Override
    public void associateIPToNode(Map<String, Object> metadata) throws Exception {
    }

    /**
     * Lists snapshots per VM in the Location datacenter through VMwareBrowser, which connects with
     * parameters from metadata rather than this provider's stored credentials. Each snapshot is
     * copied into a new object holding five fields, and the map keys pass through unchanged.
     */
    @Override
    public Map<String, List<Snapshot>> listSnapshots(Map<String, Object> metadata) throws Exception {
        String dcName = HeaderUtil.getSafeValue(metadata, "Location");
        VMwareBrowser browser = new VMwareBrowser(VMUtils.getConnectionParams(metadata));
        Map<String, List<Snapshot>> allVMSnapshots1 = browser.getAllVMSnapshots(dcName);
        Map<String, List<Snapshot>> allVMSnapshots = new HashMap();

        for (String s : allVMSnapshots1.keySet()) {
            List<Snapshot> snapshotDTOs = allVMSnapshots1.get(s);
            List<Snapshot> snapshotDTOList = new ArrayList();
            snapshotDTOs.forEach((snapshotDTO) -> {
                snapshotDTOList.add(this.getSnapshot(snapshotDTO));
            });
            allVMSnapshots.put(s, snapshotDTOList);
        }

        if (fLogger.isInfoEnabled()) {
            fLogger.info("Discovery Found '" + allVMSnapshots.size() + "' snapshots");
        }

        if (fLogger.isDebugEnabled()) {
            fLogger.debug("Discovery Found snapshots '" + allVMSnapshots + "'");
        }

        return allVMSnapshots;
    }

    /**
     * Copies name, ID, description, start date and the quiesced flag. Any other fields of the
     * source stay at their defaults in the copy.
     */
    private Snapshot getSnapshot(Snapshot snapshotDTO) {
        Snapshot snapshot = new Snapshot();
        snapshot.setSnapshotName(snapshotDTO.getSnapshotName());
        snapshot.setSnapshotId(snapshotDTO.getSnapshotId());
        snapshot.setDescription(snapshotDTO.getDescription());
        snapshot.setStartDate(snapshotDTO.getStartDate());
        snapshot.setQuiesced(snapshotDTO.isQuiesced());
        return snapshot;
    }

    /**
     * Address listing is not offered and always throws.
     */
    @Override
    public List<Address> listIPAddresses(Map<String, Object> metadata) throws Exception {
        throw new RuntimeException("Not supported");
    }

    /**
     * Lists only the direct child folders of the named datacenter's VM folder; nested folders and
     * VMs at that level are skipped. Each folder's ID is its managed-object value, the form
     * createNode expects in VMFolder.
     */
    @Override
    public List<com.draritra.cmp.connector.dto.Folder> listFolders(Map<String, Object> metadata) throws Exception {
        String locationId = HeaderUtil.getSafeValue(metadata, "Location");
        List<com.draritra.cmp.connector.dto.Folder> folders = new ArrayList();
        ServiceInstance serviceInstance = null;

        try {
            serviceInstance = this.login();
            if (serviceInstance != null) {
                Datacenter datacenter = (Datacenter) (new InventoryNavigator(serviceInstance.getRootFolder())).searchManagedEntity("Datacenter", locationId);
                ManagedEntity[] children = datacenter.getVmFolder().getChildEntity();

                for (ManagedEntity child : children) {
                    if (StringUtils.equalsIgnoreCase(child.getMOR().getType(), "Folder")) {
                        folders.add(new com.draritra.cmp.connector.dto.Folder(child.getMOR().getVal(), child.getName(), locationId));
                    }
                }
            }
        } finally {
            this.logout(serviceInstance);
        }

        return folders;
    }

    /**
     * Delegates to VMwareBrowser with connection parameters from metadata and logs how many specs
     * were found.
     */
    @Override
    public List<com.draritra.cmp.connector.dto.CustomizationSpec> listCustomizationSpecs(Map<String, Object> metadata) throws Exception {
        VMwareBrowser browser = new VMwareBrowser(VMUtils.getConnectionParams(metadata));
        List<com.draritra.cmp.connector.dto.CustomizationSpec> specNames = browser.listCustomizationSpecs(metadata);
        if (fLogger.isInfoEnabled()) {
            fLogger.info("Discovery Found '" + specNames.size() + "'customization specs");
        }

        if (fLogger.isDebugEnabled()) {
            fLogger.debug("Discovery Found customization specs '" + specNames + "'");
        }

        return specNames;
    }

    /**
     * Key pairs are not offered and always throw.
     */
    @Override
    public Set<?> listKeyPairs(Map<String, Object> metadata) throws Exception {
        throw new RuntimeException("Not supported");
    }

    /**
     * Returns every datacenter in the inventory, identified by its managed-object value and tagged
     * with the vCenter instance UUID from the about info.
     */
    @Override
    public List<Location> listDatacenters(Map<String, Object> metadata) throws Exception {
        ServiceInstance serviceInstance = null;
        List<Location> locations = new ArrayList();

        try {
            serviceInstance = this.login();
            if (serviceInstance != null) {
                ManagedEntity[] entities = (new InventoryNavigator(serviceInstance.getRootFolder())).searchManagedEntities("Datacenter");
                String instanceUuid = serviceInstance.getAboutInfo().getInstanceUuid();

                for (ManagedEntity managedEntity : entities) {
                    Location location = new Location(managedEntity.getMOR().getVal(), instanceUuid, managedEntity.getName(), "vSphere", null);
                    location.setProvider("vSphere");
                    locations.add(location);
                }
            }
        } finally {
            this.logout(serviceInstance);
        }

        if (fLogger.isInfoEnabled()) {
            fLogger.info("Discovery Found locations '" + locations + "'");
        }

        return locations;
    }

    /**
     * Fetches clustered datastores for Location through VMwareBrowser and returns them as a set,
     * so entries equal under ClusterDatastore's equality appear once.
     */
    @Override
    public Set<?> listClusterDatastores(Map<String, Object> metadata) throws Exception {
        String location = HeaderUtil.getSafeValue(metadata, "Location");
        VMwareBrowser browser = new VMwareBrowser(VMUtils.getConnectionParams(metadata));
        List<ClusterDatastore> datastoreDTOs = browser.getAllClusterDataStores(location);
        Set<ClusterDatastore> clusterDatastoreDTOs = new HashSet(datastoreDTOs.size());
        clusterDatastoreDTOs.addAll(datastoreDTOs.stream().collect(Collectors.toList()));
        if (fLogger.isInfoEnabled()) {
            fLogger.info("Discovery Found '" + clusterDatastoreDTOs.size() + "' clustered datastores");
        }

        if (fLogger.isDebugEnabled()) {
            fLogger.debug("Discovery Found clustered datastores '" + clusterDatastoreDTOs + "'");
        }

        return clusterDatastoreDTOs;
    }

    /**
     * Creating security groups is not offered and always throws.
     */
    @Override
    public Firewall createSecurityGroup(Map<String, Object> metadata) throws Exception {
        throw new RuntimeException("Not supported");
    }

    /**
     * Deleting security groups is not offered and always throws.
     */
    @Override
    public Firewall deleteSecurityGroup(Map<String, Object> metadata) throws Exception {
        throw new RuntimeException("Not supported");
    }

    /**
     * Snapshots the VM with ServerID under the given name, with description "auto", without memory
     * and with the quiesce flag set, and waits for the task. An unknown ServerID does nothing.
     * Failures are logged and rethrown after the session closes.
     */
    @Override
    public void createSnapshot(Map<String, Object> metadata) throws Exception {
        String serverId = HeaderUtil.getSafeValue(metadata, "ServerID");
        String snapshotName = HeaderUtil.getSafeValue(metadata, "SnapshotName");
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("creating snapshot for vm '" + serverId + "' with snapshot name '" + snapshotName + "'");
        }

        try {
            ServiceInstance serviceInstance = null;
            try {
                serviceInstance = this.login();
                if (serviceInstance != null) {
                    VirtualMachine virtualMachine = (VirtualMachine) serviceInstance.getSearchIndex().findByUuid(null, serverId, true);
                    if (virtualMachine != null) {
                        this.awaitComplete(virtualMachine.createSnapshot_Task(snapshotName, "auto", false, true));
                    }
                }
            } finally {
                this.logout(serviceInstance);
            }
        } catch (Exception e) {
            fLogger.error("Error in creating snapshot for node '" + serverId + "'. Error Details - " + e.getMessage());
            throw e;
        }

    }

    /**
     * Delegates disk attachment to VMUtils with a profile holding only the Size taken from SizeGB.
     */
    @Override
    public void associateVolumeToNode(Map<String, Object> metadata) throws Exception {
        String nodeId = HeaderUtil.getSafeValue(metadata, "NodeID");
        String location = HeaderUtil.getSafeValue(metadata, "Location");
        String size = HeaderUtil.getSafeValue(metadata, "SizeGB");
        Map<String, String> volumeProfileMap = new HashMap();
        volumeProfileMap.put("Size", size);
        (new VMUtils()).attachVolumeToServer(VMUtils.getConnectionParams(metadata), location, nodeId, volumeProfileMap);
    }

    /**
     * Attaching a node to a network is not offered and always throws.
     */
    @Override
    public void associateNodeToNetwork(Map<String, Object> metadata) throws Exception {
        throw new RuntimeException("Not supported");
    }

    /**
     * Blocking until ready is not offered and always throws.
     */
    @Override
    public void blockUntilReady(Map<String, Object> metadata) throws Exception {
        throw new RuntimeException("Not supported");
    }

    /**
     * Asks the guest OS to reboot without waiting for it to finish. With tools, it then polls for
     * an address and returns the VM built from that address.
     */
    @Override
    public CloudCompute reboot(Map<String, Object> metadata) throws Exception {
        ServiceInstance serviceInstance = null;
        try {
            serviceInstance = this.login();
            if (serviceInstance == null) {
                return null;
            } else {
                String nodeId = HeaderUtil.getSafeValue(metadata, "NodeID");
                VirtualMachine virtualMachine = (VirtualMachine) serviceInstance.getSearchIndex().findByUuid(null, nodeId, true);
                virtualMachine.rebootGuest();
                boolean toolsAvailable = virtualMachine.getConfig().getTools().getToolsVersion().intValue() > 0;
                String ipAddress = toolsAvailable ? this.waitForAddress(serviceInstance, nodeId) : "";
                return this.getComputeNode(virtualMachine, true, toolsAvailable, ipAddress);
            }
        } finally {
            this.logout(serviceInstance);
        }
    }

    /**
     * Same steps as reboot, but without the branch for a null session.
     */
    @Override
    public CloudCompute restartNode(Map<String, Object> metadata) throws Exception {
        ServiceInstance serviceInstance = null;
        try {
            serviceInstance = this.login();
            String nodeId = HeaderUtil.getSafeValue(metadata, "NodeID");
            VirtualMachine virtualMachine = (VirtualMachine) serviceInstance.getSearchIndex().findByUuid(null, nodeId, true);
            virtualMachine.rebootGuest();
            boolean toolsAvailable = virtualMachine.getConfig().getTools().getToolsVersion().intValue() > 0;
            String ipAddress = toolsAvailable ? this.waitForAddress(serviceInstance, nodeId) : "";
            return this.getComputeNode(virtualMachine, true, toolsAvailable, ipAddress);
        } finally {
            this.logout(serviceInstance);
        }
    }

    /**
     * Edits "Network adapter 1" when a network ID or MAC address is given. A MAC switches the NIC
     * to manual addressing, and a network ID found through VMUtils changes its backing. A
     * distributed port group gets a switch-port backing from the first port mapping; a standard
     * network gets its device name set on a network backing. The edit is submitted even when the
     * network was not found, and any failure is logged and rethrown.
     */
    private void configureNetworking(VirtualMachine virtualMachine, String networkMorId, String macAddress, ServiceInstance serviceInstance, String locationId) throws Exception {
        try {
            if (StringUtils.isNotBlank(networkMorId) || StringUtils.isNotBlank(macAddress)) {
                VirtualMachineConfigSpec configSpec = new VirtualMachineConfigSpec();
                VirtualDevice firstNic = this.findDeviceByName(virtualMachine, "Network adapter 1");
                if (firstNic != null) {
                    if (StringUtils.isNotBlank(macAddress) && firstNic instanceof VirtualEthernetCard) {
                        if (fLogger.isDebugEnabled()) {
                            fLogger.debug("Updating VM '" + virtualMachine.getName() + "' with hardware address '" + macAddress + "'");
                        }
                        ((VirtualEthernetCard) firstNic).setAddressType("manual");
                        ((VirtualEthernetCard) firstNic).setMacAddress(macAddress);
                    }
                    if (StringUtils.isNotBlank(networkMorId)) {
                        HostSystem hostSystem = (HostSystem) MorUtil.createExactManagedEntity(serviceInstance.getServerConnection(), virtualMachine.getRuntime().getHost());
                        VMUtils vmUtils = new VMUtils();
                        Network network = vmUtils.getNetworkByMorId(serviceInstance, locationId, networkMorId);
                        if (network != null) {
                            if (fLogger.isDebugEnabled()) {
                                fLogger.debug("Attaching VM '" + virtualMachine.getName() + "' to network '" + networkMorId + "'");
                            }
                            firstNic.getDeviceInfo().setSummary(network.getName());
                            if (network instanceof DistributedVirtualPortgroup) {
                                // Distributed port groups need a switch port connection as backing
                                Network[] networks = hostSystem.getNetworks();
                                VMwareRequest vmrequest = new VMwareRequest();
                                vmrequest.setNwAdapter1NetworkName(network.getName());
                                NetworkPortMapper mapper = new NetworkPortMapper(networks, serviceInstance.getServerConnection(), vmrequest);
                                mapper.map();
                                // Without a port mapping, the NIC keeps its current backing and
                                // only a warning is logged.
                                if (mapper.getPortNameAndSwitchMaps() != null && !mapper.getPortNameAndSwitchMaps().isEmpty()) {
                                    DistributedVirtualSwitchPortConnection distributedVirtualSwitchPortConnection = new DistributedVirtualSwitchPortConnection();
                                    PortNameAndSwitchMap portNameAndSwitchMap = mapper.getPortNameAndSwitchMaps().get(0);
                                    distributedVirtualSwitchPortConnection.setSwitchUuid(portNameAndSwitchMap.getSwitchUuid());
                                    distributedVirtualSwitchPortConnection.setPortgroupKey(portNameAndSwitchMap.getPortGroupId());
                                    VirtualEthernetCardDistributedVirtualPortBackingInfo nicDistBacking = new VirtualEthernetCardDistributedVirtualPortBackingInfo();
                                    nicDistBacking.setPort(distributedVirtualSwitchPortConnection);
                                    firstNic.setBacking(nicDistBacking);
                                } else {
                                    fLogger.warn("Could not find a DVS port, proceeding with default setting");
                                }
                            } else {
                                // A backing of any other type is replaced by an empty network
                                // backing before its device name is set.
                                if (!(firstNic.getBacking() instanceof VirtualEthernetCardNetworkBackingInfo)) {
                                    firstNic.setBacking(new VirtualEthernetCardNetworkBackingInfo());
                                }
                                ((VirtualEthernetCardNetworkBackingInfo) firstNic.getBacking()).setDeviceName(network.getName());
                            }
                        } else if (fLogger.isWarnEnabled()) {
                            fLogger.warn("Invalid network name '" + networkMorId + "' specified. Will continue with network specified in image");
                        }
                    }
                    VirtualDeviceConfigSpec nicSpec = new VirtualDeviceConfigSpec();
                    nicSpec.setOperation(VirtualDeviceConfigSpecOperation.edit);
                    nicSpec.setDevice(firstNic);
                    configSpec.setDeviceChange(new VirtualDeviceConfigSpec[]{nicSpec});
                    this.awaitComplete(virtualMachine.reconfigVM_Task(configSpec));
                }
            }
        } catch (Exception e) {
            fLogger.error("Could not update hardware address. Error Details - " + e);
            throw e;
        }
    }

    /**
     * Matches labels ignoring case and keeps the last match. Throws when no device has the label.
     */
    private VirtualDevice findDeviceByName(VirtualMachine virtualMachine, String deviceLabel) throws Exception {
        VirtualDevice device = null;
        VirtualHardware hardware = virtualMachine.getConfig().getHardware();
        VirtualDevice[] devices = hardware.getDevice();

        for (VirtualDevice virtualDevice : devices) {
            if (StringUtils.equalsIgnoreCase(deviceLabel, virtualDevice.getDeviceInfo().getLabel())) {
                device = virtualDevice;
            }
        }

        if (device == null) {
            throw new Exception("Invalid device label specified : " + deviceLabel);
        } else {
            return device;
        }
    }

    /**
     * Turns each virtual disk labelled "Hard disk ..." into a map. VolumeId is the backing file
     * path, or empty when the disk is not file-backed; Device is the label; the map also holds
     * SizeInKB and MappingType "Block". destroyNode later reads the VolumeId of the "Hard disk 1"
     * entry.
     */
    private List<Map> getVMAssociatedDisk(VirtualDevice[] virtualDevices) throws Exception {
        List<Map> volumes = new ArrayList();

        for (VirtualDevice device : virtualDevices) {
            if (device instanceof VirtualDisk) {
                String deviceLabel = device.getDeviceInfo().getLabel();
                if (StringUtils.startsWithIgnoreCase(deviceLabel, "Hard Disk")) {
                    Map storageVolume = new HashMap();
                    String volumeId = "";

                    if (device.getBacking() instanceof VirtualDeviceFileBackingInfo) {
                        VirtualDeviceFileBackingInfo backing = (VirtualDeviceFileBackingInfo) device.getBacking();
                        volumeId = backing.getFileName();
                    }
                    storageVolume.put("VolumeId", volumeId);
                    storageVolume.put("Device", deviceLabel);
                    storageVolume.put("SizeInKB", ((VirtualDisk) device).getCapacityInKB());
                    storageVolume.put("MappingType", "Block");

                    volumes.add(storageVolume);
                }
            }
        }
        return volumes;
    }


}
