/*
 * Runs EBS volume and snapshot operations on Amazon EC2 for the connector: listing, creating,
 * attaching, detaching, snapshotting and deleting. Each public method reads its inputs from a
 * metadata map and gets an EC2 client from fComputeServiceUtil. Operations that change state call
 * one of the blockUntil helpers, which poll EC2 every 15 seconds until the target state shows up,
 * or throw after 15 minutes. EC2 model objects are turned into the connector's Volume, Snapshot
 * and VolumeAttachment objects by buildVolumeObject and buildVolumeAttachmentsObject. Volume
 * types, extend and the array variants always throw.
 */
package com.draritra.cmp.connector.cloud.storage.block.provider.impl;

import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.AttachVolumeRequest;
import com.amazonaws.services.ec2.model.CreateSnapshotRequest;
import com.amazonaws.services.ec2.model.CreateSnapshotResult;
import com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.amazonaws.services.ec2.model.CreateVolumeRequest;
import com.amazonaws.services.ec2.model.CreateVolumeResult;
import com.amazonaws.services.ec2.model.DeleteSnapshotRequest;
import com.amazonaws.services.ec2.model.DeleteVolumeRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.DescribeSnapshotsRequest;
import com.amazonaws.services.ec2.model.DescribeSnapshotsResult;
import com.amazonaws.services.ec2.model.DescribeVolumesRequest;
import com.amazonaws.services.ec2.model.DescribeVolumesResult;
import com.amazonaws.services.ec2.model.DetachVolumeRequest;
import com.amazonaws.services.ec2.model.DetachVolumeResult;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.InstanceBlockDeviceMapping;
import com.amazonaws.services.ec2.model.Tag;
import com.draritra.cmp.connector.cloud.storage.block.provider.BlockStorageProvider;
import com.draritra.cmp.connector.dto.Snapshot;
import com.draritra.cmp.connector.dto.Volume;
import com.draritra.cmp.connector.dto.VolumeAttachment;
import com.draritra.cmp.connector.dto.VolumeState;
import com.draritra.cmp.connector.dto.VolumeType;
import com.draritra.cmp.connector.util.ComputeServiceUtil;
import com.draritra.cmp.connector.util.HeaderUtil;
import com.draritra.cmp.connector.util.TagUtil;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps no per-request state in fields: every operation works only on locals and on the metadata
 * map it is passed, apart from the shared helper and logger.
 */
public class AWSBlockStorageProvider implements BlockStorageProvider {

    /**
     * The VolumeType metadata value that createVolume maps to EC2's Standard volume type instead
     * of passing it through.
     */
    private static final String BLOCK = "Block";
    private static final Logger fLogger = LoggerFactory.getLogger(AWSBlockStorageProvider.class);
    /**
     * Supplies EC2 clients built from the metadata map and turns the ObjectID header into
     * discovery filters; listVolumes depends on both.
     */
    private ComputeServiceUtil fComputeServiceUtil = new ComputeServiceUtil();

    /**
     * Listing volume types is not supported for Amazon.
     */
    @Override
    public Set<VolumeType> listVolumeTypes(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for amazon");
    }

