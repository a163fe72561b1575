/*
 * Carries out block-storage operations on a vSphere server through the vim25 managed-object API,
 * treating each volume as a .vmdk file in a datastore folder named disks. Each supported operation
 * reads its inputs and connection details from the metadata map and opens a ServiceInstance
 * through getServiceInstance. It then resolves the datacenter or virtual machine it needs, and
 * most operations block on a vSphere task before building the result DTO. createVolume returns the
 * disk's datastore path as the volume id, which the other operations expect back as VolumeID.
 * Attach and detach stop the VM, change its devices and restart it in a finally block. Listing,
 * snapshots and the batch operations return null.
 */
package com.draritra.cmp.connector.cloud.storage.block.provider.impl;

import com.draritra.cmp.connector.cloud.storage.block.component.BlockStorageException;
import com.draritra.cmp.connector.cloud.storage.block.provider.BlockStorageProvider;
import com.draritra.cmp.connector.dto.Snapshot;
import com.draritra.cmp.connector.dto.Volume;
import com.draritra.cmp.connector.dto.VolumeAttachment;
import com.draritra.cmp.connector.dto.VolumeState;
import com.draritra.cmp.connector.dto.VolumeType;
import com.draritra.cmp.connector.util.HeaderUtil;
import com.draritra.cmp.connector.util.VMUtils;
import com.vmware.vim25.FileBackedVirtualDiskSpec;
import com.vmware.vim25.VirtualDevice;
import com.vmware.vim25.VirtualDeviceConfigSpec;
import com.vmware.vim25.VirtualDeviceConfigSpecOperation;
import com.vmware.vim25.VirtualDisk;
import com.vmware.vim25.VirtualDiskAdapterType;
import com.vmware.vim25.VirtualDiskFlatVer2BackingInfo;
import com.vmware.vim25.VirtualDiskMode;
import com.vmware.vim25.VirtualDiskType;
import com.vmware.vim25.VirtualLsiLogicController;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualSCSIController;
import com.vmware.vim25.VirtualSCSISharing;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.FileManager;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualDiskManager;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mox.VirtualMachineDeviceManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class vSphereBlockStorageProvider implements BlockStorageProvider {

    private static final Logger fLogger = LoggerFactory
            .getLogger(vSphereBlockStorageProvider.class);

    /**
     * Returns null rather than an empty set, so callers must check for null.
     */
    @Override
    public Set<VolumeType> listVolumeTypes(final Map<String, Object> aMetadata)
            throws Exception {
        // Not applicable for vSphere
        return null;
    }

    @Override
    public List<Volume> listVolumes(final Map<String, Object> aMetadata)
            throws Exception {
        // Not supported in vsphere cmp
        return null;
    }

    /**
     * Creates an empty disk of Size gigabytes at "[DataStoreName] disks/<name>.vmdk" in the
     * datacenter named by Location, and reports it as an Available Block volume. DataStoreName and
     * Thin come from the AdditionalParameters JSON object, not from the top-level map.
     */
    @Override
    public Volume createVolume(final Map<String, Object> aMetadata)
            throws Exception {

        String additionalParameters = HeaderUtil.getSafeValue(aMetadata,
                "AdditionalParameters");
        ObjectMapper mapper = new ObjectMapper();
        // Starts empty so that a missing or blank AdditionalParameters still reaches the datastore
        // check below and fails there with a clear message.
        Map<String, Object> additionalParameterMap = new HashMap<String, Object>();
        if (StringUtils.isNotBlank(additionalParameters)) {
            additionalParameterMap = mapper.readValue(additionalParameters,
                    new TypeReference<Map<String, Object>>() {
                    });
        }
        // The value is cast to String, so DataStoreName must be a JSON string. A blank or absent
        // name stops the call before any connection is opened.
        if (StringUtils.isBlank((String) additionalParameterMap.get("DataStoreName"))) {
            throw new BlockStorageException(
                    "Pls specify the datastore for the volume");
        }
        // VolumeName
        String volumeName = HeaderUtil.getSafeValue(aMetadata,
                "VolumeName");
        // NamePrefix
        String leadingPrefix = HeaderUtil.getSafeValue(aMetadata,
                "NamePrefix");

        // Size is in whole gigabytes. A missing or non-numeric value makes Integer.valueOf throw
        // NumberFormatException.
        Integer size = Integer.valueOf(HeaderUtil.getSafeValue(aMetadata,
                "Size"));

        // With NamePrefix "web" and VolumeName "data", the disk name becomes "web-data". Without a
        // prefix the name is used unchanged.
        if (StringUtils.isNotBlank(leadingPrefix)) {
            volumeName = leadingPrefix.concat("-").concat(volumeName);
        }

        String storageServer = String.valueOf(additionalParameterMap.get("DataStoreName"));
        String basePath = "[".concat(storageServer).concat("] ");
        String dirPath = basePath.concat("disks");
        // For DataStoreName "ds1" this gives dirPath "[ds1] disks" and diskName "[ds1]
        // disks/web-data.vmdk", the bracketed datastore form that vSphere file calls take.
        String diskName = "[".concat(storageServer).concat("] ")
                .concat("disks/").concat(volumeName).concat(".vmdk");

        Volume volume = null;

        ServiceInstance serviceInstance = getServiceInstance(aMetadata);
        FileManager fileManager = serviceInstance.getFileManager();
        VirtualDiskManager virtualDiskManager = serviceInstance
                .getVirtualDiskManager();

        String location = HeaderUtil.getSafeValue(aMetadata, "Location");
        // searchManagedEntity looks up the datacenter whose name is Location, and the result
        // passes through validateReference with a not-found message before the cast.
        Datacenter datacenter = (Datacenter) new VMUtils()
                .validateReference(
                        new InventoryNavigator(serviceInstance.getRootFolder())
                                .searchManagedEntity(
                                        "Datacenter",
                                        location), "Could not find datacenter : ");

        // The disk is placed inside this folder, so the folder, including any missing parents, is
        // made first.
        fileManager.makeDirectory(dirPath, datacenter, true);

        if (fLogger.isDebugEnabled()) {
            fLogger.debug("Creating volume '" + diskName
                    + "' located @ '" + location + "', sized '" + size
                    + "' GB");
        }

        FileBackedVirtualDiskSpec virtualDiskSpec = new FileBackedVirtualDiskSpec();
        // The disk always uses the LSI Logic adapter type, the same type as the controller that
        // attachVolumeAndGetResult adds when a VM has no SCSI controller.
        virtualDiskSpec.setAdapterType(VirtualDiskAdapterType.lsiLogic.name());
        //Validate if thin
        String thin = String.valueOf(additionalParameterMap.get("Thin"));
        if (Boolean.valueOf(thin)) {
            virtualDiskSpec.setDiskType(VirtualDiskType.thin.name());
        }

        // Converts gigabytes to kilobytes in long arithmetic: Size 10 gives 1024 * 1024 * 10 =
        // 10485760 KB. The long literal keeps large sizes from overflowing int.
        virtualDiskSpec.setCapacityKb(1024L * 1024 * size.intValue());

        Task diskTask = null;
        // Only errors raised while submitting the task are caught here and wrapped. A task that
        // starts and later fails is detected after waitForTask.
        try {
            diskTask = virtualDiskManager.createVirtualDisk_Task(diskName,
                    datacenter, virtualDiskSpec);
            if (fLogger.isDebugEnabled()) {
                fLogger.debug("Created volume '" + diskName
                        + "' located @ '" + location + "', sized - '"
                        + size + "' GB");
            }
        } catch (Exception e) {
            fLogger.error("Could not create volume '" + volumeName
                    + "'. Error Details - " + e);
            throw new BlockStorageException("Could not create volume '"
                    + diskName, e);
        }

        String taskStatus = diskTask.waitForTask();
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("Disk creation status '" + taskStatus + "'");
        }

        // A null status passes this check and the volume is reported as created. Any other status
        // that is not "success" puts the task's error message into the exception.
        if (taskStatus != null
                && !StringUtils.equalsIgnoreCase(taskStatus, "success"))
            throw new BlockStorageException("Could not create volume - "
                    + diskName + ". Error Details - "
                    + diskTask.getTaskInfo().getError().getLocalizedMessage());
        volume = new Volume();
        volume.setVolumeName(volumeName);
        // The volume id is the full datastore path, which later calls pass back as VolumeID.
        volume.setVolumeId(diskName);
        volume.setSize(String.valueOf(size));
        volume.setLocation(location);
        volume.setState(VolumeState.Available.toString());
        volume.setVolumeType("Block");
        volume.setStorageServer(storageServer);
        return volume;
    }

    /**
     * Reads NodeId (the VM's UUID), Device and VolumeID (the disk path) directly from the map, so
     * absent keys arrive as null. The key NodeId here differs in case from the NodeID that
     * disassociateVolume reads.
     */
    @Override
    public VolumeAttachment associateVolume(final Map<String, Object> aMetadata)
            throws Exception {
        String instanceId = (String) aMetadata
                .get("NodeId");
        // DeviceNumber
        String device = (String) aMetadata.get("Device");
        // VolumeId
        String volumeId = (String) aMetadata
                .get("VolumeID");

        return attachVolumeAndGetResult(aMetadata, instanceId, device, volumeId);
    }

    /**
     * Finds the VM by instance UUID across the inventory and powers it off. In one reconfiguration
     * it adds the disk file volumeId to the VM's first SCSI controller, adding an LSI Logic
     * controller first if the VM has none. It then starts the VM again in a finally block. When no
     * VM matches, nothing is changed and the error is raised after this block.
     */
    private VolumeAttachment attachVolumeAndGetResult(
            final Map<String, Object> aMetadata, String instanceId,
            final String device, final String volumeId) throws Exception {

        String location = HeaderUtil.getSafeValue(aMetadata, "Location");
        VirtualMachine virtualMachine = null;
        ServiceInstance serviceInstance = getServiceInstance(aMetadata);

        virtualMachine = (VirtualMachine) serviceInstance.getSearchIndex()
                .findByUuid(null, instanceId, true);

        if (virtualMachine != null) {
            VirtualMachineDeviceManager deviceManager = new VirtualMachineDeviceManager(
                    virtualMachine);

            // Power-off runs before the try, so if it throws, the finally block does not run and
            // no restart is attempted.
            powerOffVirtualMachine(virtualMachine);
            try {
                if (fLogger.isDebugEnabled()) {
                    fLogger.debug("Attaching volume '" + volumeId
                            + "' to VM '" + virtualMachine.getName() + "'");
                }

                // Let's go ahead with attaching the disk
                VirtualDevice[] virtualDevices = deviceManager
                        .getAllVirtualDevices();
                Integer controllerKey = null;
                Integer diskKey = null;
                // Only the first SCSI controller in device order is used, and diskKey is set to
                // one above that controller's key.
                for (VirtualDevice virtualDevice : virtualDevices) {
                    if (virtualDevice instanceof VirtualSCSIController) {
                        controllerKey = virtualDevice.getKey();
                        diskKey = virtualDevice.getKey() + 1;
                        break;
                    }
                }

                VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();

                VirtualDeviceConfigSpec diskSpec = new VirtualDeviceConfigSpec();

                Integer unitNumber;
                VirtualDeviceConfigSpec[] deviceConfigSpecs;
                // With no SCSI controller, one is added in the same reconfiguration with key 1000,
                // bus 0 and no bus sharing. The disk goes at unit 0 with key 0 and points to the
                // controller through key 1000. For that reason the controller spec comes before
                // the disk spec in the array.
                if (controllerKey == null) {
                    controllerKey = 1000;
                    diskKey = 0;
                    unitNumber = 0;

                    VirtualDeviceConfigSpec controllerSpec = new VirtualDeviceConfigSpec();
                    controllerSpec
                            .setOperation(VirtualDeviceConfigSpecOperation.add);
                    VirtualLsiLogicController scsiController = new VirtualLsiLogicController();
                    scsiController.setKey(controllerKey);
                    scsiController.setBusNumber(0);
                    scsiController
                            .setSharedBus(VirtualSCSISharing.noSharing);
                    controllerSpec.setDevice(scsiController);

                    deviceConfigSpecs = new VirtualDeviceConfigSpec[] {
                            controllerSpec, diskSpec };
                } else {
                    // For example, with disks already at units 0 and 1 on this controller, the
                    // list starts at 2, so the new disk gets unit 2.
                    List<Integer> availableUnitNumbers = getAllAvailableUnitNumbers(
                            virtualDevices, controllerKey);
                    // Takes the lowest free unit number. If all are taken, get(0) throws
                    // IndexOutOfBoundsException.
                    unitNumber = availableUnitNumbers.get(0);

                    deviceConfigSpecs = new VirtualDeviceConfigSpec[] { diskSpec };
                }

                // diskSpec goes into the array before it is filled in. The same object is
                // configured below, so the array carries those settings when the task is sent.
                vmConfigSpec.setDeviceChange(deviceConfigSpecs);

                VirtualDiskFlatVer2BackingInfo diskBacking = new VirtualDiskFlatVer2BackingInfo();
                // The backing points at an existing .vmdk path and the spec sets no file
                // operation, so the disk is attached rather than created. Persistent mode writes
                // changes straight to that file.
                diskBacking.setFileName(volumeId);
                diskBacking.setDiskMode(VirtualDiskMode.persistent.toString());

                VirtualDisk disk = new VirtualDisk();
                disk.setControllerKey(controllerKey);
                disk.setUnitNumber(unitNumber);
                disk.setBacking(diskBacking);
                disk.setKey(diskKey);

                diskSpec.setOperation(VirtualDeviceConfigSpecOperation.add);
                diskSpec.setDevice(disk);

                Task reconfigureTask = virtualMachine
                        .reconfigVM_Task(vmConfigSpec);
                String taskStatus = reconfigureTask.waitForTask();
                // Unlike createVolume, a null status also fails here, since only a status equal to
                // "success", ignoring case, passes.
                if (!StringUtils.equalsIgnoreCase(taskStatus, "success")) {
                    throw new Exception(
                            "Could not attach volume to virtual machine. "
                                    + reconfigureTask.getTaskInfo().getError()
                                    .getLocalizedMessage());
                }

                for (VirtualDevice virtualDevice : virtualDevices) {
                    if (virtualDevice instanceof VirtualDisk) {
                        break;
                    }
                }

            } finally {
                // The restart runs whether the reconfiguration succeeded or threw, and it starts
                // the VM even if the VM was off before the call. Its own failure is only logged,
                // so it cannot replace an exception from the try block.
                try {
                    powerOnVirtualMachine(virtualMachine);
                } catch (Exception e) {
                    fLogger.error("Could not start the virtual machine. Error Details -"
                            + e.getMessage());
                }
            }
        }

        // The VM is null here only when findByUuid found nothing, in which case no power or device
        // change was made.
        if (virtualMachine == null) {
            throw new BlockStorageException("Could not find virtual machine '" + instanceId + "'");
        }
        // The returned instance id is the VM's managed object reference value, not the UUID the
        // caller passed.
        instanceId = virtualMachine.getMOR().get_value();
        return new VolumeAttachment("", volumeId, instanceId, null,
                VolumeState.InUse.toString(), VolumeState.Attached.toString(),
                null, new Date());
    }

    /**
     * Grows the disk at VolumeID in the Location datacenter to a new total of Size gigabytes, sent
     * in kilobytes, so Size 20 sends 20971520. The returned Volume carries only size, location and
     * id.
     */
    @Override
    public Volume extendVolume(final Map<String, Object> aMetadata)
            throws Exception {
        ServiceInstance serviceInstance = getServiceInstance(aMetadata);
        VirtualDiskManager virtualDiskManager = serviceInstance
                .getVirtualDiskManager();
        // VolumeID is read straight from the map, unlike Location and Size, so an absent key gives
        // null.
        String volumeId = (String) aMetadata
                .get("VolumeID");

        String location = HeaderUtil.getSafeValue(aMetadata, "Location");
        Integer size = Integer.valueOf(HeaderUtil.getSafeValue(aMetadata, "Size"));
        Datacenter datacenter = (Datacenter) new VMUtils().validateReference(
                new InventoryNavigator(serviceInstance.getRootFolder())
                        .searchManagedEntity("Datacenter",
                                location), "Could not find datacenter");

        Task extendTask = virtualDiskManager.extendVirtualDisk_Task(volumeId,
                datacenter, 1024L * 1024 * size.intValue());
        String taskStatus = extendTask.waitForTask();
        // Any status other than "success", including null, fails the call with the task's error
        // message.
        if (!StringUtils.equalsIgnoreCase(taskStatus, "success")) {
            throw new Exception(
                    "Could not extend volume to new size. "
                            + extendTask.getTaskInfo().getError()
                            .getLocalizedMessage());
        }
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("Extended volume '" + volumeId + "' located @ '" + location
                    + "', sized '" + size + "' GB");
        }

        Volume volume = new Volume();
        volume.setSize(String.valueOf(size));
        volume.setLocation(location);
        volume.setVolumeId(volumeId);
        return volume;
    }

    @Override
    public Snapshot snapshotVolume(final Map<String, Object> aMetadata)
            throws Exception {
        // Not supported in vsphere cmp
        return null;
    }

    @Override
    public Snapshot deleteSnapshotVolume(final Map<String, Object> aMetadata)
            throws Exception {
        // Not supported in vsphere cmp
        return null;
    }

    /**
     * Detaches the disk whose backing file is VolumeID from the VM whose UUID is NodeID. If the VM
     * has no such disk, nothing changes, and the call still reports the volume as Available and
     * Detached.
     */
    @Override
    public VolumeAttachment disassociateVolume(
            final Map<String, Object> aMetadata) throws Exception {

        String volumeId = HeaderUtil.getSafeValue(aMetadata, "VolumeID");
        String instanceId = HeaderUtil.getSafeValue(aMetadata, "NodeID");
        String location = HeaderUtil.getSafeValue(aMetadata, "Location");

        ServiceInstance serviceInstance = getServiceInstance(aMetadata);
        VirtualMachine virtualMachine = (VirtualMachine) serviceInstance
                .getSearchIndex().findByUuid(null, instanceId, true);
        if (virtualMachine != null) {
            VirtualMachineDeviceManager deviceManager = new VirtualMachineDeviceManager(
                    virtualMachine);
            VirtualDevice volume = deviceManager
                    .getDeviceByBackingFileName(volumeId);
            if (volume != null) {
                // The VM is stopped only when the disk was found, so a missing disk does not cycle
                // the VM's power.
                powerOffVirtualMachine(virtualMachine);
                try {
                    if (fLogger.isDebugEnabled()) {
                        fLogger.debug("Detaching volume '" + volumeId
                                + "' from VM '" + virtualMachine.getName() + "'");
                    }
                    // Passing false leaves the .vmdk file on the datastore, so the volume can be
                    // attached again or removed with deleteVolume.
                    deviceManager.removeDevice(volume, false);
                } finally {
                    // As in attach, the VM is started even if it was off before the call, and a
                    // failed restart is only logged.
                    try {
                        powerOnVirtualMachine(virtualMachine);
                    } catch (Exception e) {
                        fLogger.error("Could not start the virtual machine. Error Details -"
                                + e.getMessage());
                    }
                }
            }
        }
        if (virtualMachine == null) {
            throw new BlockStorageException("Could not find virtual machine '" + instanceId + "'");
        }
        // As in attach, the result uses the managed object reference value as the instance id.
        instanceId = virtualMachine.getMOR().get_value();
        return new VolumeAttachment(null, volumeId, instanceId, null,
                VolumeState.Available.toString(), VolumeState.Detached.toString(), null,
                new Date());
    }

    /**
     * Deletes the disk file at VolumeID in the Location datacenter and returns a Volume marked
     * Deleted with only location and id set. Error handling follows createVolume: submission
     * errors are wrapped at once, and a null task status counts as success.
     */
    @Override
    public Volume deleteVolume(final Map<String, Object> aMetadata)
            throws Exception {
        ServiceInstance serviceInstance = getServiceInstance(aMetadata);
        VirtualDiskManager virtualDiskManager = serviceInstance
                .getVirtualDiskManager();
        String location = HeaderUtil.getSafeValue(aMetadata, "Location");
        String volumeId = HeaderUtil.getSafeValue(aMetadata, "VolumeID");
        Datacenter datacenter = (Datacenter) new VMUtils()
                .validateReference(
                        new InventoryNavigator(serviceInstance.getRootFolder())
                                .searchManagedEntity(
                                        "Datacenter",
                                        location), "Could not find datacenter : ");
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("Deleting volume '" + volumeId + "' located @ '" + location
                    + "'");
        }
        Task diskTask = null;
        try {
            diskTask = virtualDiskManager.deleteVirtualDisk_Task(volumeId,
                    datacenter);
            if (fLogger.isDebugEnabled()) {
                fLogger.debug("Deleted volume '" + volumeId + "' located @ '" + location
                        + "'");
            }
        } catch (Exception e) {
            fLogger.error("Could not delete volume '" + volumeId + "'. Error Details - "
                    + e);
            throw new BlockStorageException("Could not delete volume '"
                    + volumeId, e);
        }
        String taskStatus = diskTask.waitForTask();

        if (taskStatus != null && !StringUtils.equalsIgnoreCase(taskStatus, "success"))
            throw new BlockStorageException("Could not delete volume - " + volumeId
                    + ". Error Details - "
                    + diskTask.getTaskInfo().getError().getLocalizedMessage());

        Volume volume = new Volume();
        volume.setLocation(location);
        volume.setVolumeId(volumeId);
        volume.setState(VolumeState.Deleted.toString());
        return volume;
    }

    @Override
    public List<Volume> createVolumeArray(final Map<String, Object> aMetadata)
            throws Exception {
        // Not supported in vsphere cmp
        return null;
    }

    @Override
    public List<VolumeAttachment> associateVolumeArray(
            final Map<String, Object> aMetadata) throws Exception {
        // Not supported in vsphere cmp
        return null;
    }

    @Override
    public List<VolumeAttachment> disassociateVolumeArray(
            final Map<String, Object> aMetadata) throws Exception {
        // Not supported in vsphere cmp
        return null;
    }

    @Override
    public Volume deleteVolumeArray(final Map<String, Object> aMetadata)
            throws Exception {
        // Not supported in vsphere cmp
        return null;
    }

    /**
     * Leaves a running or suspended VM powered off. A suspended VM is first powered on, and each
     * task is awaited so the second state check sees the result. A VM that is already powered off
     * is left as it is.
     */
    private void powerOffVirtualMachine(VirtualMachine virtualMachine)
            throws Exception {
        if (virtualMachine.getRuntime().getPowerState() == VirtualMachinePowerState.suspended) {
            Task powerOn = virtualMachine.powerOnVM_Task(null);
            powerOn.waitForTask();
        }
        if (virtualMachine.getRuntime().getPowerState() == VirtualMachinePowerState.poweredOn) {
            Task powerOff = virtualMachine.powerOffVM_Task();
            powerOff.waitForTask();
        }
    }

    /**
     * Starts the VM when it is suspended or powered off and waits for the task. A running VM is
     * left alone.
     */
    private void powerOnVirtualMachine(VirtualMachine virtualMachine)
            throws Exception {
        if (virtualMachine.getRuntime().getPowerState() == VirtualMachinePowerState.suspended
                || virtualMachine.getRuntime().getPowerState() == VirtualMachinePowerState.poweredOff) {
            Task powerOn = virtualMachine.powerOnVM_Task(null);
            powerOn.waitForTask();
        }
    }

    /**
     * Returns the unit numbers 0..15, except 7 which the SCSI controller reserves, not yet used
     * by a disk on the given controller.
     */
    private List<Integer> getAllAvailableUnitNumbers(
            VirtualDevice[] virtualDevices, int deviceKey) throws Exception {
        // The candidates are 0 to 15 without 7: fifteen numbers in ascending order, so index 0 of
        // the result is the lowest free one.
        List<Integer> unitNumbersList = new ArrayList<Integer>(16);
        for (int i = 0; i <= 15; i++) {
            if (i != 7) {
                unitNumbersList.add(i);
            }
        }

        // Only disks on the given controller count. Disks on other controllers and devices that
        // are not disks, such as the controller itself, remove no number.
        for (VirtualDevice virtualDevice : virtualDevices) {
            if (virtualDevice instanceof VirtualDisk
                    && virtualDevice.getControllerKey() == deviceKey) {
                unitNumbersList.remove(virtualDevice.getUnitNumber());
            }
        }

        return unitNumbersList;
    }

    /**
     * This method will return the service instance based on connection params
     */
    private ServiceInstance getServiceInstance(
            final Map<String, Object> connectionParams) throws Exception {
        // Each public operation that talks to vSphere calls this itself, taking connection
        // settings from the same metadata map as its request fields, so no connection is held in a
        // field between calls.
        VMUtils vmUtils = new VMUtils();
        return vmUtils.getServiceInstance(VMUtils
                .getConnectionParams(connectionParams));
    }
}
