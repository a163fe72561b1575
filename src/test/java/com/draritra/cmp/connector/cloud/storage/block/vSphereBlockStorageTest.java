package com.draritra.cmp.connector.cloud.storage.block;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draritra.cmp.mid.probe.APIProxyProbeTest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** vmware-vdisk jobs through the probe against the vCenter stand-in (stubs/vcsim, port 8989). */
public class vSphereBlockStorageTest {

    /** The simulator's VM DC0_C0_RP0_VM0 (its UUID is made from its name). */
    private static final String VM_UUID = "cd0681bf-2f18-5c00-9b9b-8197c0095348";

    /**
     * Every run here must produce exactly one record; the header JSON is closed after the caller's
     * fragment.
     */
    static Map<String, String> call(String headers) throws Exception {
        List<Map<String, String>> records = APIProxyProbeTest.run("<to uri=\"blockstorage:block\"/>",
                "{\"Provider\":\"vmware-vdisk\",\"Endpoint\":\"http://127.0.0.1:8989/sdk\",\"Identity\":\"user\","
                        + "\"Credentials\":\"pass\",\"Location\":\"DC0\"," + headers + "}", null);
        assertEquals(1, records.size());
        return records.get(0);
    }

    static JsonNode json(String headers) throws Exception {
        Map<String, String> record = call(headers);
        // The route error doubles as the assertion message.
        assertNull(record.get("route_error"), record.get("route_error"));
        return new ObjectMapper().readTree(APIProxyProbeTest.payload(record));
    }

    @Test
    public void createAttachDetachAndDeleteDisk() throws Exception {
        // System.nanoTime makes the disk name unique per run; the datastore and thin provisioning
        // go inside the escaped AdditionalParameters string.
        JsonNode volume = json("\"BlockStoreOperation\":\"CreateVolume\",\"VolumeName\":\"vsd" + System.nanoTime()
                + "\",\"Size\":\"1\",\"AdditionalParameters\":\"{\\\"DataStoreName\\\":\\\"LocalDS_0\\\",\\\"Thin\\\":\\\"true\\\"}\"");
        String disk = ",\"VolumeID\":\"" + volume.get("volumeId").asText() + "\"";
        assertEquals("available", volume.get("state").asText());
        JsonNode attached = json("\"BlockStoreOperation\":\"AssociateVolume\",\"NodeId\":\"" + VM_UUID + "\"" + disk);
        assertEquals("attached", attached.get("attachmentState").asText());
        JsonNode detached = json("\"BlockStoreOperation\":\"DisassociateVolume\",\"NodeID\":\"" + VM_UUID + "\"" + disk);
        assertEquals("detached", detached.get("attachmentState").asText());
        // Attach and detach must report the same instance id for the same VM.
        assertEquals(attached.get("instanceId").asText(), detached.get("instanceId").asText());
        assertEquals("deleted", json("\"BlockStoreOperation\":\"DeleteVolume\"" + disk).get("state").asText());
        // the disk file is gone: deleting it again fails
        assertTrue(call("\"BlockStoreOperation\":\"DeleteVolume\"" + disk).get("route_error")
                .startsWith("Could not delete volume - " + volume.get("volumeId").asText() + ". Error Details - "));
        // Without AdditionalParameters no datastore is given, and create fails with this exact
        // text.
        assertEquals("Pls specify the datastore for the volume",
                call("\"BlockStoreOperation\":\"CreateVolume\",\"VolumeName\":\"x\",\"Size\":\"1\"").get("route_error"));
    }
}
