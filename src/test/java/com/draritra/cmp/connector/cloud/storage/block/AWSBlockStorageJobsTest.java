/*
 * Runs block storage jobs for the aws-ebs provider through the probe against a local EC2 emulator.
 * It checks volume create, list and delete, attach and detach, snapshots, and unsupported
 * operations. An EC2 client built before the tests launches one instance for the attach test and
 * terminates it after all tests. The same client also inspects snapshots and makes one volume
 * outside the jobs. run builds each job from fixed fields plus name-value pairs. body fails on
 * route errors and parses the payload, and error returns the error text.
 */
package com.draritra.cmp.connector.cloud.storage.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.CreateVolumeRequest;
import com.amazonaws.services.ec2.model.DeleteVolumeRequest;
import com.amazonaws.services.ec2.model.DescribeSnapshotsRequest;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.Placement;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.Snapshot;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;
import com.draritra.cmp.mid.probe.APIProxyProbeTest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The blockstorage jobs with Provider=aws-ebs, run through the probe against moto on port 5000. */
public class AWSBlockStorageJobsTest {

    /**
     * The jobs and the direct client use the same endpoint, so each sees what the other created.
     */
    private static final String ENDPOINT = "http://127.0.0.1:5000";
    /**
     * This is the exact text that operations the aws provider does not offer return.
     */
    private static final String NOT_SUPPORTED = "Operation not yet supported for aws";
    private static final ObjectMapper JSON = new ObjectMapper();

    /**
     * Set in runInstance and used by the tests and by terminateInstance, so both fields stay
     * shared across all tests of the class.
     */
    private static AmazonEC2 ec2;
    private static String instanceId;

