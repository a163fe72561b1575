package com.draritra.cmp.connector.cloud.compute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draritra.cmp.mid.probe.APIProxyProbeTest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** vmware-compute jobs through the probe against the vCenter stand-in (stubs/vcsim, port 8989). */
public class vSphereComputeTest {

    /**
     * Name of the simulator VM that CreateNode clones; ListImages also reports it as its first
     * image.
     */
    private static final String TEMPLATE = "DC0_H0_VM1";
    /**
     * Cached shared clone; it stays null until node() first runs.
     */
    private static JsonNode node;

    /**
     * headers must begin with the CloudOperation member, since the base members end with a comma;
     * the record is returned without checking route_error, so the failure tests can read it.
     */
    static Map<String, String> call(String headers) throws Exception {
        List<Map<String, String>> records = APIProxyProbeTest.run("<to uri=\"cloudcompute:compute\"/>",
                "{\"Provider\":\"vmware-compute\",\"Endpoint\":\"http://127.0.0.1:8989/sdk\",\"Identity\":\"user\","
                        + "\"Credentials\":\"pass\",\"Location\":\"DC0\"," + headers + "}", null);
        assertEquals(1, records.size());
        return records.get(0);
    }

    static JsonNode json(String headers) throws Exception {
        Map<String, String> record = call(headers);
        assertNull(record.get("route_error"), record.get("route_error"));
        return new ObjectMapper().readTree(APIProxyProbeTest.payload(record));
    }

    /** A clone of the simulator's VM TEMPLATE, made once by CreateNode in the folder ListFolders gives. */
    static synchronized JsonNode node() throws Exception {
        // synchronized with this null check, so parallel callers still create a single clone.
        if (node == null) {
            // The inner json call runs ListFolders first and places the clone in the first folder
            // returned; ImageId img-1 is only echoed back, as createNodeClonesTheTemplate checks.
            node = json("\"CloudOperation\":\"CreateNode\",\"VMFolder\":\"" + json(op("ListFolders", "")).get(0).get("folderId").asText()
                    + "\",\"NodeName\":\"vsvm" + System.nanoTime()
                    + "\",\"OsProfile\":\"{\\\"name\\\":\\\"" + TEMPLATE + "\\\",\\\"ImageId\\\":\\\"img-1\\\"}\"");
        }
        return node;
    }

    /**
     * more must be empty or begin with a comma, for example ",\"NodeID\":\"...\"".
     */
    static String op(String operation, String more) {
        return "\"CloudOperation\":\"" + operation + "\"" + more;
    }

    /**
     * Starts with a comma so it can be passed straight to op.
     */
    static String nodeId() throws Exception {
        return ",\"NodeID\":\"" + node().get("nodeId").asText() + "\"";
    }

    @Test
    public void createNodeClonesTheTemplate() throws Exception {
        assertTrue(node().get("nodeName").asText().startsWith("vsvm"));
        assertTrue(node().get("objectId").asText().startsWith("vm-"));
        assertEquals("img-1", node().get("imageId").asText());
        assertEquals("DC0", node().get("location").asText());
    }

    @Test
    public void listNodesFiltersByObjectId() throws Exception {
        // AssociateVolumeToNode finds the VM by name and adds a disk on its LSI Logic controller
        json(op("AssociateVolumeToNode", ",\"NodeID\":\"" + node().get("nodeName").asText() + "\",\"SizeGB\":\"1\""));
        // A plain node id as ObjectID returns only that VM.
        JsonNode nodes = json(op("ListNodes", ",\"ObjectID\":\"" + node().get("nodeId").asText() + "\""));
        assertEquals(1, nodes.size());
        assertEquals(node().get("nodeName").asText(), nodes.get(0).get("nodeName").asText());
        assertEquals("DC0_F0", nodes.get(0).get("nodeGroup").asText());
        // Index 1 is the disk added above in this same test, so the two calls must stay in this
        // order.
        assertEquals("Hard disk 2", nodes.get(0).get("volumes").get(1).get("Device").asText());
        // The Name filter selects another simulator VM, which has only its original disk.
        nodes = json(op("ListNodes", ",\"ObjectID\":\"{\\\"filterBy\\\":\\\"Name\\\",\\\"n\\\":\\\"DC0_H0_VM0\\\"}\""));
        assertEquals("DC0_H0_VM0", nodes.get(0).get("nodeName").asText());
        assertEquals("Hard disk 1", nodes.get(0).get("volumes").get(0).get("Device").asText());
    }

    @Test
    public void stopStartAndRebootNode() throws Exception {
        // StopNode answers with TASK_RESULT and the VM's objectId rather than its state.
        JsonNode stopped = json(op("StopNode", nodeId()));
        assertEquals("success", stopped.get("TASK_RESULT").asText());
        assertEquals(node().get("objectId").asText(), stopped.get("objectId").asText());
        assertEquals("RUNNING", json(op("StartNode", nodeId())).get("state").asText());
        assertEquals(node().get("nodeId").asText(), json(op("reboot", nodeId())).get("nodeId").asText());
    }

    @Test
    public void createSnapshotIsListed() throws Exception {
        // CreateSnapshot takes the node in ServerID, not NodeID.
        json(op("CreateSnapshot", ",\"ServerID\":\"" + node().get("nodeId").asText() + "\",\"SnapshotName\":\"before\""));
        // ListSnapshots returns an object keyed by VM name, each holding that VM's snapshots.
        JsonNode snapshots = json(op("ListSnapshots", "")).get(node().get("nodeName").asText());
        assertEquals("before", snapshots.get(0).get("snapshotName").asText());
    }