    /**
     * Lists volumes across all response pages, optionally narrowed by ObjectID, and converts each
     * one with buildVolumeObject. Returns an empty list when EC2 reports no volumes.
     */
    @Override
    public List<Volume> listVolumes(Map<String, Object> metadata) throws Exception {

        // Location is not sent to EC2 here; it is only logged and stamped onto each returned
        // Volume.
        String location = HeaderUtil.getSafeValue(metadata, "Location");
        String objectId = HeaderUtil.getSafeValue(metadata, "ObjectID");

        if (fLogger.isDebugEnabled()) {
            fLogger.debug("Listing Volumes in region '" + location + "'");
        }

        AmazonEC2 amazonEC2 = fComputeServiceUtil.getEC2Connection(metadata);

        DescribeVolumesRequest describeVolumesRequest = new DescribeVolumesRequest();
        // The returned map uses the keys FilterType and Filter. Any FilterType other than the two
        // checked below leaves the request unfiltered, so every volume is listed.
        Map<String, Object> filters = fComputeServiceUtil.filterDiscoveryObjects(objectId);

        // If ObjectID is available then filter the resources accordingly
        if ("FilterByObjectIDs".equals(filters.get("FilterType"))) {

            // This unchecked cast depends on filterDiscoveryObjects storing a List of volume IDs
            // under Filter for this filter type. Any other value fails with ClassCastException.
            describeVolumesRequest.withVolumeIds((List<String>) filters.get("Filter"));
        } else if ("FilterByObjectNames".equals(filters.get("FilterType"))) {

            // Search for objects having a specific tagvalue
            describeVolumesRequest.withFilters(
                    (Filter) filters.get("Filter"));
        }

        List<Volume> volumes = new ArrayList<>();
        //Discover all the volumes, page by page
        String nextToken = null;
        // The same request object is reused for every page, so the ID or tag filter applies to
        // each page. The first call goes out with no token, and the loop stops once EC2 returns a
        // null or blank token.
        do {
            if (StringUtils.isNotBlank(nextToken)) {
                describeVolumesRequest.setNextToken(nextToken);
            }

            DescribeVolumesResult describeVolumesResult = amazonEC2.describeVolumes(describeVolumesRequest);
            nextToken = describeVolumesResult.getNextToken();
            List<com.amazonaws.services.ec2.model.Volume> volumesList = describeVolumesResult.getVolumes();

            // Each page's volumes are appended to the one result list, so order follows EC2's page
            // order.
            volumesList.forEach(volume -> volumes.add(buildVolumeObject(location, volume)));

        } while (StringUtils.isNotBlank(nextToken));

        if (fLogger.isInfoEnabled()) {
            fLogger.info(("Discovery Found '" + volumes.size() + "' volumes"));
        }

        // Logs the whole list through Volume's toString, which can be large when there are many
        // volumes.
        if (fLogger.isDebugEnabled()) {
            fLogger.debug(("Discovery Found volumes '" + volumes + "'"));
        }

        return volumes;
    }

    /**
     * Creates a volume, tags it, waits until EC2 reports it available, then describes it again so
     * the returned Volume shows the final state and tags.
     */
    @Override
    public Volume createVolume(Map<String, Object> metadata) throws Exception {

        String volumeName = HeaderUtil.getSafeValue(metadata, "VolumeName");
        String availabilityZone = HeaderUtil.getSafeValue(metadata, "AvailabilityZone");
        String volumeType = HeaderUtil.getSafeValue(metadata, "VolumeType");
        // Integer.valueOf throws NumberFormatException before any EC2 call when Size is missing or
        // not a decimal integer.
        Integer size = Integer.valueOf(HeaderUtil.getSafeValue(metadata, "Size"));
        String leadingPrefix = HeaderUtil.getSafeValue(metadata, "NamePrefix");
        String location = HeaderUtil.getSafeValue(metadata, "Location");

        if (StringUtils.isNotBlank(leadingPrefix)) {
            // Only the Name tag uses the prefix. For example, NamePrefix "dev" and VolumeName
            // "data" give the Name tag "dev-data".
            volumeName = leadingPrefix + "-" + volumeName;
        }

        CreateVolumeRequest createVolumeRequest = new CreateVolumeRequest();
        createVolumeRequest.setSize(size);
        createVolumeRequest.setAvailabilityZone(availabilityZone);

        // "Block" selects the Standard type. Any other value is sent as the EC2 type, and a blank
        // one leaves EC2's default. The VolumeType tag records the metadata value either way.
        if (BLOCK.equals(volumeType)) {
            createVolumeRequest.setVolumeType(com.amazonaws.services.ec2.model.VolumeType.Standard);
        } else if (StringUtils.isNotBlank(volumeType)) {
            createVolumeRequest.setVolumeType(volumeType);
        }

        AmazonEC2 ec2 = fComputeServiceUtil.getEC2Connection(metadata);
        CreateVolumeResult createVolumeResult = ec2.createVolume(createVolumeRequest);

        // Tags can only be added after creation because they need the volume ID returned by
        // createVolume.
        List<String> resources = new ArrayList<>(1);
        resources.add(createVolumeResult.getVolume().getVolumeId());
        List<Tag> volumeTags = new ArrayList<>();
        volumeTags.add(new Tag("Name", volumeName));
        // Records the raw metadata value. For example, "Block" is stored as "Block", not as the
        // EC2 type name.
        volumeTags.add(new Tag("VolumeType", volumeType));
        volumeTags.add(new Tag("Size", String.valueOf(size)));
        // TagUtil may add entries from metadata to this list before it is sent in one CreateTags
        // call.
        TagUtil.generateTags(metadata, volumeTags);
        CreateTagsRequest tagsRequest = new CreateTagsRequest();
        tagsRequest.setResources(resources);
        tagsRequest.setTags(volumeTags);
        ec2.createTags(tagsRequest);

        Volume createdVolume = new Volume();
        // Blocks for up to 15 minutes and throws on timeout. A null ID comes back only when the
        // create result itself carried none.
        String volumeId = blockUntilVolumeIsReady(ec2, createVolumeResult.getVolume().getVolumeId());

        // Starts with an empty EC2 volume so the debug log below can call getState when the
        // describe step is skipped. In that case the state logs as null.
        com.amazonaws.services.ec2.model.Volume volume = new com.amazonaws.services.ec2.model.Volume();

        // When no ID is available, an empty connector Volume is returned.
        if (volumeId != null) {
            List<String> volumeIds = new ArrayList<>(1);
            volumeIds.add(volumeId);
            DescribeVolumesResult describeVolumesResult = ec2.describeVolumes(new DescribeVolumesRequest(volumeIds));
            volume = describeVolumesResult.getVolumes().get(0);
            createdVolume = buildVolumeObject(location, volume);
        }

        if (fLogger.isDebugEnabled()) {
            fLogger.debug(("volume created '" + createdVolume + "' ,current status is '" + volume.getState() + "'"));
        }

        if (fLogger.isInfoEnabled()) {
            fLogger.info("Created volume '" + volumeName + "'");
        }

        return createdVolume;
    }

