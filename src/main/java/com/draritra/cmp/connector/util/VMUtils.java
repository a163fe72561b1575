/*
 * Opens vSphere sessions from connection metadata, looks up datacenters, hosts, folders, VMs and
 * networks in the inventory, and changes them through reconfigure, create and destroy tasks. Each
 * public operation that takes connection parameters, other than getServiceInstance itself, opens
 * its own ServiceInstance and closes it in a finally block through logout. Methods that take a
 * ServiceInstance leave the session to the caller. Lookups go through InventoryNavigator, and
 * validateReference turns a null result into a VMwareException carrying the caller's message.
 * Changes are submitted as tasks and awaited synchronously, and a task that does not end in
 * success is reported as an exception.
 */
package com.draritra.cmp.connector.util;

import com.draritra.cmp.connector.util.vsphere.VMwareException;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.vmware.vim25.AlreadyExists;
import com.vmware.vim25.DVPortSetting;
import com.vmware.vim25.DVPortgroupConfigSpec;
import com.vmware.vim25.DatastoreHostMount;
import com.vmware.vim25.Description;
import com.vmware.vim25.DuplicateName;
import com.vmware.vim25.InvalidArgument;
import com.vmware.vim25.LocalizedMethodFault;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NotFound;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecFileOperation;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDeviceConnectInfo;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualE1000;
import com.vmware.vim25.VirtualEthernetCard;
import com.vmware.vim25.VirtualEthernetCardNetworkBackingInfo;
import com.vmware.vim25.VirtualLsiLogicController;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ManagedObject;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.StoragePod;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VmwareDistributedVirtualSwitch;
import com.vmware.vim25.mo.util.MorUtil;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;
import com.vmware.vim25.mox.VirtualMachineDeviceManager;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class VMUtils {

	private static final Logger fLogger = LoggerFactory.getLogger(VMUtils.class);

	/**
	 * Maps the metadata keys Endpoint, Identity and Credentials onto the keys read by
	 * getServiceInstance. String.valueOf turns a missing key into the text "null", so the failure
	 * only shows later, when that text is parsed as a URL.
	 */
	public static Map<String, String> getConnectionParams(final Map<String, Object> metadata) {
		final Map<String, String> connectionParams  = new HashMap<String, String>();
		connectionParams.put("vmware.server.url", String.valueOf(metadata.get("Endpoint")));
		connectionParams.put("vmware.username", String.valueOf(metadata.get("Identity")));
		connectionParams.put("vmware.password", String.valueOf(metadata.get("Credentials")));
		return connectionParams;
	}

	/**
	 * Opens a new session on every call. A malformed URL or a failed login is logged and rethrown
	 * as a checked Exception whose message names only the exception's class; the original is kept
	 * as the cause. The session key is read only when debug logging is on.
	 */
	public ServiceInstance getServiceInstance(final Map<String, String> connectionParams) throws Exception {
		ServiceInstance serviceInstance;
		try {
			serviceInstance = new ServiceInstance(new URL(connectionParams.get("vmware.server.url")), connectionParams.get("vmware.username"), connectionParams.get("vmware.password"), false);
		} catch (Exception e) {
			fLogger.error("Could not initialize vmware connection.  Error Details -" + e.getMessage());
			throw new Exception("Could not initialize vmware connection : " + e.getClass().getSimpleName(), e);
		}
		if(fLogger.isDebugEnabled()) {
			fLogger.debug("Created vmware session id '" + serviceInstance.getSessionManager().getCurrentSession().getKey() + "'");
		}
		return serviceInstance;
	}

	/**
	 * Accepts null so that finally blocks can call it even when getServiceInstance threw before
	 * the variable was assigned.
	 */
	public void logout(final ServiceInstance serviceInstance) {
		if (serviceInstance != null) {
			serviceInstance.getServerConnection().logout();
		}
	}

	/**
	 * Central null check for inventory searches: it either returns the entity unchanged, so
	 * callers can cast it inline, or throws VMwareException with the given message.
	 */
	public ManagedEntity validateReference(final ManagedEntity reference, final String errorMsg) throws VMwareException {
		if (reference == null) {
			throw new VMwareException(errorMsg);
		}

		return reference;
	}

	/**
	 * Searches the whole tree below rootFolder for a Datacenter with that name; a miss raises
	 * VMwareException naming the datacenter.
	 */
	public Datacenter findDatacenter(final ManagedEntity rootFolder, final String datacenter) throws Exception {
		return (Datacenter) (validateReference(new InventoryNavigator(rootFolder).searchManagedEntity("Datacenter", datacenter),"Could not find datacenter : " + datacenter));
	}

	/**
	 * Resolves the datacenter first, so a bad datacenter name fails before the folder search,
	 * which then runs only inside that datacenter.
	 */
	public Folder findFolder(final ManagedEntity rootFolder, final String datacenter, final String folderName) throws Exception {
		return (Folder) (validateReference(new InventoryNavigator(findDatacenter(rootFolder, datacenter)).searchManagedEntity("Folder", folderName), "Could not find specified folder : " + folderName));
	}

	public HostSystem findHost(final Datacenter datacenter, final String hostName) throws Exception {
		return (HostSystem) (validateReference(new InventoryNavigator(datacenter).searchManagedEntity("HostSystem", hostName),"Could not find host : " + hostName));
	}

	String[] getClusterDatastoreProperties(final boolean light) {
		final List<String> storeProperties = new ArrayList<String>(light ? 1 : 6);
		// Only get info we care about.
		storeProperties.add("summary.name");
		storeProperties.add("summary.capacity");
		storeProperties.add("summary.freeSpace");
		return storeProperties.toArray(new String[storeProperties.size()]);
	}

	/**
	 * Datastore property paths used when a pod's children are compared: info.name becomes the
	 * recommended name, summary.freeSpace drives the choice, and host yields the
	 * DatastoreHostMount array that selectHost reads.
	 */
	String[] getDatastoreProperties(final boolean light) {
		// Only get info we care about.
		final List<String> storeProperties = new ArrayList<String>(light ? 1 : 6);
		storeProperties.add("info.name");
		storeProperties.add("summary.capacity");
		storeProperties.add("summary.type");
		storeProperties.add("summary.freeSpace");
		storeProperties.add("host");
		return storeProperties.toArray(new String[storeProperties.size()]);
	}

	/**
	 * Adds one new thin-provisioned disk to the named VM on the first LSI Logic controller, at the
	 * lowest free unit, with its size taken from the Size entry, then runs a single reconfigure
	 * task and waits for it. The session is opened before the try, so a connection failure
	 * propagates without a logout call.
	 */
	public void attachVolumeToServer(final Map<String, String> connectionParams, final String datacenter, final String node, final Map<String, String> volumeProfileMap) throws Exception {

		final ServiceInstance serviceInstance = getServiceInstance(connectionParams);
		try {
			// findVirtualMachine returns null instead of throwing, so this outer validateReference
			// is what reports a missing VM.
			final VirtualMachine vm =  (VirtualMachine) validateReference(findVirtualMachine(findDatacenter(serviceInstance.getRootFolder(), datacenter), node), "Could not find virtual machine : " + node);

			final VirtualDeviceConfigSpec diskSpec = new VirtualDeviceConfigSpec();
			final VirtualDiskFlatVer2BackingInfo diskfileBacking = new VirtualDiskFlatVer2BackingInfo();

			final VirtualDisk disk = new VirtualDisk();
			final VirtualMachineDeviceManager deviceManager = new VirtualMachineDeviceManager(vm);
			final VirtualDevice[] virtualDevices = deviceManager.getAllVirtualDevices();


			// Only the first LSI Logic controller in device order is used, and the disk key is
			// derived from that controller's key.
			for (final VirtualDevice virtualDevice : virtualDevices) {
				if (virtualDevice instanceof VirtualLsiLogicController) {
					disk.setControllerKey(virtualDevice.getKey());
					disk.setKey(virtualDevice.getKey() + 1);
					break;
				}
			}

			// The controller key is an Integer that stays null until a controller is found, so
			// null here means the VM has no LSI Logic controller.
			if (disk.getControllerKey() == null) {
				throw new RuntimeException("SCSI controller not found. Cannot add disk");
			}

			// The controller key is passed as an int, so only disks on this one controller shrink
			// the free list.
			final List<Integer> availableUnitNumbers = this.getAllAvailableUnitNumbers(virtualDevices,
					disk.getControllerKey());

			// The list is in ascending order, so this takes the lowest free unit. It throws if all
			// usable units on the controller are in use.
			disk.setUnitNumber(availableUnitNumbers.get(0));
			// Size is given in GB, capacity is set in KB
			disk.setCapacityInKB(1024L * 1024 * Integer.parseInt(volumeProfileMap.get("Size")));

			// For the capacity above, Size "10" gives 1024*1024*10 = 10,485,760 KB, and a missing
			// or non-numeric Size throws NumberFormatException before any task is sent.
			final String fileName = vm.getName() + "_" + disk.getUnitNumber();
			// Example: VM web01 whose first datastore is ds1 and unit 2 gives the file [ds1]
			// web01/web01_2.vmdk, and the same web01_2 becomes the disk's label and summary.
			diskfileBacking.setFileName("[" + vm.getDatastores()[0].getName() + "] " + vm.getName() + "/" + fileName + ".vmdk");

			diskfileBacking.setDiskMode("persistent");
			diskfileBacking.setThinProvisioned(true);
			disk.setBacking(diskfileBacking);

			final Description desc = new Description();
			desc.setLabel(fileName);
			desc.setSummary(fileName);
			disk.setDeviceInfo(desc);

			// The create file operation has the server create the new vmdk as part of the add.
			diskSpec.setFileOperation(VirtualDeviceConfigSpecFileOperation.create);
			diskSpec.setOperation(VirtualDeviceConfigSpecOperation.add);
			diskSpec.setDevice(disk);


		    final VirtualDeviceConnectInfo connectInfo = new VirtualDeviceConnectInfo();
		    connectInfo.setConnected(true);
		    connectInfo.setStartConnected(true);
		    disk.setConnectable(connectInfo);

			final VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
			vmConfigSpec.setDeviceChange(new VirtualDeviceConfigSpec[] { diskSpec });
			// Blocks until the reconfigure task ends, and raises any state other than success with
			// the server's localized error.
			final Task task = vm.reconfigVM_Task(vmConfigSpec);
			if (!Task.SUCCESS.equals(task.waitForTask())) {
				throw new RuntimeException("Could not add disk : " + task.getTaskInfo().getError().getLocalizedMessage());
			}
		} finally {
			logout(serviceInstance);
		}

	}

	/**
	 * Returns the free unit numbers 0 to 15, except the reserved unit 7, on the controller with
	 * key deviceKey.
	 */
	private List<Integer> getAllAvailableUnitNumbers(final VirtualDevice[] virtualDevices, final int deviceKey) throws Exception {
		// Starts with the 15 candidate units in ascending order (0 to 6, then 8 to 15) and removes
		// those already taken; for example, disks at units 0 and 1 leave 2 as the first entry.
		final List<Integer> unitNumbersList = new ArrayList<Integer>(16);

		for (int i = 0; i <= 15; i++) {
			if (i != 7) {
				unitNumbersList.add(i);
			}
		}

		for (final VirtualDevice virtualDevice : virtualDevices) {
			if (virtualDevice instanceof VirtualDisk) {
				if ((virtualDevice.getControllerKey().intValue() == deviceKey)) {
					// getUnitNumber returns an Integer, so this calls remove(Object) and deletes
					// that value rather than the element at that index; a value that is not in the
					// list is ignored.
					unitNumbersList.remove(virtualDevice.getUnitNumber());
				}
			}
		}

		return unitNumbersList;
	}

	/**
	 * Finds the datastore cluster named clusterDSName inside the datacenter and fills the
	 * Datastore and Host entries. The map stays empty when the datacenter has no pods or no pod
	 * has that name.
	 */
	public Map<String, Object> getRecommendationsForPOD(final ServiceInstance serviceInstance, final String datacenter, final String clusterDSName) throws Exception {
		if(fLogger.isDebugEnabled()) {
			fLogger.debug("Getting recommendations for datastore cluster '" + clusterDSName + "'");
		}

		final Map<String, Object> recommendations = new HashMap<String, Object>();

		final Datacenter dc = findDatacenter(serviceInstance.getRootFolder(), datacenter);

		final InventoryNavigator inventoryNavigator = new InventoryNavigator(dc);
		final ManagedEntity[] entities = inventoryNavigator.searchManagedEntities("StoragePod");

		if(entities != null) {

			// The loop below relies on result j lining up with entities[j] to pick the matching
			// StoragePod.
			final Hashtable[] storeProperties = PropertyCollectorUtil.retrieveProperties(
					(ManagedObject[]) entities, "StoragePod", getClusterDatastoreProperties(false));

			if (storeProperties != null) {
				for (int j = 0; j < storeProperties.length; j++) {
					// Every pod with this name is processed, so when names repeat, the last pod's
					// choice overwrites the map entries.
					if (storeProperties[j].get("summary.name").equals(clusterDSName)) {
						final ManagedEntity[] dataStoreEntities = ((StoragePod)entities[j]).getChildEntity();
						if (dataStoreEntities != null) {
							final Hashtable[] dsstoreProperties = PropertyCollectorUtil.retrieveProperties(
									(ManagedObject[]) dataStoreEntities,
									"Datastore", getDatastoreProperties(false));
							// A single child datastore is taken as it is, whatever its free space.
							if(dsstoreProperties.length == 1) {
								recommendations.put("Datastore", dsstoreProperties[0].get("info.name"));
								selectHost(serviceInstance, recommendations, dsstoreProperties[0]);
							} else {
								// Keeps the datastore with the most free space. The strict
								// greater-than means ties keep the earlier one and a datastore
								// with zero free space is never chosen; free spaces 50, 80, 80
								// select the second. If none qualifies, including when the pod has
								// no children, dsProperty stays null and selectHost throws.
								long freeSpace = 0;
								String selectedDS = null;
								Hashtable dsProperty = null;
								for (int i = 0; i < dsstoreProperties.length; i++) {
									final Long space = (Long) dsstoreProperties[i].get("summary.freeSpace");
									if(space > freeSpace) {
										freeSpace = space;
										selectedDS = (String) dsstoreProperties[i].get("info.name");
										dsProperty = dsstoreProperties[i];
									}
								}
								recommendations.put("Datastore", selectedDS);
								selectHost(serviceInstance, recommendations, dsProperty);
							}
						}
					}
				}
			}
		}

		if(fLogger.isDebugEnabled()) {
			fLogger.debug("Recommendations are '" + recommendations + "'");
		}
		return recommendations;
	}

	/**
	 * Writes the Host entry from the datastore's mounts. With one mount, that host must be out of
	 * maintenance mode or an exception is thrown. With several, hosts in maintenance are skipped
	 * and the one with the fewest VMs wins, ties keeping the first; VM counts 5, 2, 2 select the
	 * second. If every host is in maintenance, Host is set to null.
	 */
	private void selectHost(final ServiceInstance serviceInstance, final Map<String, Object> recommendations, final Hashtable storeProperty) throws RemoteException, Exception {
		if(fLogger.isDebugEnabled()) {
			fLogger.debug("Selecting the host for storage pod recommendations");
		}
		if (storeProperty == null) {
			throw new RuntimeException("Could not find datastore.");
		}
		final DatastoreHostMount[] hosts = (DatastoreHostMount[]) storeProperty.get("host");
		if(hosts.length == 1) {
			final HostSystem hostSystem = (HostSystem) (MorUtil.createExactManagedEntity(serviceInstance.getServerConnection(),
					hosts[0].getKey()));
			validateMaintenanceMode(hostSystem);
			recommendations.put("Host", hostSystem.getName());
		} else {
			int vmCount = -1;
			String selectedHost = null;
			for (int i = 0; i < hosts.length; i++) {
				final ManagedObjectReference host = hosts[i].getKey();
				final HostSystem hostSystem = (HostSystem) (MorUtil.createExactManagedEntity(serviceInstance.getServerConnection(), host));
				if(!hostSystem.getRuntime().isInMaintenanceMode()) {
					if(vmCount == -1 || vmCount > hostSystem.getVms().length) {
						vmCount = hostSystem.getVms().length;
						selectedHost = hostSystem.getName();
					}
				}
			}
			recommendations.put("Host", selectedHost);
		}
	}

	/**
	 * A null host, a null runtime and a host in maintenance mode each throw a plain Exception
	 * saying provisioning cannot continue.
	 */
	public void validateMaintenanceMode(final HostSystem hostSystem) throws Exception {
		if ((hostSystem == null) || (hostSystem.getRuntime() == null)) {
			throw new Exception("Specified host is not found, Cannot provision VM.");
		} else if (hostSystem.getRuntime().isInMaintenanceMode()) {
			throw new Exception("Specified host '" + hostSystem.getName() + "'  is in maintenance mode. Cannot provision VM.");
		}
	}


	/**
	 * Destroys the distributed port group whose managed object id equals portGroupId exactly. It
	 * returns true on success and otherwise throws a RuntimeException with a mapped message, so it
	 * never returns false.
	 */
	public boolean deletePortGroup(final Map<String, String> connectionParams, final String datacenterName, final String portGroupId){
		ServiceInstance serviceInstance = null;
		try {
			serviceInstance = this.getServiceInstance(connectionParams);
			final Datacenter datacenter = this.findDatacenter(serviceInstance.getRootFolder(), datacenterName);

			final ManagedEntity[] dvps = new InventoryNavigator(datacenter).searchManagedEntities("DistributedVirtualPortgroup");
			ManagedEntity deletionCandidateEntity = null;
			// The scan does not stop early, so if several port groups matched, the last one would
			// be kept.
			for (final ManagedEntity entity : dvps) {
				if(entity.getMOR().getVal().equals(portGroupId)){
					deletionCandidateEntity = entity;
				}
			}

			if(deletionCandidateEntity == null){
				throw new RuntimeException("Failed to locate the Network.");
			}
			// Rebuilds the entity as a DistributedVirtualPortgroup from its reference, because the
			// search result is typed only as ManagedEntity.
			final DistributedVirtualPortgroup dvp =   (DistributedVirtualPortgroup)MorUtil.createExactManagedEntity(serviceInstance.getServerConnection(), deletionCandidateEntity.getMOR());
			final Task destroyTask = dvp.destroy_Task();
			if (!Task.SUCCESS.equals(destroyTask.waitForTask())) {
				throw new RuntimeException(destroyTask.getTaskInfo().getError().getLocalizedMessage());
			}
		} catch (final Exception e) {
			// Every failure is wrapped, including the VMwareException from findDatacenter.
			// NotFound and NullPointerException get fixed messages, and all others keep their own
			// message.
			fLogger.error("Error Deleting portgroup.  Error Details -" + e.getMessage());
			String errorMessage;
			if(e instanceof NotFound){
				errorMessage = "PortGroup Not found.";
			}else if(e instanceof NullPointerException) {
				errorMessage = "Datacenter or Host may be invalid";
			}else{
				errorMessage = e.getMessage();
			}
			throw new RuntimeException(errorMessage, e);
		}finally{
			logout(serviceInstance);
		}
		return true;
	}

	/**
	 * Creates a port group with 128 early-binding ports and default port settings on the switch
	 * matched by switchId in the datacenter. It then finds the new network by name among the
	 * datacenter's networks and returns it.
	 */
	public com.vmware.vim25.mo.Network createPortGroup(final Map<String, String> connectionParams, final String datacenterName, final String switchId, final String portGroupName){
		ServiceInstance serviceInstance = null;
		try {
			serviceInstance = this.getServiceInstance(connectionParams);
			final Datacenter datacenter = this.findDatacenter(serviceInstance.getRootFolder(), datacenterName);

			// This search result is not validated; a null switch leads to a NullPointerException
			// at the task call, which the catch reports as an invalid datacenter or host.
			final VmwareDistributedVirtualSwitch distributedVirtualSwitch = (VmwareDistributedVirtualSwitch) new InventoryNavigator(datacenter).searchManagedEntity("DistributedVirtualSwitch", switchId);

			final DVPortgroupConfigSpec portgroupConfigSpec = new DVPortgroupConfigSpec();
			portgroupConfigSpec.setName(portGroupName);
			portgroupConfigSpec.setNumPorts(128);
			portgroupConfigSpec.setType("earlyBinding");

			final DVPortSetting portSetting = new DVPortSetting();
			portgroupConfigSpec.setDefaultPortConfig(portSetting);
			final Task portGroupCreateTask = distributedVirtualSwitch.createDVPortgroup_Task(portgroupConfigSpec);
			if (!Task.SUCCESS.equals(portGroupCreateTask.waitForTask())) {
				// A taken name keeps its fault for the duplicate message below; any other failure is
				// reported with the task's own message.
				final LocalizedMethodFault error = portGroupCreateTask.getTaskInfo().getError();
				throw error.getFault() instanceof DuplicateName ? error.getFault() : new RuntimeException(error.getLocalizedMessage());
			}

			com.vmware.vim25.mo.Network network = null;

			// Names are compared exactly, and the first network with the given name is returned.
			for (final com.vmware.vim25.mo.Network nw : datacenter.getNetworks()) {
				if(nw.getName().equals(portGroupName)){
					network = nw;
					break;
				}
			}

			if(network == null){
				throw new RuntimeException("Failed to locate the newly created Network.");
			}
			return network;
		} catch (final Exception e) {
			// Unlike deletePortGroup, NotFound here is reported as a missing switch.
			fLogger.error("Error Creating portgroup.  Error Details -" + e.getMessage());

			String errorMessage;
			// AlreadyExists, DuplicateName and InvalidArgument are all reported as a duplicate name.
			if(e instanceof AlreadyExists || e instanceof DuplicateName){
				errorMessage = "Portgroup name already exists";
			}else if(e instanceof InvalidArgument){
				errorMessage = "Portgroup name already exists";
			}else if(e instanceof NotFound){
				errorMessage = "Switch Not found.";
			}else if(e instanceof NullPointerException) {
				errorMessage = "Datacenter or Host may be invalid";
			}else{
				errorMessage = e.getMessage();
			}
			throw new RuntimeException(errorMessage, e);
		}finally{
			logout(serviceInstance);
		}
	}

	/**
	 * Searches below rootFolder for a VM, with each slash in the name replaced by %2f before
	 * matching. Every exception, including the not-found VMwareException, is swallowed, so callers
	 * receive null and must check it themselves.
	 */
	public VirtualMachine findVirtualMachine(final ManagedEntity rootFolder, final String virtualMachine) throws Exception {
		VirtualMachine virtualMachine1 = null;
		try {
			virtualMachine1 = (VirtualMachine) (validateReference(new InventoryNavigator(rootFolder).searchManagedEntity("VirtualMachine", StringUtils.replace(virtualMachine, "/", "%2f")),"Could not find virtual machine : " + virtualMachine));
		} catch (final Exception e) {
			//ignore
		}
		return virtualMachine1;
	}

	/**
	 * Adds an E1000 adapter with a generated address on the VM Network backing and waits for the
	 * reconfigure task. It returns a Description carrying the label of the last Ethernet card in
	 * the reloaded device list.
	 */
	public Description createNetworkAdapter(final Map<String, String> connectionParams, final String node, final String datacenter) throws Exception {
		ServiceInstance serviceInstance = null;
		try {
			serviceInstance = this.getServiceInstance(connectionParams);
			final VirtualMachine vm =  (VirtualMachine) validateReference(findVirtualMachine(findDatacenter(serviceInstance.getRootFolder(), datacenter), node), "Could not find virtual machine : " + node);

			final VirtualEthernetCard nic = new VirtualE1000();
			nic.setAddressType("generated");
			nic.setKey(4);

			final Description deviceInfo = new Description();
			deviceInfo.setLabel("");
			deviceInfo.setSummary("VM Network");
			nic.setDeviceInfo(deviceInfo);

			final VirtualEthernetCardNetworkBackingInfo nicEthernetCardBacking = new VirtualEthernetCardNetworkBackingInfo();
			nicEthernetCardBacking.setDeviceName("VM Network");
			nic.setBacking(nicEthernetCardBacking);

			final VirtualDeviceConfigSpec nicSpec = new VirtualDeviceConfigSpec();
			nicSpec.setOperation(VirtualDeviceConfigSpecOperation.add);
			nicSpec.setDevice(nic);


			final VirtualMachineConfigSpec configSpec = new VirtualMachineConfigSpec();
			configSpec.setDeviceChange(new VirtualDeviceConfigSpec[] { nicSpec });

			final Task task = vm.reconfigVM_Task(configSpec);
			// Uses the overload with explicit wait delays instead of the no-argument form used
			// elsewhere in this class.
			if (!Task.SUCCESS.equals(task.waitForTask(200, 100))) {
				throw new RuntimeException("Could not add network adapter : " + task.getTaskInfo().getError().getLocalizedMessage());
			}

			final VirtualMachineConfigInfo vmConfigInfo = vm.getConfig();

			final VirtualDevice[] vds = vmConfigInfo.getHardware().getDevice();
			String lastCreatedNIC = null;
			// There is no break, so lastCreatedNIC ends as the label of the last Ethernet card in
			// device order, which is taken to be the new one. It stays null if the VM has no
			// Ethernet card.
			for (final VirtualDevice vd : vds) {
				if(vd instanceof VirtualEthernetCard){
					lastCreatedNIC = vd.getDeviceInfo().label;
				}
			}

			final Description description = new Description();
			description.setLabel(lastCreatedNIC);
			description.setSummary(lastCreatedNIC);

			return description;
		} catch (final RemoteException e) {
			fLogger.error("Error Creating NIC.  Error Details -" + e.getMessage());
			throw new RuntimeException(e);
		}finally{
			logout(serviceInstance);
		}

	}

	/**
	 * Removes every adapter whose label matches "Network Adapter " followed by nicId. When none
	 * matches, the method returns without error.
	 */
	public void deleteNetworkAdapter(final Map<String, String> connectionParams, final String node, final String datacenter, final String nicId) throws Exception {
		ServiceInstance serviceInstance = null;
		try {
			serviceInstance = this.getServiceInstance(connectionParams);
			final VirtualMachine vm =  (VirtualMachine) validateReference(findVirtualMachine(findDatacenter(serviceInstance.getRootFolder(), datacenter), node), "Could not find virtual machine : " + node);

			final VirtualDevice[] devices = vm.getConfig().getHardware().getDevice();
			for (final VirtualDevice device : devices) {
				// Matching is by whole label and ignores case, so nicId "1" matches "Network
				// adapter 1" only. Each matching device is removed in its
				// own reconfigure task.
				if (StringUtils.equalsIgnoreCase(device.getDeviceInfo().getLabel(), "Network Adapter " + nicId)) {
					final VirtualEthernetCard nic = (VirtualEthernetCard) device;
					final VirtualDeviceConfigSpec nicSpec = new VirtualDeviceConfigSpec();
					nicSpec.setOperation(VirtualDeviceConfigSpecOperation.remove);
					nicSpec.setDevice(nic);

					final VirtualMachineConfigSpec configSpec = new VirtualMachineConfigSpec();
					configSpec.setDeviceChange(new VirtualDeviceConfigSpec[] { nicSpec });

					final Task task = vm.reconfigVM_Task(configSpec);
					if (!Task.SUCCESS.equals(task.waitForTask())) {
						throw new RuntimeException("Could not remove network adapter : " + task.getTaskInfo().getError().getLocalizedMessage());
					}
				}
			}
		} catch (final RemoteException e) {
			fLogger.error("Error Removing NIC.  Error Details -" + e.getMessage());
			throw new RuntimeException(e);
		}finally{
			logout(serviceInstance);
		}
	}

	/**
	 * Returns the datacenter network whose summary's network reference id equals networkId,
	 * ignoring case, or null if none does. The datacenter search is not validated, so an unknown
	 * datacenter name leads to a NullPointerException.
	 */
	public com.vmware.vim25.mo.Network getNetworkById(final ServiceInstance serviceInstance, final String datacenterName, final String networkId) throws Exception {

		final Datacenter datacenter = (Datacenter) (new InventoryNavigator(serviceInstance.getRootFolder()).searchManagedEntity("Datacenter", datacenterName));
		for (final com.vmware.vim25.mo.Network network : datacenter.getNetworks()) {
			final ManagedObjectReference mor = network.getSummary().getNetwork();
			if(StringUtils.equalsIgnoreCase(networkId, mor.getVal())) {
				return network;
			}
		}
		return null;
	}

	/**
	 * Same search as getNetworkById, but it compares the id of each network's own reference and
	 * does not read its summary.
	 */
	public com.vmware.vim25.mo.Network getNetworkByMorId(final ServiceInstance serviceInstance, final String datacenterName, final String networkMorId) throws Exception {

		final Datacenter datacenter = (Datacenter) (new InventoryNavigator(serviceInstance.getRootFolder()).searchManagedEntity("Datacenter", datacenterName));
		for (final com.vmware.vim25.mo.Network network : datacenter.getNetworks()) {
			if(StringUtils.equalsIgnoreCase(networkMorId, network.getMOR().getVal())) {
				return network;
			}
		}
		return null;
	}
}
