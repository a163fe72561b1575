package com.draritra.cmp.connector.cloud.storage.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draritra.cmp.mid.probe.APIProxyProbeTest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.openstack.OpenStackStandIn;

/** Cinder jobs through the probe, against the OpenStack stand-in on port 5100. */
public class OpenStackBlockStorageTest {

    /**
     * One mapper shared by call and http; it is only used to read trees.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Used both as the probe's Endpoint (with /v2.0 added) and for the direct HTTP calls in
     * server.
     */
    private static final String BASE = "http://127.0.0.1:5100";

    @BeforeClass
    public static void standIn() throws Exception {
        // Runs once before any test of the class; the port must match BASE.
        OpenStackStandIn.startIfAbsent(5100);
    }

    private static JsonNode call(String operation, String more) throws Exception {
        // Identity and Credentials are placeholders; the probe replaces them from the credential
        // whose id is the third argument, "demo".
        List<Map<String, String>> records = APIProxyProbeTest.run("<to uri=\"blockstorage:block\"/>", "{\"Provider\":\"openstack-cinder\","
                + "\"Endpoint\":\"" + BASE + "/v2.0\",\"Identity\":\"$(CloudCredential.User)\",\"Credentials\":\"$(CloudCredential.Password)\","
                + "\"Project\":\"demo\",\"Location\":\"RegionOne\",\"BlockStoreOperation\":\"" + operation + "\"" + more + "}", "demo");
        // Only the first record is checked and parsed.
        assertNull(records.get(0).get("route_error"));
        return MAPPER.readTree(APIProxyProbeTest.payload(records.get(0)));
    }

    private static JsonNode http(String method, String url, String token, String body) throws Exception {
        // No status code is checked: HttpURLConnection.getInputStream throws an IOException for an
        // error status, which fails the calling test.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        // The token request has no token yet, so it passes null.
        if (token != null) {
            connection.setRequestProperty("X-Auth-Token", token);
        }
        if (body != null) {
            // setDoOutput must come before getOutputStream; GET calls pass a null body and skip
            // this.
            connection.setDoOutput(true);
            // The stream is closed before the response is read, which completes the request body.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        return MAPPER.readTree(connection.getInputStream());
    }

    /** A server to attach to, made on the stand-in directly (the compute jobs are tested in 002_compute). */
    private static String server() throws Exception {
        // A v2.0 token request; its "access" object holds both the token and the service catalog.
        JsonNode access = http("POST", BASE + "/v2.0/tokens", null,
                "{\"auth\":{\"passwordCredentials\":{\"username\":\"demo\",\"password\":\"demo-secret\"},\"tenantName\":\"demo\"}}").get("access");
        String token = access.get("token").get("id").asText();
        // The first endpoint of the first catalog entry is taken as the compute API, so this
        // depends on the catalog's order.
        String compute = access.get("serviceCatalog").get(0).get("endpoints").get(0).get("publicURL").asText();
        // A network and a subnet are made first because the server request names the network by
        // its id.
        String network = http("POST", BASE + "/network/v2.0/networks", token, "{\"network\":{\"name\":\"block-test\"}}").get("network").get("id").asText();
        http("POST", BASE + "/network/v2.0/subnets", token, "{\"subnet\":{\"network_id\":\"" + network + "\",\"cidr\":\"10.77.0.0/24\"}}");
        // The first image listed is used, whatever it is.
        String image = http("GET", compute + "/images", token, null).get("images").get(0).get("id").asText();
        return http("POST", compute + "/servers", token, "{\"server\":{\"name\":\"block-test\",\"imageRef\":\"" + image
                + "\",\"flavorRef\":\"1\",\"networks\":[{\"uuid\":\"" + network + "\"}]}}").get("server").get("id").asText();
    }

    @Test
    public void volumeLifeCycle() throws Exception {
        // The server is made before the volume, so an attach target exists by the time
        // AssociateVolume runs.
        String node = ",\"NodeId\":\"" + server() + "\"";
        JsonNode created = call("CreateVolume", ",\"VolumeName\":\"data\",\"Size\":\"1\"");
        assertEquals("available", created.get("state").asText());
        // This header fragment is reused by every later operation on the volume.
        String volume = ",\"VolumeID\":\"" + created.get("volumeId").asText() + "\"";
        assertTrue(call("ListVolumes", "").toString().contains(created.get("volumeId").asText()));
        // Extending to 2 is why the snapshot below is expected to report size 2.
        assertEquals("2", call("ExtendVolume", volume + ",\"Size\":\"2\"").get("size").asText());

        JsonNode attached = call("AssociateVolume", volume + node + ",\"Device\":\"/dev/vdb\"");
        assertEquals("/dev/vdb", attached.get("device").asText());
        assertEquals("in-use", attached.get("volumeState").asText());
        assertEquals("attached", attached.get("attachmentState").asText());

        // Force is set because the volume is attached (in-use) at this point, and Cinder refuses
        // to snapshot an in-use volume without it.
        JsonNode snapshot = call("SnapshotVolume", volume + ",\"SnapshotName\":\"data-snap\",\"Force\":\"true\"");
        assertEquals("2", snapshot.get("size").asText());
        JsonNode detached = call("DisassociateVolume", volume + node);
        assertEquals("available", detached.get("volumeState").asText());
        assertEquals("detached", detached.get("attachmentState").asText());

        // Cinder keeps a volume that still has snapshots, so the volume goes only once its snapshot is gone.
        call("DeleteSnapshotVolume", ",\"SnapshotID\":\"" + snapshot.get("snapshotId").asText() + "\"");
        // Deletion runs after the snapshot delete and after the detach; otherwise the volume would
        // still be held.
        assertEquals("deleted", call("DeleteVolume", volume).get("state").asText());
        assertFalse(call("ListVolumes", "").toString().contains(created.get("volumeId").asText()));
    }
}