    /**
     * Attaches a volume to an instance, waits for the attachment to report attached, and builds
     * the result from the instance's matching block device mapping. Returns null when no mapping
     * on the instance has this volume.
     */
    @Override
    public VolumeAttachment associateVolume(Map<String, Object> metadata) throws Exception {

        // These are direct casts, so a non-String value in the map throws ClassCastException.
        String instanceId = (String) metadata.get("NodeId");
        String device = (String) metadata.get("Device");
        String volumeId = (String) metadata.get("VolumeID");
        String location = HeaderUtil.getSafeValue(metadata, "Location");

        // Strips a "location/" prefix. For example, NodeId "us-east-1/i-0abc" with Location
        // "us-east-1" becomes "i-0abc". An ID without the prefix is left unchanged.
        instanceId = StringUtils.remove(instanceId, location + "/");
        AttachVolumeRequest attachVolumeRequest = new AttachVolumeRequest();
        attachVolumeRequest.setDevice(device);
        attachVolumeRequest.withInstanceId(instanceId);
        attachVolumeRequest.setVolumeId(volumeId);
        AmazonEC2 ec2 = fComputeServiceUtil.getEC2Connection(metadata);
        ec2.attachVolume(attachVolumeRequest);
        // Waits on the volume's first attachment, not on the volume state, and returns the volume
        // ID as described by EC2.
        volumeId = blockUntilVolumeIsAttached(ec2, volumeId);

        // The request names a single instance, so only the first reservation and its first
        // instance are read.
        DescribeInstancesResult describeInstancesResult = ec2.describeInstances(new DescribeInstancesRequest().withInstanceIds(instanceId));
        Iterator instanceBlockDeviceMapping = describeInstancesResult.getReservations().get(0).getInstances().get(0).getBlockDeviceMappings().iterator();
        InstanceBlockDeviceMapping blockDeviceMapping;
        VolumeAttachment volumeAttachment = null;
        // Walks the mappings until one whose EBS volume ID equals volumeId. If the instance has no
        // mappings, or none match, volumeAttachment stays null and is returned.
        if (instanceBlockDeviceMapping.hasNext()) {
            do {
                // This check is the only exit when the iterator runs out without a match.
                if (!instanceBlockDeviceMapping.hasNext())
                    return volumeAttachment;

                blockDeviceMapping = (InstanceBlockDeviceMapping) instanceBlockDeviceMapping.next();
            } while (!blockDeviceMapping.getEbs().getVolumeId().equals(volumeId));

            DescribeVolumesResult describeVolumesResult = ec2.describeVolumes(new DescribeVolumesRequest().withVolumeIds(volumeId));
            // The mapping's EBS status is passed through VolumeState.fromValue. The attachment
            // state comes from the first attachment of a fresh describe.
            String volumeState = String.valueOf(VolumeState.fromValue(blockDeviceMapping.getEbs().getStatus()));
            String volumeAttachmentState = describeVolumesResult.getVolumes().get(0).getAttachments().get(0).getState();
            // The fourth constructor argument is always null here; the other values come from the
            // matched mapping.
            volumeAttachment = new VolumeAttachment(
                    blockDeviceMapping.getDeviceName(),
                    blockDeviceMapping.getEbs().getVolumeId(),
                    instanceId, null,
                    volumeState,
                    volumeAttachmentState,
                    blockDeviceMapping.getEbs().getDeleteOnTermination(),
                    blockDeviceMapping.getEbs().getAttachTime());
        }
        return volumeAttachment;
    }

