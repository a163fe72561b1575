/*
 * Runs Swift blob storage jobs through the probe against an OpenStack emulator on port 5100, which
 * is started before the tests if none is running there. run builds the job with Identity and
 * Credentials given as $(CloudCredential.…) expressions and passes "demo" as the third argument of
 * APIProxyProbeTest.run. call uses the password expression and fails on any route error. The
 * lifecycle test creates a uniquely named container, stores, reads, lists and deletes one object,
 * then deletes the container.
 */
package com.draritra.cmp.connector.cloud.storage.blob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draritra.cmp.mid.probe.APIProxyProbeTest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.openstack.OpenStackStandIn;

/** Swift jobs through the probe, against the OpenStack stand-in on port 5100. */
public class OpenStackBlobStorageTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @BeforeClass
    public static void standIn() throws Exception {
        // This runs once for the class, before any test sends a job to port 5100.
        OpenStackStandIn.startIfAbsent(5100);
    }

    /**
     * The password is spliced into the job, so a test can swap the expression for a literal wrong
     * value.
     */
    private static List<Map<String, String>> run(String password, String operation, String more) throws Exception {
        return APIProxyProbeTest.run("<to uri=\"blobstorage:blob\"/>", "{\"Provider\":\"openstack-swift\",\"Endpoint\":\"http://127.0.0.1:5100/v2.0\","
                + "\"Identity\":\"$(CloudCredential.User)\",\"Credentials\":\"" + password + "\",\"Project\":\"demo\",\"Location\":\"RegionOne\","
                + "\"BlobStorageOperation\":\"" + operation + "\"" + more + "}", "demo");
    }

    private static JsonNode call(String operation, String more) throws Exception {
        List<Map<String, String>> records = run("$(CloudCredential.Password)", operation, more);
        // Only the first record is checked for an error and parsed.
        assertNull(records.get(0).get("route_error"));
        return MAPPER.readTree(APIProxyProbeTest.payload(records.get(0)));
    }

    @Test
    public void containerAndObjectLifeCycle() throws Exception {
        // The nanoTime suffix keeps the container name apart from earlier runs, and the final
        // listing check depends on that name being distinct.
        String name = "c" + System.nanoTime();
        String container = ",\"ContainerName\":\"" + name + "\"";
        String object = container + ",\"ObjectName\":\"notes/a.txt\"";
        assertEquals("available", call("CreateContainer", container).get("state").asText());
        JsonNode put = call("PutObject", object + ",\"ObjectContent\":\"hello swift\"");
        // The reply's blobStoreHash must equal this fixed 32-hex-digit value for the stored
        // content.
        assertEquals("88436debb01d6c1c0ed4a1b81b8c33c5", put.get("blobStoreHash").asText());
        JsonNode got = call("GetObject", object);
        // The content comes back Base64-encoded. It is plain ASCII, so decoding with the default
        // charset is enough here.
        assertEquals("hello swift", new String(Base64.getDecoder().decode(got.get("blobStoreContent").asText())));
        assertTrue(call("ListStorageContainers", "").toString().contains("\"blobStoreName\":\"notes/a.txt\""));
        call("DeleteObject", object);
        assertEquals("deleted", call("DeleteContainer", container).get("state").asText());
        // After the container is deleted, its unique name must be absent from the whole listing.
        assertFalse(call("ListStorageContainers", "").toString().contains(name));
    }

    @Test
    public void wrongCredentialsGiveRouteError() throws Exception {
        List<Map<String, String>> records = run("not-the-password", "ListStorageContainers", "");
        // A literal wrong password must give a route error that mentions 401. The error text is
        // also the assertion message.
        assertTrue(records.get(0).get("route_error"), records.get(0).get("route_error").contains("401"));
    }
}
