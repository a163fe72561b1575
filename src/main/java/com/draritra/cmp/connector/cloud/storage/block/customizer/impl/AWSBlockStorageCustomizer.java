/*
 * Serves the aws-ebs provider for the producer. Each supported operation passes the full in-header
 * map to a new AWSBlockStorageProvider and puts the object it returns in the out body. All of them
 * except listVolumes also log that object at debug level. Volume-type listing, extend and all four
 * volume-array operations throw at once, and the producer records this as a fault. The logger is
 * the only field, so no state carries over between calls.
 */
package com.draritra.cmp.connector.cloud.storage.block.customizer.impl;

import com.draritra.cmp.connector.cloud.storage.block.customizer.BlockStorageCustomizer;
import com.draritra.cmp.connector.cloud.storage.block.provider.BlockStorageProvider;
import com.draritra.cmp.connector.cloud.storage.block.provider.impl.AWSBlockStorageProvider;
import com.draritra.cmp.connector.dto.Snapshot;
import com.draritra.cmp.connector.dto.Volume;
import com.draritra.cmp.connector.dto.VolumeAttachment;

import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains operations related to Block storage for aws
 *
 */
public class AWSBlockStorageCustomizer implements BlockStorageCustomizer {
    /*
     ******************************************************************************************
     * Static Variables
     ******************************************************************************************
     */
    private static final Logger fLogger = LoggerFactory.getLogger(AWSBlockStorageCustomizer.class);

    @Override
    public void listVolumeTypes(Exchange exchange) throws Exception {
        // A plain Exception is enough here, because the producer's catch turns any exception into
        // a fault on the exchange.
        throw new Exception("Operation not yet supported for aws");
    }

    @Override
    public void listVolumes(Exchange exchange) throws Exception {
        // The whole header map is passed, so the provider sees the operation and provider headers
        // alongside the volume parameters.
        Map<String, Object> map = exchange.getIn().getHeaders();

        BlockStorageProvider storageProvider = new AWSBlockStorageProvider();
        List<Volume> volumes = storageProvider.listVolumes(map);
        // The list is set on the out body as returned, without the debug line that the other
        // supported calls write.
        exchange.getOut().setBody(volumes);
    }

    @Override
    public void createVolume(Exchange exchange) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        BlockStorageProvider storageProvider = new AWSBlockStorageProvider();
        Volume volume = storageProvider.createVolume(map);

        // The isDebugEnabled guard skips building the concatenated message when debug logging is
        // off.
        if (fLogger.isDebugEnabled())
            fLogger.debug("Response returning from created volume '"+volume+"'");

        exchange.getOut().setBody(volume);
    }

    @Override
    public void associateVolume(Exchange exchange) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        BlockStorageProvider storageProvider = new AWSBlockStorageProvider();
        // Associating returns an attachment rather than a Volume, so downstream code receives a
        // VolumeAttachment body for this operation.
        VolumeAttachment volumeAttachment = storageProvider.associateVolume(map);

        if (fLogger.isDebugEnabled())
            fLogger.debug("Response returning from associate volume '"+volumeAttachment+"'");

        exchange.getOut().setBody(volumeAttachment);

    }


    @Override
    public void extendVolume(Exchange exchange) throws Exception {
        // Extend is unsupported for aws, although the vSphere customizer does implement it.
        throw new Exception("Operation not yet supported for aws");
    }

    @Override
    public void snapshotVolume(Exchange exchange) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        BlockStorageProvider storageProvider = new AWSBlockStorageProvider();
        Snapshot snapshot = storageProvider.snapshotVolume(map);

        if (fLogger.isDebugEnabled())
            fLogger.debug("Response returning from create snapshot volume '"+snapshot+"'");

        exchange.getOut().setBody(snapshot);
    }

    @Override
    public void deleteSnapshotVolume(Exchange exchange) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        BlockStorageProvider storageProvider = new AWSBlockStorageProvider();
        // Deleting a snapshot still produces a Snapshot object, which becomes the body.
        Snapshot snapshot = storageProvider.deleteSnapshotVolume(map);

        if (fLogger.isDebugEnabled())
            fLogger.debug("Response returning from delete snapshot '"+snapshot+"'");

        exchange.getOut().setBody(snapshot);
    }

    @Override
    public void disassociateVolume(Exchange exchange) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        BlockStorageProvider storageProvider = new AWSBlockStorageProvider();
        // Like associate, disassociate places a VolumeAttachment, not a Volume, in the body.
        VolumeAttachment volumeAttachment = storageProvider.disassociateVolume(map);

        if (fLogger.isDebugEnabled())
            fLogger.debug("Response returning from disassociate volume '"+volumeAttachment+"'");

        exchange.getOut().setBody(volumeAttachment);
    }

    @Override
    public void deleteVolume(Exchange exchange) throws Exception {
        Map<String, Object> map = exchange.getIn().getHeaders();
        BlockStorageProvider storageProvider = new AWSBlockStorageProvider();
        // The deleted volume is returned as a Volume and set as the body.
        Volume volume = storageProvider.deleteVolume(map);

        if (fLogger.isDebugEnabled())
            fLogger.debug("Response returning from delete volume '"+volume+"'");

        exchange.getOut().setBody(volume);
    }

    @Override
    public void createVolumeArray(Exchange exchange) throws Exception {
        // Both CreateVolumeArray and AddVolumesToVolumeArray reach this method, so both fail for
        // aws.
        throw new Exception("Operation not yet supported for aws");
    }

    @Override
    public void associateVolumeArray(Exchange exchange) throws Exception {
        throw new Exception("Operation not yet supported for aws");
    }

    @Override
    public void disassociateVolumeArray(Exchange exchange) throws Exception {
        throw new Exception("Operation not yet supported for aws");
    }

    @Override
    public void deleteVolumeArray(Exchange exchange) throws Exception {
        // Both DeleteVolumeArray and DeleteVolumesFromVolumeArray reach this method and fail here.
        throw new Exception("Operation not yet supported for aws");
    }

}