    @Override
    public Volume extendVolume(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for amazon");
    }

    /**
     * Snapshots an existing volume, waits for the snapshot to complete, then names it with a Name
     * tag. Returns null when the volume is not found or no snapshot ID was returned.
     */
    @Override
    public Snapshot snapshotVolume(Map<String, Object> metadata) throws Exception {
        String volumeId = (String) metadata.get("VolumeID");
        String description = (String) metadata.get("Description");
        String snapshotName = HeaderUtil.getSafeValue(metadata, "SnapshotName");
        List<String> volumeIds = new ArrayList<>(1);
        volumeIds.add(volumeId);

        AmazonEC2 ec2 = fComputeServiceUtil.getEC2Connection(metadata);
        // Describing the volume first confirms it exists and captures its tags, which later supply
        // the volume name.
        DescribeVolumesResult describeVolumesResult = ec2.describeVolumes(new DescribeVolumesRequest(volumeIds));

        // An empty result means no snapshot is requested at all.
        if ((describeVolumesResult.getVolumes()).isEmpty()) {
            return null;
        }

        com.amazonaws.services.ec2.model.Volume volume = describeVolumesResult.getVolumes().get(0);
        CreateSnapshotRequest createSnapshotRequest = new CreateSnapshotRequest();
        createSnapshotRequest.setVolumeId(volumeId);
        createSnapshotRequest.setDescription(description);

        CreateSnapshotResult createSnapshotResult = ec2.createSnapshot(createSnapshotRequest);
        //Wait until the new snapshot is completed.
        com.amazonaws.services.ec2.model.Snapshot snapshotObject = blockUntilSnapshotIsReady(ec2, createSnapshotResult.getSnapshot().getSnapshotId());

        // blockUntilSnapshotIsReady returns null only when it was given a null snapshot ID; a
        // timeout throws instead.
        if (snapshotObject == null) {
            return null;
        }

        // Uses the tags read before the snapshot was made. Gives "" when the volume has no Name
        // tag.
        String volumeName = findNameTag(volume.getTags());

        // Generate a name when none was given
        if (StringUtils.isBlank(snapshotName)) {
            // The generated name is the volume ID plus a random three-digit suffix. For example,
            // "vol-1" can become "vol-1-042".
            snapshotName = createSnapshotName(volumeId);
        }

        List<Tag> snapshotTags = new ArrayList<>();
        List<String> resources = new ArrayList<>(1);
        resources.add(snapshotObject.getSnapshotId());

        // Existing snapshot tags are copied and sent again together with the new Name tag in one
        // CreateTags call.
        for (Tag tag : snapshotObject.getTags()) {
            snapshotTags.add(tag);
        }

        snapshotTags.add(new Tag("Name", snapshotName));
        CreateTagsRequest tagsRequest = new CreateTagsRequest();
        tagsRequest.setResources(resources);
        tagsRequest.setTags(snapshotTags);
        ec2.createTags(tagsRequest);

        Snapshot snapshot = new Snapshot();
        snapshot.setVolumeId(snapshotObject.getVolumeId());
        snapshot.setSnapshotId(snapshotObject.getSnapshotId());
        snapshot.setSnapshotName(snapshotName);
        // Falls back to the volume ID when the volume had no Name tag.
        snapshot.setVolumeName(StringUtils.isNotBlank(volumeName) ? volumeName : volumeId);
        // The snapshot state goes through the same VolumeState mapping as volume states.
        snapshot.setState(String.valueOf(VolumeState.fromValue(snapshotObject.getState())));
        snapshot.setCreateTime(snapshotObject.getStartTime());
        snapshot.setSize(String.valueOf(snapshotObject.getVolumeSize()));
        return snapshot;
    }

