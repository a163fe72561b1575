/*
 * Carries out block storage operations against OpenStack: each request's metadata map supplies the
 * header values and builds an OpenStackUtil, and the JSON-like maps it returns are turned into
 * Volume, VolumeAttachment and Snapshot objects. Each supported operation gets and inits its own
 * util, so the only fields shared across calls are the number formatter and the compute helper.
 * Create, attach, detach and snapshot send their request, then poll the resource every five
 * seconds, for at most ten minutes, until its status reaches the wanted state, and only then read
 * it back and map it. Extend and both deletes return without waiting, and the four array
 * operations are not supported.
 */
package com.draritra.cmp.connector.cloud.storage.block.provider.impl;

import com.draritra.cmp.connector.cloud.storage.block.component.BlockStorageException;
import com.draritra.cmp.connector.cloud.storage.block.provider.BlockStorageProvider;
import com.draritra.cmp.connector.dto.Snapshot;
import com.draritra.cmp.connector.dto.Volume;
import com.draritra.cmp.connector.dto.VolumeAttachment;
import com.draritra.cmp.connector.dto.VolumeState;
import com.draritra.cmp.connector.dto.VolumeType;
import com.draritra.cmp.connector.util.ComputeServiceUtil;
import com.draritra.cmp.connector.util.HeaderUtil;
import com.draritra.cmp.connector.util.OpenStackUtil;