    @Test
    public void deleteNodeEndsIt() throws Exception {
        // Two separate nanoTime calls, so the two names differ.
        String[] names = {"vsdel" + System.nanoTime(), "vsdel" + System.nanoTime()};
        // Pre-escaped fragments holding a key, the quotes and a value: one places the clone on
        // host DC0_C0_H1 and the other on cluster DC0_C0, making for example
        // {"HostName":"DC0_C0_H1"} inside AdditionalParameters.
        String[] where = {"HostName\\\":\\\"DC0_C0_H1", "ClusterName\\\":\\\"DC0_C0"};
        JsonNode[] clones = new JsonNode[2];
        for (int i = 0; i < 2; i++) {
            clones[i] = json(op("CreateNode", ",\"NodeName\":\"" + names[i] + "\",\"OsProfile\":\"{\\\"name\\\":\\\"" + TEMPLATE
                    + "\\\"}\",\"AdditionalParameters\":\"{\\\"" + where[i] + "\\\"}\""));
            // a VM on a host of a cluster is answered as on the cluster
            assertEquals("DC0_C0", clones[i].get("hostName").asText());
        }
        for (int i = 0; i < 2; i++) {
            JsonNode deleted = json(op("DeleteNode", ",\"NodeID\":\"" + clones[i].get("nodeId").asText() + "\""));
            assertEquals("success", deleted.get("TASK_RESULT").asText());
            // its own boot disk went with the VM
            assertEquals("[LocalDS_0] " + names[i] + "/" + names[i] + ".vmdk", deleted.get("volumeId").asText());
            // After deletion, ListNodes for the id returns an array whose first element is JSON
            // null.
            assertTrue(json(op("ListNodes", ",\"ObjectID\":\"" + clones[i].get("nodeId").asText() + "\"")).get(0).isNull());
        }
    }

    @Test
    public void dhcpReservedNodeReportsTheReservedAddress() throws Exception {
        // IPInfo is a list of Key=Value pairs separated by semicolons; in DHCP Reserved mode the
        // given IPAddress is reported as the clone's only private IP.
        JsonNode clone = json(op("CreateNode", ",\"NodeName\":\"vsip" + System.nanoTime() + "\",\"OsProfile\":\"{\\\"name\\\":\\\""
                + TEMPLATE + "\\\"}\",\"IPInfo\":\"IPAddress=10.0.0.5;Netmask=255.255.255.0;Gateway=10.0.0.1;IPAssignMode=DHCP Reserved\""));
        assertEquals("[\"10.0.0.5\"]", clone.get("privateIps").toString());
        json(op("DeleteNode", ",\"NodeID\":\"" + clone.get("nodeId").asText() + "\""));
    }

    @Test
    public void createNodeMovesTheAdapterToAStandardNetwork() throws Exception {
        // the template's adapter is on the distributed port group; VM Network (network-7) is a standard one
        JsonNode clone = json(op("CreateNode", ",\"NodeName\":\"vsnw" + System.nanoTime() + "\",\"OsProfile\":\"{\\\"name\\\":\\\""
                + TEMPLATE + "\\\"}\",\"NetworkProfile\":\"{\\\"Network\\\":\\\"network-7\\\"}\""));
        assertEquals("RUNNING", clone.get("state").asText());
        // Deletes the clone so it does not remain in the simulator.
        json(op("DeleteNode", ",\"NodeID\":\"" + clone.get("nodeId").asText() + "\""));
    }

    @Test
    public void listsAnswerFromTheSimulator() throws Exception {
        assertEquals("DC0", json(op("ListDatacenters", "")).get(0).get("locationName").asText());
        // The simulator offers exactly five hardware types.
        assertEquals(5, json(op("ListHardwareTypes", "")).size());
        assertEquals("vcsim-linux", json(op("ListCustomizationSpecs", "")).get(0).get("specName").asText());
        JsonNode image = json(op("ListImages", "")).get(0);
        assertEquals(TEMPLATE, image.get("imageId").asText());
        assertEquals(1, image.get("nicCount").asInt());
        assertTrue(json(op("ListFolders", "")).get(0).get("folderId").asText().startsWith("folder-"));
        assertEquals("DC0_POD0", json(op("ListClusterDatastores", "")).get(0).get("name").asText());
    }

    @Test
    public void failuresGiveRouteErrors() throws Exception {
        // The later Credentials member replaces "pass" in the header object, and the test relies
        // on that to force a failed login.
        assertEquals("Invalid Login", call(op("ListDatacenters", ",\"Credentials\":\"wrong\"")).get("route_error"));
        assertEquals("Could not find image - nosuchvm",
                call(op("CreateNode", ",\"NodeName\":\"x\",\"OsProfile\":\"{\\\"name\\\":\\\"nosuchvm\\\"}\"")).get("route_error"));
        // A known template with an unknown CustomSpecName fails before any clone is made, and the
        // message quotes the spec name.
        assertEquals("Could not locate specified customization spec 'nosuchspec'", call(op("CreateNode", ",\"NodeName\":\"x\",\"OsProfile\":\"{\\\"name\\\":\\\""
                + TEMPLATE + "\\\"}\",\"AdditionalParameters\":\"{\\\"CustomSpecName\\\":\\\"nosuchspec\\\"}\"")).get("route_error"));
    }
}