    /**
     * Sends the delete request without polling. Deleted is reported as soon as the call returns
     * without throwing.
     */
    @Override
    public Snapshot deleteSnapshotVolume(Map<String, Object> metadata) throws Exception {
        String snapshotId = (String) metadata.get("SnapshotID");
        AmazonEC2 ec2 = fComputeServiceUtil.getEC2Connection(metadata);

        DeleteSnapshotRequest deleteSnapshotRequest = new DeleteSnapshotRequest(snapshotId);
        ec2.deleteSnapshot(deleteSnapshotRequest);

        Snapshot snapshot = new Snapshot();
        snapshot.setState(String.valueOf(VolumeState.Deleted));
        snapshot.setSnapshotId(snapshotId);
        return snapshot;
    }

    /**
     * Detaches a volume and waits until the volume itself is available again. The returned
     * attachment carries the volume state reached and a fixed Detached attachment state.
     */
    @Override
    public VolumeAttachment disassociateVolume(Map<String, Object> metadata) throws Exception {
        String instanceId = (String) metadata.get("NodeId");
        String volumeId = (String) metadata.get("VolumeID");
        String force = (String) metadata.get("Force");

        DetachVolumeRequest detachVolumeRequest = new DetachVolumeRequest();
        // Keeps the text after the first "/". For example, "us-east-1/i-0abc" becomes "i-0abc".
        // With no slash, indexOf gives -1, so the whole string is kept. A null NodeId throws
        // NullPointerException.
        detachVolumeRequest.setInstanceId(instanceId.substring(instanceId.indexOf("/") + 1));
        detachVolumeRequest.setVolumeId(volumeId);
        // Only "true", in any letter case, forces the detach; null or any other text gives false.
        detachVolumeRequest.setForce(Boolean.valueOf(force));

        AmazonEC2 amazonEC2 = fComputeServiceUtil.getEC2Connection(metadata);

        DetachVolumeResult detachVolumeResult = amazonEC2.detachVolume(detachVolumeRequest);
        detachVolumeResult.getAttachment();
        // Returns the state string EC2 reported when polling ended, which is the available state.
        String volumeStatus = blockUntilVolumeIsDetached(amazonEC2, volumeId);

        // The device, delete-on-termination flag and attach time are null, and the instance ID is
        // the NodeId as given, prefix included.
        return new VolumeAttachment(
                null,
                volumeId,
                instanceId,
                null,
                String.valueOf(VolumeState.fromValue(volumeStatus)),
                String.valueOf(VolumeState.Detached),
                null,
                null);
    }

    /**
     * Sends the delete request without polling and reports Deleted once the call returns without
     * throwing.
     */
    @Override
    public Volume deleteVolume(Map<String, Object> metadata) throws Exception {
        String volumeId = (String) metadata.get("VolumeID");
        AmazonEC2 amazonEC2 = fComputeServiceUtil.getEC2Connection(metadata);
        DeleteVolumeRequest deleteVolumeRequest = new DeleteVolumeRequest(volumeId);
        amazonEC2.deleteVolume(deleteVolumeRequest);

        Volume deletedVolume = new Volume();
        deletedVolume.setVolumeId(volumeId);
        deletedVolume.setState(String.valueOf(VolumeState.Deleted));
        return deletedVolume;
    }

    @Override
    public List<Volume> createVolumeArray(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for amazon");
    }

    @Override
    public List<VolumeAttachment> associateVolumeArray(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for amazon");
    }

    @Override
    public List<VolumeAttachment> disassociateVolumeArray(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for amazon");
    }

    @Override
    public Volume deleteVolumeArray(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for amazon");
    }

