/*
 * Holds the string keys that drive block-storage routing. The header named by OPERATION carries
 * one of the operation values below, and BlockStorageProducer compares that value by exact,
 * case-sensitive equality to choose a customizer method. The parameter names are keys for request
 * values carried in the exchange headers. SLEEPING_TIME and MAX_WAIT_TIME are timing values for
 * status checks.
 */
package com.draritra.cmp.connector.cloud.storage.block;

/**
 * All the route operation names and possible header variable names have been defined here
 *
 */
public interface BlockStorageConstants {

    /*
     ******************************************************************************************
     * Operation header variable
     ******************************************************************************************
     */
    String OPERATION = "BlockStoreOperation";

    /*
     ******************************************************************************************
     * List of supported operations
     ******************************************************************************************
     */
    String LIST_VOLUME_TYPES            =   "ListVolumeTypes";
    /**
     * Operation values are matched with String.equals, so the header must match case exactly; for
     * example, listvolumes matches no branch and ends as an unsupported-operation fault.
     */
    String LIST_VOLUMES                 =   "ListVolumes";
    String CREATE_VOLUME                =   "CreateVolume";
    String ASSOCIATE_VOLUME             =   "AssociateVolume";
    String DISASSOCIATE_VOLUME          =   "DisassociateVolume";
    String EXTEND_VOLUME                =   "ExtendVolume";
    String SNAPSHOT_VOLUME              =   "SnapshotVolume";
    String DELETE_SNAPSHOT_VOLUME       =   "DeleteSnapshotVolume";
    String DELETE_VOLUME                =   "DeleteVolume";
    String CREATE_VOLUME_ARRAY          =   "CreateVolumeArray";
    String ASSOCIATE_VOLUME_ARRAY       =   "AssociateVolumeArray";
    String DISASSOCIATE_VOLUME_ARRAY    =   "DisassociateVolumeArray";
    String DELETE_VOLUME_ARRAY          =   "DeleteVolumeArray";
    /**
     * The producer sends this value to the same createVolumeArray call as CREATE_VOLUME_ARRAY. The
     * header must carry the value AddVolumesToVolumeArray, not the constant name.
     */
    String ADD_VOLUMES                  =   "AddVolumesToVolumeArray";
    /**
     * The producer sends this value to deleteVolumeArray together with DELETE_VOLUME_ARRAY, and
     * its value differs from its constant name in the same way.
     */
    String REMOVE_VOLUMES               =   "DeleteVolumesFromVolumeArray";

    /*
     ******************************************************************************************
     * List of Block Storage params
     ******************************************************************************************
     */
    String VOLUME_ID                    =   "VolumeID";
    /**
     * These names are header keys; customizers pass the whole header map to providers, so a value
     * is only seen if it is set under exactly this key.
     */
    String ATTACHMENT_ID                =   "AttachmentID";
    String VOLUME_NAME                  =   "VolumeName";
    String SIZE                         =   "Size";
    String AVAILABILITY_ZONE            =   "AvailabilityZone";
    String VOLUME_TYPE                  =   "VolumeType";
    String DESCRIPTION                  =   "Description";
    String NODE_ID                      =   "NodeId";
    String SNAPSHOT_ID                  =   "SnapshotID";
    String SNAPSHOT_NAME                =   "SnapshotName";
    String FORCE                        =   "Force";
    String DEVICE                       =   "Device";

    /**
     * No unit is given for this bound, unlike SLEEPING_TIME, which is in milliseconds; check where
     * it is read before changing it.
     */
    long MAX_WAIT_TIME = 15L;

    // Waiting time until the check status operation will happen. 15 seconds
    long SLEEPING_TIME = 15000L;
}
