/*
 * Drives the compute route through the probe with AWS headers and checks the JSON it returns.
 * Every call merges BASE with a CloudOperation and extra members into one header object. The
 * helpers parse each payload with Jackson, and each is checked only for route_error. The two nodes
 * made in createTwoNodes are shared by the tests: some stop, restart, snapshot or extend them.
 * Others make and delete their own resources, and those are named from NAME so one run's objects
 * can be found by name.
 */
package com.draritra.cmp.connector.cloud.compute.provider.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazonaws.services.autoscaling.model.CreateLaunchConfigurationRequest;
import com.amazonaws.services.ec2.model.AllocateAddressRequest;
import com.draritra.cmp.connector.util.ComputeServiceUtil;
import com.draritra.cmp.mid.probe.APIProxyProbeTest;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/** The compute jobs with Provider=aws-ec2, through the probe, against the AWS stand-in (moto on port 5000). */
public class AWSComputeProviderTest {

    /**
     * Opening members of every header object, with no surrounding braces, so run and the
     * direct-client tests can wrap them in "{...}" and append more members after a comma.
     */
    private static final String BASE = "\"Provider\":\"aws-ec2\",\"Identity\":\"a\",\"Credentials\":\"b\","
            + "\"Location\":\"us-east-1\",\"Endpoint\":\"http://127.0.0.1:5000\"";
    private static final String KEY = "ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAILB4ZOtYhNS8M+QFERbtrW1UULabN8+eGLvLScrX9jyw i7test";
    /**
     * Differs from run to run through System.nanoTime, so key pair, node, snapshot, security group
     * and launch configuration names from one run are told apart from older ones at the same
     * endpoint.
     */
    private static final String NAME = "i7-" + System.nanoTime();
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static Map<String, Object> first;
    private static Map<String, Object> second;

    /** Runs one CloudOperation with extra headers (a JSON fragment) and returns the records. */
    private static List<Map<String, String>> run(String operation, String extra) throws Exception {
        // The header object is built by string concatenation, so extra must already be valid JSON
        // members; an empty extra adds no trailing comma, as ListIPAddresses and the other list
        // calls need.
        return APIProxyProbeTest.run("<to uri=\"cloudcompute:compute\"/>",
                "{" + BASE + ",\"CloudOperation\":\"" + operation + "\"" + (extra.isEmpty() ? "" : "," + extra) + "}", null);
    }

    /** The payload of a successful run; chunked lists are joined. */
    private static Object result(String operation, String extra) throws Exception {
        List<Map<String, String>> records = run(operation, extra);
        // Only the first record's route_error is checked, and the same text doubles as the failure
        // message.
        assertNull(records.get(0).get("route_error"), records.get(0).get("route_error"));
        Object value = MAPPER.readValue(APIProxyProbeTest.payload(records.get(0)), Object.class);
        // More than one record means the list came in chunks: each payload is parsed again as a
        // List and appended in record order, and the parse of the first record is dropped.
        if (records.size() > 1) {
            List<Object> all = new ArrayList<>();
            for (Map<String, String> record : records) {
                all.addAll((List<?>) MAPPER.readValue(APIProxyProbeTest.payload(record), List.class));
            }
            return all;
        }
        return value;
    }

    /**
     * Turns a JSON text into a JSON string literal so that it travels as a string-valued header.
     * For example {"name":"t2.micro"} becomes "{\"name\":\"t2.micro\"}" with the quotes escaped.
     */
    private static String q(String json) throws Exception {
        return MAPPER.writeValueAsString(json);
    }