    //Methods that poll Amazon until the requested resource is ready to be used
    //and give up after 15 minutes
    private String blockUntilVolumeIsReady(AmazonEC2 amazonEC2, String volumeId) throws Exception {

        // Describes the volume once to log the creation start, then loops: check the elapsed time,
        // describe, stop on available, otherwise sleep 15 seconds. With a null ID, no call is made
        // and null is returned.
        boolean volumeInitializing = true;
        long prev = System.currentTimeMillis();
        // Describe the volume
        List<String> volumeIds = new ArrayList<>(1);
        volumeIds.add(volumeId);
        DescribeVolumesResult describeVolumesResult;

        try {
            // wait for volumes's status to be available
            if (volumeId != null) {
                describeVolumesResult = amazonEC2.describeVolumes(new DescribeVolumesRequest(volumeIds));
                String volumeStatus = describeVolumesResult.getVolumes().get(0).getState();

                if (VolumeState.Creating.toString().equalsIgnoreCase(volumeStatus) && fLogger.isDebugEnabled()) {
                    fLogger.debug("Started Volume Creation at '" + new Date() + "', Waiting until it gets ready...");
                }

                do {
                    long now = System.currentTimeMillis();
                    long timePassed = now - prev;

                    // toMinutes truncates, so 14 minutes 59 seconds counts as 14. The limit trips
                    // on the first check at or after a full 15 minutes, which is roughly 60 polls.
                    if (TimeUnit.MILLISECONDS.toMinutes(timePassed) >= 15) {
                        // This exception is caught by the handler below, logged, and rethrown
                        // unchanged.
                        throw new RuntimeException("Time limit exceeded");
                    }

                    describeVolumesResult = amazonEC2.describeVolumes(new DescribeVolumesRequest(volumeIds));
                    volumeStatus = describeVolumesResult.getVolumes().get(0).getState();

                    // check to see if volume is available
                    if (VolumeState.Available.toString().equalsIgnoreCase(volumeStatus)) {
                        volumeInitializing = false;

                        volumeId = describeVolumesResult.getVolumes().get(0).getVolumeId();
                    }

                    if (fLogger.isDebugEnabled()) {
                        fLogger.debug("Volume with volumeId '" + volumeId + "' is now available and ready to be used");
                    }

                    // wait for 15 secs before next check
                    if (volumeInitializing) {
                        if (fLogger.isDebugEnabled()) {
                            fLogger.debug("Waiting for volume to be available");
                        }
                        // 15,000 ms between polls.
                        Thread.sleep(1000 * 15);
                    }
                } while (volumeInitializing);
            }
        } catch (Exception e) {
            // InterruptedException from the sleep and SDK exceptions also land here; each is
            // logged and rethrown as is.
            fLogger.error("Error while waiting for volume to get ready. Error Details -" + e);
            throw e;
        }
        return volumeId;
    }

    /**
     * Polls a snapshot every 15 seconds until its state matches Completed, and returns the
     * snapshot from that last describe, so its tags and state are current. Returns null for a null
     * ID and throws after 15 minutes.
     */
    private com.amazonaws.services.ec2.model.Snapshot blockUntilSnapshotIsReady(AmazonEC2 amazonEC2, String snapshotId) throws Exception {
        boolean snapshotInitializing = true;
        long prev = System.currentTimeMillis();
        com.amazonaws.services.ec2.model.Snapshot snapshot = null;

        try {
            if (snapshotId != null) {
                DescribeSnapshotsResult describeSnapshotsResult = amazonEC2.describeSnapshots(new DescribeSnapshotsRequest().withSnapshotIds(snapshotId));
                String snapshotStatus = describeSnapshotsResult.getSnapshots().get(0).getState();

                // States are compared ignoring case with String.valueOf of the VolumeState
                // constant, so the match depends on that enum's text form.
                if (String.valueOf(VolumeState.Pending).equalsIgnoreCase(snapshotStatus) && fLogger.isDebugEnabled()) {
                    fLogger.debug("Started Snapshot Creation at '" + new Date() + "',Waiting until it gets ready");
                }

                do {
                    long now = System.currentTimeMillis();
                    long timePassed = now - prev;
                    if (TimeUnit.MILLISECONDS.toMinutes(timePassed) >= 15) {
                        throw new RuntimeException("Time limit exceeded");
                    }

                    describeSnapshotsResult = amazonEC2.describeSnapshots(new DescribeSnapshotsRequest().withSnapshotIds(snapshotId));
                    snapshotStatus = describeSnapshotsResult.getSnapshots().get(0).getState();

                    if (String.valueOf(VolumeState.Completed).equalsIgnoreCase(snapshotStatus)) {
                        snapshotInitializing = false;
                        snapshot = describeSnapshotsResult.getSnapshots().get(0);
                    }

                    if (fLogger.isDebugEnabled()) {
                        fLogger.debug("Volume with snapshotid '" + snapshotId + "'is now available and ready to be used");
                    }

                    // wait for 15 seconds
                    if (snapshotInitializing) {
                        if (fLogger.isDebugEnabled()) {
                            fLogger.debug("Waiting for snapshot to be available");
                        }
                        Thread.sleep(1000 * 15);
                    }
                } while (snapshotInitializing);
            }
        } catch (Exception e) {
            fLogger.error("Error while waiting for snapshot to get ready." + e);
            throw e;
        }
        return snapshot;
    }