import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OpenStackBlockStorageProvider implements BlockStorageProvider {

    /** The logger. */
	private static final Logger fLogger = LoggerFactory.getLogger(OpenStackBlockStorageProvider.class);
	
	/** Decimal Format */
	private transient final DecimalFormat decimalFormat = new DecimalFormat("000");
	
	/** Compute Service Util */
	private ComputeServiceUtil fComputeServiceUtil = new ComputeServiceUtil();
	
	/**
	 * Lists all the volume type available for the provided region over openstack.
	 * 
	 * @param metadata request headers, including the region
	 * @return the list of volume type for the given region over openstack
	 */
	@Override
	public Set<VolumeType> listVolumeTypes(final Map<String, Object> metadata) throws Exception {

		// The region comes from the Location header and is copied into each VolumeType built
		// below.
		final String regionName = HeaderUtil.getSafeValue(metadata, "Location");
		
		try {
			
			if (fLogger.isDebugEnabled())
				fLogger.debug("Listing Volume Types in region '" + regionName + "'");
			
			final OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metadata);
			// Each operation gets its util from this request's metadata and calls init before any
			// API call on it.
			openStackUtil.init();
			
			List<Map> volumeTypes = openStackUtil.getVolumeTypes();
			
			// A set, so duplicate types collapse by VolumeType's own equality, and the order of
			// the API list is not kept.
			final Set<VolumeType> volumeTypeDTOs = new HashSet<VolumeType>();
			for(final Map volumeType : volumeTypes) {
				// is_public goes through String.valueOf first, so a Boolean or a "true" string
				// both work and a missing key yields "null", hence false; id and name must be
				// present, since toString is called on them.
				final VolumeType volumeTypeDTO = new VolumeType(volumeType.get("id").toString(), 
						volumeType.get("name").toString(), 
						regionName, 
						Boolean.valueOf(String.valueOf(volumeType.get("is_public"))));
				volumeTypeDTOs.add(volumeTypeDTO);
			}
			
			if (fLogger.isInfoEnabled())
				fLogger.info("Discovery Found '" + volumeTypeDTOs.size() + "' volumes");
			if (fLogger.isDebugEnabled())
				fLogger.debug("Discovery Found volume types '" + volumeTypeDTOs + "'");
			
			return volumeTypeDTOs;
			
		} catch (BlockStorageException e) {
			// Only BlockStorageException is caught, and it is re-thrown as a new exception
			// carrying just the message text; any other exception reaches the caller unchanged.
			fLogger.error("Could not list volume types from openstack. Error Details - " + e.getMessage());
			throw new BlockStorageException("Could not list volume types from openstack : " + e.getMessage());
		}
	}
	
	/**
	 * Lists volumes present in the given region on openstack.
	 * 
	 * @param metadata
	 * @return the list of volumes present in the given region over openstack
	 */
	@Override
	public List<Volume> listVolumes(final Map<String, Object> metadata) throws Exception {
        
        final String regionName = HeaderUtil.getSafeValue(metadata, "Location");
		final List<Volume> cinderVolumes = new ArrayList<>();
		
		try {
			
			if (fLogger.isDebugEnabled())
				fLogger.debug("Listing Volumes in region '" + regionName + "'");
			
			final OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metadata);
			openStackUtil.init();
			
			List<Map> volumes = openStackUtil.getVolumes();
			for (final Map volume : volumes) {
				// Each raw map goes through buildVolumeObject, so attachments are mapped too and
				// every one of them gets the Attached state.
				final Volume vol = buildVolumeObject(regionName,volume);
		        cinderVolumes.add(vol);
			}
			
			if (fLogger.isInfoEnabled())
				fLogger.info("Discovery Found '" + volumes.size() + "' volumes");
			if (fLogger.isDebugEnabled())
				fLogger.debug("Discovery Found volumes '" + cinderVolumes + "'");
			
			return cinderVolumes;
			
		} catch (BlockStorageException e) {
			fLogger.error("Could not list volumes from openstack. Error Details -" + e.getMessage());
			throw new BlockStorageException("Could not list volumes from openstack : " + e.getMessage());
		}
	}

	/**
	 * Creates a new volume of the mentioned size over openstack.
	 * 
	 * @param metadata
	 * @return the newly created volume which has became available
	 */
	@Override
	public Volume createVolume(Map<String, Object> metadata) throws Exception {
		
		final String location = HeaderUtil.getSafeValue(metadata, "Location");
		final String volumeName = HeaderUtil.getSafeValue(metadata, "VolumeName");
		final String volumeType = HeaderUtil.getSafeValue(metadata, "VolumeType");
		// Size is parsed before the try, so a non-numeric value fails with NumberFormatException
		// and is not wrapped in BlockStorageException.
		final Integer size = Integer.valueOf(HeaderUtil.getSafeValue(metadata, "Size"));
		
		try {

			if (fLogger.isDebugEnabled())
				fLogger.debug("Creating new cinder volume '" + volumeName + "' of size '" + size + "' GB");
			
			final OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metadata);
            openStackUtil.init();
			
			Map volume = openStackUtil.createVolume(volumeName,volumeType,size);
			// The create response is used only for its id; the call waits until the status equals
			// the Available text, then fetches the volume again so the result shows the settled
			// status, size and attachments.
			final String volumeId = blockUntilVolumeIsInDesiredState(String.valueOf(volume.get("id")),openStackUtil,VolumeState.Available.toString());
			
			volume = openStackUtil.getVolumeById(volumeId);

			final Volume cinderVolume = buildVolumeObject(location,volume);
			
			if (fLogger.isDebugEnabled()) {
			    fLogger.debug("volume created '" + cinderVolume + "', current status is '" 
					          + cinderVolume.getState() + "'");
			}
            
			if (fLogger.isInfoEnabled())
				fLogger.info("Created volume '" + cinderVolume + "'");
			
			return cinderVolume;

		} catch (BlockStorageException e) {
			fLogger.error("Could not create volume in openstack. Error Details - " + e.getMessage());
			throw new BlockStorageException("Could not create volume in opensatck : " + e.getMessage());
		}
	}

	/**
	 * Associates the volume to the instance.
	 * 
	 * @param metadata
	 * @return the volume attachment object
	 */
	@Override
	public VolumeAttachment associateVolume(Map<String, Object> metadata) throws Exception {
        
		// These three are read straight from the map and cast to String rather than through
		// HeaderUtil; the raw NodeId is kept for the result, while the cleansed id is used for the
		// request and the match.
		final String instanceId = (String) metadata.get("NodeId");
		final String device = (String) metadata.get("Device");
		final String volumeId = (String) metadata.get("VolumeID");
		final String nodeId = fComputeServiceUtil.cleanseNodeId(instanceId);
		
		try {

			if (fLogger.isDebugEnabled())
				fLogger.debug("Attaching cinder volume '" + volumeId + "' to instance '" + nodeId + "'");
			
			final OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metadata);
            openStackUtil.init();
            
			List volumeAttachments = openStackUtil.associateVolume(volumeId,nodeId,device);
            
			// The timer starts after the attach request returns, so the logged time covers only
			// the wait for InUse, and integer division drops the fraction: 14900 ms logs as 14
			// seconds.
			final long l = System.currentTimeMillis();
			blockUntilVolumeIsInDesiredState(volumeId,openStackUtil,VolumeState.InUse.toString());
			if (fLogger.isDebugEnabled())
				fLogger.debug("Attachment complete, totally took '" + (System.currentTimeMillis() - l) / 1000 + "' seconds to "  
						      + " attach '" + volumeAttachments + "'");
			
			if (fLogger.isInfoEnabled())
				fLogger.info("Attachment complete, totally took '" + (System.currentTimeMillis() - l) / 1000 + "' seconds to "  
						      + " attach '" + volumeAttachments + "'");

			// The attachment is found by matching the volume id and the cleansed node id against
			// the fresh volume's attachments; it carries the volume's mapped status and the
			// Attached state, then gets the raw instance id.
			Map volumeMap = openStackUtil.getVolumeById(volumeId);
			VolumeAttachment volumeAttachment = buildDesiredVolumeAttachment(nodeId,volumeId,(List)volumeMap.get("attachments"),String.valueOf(volumeMap.get("status")),String.valueOf(VolumeState.Attached));
			volumeAttachment.setInstanceId(instanceId);
			
			return volumeAttachment;

		} catch (BlockStorageException e) {
			fLogger.error("Could not associate volume '" + volumeId + "' to server '" + nodeId + "', " + "Error Details -" + e.getMessage());
			throw new BlockStorageException("Could not associate volume to server : " + e.getMessage());
		}

	}
	
	/**
	 * Extends the volume to new mentioned size.
	 * 
	 * @param metadata
	 * @return the extended volume object
	 */
	@Override
	public Volume extendVolume(Map<String, Object> metadata) throws Exception {
		
		final String location = HeaderUtil.getSafeValue(metadata, "Location");
		final String size = HeaderUtil.getSafeValue(metadata, "Size");
		final String volumeId = HeaderUtil.getSafeValue(metadata, "VolumeID");
		
		try {

			if (fLogger.isDebugEnabled())
				fLogger.debug("Extending cinder volume '" + volumeId + "' to new size '" + size + "'");
			
			final OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metadata);
            openStackUtil.init();

			// There is no wait here: the result is the volume read right after the extend
			// request, and the size text is passed on without parsing.
			Map volume = openStackUtil.extendVolume(volumeId,size);
			
			// The Location header value becomes the volume's location, as in the list and create
			// paths.
			final Volume extendedVolume = buildVolumeObject(location,volume);
			
			if (fLogger.isDebugEnabled()) {
			    fLogger.debug("volume extended '" + extendedVolume + "', current status is '" 
					          + extendedVolume.getState() + "'");
			}
            
			if (fLogger.isInfoEnabled())
				fLogger.info("volume extended '" + extendedVolume + "', current status is '" 
				          + extendedVolume.getState() + "'");
			
			return extendedVolume;

		} catch (BlockStorageException e) {
			fLogger.error("Could not extend volume '" + volumeId + "' with size '" + size + "' in openstack. " + "Error Details -" + e.getMessage());
			throw new BlockStorageException("Could not extend volume with new size openstack : " + e.getMessage());
		}
	}

    /**
	 * Create the snapshot of the volume.
	 * 
	 * @param metadata
	 * @return the newly created snapshot of volume
	 */
	@Override
	public Snapshot snapshotVolume(Map<String, Object> metadata) throws Exception {
		
		final String volumeId = HeaderUtil.getSafeValue(metadata, "VolumeID");
		// Not final, because a blank name is replaced by a generated one below.
		String snapshotName = HeaderUtil.getSafeValue(metadata, "SnapshotName");
		final String force = HeaderUtil.getSafeValue(metadata, "Force");
		
		try {
			final OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metadata);
            openStackUtil.init();
			// The volume is read first to get its name for a generated snapshot name; this read
			// happens even when a name was given.
			final String volumeName = String.valueOf(openStackUtil.getVolumeById(volumeId).get("name"));
			if (StringUtils.isBlank(snapshotName)) {
			    snapshotName = createSnapshotName(volumeName);
			}

			if (fLogger.isDebugEnabled())
				fLogger.debug("Taking snapshot of the volume '" + volumeId + "'");
			
			Map snapshotMap = openStackUtil.createSnapshotVolume(snapshotName, volumeId, force);
			// The snapshot is polled until its status equals the Available text, and the last
			// polled map replaces the create response, so the fields below describe the finished
			// snapshot.
			snapshotMap = blockUntilSnapshotIsInDesiredState(String.valueOf(snapshotMap.get("id")),openStackUtil,VolumeState.Available.toString());
			
            final Snapshot snapshot = new Snapshot();
            snapshot.setSnapshotId(String.valueOf(snapshotMap.get("id")));
            snapshot.setSnapshotName(String.valueOf(snapshotMap.get("name")));
            snapshot.setSize(String.valueOf(snapshotMap.get("size")));
            snapshot.setVolumeId(String.valueOf(snapshotMap.get("volume_id")));
            // The raw status is passed through VolumeState.fromValue and turned back into text, so
            // the stored state is the enum's form.
            snapshot.setState(String.valueOf(VolumeState.fromValue(String.valueOf(snapshotMap.get("status")))));
            if (StringUtils.isNotBlank(String.valueOf(snapshotMap.get("created_at")))) {
            	// created_at must be an ISO local date-time with no zone or offset for
            	// LocalDateTime.parse, and it is read as UTC; a blank value leaves the create time
            	// unset.
            	snapshot.setCreateTime(Date.from(LocalDateTime.parse(snapshotMap.get("created_at").toString()).toInstant(ZoneOffset.UTC)));
            }

			if (fLogger.isDebugEnabled())
				fLogger.debug("Snapshot creation for volume '" + volumeId + "' is complete, snapshot '" 
				              + snapshot + "' created");
			
			if (fLogger.isInfoEnabled())
				fLogger.info("Snapshot creation for volume '" + volumeId + "' is complete, snapshot '" 
				              + snapshot + "' created");
			
			return snapshot;

		} catch (BlockStorageException e) {
			fLogger.error("Could not take snapshot of the volume '" + volumeId + ", Error Details -" + e.getMessage());
			throw new BlockStorageException("Could not take snapshot of the volume : " + e.getMessage());
		}
	}
	
	/**
	 * Delete the snapshot of a volume.
	 * 
	 * @param metadata
	 * @return the snapshot object
	 */
	@Override
	public Snapshot deleteSnapshotVolume(Map<String, Object> metadata) throws Exception {
		
		final String snapshotId = HeaderUtil.getSafeValue(metadata, "SnapshotID");

		// The returned snapshot carries only the id and the Deleted state; no other field is
		// filled.
		final Snapshot snapshot = new Snapshot();

		try {
			
			if (fLogger.isDebugEnabled())
				fLogger.debug("Deleting volume snapshot with snapshot id '" + snapshotId + "'");
			
			final OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metadata);
            openStackUtil.init();
            
			// No wait follows the delete request, so Deleted is reported as soon as this call
			// returns.
			openStackUtil.deleteSnapshotVolume(snapshotId);

			if (fLogger.isDebugEnabled())
				fLogger.debug("Deleted volume snapshot with id '" + snapshotId + "'");
			
			if (fLogger.isInfoEnabled())
				fLogger.info("Deleted volume snapshot with id '" + snapshotId + "'");
			
			snapshot.setSnapshotId(snapshotId);
			snapshot.setState(String.valueOf(VolumeState.Deleted));

			return snapshot;

		} catch (BlockStorageException e) {
			fLogger.error("Could not delete the volume snapshot with snapshot id '" + snapshotId + "', " + "Error Details -" + e.getMessage());
			// Unlike the other operations, this message appends the exception's toString, which
			// includes its class name, not only getMessage.
			throw new BlockStorageException("Could not delete the volume snapshot : " + e);
		}

	}

	/**
	 * Disassociates the volume from the instance.
	 * 
	 * @param metadata
	 * @return the volume attachment object in detached state
	 */
	@Override
	public VolumeAttachment disassociateVolume(Map<String, Object> metadata) throws Exception {
		
	    final String volumeId = HeaderUtil.getSafeValue(metadata, "VolumeID");
	    // Not final: when no attachment id is given, it is looked up from the volume's current
	    // attachments.
	    String attachmentId = HeaderUtil.getSafeValue(metadata, "AttachmentID");
		final String instanceId = HeaderUtil.getSafeValue(metadata, "NodeId");
		final String nodeId = fComputeServiceUtil.cleanseNodeId(instanceId);
		
		try {
			
			if (fLogger.isDebugEnabled())
				fLogger.debug("Disassociating volume '" + volumeId + "' from instance '" + nodeId);
			
			final OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metadata);
            openStackUtil.init();
            
            if (StringUtils.isBlank(attachmentId)) {
            	Map volumeMap = openStackUtil.getVolumeById(volumeId);
    			// Both states are null because only the attachment id of the match is used here;
    			// buildVolumeAttachmentObject passes a blank state through as given.
    			VolumeAttachment currentAttachment = buildDesiredVolumeAttachment(nodeId,volumeId,(List)volumeMap.get("attachments"),null,null);
    			if (currentAttachment == null) {
    				// Thrown inside the try, so it is caught below and re-thrown with the
    				// disassociate prefix.
    				throw new BlockStorageException("Volume '" + volumeId + "' is not attached to server '" + nodeId + "'");
    			}
    			attachmentId = currentAttachment.getAttachmentId();
            }
			
			List volumeAttachments = openStackUtil.disassociateVolume(nodeId,volumeId,attachmentId);
			
			// The timing covers only the wait for the Available state after the detach request has
			// returned.
			final long l = System.currentTimeMillis();
			blockUntilVolumeIsInDesiredState(volumeId,openStackUtil,VolumeState.Available.toString());
			if (fLogger.isDebugEnabled())
				fLogger.debug("Detachment complete, totally took '" + (System.currentTimeMillis() - l) / 1000 + "' seconds to "  
						      + " attach '" + volumeAttachments + "'");
			
			if (fLogger.isInfoEnabled())
				fLogger.info("Detachment complete, totally took '" + (System.currentTimeMillis() - l) / 1000 + "' seconds to "  
						      + " attach '" + volumeAttachments + "'");
			
			Map volumeMap = openStackUtil.getVolumeById(volumeId);
			// The result is built directly from the ids and the volume's raw status with the
			// Detached state; device, attachment id and the last two fields are null.
			VolumeAttachment volumeAttachment =  new VolumeAttachment(null,volumeId,nodeId,null,String.valueOf(volumeMap.get("status")),String.valueOf(VolumeState.Detached),null,null);
			volumeAttachment.setInstanceId(instanceId);
			
			return volumeAttachment;

		} catch (BlockStorageException e) {
			fLogger.error("Could not disassociate volume '"+ volumeId + "' from the server '" + nodeId + ", Error Details -" + e.getMessage());
			throw new BlockStorageException("Could not disassociate volume from the server : " + e.getMessage());
		}

	}

	/**
	 * Deletes the volume over openstack.
	 * 
	 * @param metadata
	 * @return the deleted volume object
	 */
	@Override
	public Volume deleteVolume(Map<String, Object> metadata) throws Exception {
		
		final String volumeId = HeaderUtil.getSafeValue(metadata, "VolumeID");
		
		final Volume volume = new Volume();
		
		try {
			
			if (fLogger.isDebugEnabled())
				fLogger.debug("Deleting volume '" + volumeId + "'");
			
			final OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metadata);
            openStackUtil.init();

			// A false result from the util makes this method return null rather than throw, so
			// callers must handle a null volume.
			final boolean result = openStackUtil.deleteVolume(volumeId);
			if (!result) {
			    return null;
			}
			
			if (fLogger.isDebugEnabled())
				fLogger.debug("Deleted volume '" + volumeId + "'");
			
			if (fLogger.isInfoEnabled())
				fLogger.info("Deleted volume '" + volumeId + "'");
			
			// As with snapshot deletion, only the id and the Deleted state are set, and there is
			// no wait for the volume to go away.
			volume.setState(String.valueOf(VolumeState.Deleted));
			volume.setVolumeId(volumeId);

			return volume;

		} catch (BlockStorageException e) {
			fLogger.error("Could not delete volume '" + volumeId + "' from openstack. Error Details - " + e.getMessage());
			throw new BlockStorageException("Could not delete volume : " + e.getMessage());
		}
	}
	
	/**
	 * Each of the four array variants throws a plain Exception, not BlockStorageException, without
	 * contacting OpenStack.
	 */
	@Override
	public List<Volume> createVolumeArray(Map<String, Object> metadata) throws Exception {
		throw new Exception("Operation not yet supported for openstack");
	}
	
	@Override
	public List<VolumeAttachment> associateVolumeArray(Map<String, Object> metadata) throws Exception {
		throw new Exception("Operation not yet supported for openstack");
	}
	
	@Override
	public List<VolumeAttachment> disassociateVolumeArray(Map<String, Object> metadata) throws Exception {
		throw new Exception("Operation not yet supported for openstack");
	}
	
	@Override
	public Volume deleteVolumeArray(Map<String, Object> metadata) throws Exception {
		throw new Exception("Operation not yet supported for openstack");
	}
	
	/**
	 * Creates snapshot name with with volume name and random generated number.
	 * 
	 * @param volumeName
	 * @return the snapshot name
	 */
	private String createSnapshotName(String volumeName) {
		final Random randomizer = new Random();
        // nextInt(999) yields 0 to 998, so the suffix runs from 1 to 999, padded to three digits:
        // volume "data" with 41 becomes "data-041". Nothing here checks for an existing snapshot
        // with the same name.
        return volumeName + "-" + decimalFormat.format(randomizer.nextInt(999) + 1);
    }
	
	/**
	 * Build volume dto object
	 * 
	 * @param regionName
	 * @param volume
	 * @return the volume object
	 */
	@SuppressWarnings({"unchecked"})
	private Volume buildVolumeObject(final String regionName, final Map volume) {
		
		final Volume vol = new Volume();
        vol.setVolumeName(String.valueOf(volume.get("name")));
        vol.setLocation(regionName);
        vol.setVolumeId(String.valueOf(volume.get("id")));
        // volume_type and snapshot_id are set only when present and non-blank, so otherwise those
        // fields keep the DTO's defaults.
        if (volume.get("volume_type") != null && StringUtils.isNotBlank(String.valueOf(volume.get("volume_type")))) {
            vol.setVolumeType(String.valueOf(volume.get("volume_type")));
        }
        if (StringUtils.isNotBlank(String.valueOf(volume.get("availability_zone")))) {
            vol.setAvailabilityZone(String.valueOf(volume.get("availability_zone")));
        }
        // Size is kept as text, so a size of 10 becomes "10".
        vol.setSize(String.valueOf(volume.get("size")));
        // The raw status is normalized through VolumeState.fromValue and stored in the enum's text
        // form.
        vol.setState(String.valueOf(VolumeState.fromValue(String.valueOf(volume.get("status")))));
        // Same rule as for snapshots: an ISO local date-time with no offset, read as UTC, and a
        // blank value leaves the time unset.
        if (StringUtils.isNotBlank(String.valueOf(volume.get("created_at")))) {
        	vol.setCreateTime(Date.from(LocalDateTime.parse(volume.get("created_at").toString()).toInstant(ZoneOffset.UTC)));
        }
        if (volume.get("snapshot_id") != null && StringUtils.isNotBlank(String.valueOf(volume.get("snapshot_id")))) {
            vol.setSnapshotId(String.valueOf(volume.get("snapshot_id")));
        }

        // attachments must be a list, since it is iterated without a null check; each attachment
        // gets the volume's status and the Attached state.
        List volumeAttachments = (List) volume.get("attachments");
        List<VolumeAttachment> cinderAttachements = buildVolumeAttachmentsObject(volumeAttachments,String.valueOf(volume.get("status")),String.valueOf(VolumeState.Attached));
        vol.setAttachments(cinderAttachements);
        return vol;
	}
	
	/**
	 * Build volume attachments dto object for the provided volume attachment.
	 * 
	 * @param volumeAttachments
	 * @param volumeState
	 * @param volumeAttachmentState
	 * @return the list of volume attachment object
	 */
	@SuppressWarnings({"unchecked"})
	private List<VolumeAttachment> buildVolumeAttachmentsObject(final List volumeAttachments, final String volumeState, final String volumeAttachmentState) {
		final List<VolumeAttachment> cinderAttachements = new ArrayList<>();
		for (final Object attachment : volumeAttachments) {
            // Each element is cast to a map, so an element of any other type fails with
            // ClassCastException.
            cinderAttachements.add(buildVolumeAttachmentObject((Map<String, Object>)attachment,volumeState,volumeAttachmentState));
        }
		return cinderAttachements;
	}
	
	/**
	 * Get the desired volume attachment based on volume id and server instance id
	 * 
	 * @param instanceId
	 * @param volumeId
	 * @param volumeAttachments
	 * @param volumeState
	 * @param volumeAttachmentState
	 * @return the volume attachment object
	 */
	@SuppressWarnings({"unchecked"})
	private VolumeAttachment buildDesiredVolumeAttachment(final String instanceId, final String volumeId, final List volumeAttachments,
            final String volumeState, final String volumeAttachmentState) {
        // Returns the first attachment whose volume_id and server_id both equal the given ids, or
        // null when none matches, including when the list is empty.
        for (final Object attachment : volumeAttachments) {
			Map<String, Object> volumeAttachment = (Map<String, Object>)attachment;
            if (volumeId.equals(volumeAttachment.get("volume_id")) && instanceId.equals(volumeAttachment.get("server_id"))) {
                return buildVolumeAttachmentObject(volumeAttachment,volumeState,volumeAttachmentState);
            }
        }
        return null;
    }
	
	/**
	 * Build volume attachment dto object.
	 * 
	 * @param volumeAttachment
	 * @param volumeState
	 * @param volumeAttachmentState
	 * @return the volume attachment object
	 */
	private VolumeAttachment buildVolumeAttachmentObject(final Map<String, Object> volumeAttachment, final String volumeState, final String volumeAttachmentState) {
		// Defaults to the current time when attached_at is blank; otherwise it is parsed as a
		// local date-time and read as UTC.
		Date attachedTime = new Date();
		if (StringUtils.isNotBlank(String.valueOf(volumeAttachment.get("attached_at")))) {
			attachedTime = Date.from(LocalDateTime.parse(volumeAttachment.get("attached_at").toString()).toInstant(ZoneOffset.UTC));
		}
		// A null or blank volume state is kept as it is; any other value is normalized through
		// VolumeState.fromValue.
		String attachment_volume_state = volumeState;
		if (StringUtils.isNotBlank(volumeState)) {
			attachment_volume_state = String.valueOf(VolumeState.fromValue(volumeState));
		}
		// device, volume_id, server_id and attachment_id must all be present, since toString is
		// called on each; the boolean flag is always true here.
		return new VolumeAttachment(
                    volumeAttachment.get("device").toString(),
                    volumeAttachment.get("volume_id").toString(),
                    volumeAttachment.get("server_id").toString(),
                    volumeAttachment.get("attachment_id").toString(),
                    attachment_volume_state,volumeAttachmentState,true,attachedTime);
	}
	
	/**
	 * Wait until the desired state is reached for the volume or time limit exceeds.
	 * 
	 * @param volumeId
	 * @param openStackUtil
	 * @param desiredState
	 * @return the volumeId
	 */
	private String blockUntilVolumeIsInDesiredState(String volumeId, final OpenStackUtil openStackUtil, String desiredState) throws Exception {
        boolean initializing = true;
        final long startTime = System.currentTimeMillis();
        
        if (fLogger.isDebugEnabled())
        	fLogger.debug("Started Volume Operation at '" + new Date() + "'. Wait until it reaches desired state '" + desiredState + "'");
        
        try {

			// init is called again on the util the caller passed in before polling starts.
			openStackUtil.init();
			Map volume = openStackUtil.getVolumeById(volumeId);
			
			String volumeStatus = String.valueOf(volume.get("status"));
			// An Error status on the first read fails at once with a warning, before the loop and
			// its first time check.
			if (VolumeState.Error.toString().equals(volumeStatus)) {
				fLogger.warn("Invalid Volume status '" + volumeStatus + " found, exiting.");
				throw new Exception("Volume Not Valid''. Current Status is " + volumeStatus);
			}
	
			do {
				final long now = System.currentTimeMillis();
				final long timePassed = now - startTime;
				
				// toMinutes truncates, so 9 min 59 s still counts as 9; the wait gives up at 10
				// full minutes, after roughly 120 polls at five seconds each plus request time.
				if (TimeUnit.MILLISECONDS.toMinutes(timePassed) >= 10) {
					throw new RuntimeException("Time limit exceeded");
				}
	
				volume = openStackUtil.getVolumeById(volumeId);
				volumeStatus = String.valueOf(volume.get("status"));
				if (VolumeState.Error.toString().equals(volumeStatus)) {
					throw new Exception("Volume Not Valid''. Current Status is " + volumeStatus);
				}
				
				// The wanted state is compared with the raw status text, so the enum's text must
				// match the API's status exactly; any other status keeps the loop waiting.
				if (desiredState.equals(volumeStatus)) {
	                initializing = false;
	                if (fLogger.isDebugEnabled()) {
	                    fLogger.debug("Volume with volumeId '" + volumeId + " is in the desired state '" + desiredState + "'");
	                }
	            }

				if (initializing) {
					if (fLogger.isDebugEnabled())
						fLogger.debug("Waiting for volume '" + volumeId + "' to be in desired state '" + desiredState + "'");
					
					// The sleep runs only while the state is not yet reached, so a match returns
					// without a further delay.
					Thread.sleep(TimeUnit.SECONDS.toMillis(5));
				}
			} while (initializing);
	
			return volumeId;
		} catch (Exception e) {
            fLogger.error("Exception occured while waiting for volume to be in desired state '" + desiredState + " Error Details - " + e.getMessage());
			// Any failure here, including the time limit RuntimeException and an interrupted
			// sleep, is re-thrown as BlockStorageException with the message only, which the
			// calling operation then catches and wraps again.
			throw new BlockStorageException(e.getMessage());
		}
	}
	
	/**
	 * Wait until the desired state is reached for the volume snapshot or time limit exceeds.
	 * 
	 * @param snapshotId
	 * @param openStackUtil
	 * @param desiredState
	 * @return the volume snapshot map object
	 */
	private Map<String, Object> blockUntilSnapshotIsInDesiredState(String snapshotId, final OpenStackUtil openStackUtil, String desiredState) throws Exception {
        boolean initializing = true;
        final long startTime = System.currentTimeMillis();
        
        if (fLogger.isDebugEnabled())
        	fLogger.debug("Started Volume Operation '" + new Date() + "', Wait until it reaches desired state '" + desiredState + "' ...");
        
        try {
			
			openStackUtil.init();
			// Same polling scheme as for volumes, but the last snapshot map read is returned, so
			// the caller does not have to fetch it again.
			Map snapshot = openStackUtil.getSnapshotById(snapshotId);
			
			String snapshotStatus = String.valueOf(snapshot.get("status"));
			if (VolumeState.Error.toString().equals(snapshotStatus)) {
				fLogger.warn("Invalid Snapshot status '" + snapshotStatus + "'found, Exiting.");
				throw new Exception("Snapshot Not Valid''. Current Status is " + snapshotStatus);
			}
	
			do {
				final long now = System.currentTimeMillis();
				final long timePassed = now - startTime;
				
				// As above, the limit is ten whole minutes of elapsed time, checked before each
				// poll.
				if (TimeUnit.MILLISECONDS.toMinutes(timePassed) >= 10) {
					throw new RuntimeException("Time limit exceeded");
				}
	
				snapshot = openStackUtil.getSnapshotById(snapshotId);
				snapshotStatus = String.valueOf(snapshot.get("status"));
				if (VolumeState.Error.toString().equals(snapshotStatus)) {
					throw new Exception("Snapshot Not Valid''. Current Status is " + snapshotStatus);
				}
				
				if (desiredState.equals(snapshotStatus)) {
	                initializing = false;
	                if (fLogger.isDebugEnabled()) {
	                    fLogger.debug("Snapshot with snapshotId '" + snapshotId + "' is in the desired state '" + desiredState + "'");
	                }
	            }

				if (initializing) {
					if (fLogger.isDebugEnabled())
						fLogger.debug("Waiting for snapshot '" + snapshotId + "' to be in desired state '" + desiredState + "'");
					
					Thread.sleep(TimeUnit.SECONDS.toMillis(5));
				}
			} while (initializing);
	
			return snapshot;
		} catch (Exception e) {
            // Here the whole exception is appended to the log, not only its message, while the
            // re-thrown one still carries only the message.
            fLogger.error("Exception occured while waiting for snapshot to be in desired state '" + desiredState + ". Error Details -" + e);
			throw new BlockStorageException(e.getMessage());
		}
	}

}