    private static Map<String, Object> createNode(String name) throws Exception {
        // Every node shares the key pair NAME, from KEY, and carries the Owner tag; profiles, key
        // info and tags are passed as JSON strings through q.
        return (Map<String, Object>) result("CreateNode", "\"NodeName\":\"" + name + "\",\"ComputeProfile\":" + q("{\"name\":\"t2.micro\"}")
                + ",\"OsProfile\":" + q("{\"ImageId\":\"ami-04681a1dbd79675a5\",\"GuestOS\":\"linux\"}")
                + ",\"KeyInfo\":" + q("{\"MgmtKeyName\":\"" + NAME + "\",\"MgmtPublicKey\":\"" + KEY + "\"}")
                + ",\"CustomTags\":" + q("{\"Owner\":\"i7\"}"));
    }

    private static String node(Map<String, Object> node) {
        // Node operations take the id prefixed by its region, as "us-east-1/i-...", and StopNode
        // echoes it back in that form.
        return "\"NodeID\":\"us-east-1/" + node.get("nodeId") + "\"";
    }

    private static List<Map<String, Object>> nodes(String objectId) throws Exception {
        // ObjectID takes either a comma-separated list of instance ids or a JSON filter such as
        // {"n":"<name>"}, passed as a string.
        return (List<Map<String, Object>>) result("ListNodes", "\"ObjectID\":" + q(objectId));
    }

    /**
     * Runs once before any test; first and second then stay alive for the whole class and no test
     * deletes them.
     */
    @BeforeClass
    public static void createTwoNodes() throws Exception {
        first = createNode(NAME + "-a");
        second = createNode(NAME + "-b");
    }

    @Test
    public void createNodeReturnsRunningNodesWithAddressesTagsAndKey() throws Exception {
        // The raw Map array lets one loop apply the same checks to both nodes.
        for (Map<String, Object> node : new Map[] {first, second}) {
            assertTrue(String.valueOf(node.get("nodeId")).startsWith("i-"));
            assertEquals("RUNNING", node.get("state"));
            assertFalse(((List<?>) node.get("privateIps")).isEmpty());
            assertFalse(((List<?>) node.get("publicIps")).isEmpty());
            assertEquals(NAME, node.get("sshKeyName"));
            assertTrue(String.valueOf(node.get("tags")).contains("Owner"));
        }
        assertEquals(NAME + "-a", first.get("nodeName"));
    }

    @Test
    public void createNodeFailuresAreRouteErrors() throws Exception {
        // With no ComputeProfile the instance type check fails first, even though NodeName is
        // given.
        assertEquals("Instance type not specified for provision", run("CreateNode", "\"NodeName\":\"x\"").get(0).get("route_error"));
        // A malformed public key makes the create fail; only the message prefix is fixed, and the
        // provider's detail follows it.
        String error = run("CreateNode", "\"ComputeProfile\":" + q("{\"name\":\"t2.micro\"}")
                + ",\"KeyInfo\":" + q("{\"MgmtKeyName\":\"" + NAME + "-bad\",\"MgmtPublicKey\":\"not-a-key\"}")).get(0).get("route_error");
        assertTrue(error, error.startsWith("Could not create node - "));
    }

    @Test
    public void listNodesFiltersByIdsAndByNames() throws Exception {
        // Two ids separated by a comma match both nodes.
        assertEquals(2, nodes(first.get("nodeId") + "," + second.get("nodeId")).size());
        // The name filter matches second only, although first's name shares the NAME prefix.
        List<Map<String, Object>> byName = nodes("{\"n\":\"" + NAME + "-b\"}");
        assertEquals(1, byName.size());
        assertEquals(second.get("nodeId"), byName.get(0).get("nodeId"));
    }

    /**
     * Runs in the order stop, start, reboot, restart, so each state read follows the call before
     * it; blockUntilReady is only required to finish without a route_error.
     */
    @Test
    public void stopStartRebootAndRestartChangeTheState() throws Exception {
        Map<String, Object> stopped = (Map<String, Object>) result("StopNode", node(first));
        assertEquals("success", stopped.get("TASK_RESULT"));
        assertEquals("us-east-1/" + first.get("nodeId"), stopped.get("nodeId"));
        assertEquals("STOPPED", nodes((String) first.get("nodeId")).get(0).get("state"));
        assertEquals("RUNNING", ((Map<?, ?>) result("StartNode", node(first))).get("state"));
        assertEquals("RUNNING", ((Map<?, ?>) result("reboot", node(first))).get("state"));
        assertEquals("RUNNING", ((Map<?, ?>) result("restartNode", node(first))).get("state"));
        result("blockUntilReady", node(first));
    }