    // Wait until the volume is attached to an EC2 instance
    private String blockUntilVolumeIsAttached(AmazonEC2 amazonEC2, String volumeId) throws Exception {
        // Polls until the volume's first attachment state matches Attached, using the same
        // 15-second interval and 15-minute limit as the other waits. Returns the described volume
        // ID, or null for a null ID.
        boolean volumeAttaching = true;
        long prev = System.currentTimeMillis();
        List<String> volumeIds = new ArrayList<>(1);
        volumeIds.add(volumeId);
        DescribeVolumesResult describeVolumesResult;

        try {
            // wait for volumes's status to be attached
            if (volumeId != null) {
                describeVolumesResult = amazonEC2.describeVolumes(new DescribeVolumesRequest(volumeIds));
                String volumeStatus = describeVolumesResult.getVolumes().get(0).getState();

                if ((VolumeState.Attaching.toString().equalsIgnoreCase(volumeStatus)) && fLogger.isDebugEnabled()) {
                    fLogger.debug("Started Attaching volume to a server at '" + new Date() + "', Waiting until it gets attached...");
                }

                do {
                    long now = System.currentTimeMillis();
                    long timePassed = now - prev;

                    if (TimeUnit.MILLISECONDS.toMinutes(timePassed) >= 15) {
                        throw new RuntimeException("Time limit exceeded");
                    }

                    describeVolumesResult = amazonEC2.describeVolumes(new DescribeVolumesRequest(volumeIds));
                    // Reads the attachment state, not the volume state, because the volume's own
                    // state does not report the attachment's progress.
                    volumeStatus = describeVolumesResult.getVolumes().get(0).getAttachments().get(0).getState();

                    // check to see if volume is attached
                    if (VolumeState.Attached.toString().equalsIgnoreCase(volumeStatus)) {
                        volumeAttaching = false;
                        volumeId = describeVolumesResult.getVolumes().get(0).getVolumeId();
                    }

                    if (fLogger.isDebugEnabled()) {
                        fLogger.debug("Volume with volumeId '" + volumeId + "' is attached to a server");
                    }

                    // wait for 15 seconds before next check
                    if (volumeAttaching) {
                        if (fLogger.isDebugEnabled()) {
                            fLogger.debug("Waiting for volume to be attached");
                        }
                        Thread.sleep(1000 * 15);
                    }
                } while (volumeAttaching);
            }
        } catch (Exception e) {
            fLogger.error("Error while waiting for volume to get attached to the server. Error Details - " + e);
            throw e;
        }
        return volumeId;
    }

    // Wait until the volume is detached
    private String blockUntilVolumeIsDetached(AmazonEC2 amazonEC2, String volumeId) throws Exception {

        // Polls until the volume state matches Available, which marks the end of the detach.
        // Returns that state string, or null when the ID is null.
        boolean volumeDetaching = true;
        long prev = System.currentTimeMillis();
        List<String> volumeIds = new ArrayList<>(1);
        volumeIds.add(volumeId);
        DescribeVolumesResult describeVolumesResult;
        String volumeStatus = null;

        try {
            if (volumeId != null) {
                describeVolumesResult = amazonEC2.describeVolumes(new DescribeVolumesRequest(volumeIds));
                volumeStatus = describeVolumesResult.getVolumes().get(0).getState();

                if (VolumeState.Detaching.toString().equalsIgnoreCase(volumeStatus) && fLogger.isDebugEnabled()) {
                    fLogger.debug("Started Detaching volume from a server at '" + new Date() + "' ,Waiting until it gets detached");
                }

                do {
                    long now = System.currentTimeMillis();
                    long timePassed = now - prev;

                    if (TimeUnit.MILLISECONDS.toMinutes(timePassed) >= 15) {
                        throw new RuntimeException("Time limit exceeded");
                    }

                    describeVolumesResult = amazonEC2.describeVolumes(new DescribeVolumesRequest(volumeIds));
                    volumeStatus = describeVolumesResult.getVolumes().get(0).getState();

                    //To check if volume is available
                    if (VolumeState.Available.toString().equalsIgnoreCase(volumeStatus)) {
                        volumeDetaching = false;
                        volumeStatus = describeVolumesResult.getVolumes().get(0).getState();
                    }

                    if (fLogger.isDebugEnabled()) {
                        fLogger.debug("Volume with volumeId '" + volumeId + "' is detached and now available and ready to be used");
                    }

                    // wait for 15 seconds before next check
                    if (volumeDetaching) {
                        if (fLogger.isDebugEnabled()) {
                            fLogger.debug("Waiting for volume to be available");
                        }
                        Thread.sleep(1000 * 15);
                    }
                } while (volumeDetaching);
            }
        } catch (Exception e) {
            fLogger.error("Error while waiting for volume to get detached from the server. Error Details -" + e);
            throw e;
        }
        return volumeStatus;
    }