    /** The instance that volumes are attached to, made here while the compute jobs cannot make one. */
    @BeforeClass
    public static void runInstance() {
        ec2 = AmazonEC2ClientBuilder.standard().withEndpointConfiguration(new EndpointConfiguration(ENDPOINT, "us-east-1"))
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("x", "y"))).build();
        // Launches one instance, with minimum and maximum count both 1, from the first image the
        // emulator lists. It is placed in us-east-1a, the zone the test volumes use, because an
        // EBS volume can attach only to an instance in its own zone.
        instanceId = ec2.runInstances(new RunInstancesRequest(ec2.describeImages().getImages().get(0).getImageId(), 1, 1)
                .withPlacement(new Placement("us-east-1a"))).getReservation().getInstances().get(0).getInstanceId();
    }

    @AfterClass
    public static void terminateInstance() {
        // Terminates the instance after the last test.
        ec2.terminateInstances(new TerminateInstancesRequest().withInstanceIds(instanceId));
    }

    /** Runs one BlockStoreOperation with the given header pairs; returns the records. */
    private static List<Map<String, String>> run(String operation, String... headers) throws Exception {
        ObjectNode data = JSON.createObjectNode().put("Provider", "aws-ebs").put("BlockStoreOperation", operation)
                .put("Identity", "x").put("Credentials", "y").put("Location", "us-east-1").put("Endpoint", ENDPOINT);
        // The headers alternate name and value. A later pair overrides a fixed field of the same
        // name, and an odd count throws at headers[i + 1].
        for (int i = 0; i < headers.length; i += 2) {
            data.put(headers[i], headers[i + 1]);
        }
        return APIProxyProbeTest.run("<to uri=\"blockstorage:block\"/>", data.toString(), null);
    }

    private static JsonNode body(String operation, String... headers) throws Exception {
        Map<String, String> record = run(operation, headers).get(0);
        // The route_error text doubles as the assertion message.
        assertNull(record.get("route_error"), record.get("route_error"));
        return JSON.readTree(APIProxyProbeTest.payload(record));
    }

    private static String error(String operation, String... headers) throws Exception {
        return APIProxyProbeTest.error(operation, run(operation, headers));
    }

    /**
     * The job takes VolumeName "data" with NamePrefix "cmp" and lists the volume as "cmp-data".
     * VolumeType "Block" is listed as "standard".
     */
    private static String createVolume(String size) throws Exception {
        return body("CreateVolume", "VolumeName", "data", "NamePrefix", "cmp", "Size", size,
                "AvailabilityZone", "us-east-1a", "VolumeType", "Block").get("volumeId").asText();
    }

    private static JsonNode listed(String volumeId) throws Exception {
        // ListVolumes filtered by ObjectID returns an array, and the first entry is the volume.
        // For a deleted id the job errors instead of returning an empty array.
        return body("ListVolumes", "ObjectID", volumeId).get(0);
    }

    @Test
    public void createdVolumeIsListedWithItsSize() throws Exception {
        JsonNode volume = listed(createVolume("3"));
        assertEquals("3", volume.get("size").asText());
        assertEquals("available", volume.get("state").asText());
        assertEquals("standard", volume.get("volumeType").asText());
        assertEquals("cmp-data", volume.get("volumeName").asText());
        body("DeleteVolume", "VolumeID", volume.get("volumeId").asText());
        // An explicit type such as gp3 is listed unchanged. No NamePrefix is given here.
        JsonNode gp3 = body("CreateVolume", "VolumeName", "fast", "Size", "4", "AvailabilityZone", "us-east-1a", "VolumeType", "gp3");
        assertEquals("gp3", gp3.get("volumeType").asText());
        body("DeleteVolume", "VolumeID", gp3.get("volumeId").asText());
    }

    @Test
    public void volumeIsAttachedToAnInstanceAndDetached() throws Exception {
        String volumeId = createVolume("1");
        // NodeId is written as region, slash, instance id.
        JsonNode attachment = body("AssociateVolume", "VolumeID", volumeId, "NodeId", "us-east-1/" + instanceId, "Device", "/dev/sdf");
        assertEquals(instanceId, attachment.get("instanceId").asText());
        assertEquals("attached", attachment.get("attachmentState").asText());
        JsonNode volume = listed(volumeId);
        // While attached, the volume is listed as "in-use" with the device it was given.
        assertEquals("in-use", volume.get("state").asText());
        assertEquals("/dev/sdf", volume.get("attachments").get(0).get("device").asText());

        assertEquals("detached", body("DisassociateVolume", "VolumeID", volumeId, "NodeId", "us-east-1/" + instanceId)
                .get("attachmentState").asText());
        volume = listed(volumeId);
        assertEquals("available", volume.get("state").asText());
        assertEquals(0, volume.get("attachments").size());
        // Detaching again, on an already detached volume and with a bare instance id, fails with a
        // NotFound error.
        assertTrue(error("DisassociateVolume", "VolumeID", volumeId, "NodeId", instanceId).contains("NotFound"));
        body("DeleteVolume", "VolumeID", volumeId);
    }

    @Test
    public void snapshotOfAVolumeIsTakenAndDeleted() throws Exception {
        String volumeId = createVolume("2");
        // The snapshot name is stored as a tag, which the direct describe call reads back below.
        JsonNode snapshot = body("SnapshotVolume", "VolumeID", volumeId, "SnapshotName", "cmp-snap");
        String snapshotId = snapshot.get("snapshotId").asText();
        assertEquals("completed", snapshot.get("state").asText());
        // Filtering by volume-id through the EC2 client confirms the snapshot outside the job's
        // own reply.
        Snapshot described = ec2.describeSnapshots(new DescribeSnapshotsRequest().withFilters(
                new Filter("volume-id").withValues(volumeId))).getSnapshots().get(0);
        assertEquals(snapshotId, described.getSnapshotId());
        assertEquals("cmp-snap", described.getTags().get(0).getValue());

        assertEquals("deleted", body("DeleteSnapshotVolume", "SnapshotID", snapshotId).get("state").asText());
        assertTrue(ec2.describeSnapshots(new DescribeSnapshotsRequest().withFilters(
                new Filter("volume-id").withValues(volumeId))).getSnapshots().isEmpty());
        // Deleting the same snapshot again fails with InvalidSnapshot.NotFound.
        assertTrue(error("DeleteSnapshotVolume", "SnapshotID", snapshotId).contains("InvalidSnapshot.NotFound"));
        body("DeleteVolume", "VolumeID", volumeId);
    }

    @Test
    public void snapshotOfAnUnnamedVolumeWithoutNameGetsAGeneratedName() throws Exception {
        // This volume is made directly, without a name tag, so the snapshot job has no volume name
        // to use.
        String volumeId = ec2.createVolume(new CreateVolumeRequest(1, "us-east-1a")).getVolume().getVolumeId();
        JsonNode snapshot = body("SnapshotVolume", "VolumeID", volumeId);
        // When no SnapshotName is given, the generated name is the volume id, a hyphen and three
        // digits.
        assertTrue(snapshot.toString(), snapshot.get("snapshotName").asText().matches(volumeId + "-\\d{3}"));
        body("DeleteSnapshotVolume", "SnapshotID", snapshot.get("snapshotId").asText());
        // The volume was made through the EC2 client, so it is removed the same way.
        ec2.deleteVolume(new DeleteVolumeRequest(volumeId));
    }

    @Test
    public void deletedVolumeIsGoneAndCannotBeUsed() throws Exception {
        String volumeId = createVolume("1");
        assertEquals("deleted", body("DeleteVolume", "VolumeID", volumeId).get("state").asText());
        // After deletion, listing, deleting and snapshotting the volume id each fail with
        // InvalidVolume.NotFound.
        assertTrue(error("ListVolumes", "ObjectID", volumeId).contains("InvalidVolume.NotFound"));
        assertTrue(error("DeleteVolume", "VolumeID", volumeId).contains("InvalidVolume.NotFound"));
        assertTrue(error("SnapshotVolume", "VolumeID", volumeId).contains("InvalidVolume.NotFound"));
    }

    @Test
    public void volumeTypesAndExtendAreNotSupported() throws Exception {
        assertEquals(NOT_SUPPORTED, error("ListVolumeTypes"));
        // The exact message is expected for ExtendVolume even with the made-up id "vol-1".
        assertEquals(NOT_SUPPORTED, error("ExtendVolume", "VolumeID", "vol-1", "Size", "2"));
    }
}