    @Test
    public void deleteNodeTerminatesIt() throws Exception {
        // Makes a third node so that first and second stay usable by the other tests.
        Map<String, Object> node = createNode(NAME + "-c");
        assertEquals("success", ((Map<?, ?>) result("DeleteNode", node(node))).get("TASK_RESULT"));
        // A terminated instance is still listed by id, with state TERMINATED.
        assertEquals("TERMINATED", nodes((String) node.get("nodeId")).get(0).get("state"));
    }

    @Test
    public void unknownNodeIsARouteError() throws Exception {
        // An id with no region prefix and no such instance returns the provider's error code
        // inside route_error.
        String error = run("StartNode", "\"NodeID\":\"i-0000000000000dead\"").get(0).get("route_error");
        assertTrue(error, error.contains("InvalidInstanceID.NotFound"));
    }

    @Test
    public void createSnapshotSnapshotsVolumesAndImagesTheNode() throws Exception {
        // CreateSnapshot snapshots the node's volumes and also creates an image under the same
        // name; both are then found through the name filter.
        result("CreateSnapshot", node(second) + ",\"SnapshotName\":\"" + NAME + "-snap\"");
        Map<String, List<Map<String, Object>>> snapshots = (Map<String, List<Map<String, Object>>>) result("ListSnapshots",
                "\"ObjectID\":" + q("{\"n\":\"" + NAME + "-snap\"}"));
        // ListSnapshots returns a map from volume id to that volume's snapshots, and second's root
        // volume must be one of the keys.
        assertTrue(snapshots.containsKey(((Map<?, ?>) ((List<?>) second.get("volumes")).get(0)).get("VolumeId")));
        assertEquals(NAME + "-snap", snapshots.values().iterator().next().get(0).get("snapshotName"));
        List<Map<String, Object>> images = (List<Map<String, Object>>) result("ListImages", "\"ObjectID\":" + q("{\"n\":\"" + NAME + "-snap\"}"));
        assertEquals("available", images.get(0).get("imageState"));
    }

    @Test
    public void associateVolumeToNodeAttachesANewVolume() throws Exception {
        // SizeGB is sent as a string; the new volume is attached at /dev/sdf, next to the root
        // volume.
        result("AssociateVolumeToNode", node(second) + ",\"SizeGB\":\"2\"");
        List<?> volumes = (List<?>) nodes((String) second.get("nodeId")).get(0).get("volumes");
        assertEquals(2, volumes.size());
        assertTrue(volumes.toString().contains("/dev/sdf"));
    }