    /**
     * Returns the value of the first tag whose key equals "Name" ignoring case, or "" when no tag
     * matches or the list is empty.
     */
    private String findNameTag(List<Tag> tags) {
        String name = "";
        for (Tag tag : tags) {
            if (StringUtils.equalsIgnoreCase(tag.getKey(), "Name")) {
                name = tag.getValue();
                break;
            }
        }
        return name;
    }

    /**
     * nextInt(999) gives 0 to 998, so the suffix runs from 1 to 999. The "000" pattern pads it, so
     * 7 becomes "007". Repeated calls can produce the same name.
     */
    private String createSnapshotName(String instanceName) {
        Random randomizer = new Random();
        instanceName = instanceName + "-" + new DecimalFormat("000").format(randomizer.nextInt(999) + 1);
        return instanceName;
    }

    /**
     * Builds one connector attachment per EC2 attachment. Each carries the volume-level state
     * passed through VolumeState.fromValue along with the attachment's own state. An empty input
     * list gives an empty result.
     */
    private List<VolumeAttachment> buildVolumeAttachmentsObject(List<com.amazonaws.services.ec2.model.VolumeAttachment> attachments, String volumeState) {
        List<VolumeAttachment> volumeAttachments = new ArrayList<>();

        for (com.amazonaws.services.ec2.model.VolumeAttachment attachment : attachments) {
            if (StringUtils.isNotBlank(volumeState)) {
                volumeState = String.valueOf(VolumeState.fromValue(volumeState));
            }
            volumeAttachments.add(new VolumeAttachment(attachment.getDevice(),
                    attachment.getVolumeId(),
                    attachment.getInstanceId(),
                    null,
                    volumeState,
                    attachment.getState(),
                    attachment.getDeleteOnTermination(),
                    attachment.getAttachTime()));
        }
        return volumeAttachments;
    }

    /**
     * Converts an EC2 volume to the connector Volume. The name comes from the Name tag, falling
     * back to the volume ID. Location comes from the caller, and all tags are copied over.
     */
    private Volume buildVolumeObject(String location, com.amazonaws.services.ec2.model.Volume volume) {
        Volume ebsVolume = new Volume();
        String volumeName = findNameTag(volume.getTags());
        if (StringUtils.isNotBlank(volumeName)) {
            ebsVolume.setVolumeName(volumeName);
        } else {
            ebsVolume.setVolumeName(volume.getVolumeId());
        }
        ebsVolume.setVolumeId(volume.getVolumeId());
        ebsVolume.setSize(String.valueOf(volume.getSize()));
        ebsVolume.setState(String.valueOf(VolumeState.fromValue(volume.getState())));
        ebsVolume.setAvailabilityZone(volume.getAvailabilityZone());
        ebsVolume.setVolumeType(volume.getVolumeType());
        ebsVolume.setSnapshotId(volume.getSnapshotId());
        ebsVolume.setCreateTime(volume.getCreateTime());
        ebsVolume.setLocation(location);

        // Iops is set only when EC2 reports it, so otherwise the Volume keeps its default.
        if (volume.getIops() != null) {
            ebsVolume.setIops(volume.getIops());
        }

        // Passes the raw EC2 volume state, which is mapped per attachment inside the helper.
        ebsVolume.setAttachments(buildVolumeAttachmentsObject(volume.getAttachments(), volume.getState()));
        List<com.draritra.cmp.connector.dto.Tag> createdTags = new ArrayList<>();
        volume.getTags().stream().forEach(tag -> createdTags.add(new com.draritra.cmp.connector.dto.Tag(tag.getKey(), tag.getValue())));
        ebsVolume.setTags(createdTags);
        return ebsVolume;
    }
}
