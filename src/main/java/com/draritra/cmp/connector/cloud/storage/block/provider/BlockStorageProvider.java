/*
 * Defines the operations a block-storage back end offers to the connector. These cover listing
 * volume types and volumes, creating, extending, attaching, detaching and deleting single volumes,
 * and taking and removing snapshots. Every method takes one string-keyed metadata map that carries
 * both connection details and request fields, and every method may throw any Exception.
 */
package com.draritra.cmp.connector.cloud.storage.block.provider;

import com.draritra.cmp.connector.dto.Snapshot;
import com.draritra.cmp.connector.dto.Volume;
import com.draritra.cmp.connector.dto.VolumeAttachment;
import com.draritra.cmp.connector.dto.VolumeType;

import java.util.List;
import java.util.Map;
import java.util.Set;

public interface BlockStorageProvider {

	public Set<VolumeType> listVolumeTypes(Map<String, Object> aMetadata)throws Exception;	
	public List<Volume> listVolumes(Map<String, Object> aMetadata)throws Exception;
	public Volume createVolume(Map<String, Object> aMetadata) throws Exception;
	public VolumeAttachment associateVolume(Map<String, Object> aMetadata) throws Exception;
	public Volume extendVolume(Map<String, Object> aMetadata) throws Exception;
	public Snapshot  snapshotVolume(Map<String, Object> aMetadata) throws Exception;
	public Snapshot  deleteSnapshotVolume(Map<String, Object> aMetadata) throws Exception;
	public VolumeAttachment  disassociateVolume(Map<String, Object> aMetadata) throws Exception;
	public Volume deleteVolume(Map<String, Object> aMetadata) throws Exception;
	
	/**
	 * Batch forms of the create, attach, detach and delete calls take the same kind of metadata
	 * map and return lists, except deleteVolumeArray, which returns a single Volume.
	 */
	public List<Volume> createVolumeArray(Map<String, Object> aMetadata) throws Exception;
	public List<VolumeAttachment> associateVolumeArray(Map<String, Object> aMetadata) throws Exception;
	public List<VolumeAttachment>  disassociateVolumeArray(Map<String, Object> aMetadata) throws Exception;
	public Volume  deleteVolumeArray(Map<String, Object> aMetadata) throws Exception;
}