    @Test
    public void securityGroupIsCreatedWithItsRulesListedAndDeleted() throws Exception {
        // One inbound-style rule with its fields given as JSON numbers and strings; cidr_range is
        // the field whose absence is checked later at the end of this test.
        String profile = "{\"FirewallRulesTemplate\":[{\"ip_protocol\":\"tcp\",\"from_port\":22,\"to_port\":22,\"cidr_range\":\"10.0.0.0/8\",\"is_outbound\":\"0\"}]}";
        Map<String, Object> group = (Map<String, Object>) result("CreateSecurityGroup",
                "\"Group\":\"" + NAME + "\",\"SecurityGroupProfile\":" + q(profile));
        assertTrue(String.valueOf(group.get("ipPermissions")).contains("10.0.0.0/8"));
        List<?> listed = (List<?>) result("ListSecurityGroups", "\"ObjectID\":\"" + group.get("firewallId") + "\"");
        assertEquals(NAME, ((Map<?, ?>) listed.get(0)).get("firewallName"));
        // The first delete uses GroupId and the second GroupID; both must come back without a
        // route_error.
        result("DeleteSecurityGroup", "\"GroupId\":\"" + group.get("firewallId") + "\"");
        // a group already gone counts as deleted
        result("DeleteSecurityGroup", "\"GroupID\":\"" + group.get("firewallId") + "\"");
        // filterBy picks the GroupName field for the n filter, and the empty list shows the group
        // is gone.
        assertTrue(((List<?>) result("ListSecurityGroups", "\"ObjectID\":" + q("{\"filterBy\":\"GroupName\",\"n\":\"" + NAME + "\"}"))).isEmpty());

        // The same rule without cidr_range is rejected, and the message names the missing
        // property.
        String error = run("CreateSecurityGroup", "\"Group\":\"" + NAME + "-r\",\"SecurityGroupProfile\":"
                + q("{\"FirewallRulesTemplate\":[{\"ip_protocol\":\"tcp\",\"from_port\":22,\"to_port\":22,\"is_outbound\":\"0\"}]}")).get(0).get("route_error");
        assertTrue(error, error.contains("Missing Properties: CIDR Range"));
    }

    @Test
    public void associateIPToNodeAttachesTheAddress() throws Exception {
        // Builds the header map from BASE alone so ComputeServiceUtil can open a direct EC2
        // connection, which allocates a VPC address outside the route.
        Map<String, Object> headers = new HashMap<>(MAPPER.readValue("{" + BASE + "}", Map.class));
        String allocationId = new ComputeServiceUtil().getEC2Connection(headers)
                .allocateAddress(new AllocateAddressRequest().withDomain("vpc")).getAllocationId();
        // Uses run, not result, so the association's own payload is not checked; the listing below
        // is what proves it worked.
        run("AssociateIPToNode", node(second) + ",\"AllocationId\":\"" + allocationId + "\"");
        List<?> addresses = (List<?>) result("ListIPAddresses", "");
        // Matches the toString of parsed maps; Jackson keeps JSON field order when it parses into
        // Object, so the check relies on allocationId coming right before publicIp in the payload.
        assertTrue(addresses.toString(), addresses.toString().contains("allocationId=" + allocationId + ", publicIp="));
        assertTrue(addresses.toString().contains("nodeId=" + second.get("nodeId")));
    }

    @Test
    public void listsWhatTheCloudHolds() throws Exception {
        assertTrue(result("ListHardwareTypes", "").toString().contains("hardwareId=t2.micro"));
        assertTrue(result("ListAvailabilityZones", "").toString().contains("locationName=us-east-1a"));
        assertTrue(result("ListDatacenters", "").toString().contains("locationId=eu-west-1"));
        // The trailing comma makes keyName match NAME exactly, not the longer names made by the
        // failing create, such as NAME-bad.
        assertTrue(result("ListKeyPairs", "").toString().contains("keyName=" + NAME + ","));
        assertEquals("Not supported", run("ListFolders", "").get(0).get("route_error"));

        Map<String, Object> headers = new HashMap<>(MAPPER.readValue("{" + BASE + "}", Map.class));
        // The launch configuration is made directly with the autoscaling client, then read back
        // through the route by its name.
        new ComputeServiceUtil().getAmazonAutoScalingClient(headers).createLaunchConfiguration(new CreateLaunchConfigurationRequest()
                .withLaunchConfigurationName(NAME).withImageId("ami-04681a1dbd79675a5").withInstanceType("t2.micro"));
        List<?> configurations = (List<?>) result("ListLaunchConfiguration", "\"ObjectID\":\"" + NAME + "\"");
        assertEquals("t2.micro", ((Map<?, ?>) configurations.get(0)).get("instanceType"));
        assertNotNull(((Map<?, ?>) configurations.get(0)).get("launchConfigurationName"));
    }
}
