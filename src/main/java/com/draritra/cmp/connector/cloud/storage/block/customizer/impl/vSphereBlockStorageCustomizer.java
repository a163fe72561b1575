/*
 * Serves the vmware-vdisk provider for the producer. Each of the nine single-volume operations,
 * including volume-type listing and extend, hands the in-header map to a new
 * vSphereBlockStorageProvider and sets the returned object as the out body without logging. The
 * four volume-array operations throw at once, and the producer records them as faults on the
 * exchange.
 */
package com.draritra.cmp.connector.cloud.storage.block.customizer.impl;

import com.draritra.cmp.connector.cloud.storage.block.customizer.BlockStorageCustomizer;
import com.draritra.cmp.connector.cloud.storage.block.provider.BlockStorageProvider;
import com.draritra.cmp.connector.cloud.storage.block.provider.impl.vSphereBlockStorageProvider;
import com.draritra.cmp.connector.dto.Snapshot;
import com.draritra.cmp.connector.dto.Volume;
import com.draritra.cmp.connector.dto.VolumeAttachment;
import com.draritra.cmp.connector.dto.VolumeType;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.camel.Exchange;

/**
 * Contains operations related to Block storage for vsphere
 *
 */
public class vSphereBlockStorageCustomizer implements BlockStorageCustomizer {

    @Override
    public void listVolumeTypes(Exchange exchange) throws Exception {
        // The full header map, including the operation and provider headers, is what the provider
        // reads its parameters from.
        Map<String, Object> map = exchange.getIn().getHeaders();

        BlockStorageProvider storageProvider = new vSphereBlockStorageProvider();
        // The body here is a Set of volume types, while listVolumes below yields a List of
        // volumes.
        Set<VolumeType> volumeTypes = storageProvider.listVolumeTypes(map);
        exchange.getOut().setBody(volumeTypes);
    }

    @Override
    public void listVolumes(Exchange exchange) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();

        // A provider instance is created for each call, so nothing held by this class links one
        // operation to the next.
        BlockStorageProvider storageProvider = new vSphereBlockStorageProvider();
        List<Volume> volumes = storageProvider.listVolumes(map);
        exchange.getOut().setBody(volumes);
    }

    @Override
    public void createVolume(Exchange exchange) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        BlockStorageProvider storageProvider = new vSphereBlockStorageProvider();
        Volume volume = storageProvider.createVolume(map);

        exchange.getOut().setBody(volume);
    }

    @Override
    public void associateVolume(Exchange exchange) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        BlockStorageProvider storageProvider = new vSphereBlockStorageProvider();
        // The body for this operation is a VolumeAttachment, not a Volume.
        VolumeAttachment attachment = storageProvider.associateVolume(map);

        exchange.getOut().setBody(attachment);
    }

    @Override
    public void extendVolume(Exchange exchange) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        BlockStorageProvider storageProvider = new vSphereBlockStorageProvider();
        // Extend is supported for vSphere but not for aws; the returned Volume becomes the body.
        Volume volume = storageProvider.extendVolume(map);

        exchange.getOut().setBody(volume);
    }

    @Override
    public void snapshotVolume(Exchange exchange) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        BlockStorageProvider storageProvider = new vSphereBlockStorageProvider();
        Snapshot snapshot = storageProvider.snapshotVolume(map);

        exchange.getOut().setBody(snapshot);
    }

    @Override
    public void deleteSnapshotVolume(Exchange exchange) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        BlockStorageProvider storageProvider = new vSphereBlockStorageProvider();
        // Deleting a snapshot still yields a Snapshot object for the body.
        Snapshot snapshot = storageProvider.deleteSnapshotVolume(map);

        exchange.getOut().setBody(snapshot);
    }

    @Override
    public void disassociateVolume(Exchange exchange) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        BlockStorageProvider storageProvider = new vSphereBlockStorageProvider();
        // Disassociate sets a VolumeAttachment body, matching the type returned by associate.
        VolumeAttachment volumeAttachment = storageProvider.disassociateVolume(map);

        exchange.getOut().setBody(volumeAttachment);
    }

    @Override
    public void deleteVolume(Exchange exchange) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        BlockStorageProvider storageProvider = new vSphereBlockStorageProvider();
        Volume volume = storageProvider.deleteVolume(map);

        exchange.getOut().setBody(volume);
    }

    @Override
    public void createVolumeArray(Exchange exchange) throws Exception {
        // Reached for both CreateVolumeArray and AddVolumesToVolumeArray, so both fail for
        // vSphere.
        throw new Exception("Operation not yet supported for vSphere");
    }

    @Override
    public void associateVolumeArray(Exchange exchange) throws Exception {
        throw new Exception("Operation not yet supported for vSphere");
    }

    @Override
    public void disassociateVolumeArray(Exchange exchange) throws Exception {
        throw new Exception("Operation not yet supported for vSphere");
    }

    @Override
    public void deleteVolumeArray(Exchange exchange) throws Exception {
        // Reached for both DeleteVolumeArray and DeleteVolumesFromVolumeArray.
        throw new Exception("Operation not yet supported for vSphere");
    }
}
