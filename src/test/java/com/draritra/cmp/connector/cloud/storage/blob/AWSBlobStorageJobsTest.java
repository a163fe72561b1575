/*
 * Runs blob storage jobs for the aws-s3 provider through the probe against a local S3 emulator. It
 * checks container naming, object put, get and delete, the container listing and error texts. run
 * builds each job from fixed provider and connection fields plus name-value pairs. body returns
 * the parsed reply and error the error text, both through APIProxyProbeTest helpers. Each test
 * makes its own container and deletes it, except the unsupported-operation test, which needs none.
 */
package com.draritra.cmp.connector.cloud.storage.blob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draritra.cmp.mid.probe.APIProxyProbeTest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The blobstorage jobs with Provider=aws-s3, run through the probe against moto on port 5000. */
public class AWSBlobStorageJobsTest {

    /**
     * One Jackson mapper builds every job object.
     */
    private static final ObjectMapper JSON = new ObjectMapper();

    /** Runs one BlobStorageOperation with the given header pairs; returns the records. */
    private static List<Map<String, String>> run(String operation, String... headers) throws Exception {
        ObjectNode data = JSON.createObjectNode().put("Provider", "aws-s3").put("BlobStorageOperation", operation)
                .put("Identity", "x").put("Credentials", "y").put("Location", "us-east-1").put("Endpoint", "http://127.0.0.1:5000");
        // The headers alternate name, value, name, value. An odd count makes headers[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < headers.length; i += 2) {
            // ObjectNode.put replaces an existing field, so a pair can override a fixed field such
            // as Location.
            data.put(headers[i], headers[i + 1]);
        }
        return APIProxyProbeTest.run("<to uri=\"blobstorage:blob\"/>", data.toString(), null);
    }

    private static JsonNode body(String operation, String... headers) throws Exception {
        return APIProxyProbeTest.body(run(operation, headers));
    }

    private static String error(String operation, String... headers) throws Exception {
        return APIProxyProbeTest.error(operation, run(operation, headers));
    }

    /**
     * Scans the full container listing for an exact name match and returns null when none is
     * found, which lets tests prove a container is gone.
     */
    private static JsonNode listed(String container) throws Exception {
        for (JsonNode item : body("ListStorageContainers")) {
            if (container.equals(item.get("storageContainerName").asText())) {
                return item;
            }
        }
        return null;
    }

    private static String createContainer() throws Exception {
        // The nanoTime remainder is padded to five digits: 1234567 % 100000 = 34567 gives
        // "Blob.Test34567", and 42 gives "Blob.Test00042".
        return body("CreateContainer", "ContainerName", String.format("Blob.Test%05d", System.nanoTime() % 100000), "NamePrefix", "cmp")
                .get("storageContainerName").asText();
    }

    @Test
    public void createContainerGivesBucketNameAndListsIt() throws Exception {
        String container = createContainer();
        // The job returns the name lower-cased, prefixed with "cmp-" and with the dot turned into
        // a hyphen, followed by eight digits in all, three more than the name carried.
        assertTrue(container, container.matches("cmp-blob-test\\d{8}"));
        JsonNode listed = listed(container);
        assertEquals("available", listed.get("state").asText());
        // A new container is listed with an empty blobStores array.
        assertEquals(0, listed.get("blobStores").size());
        body("DeleteContainer", "ContainerName", container);
    }

    @Test
    public void putObjectIsReadBackWithTheSameContent() throws Exception {
        String container = createContainer();
        String content = "line one\nline two é";
        body("PutObject", "ContainerName", container, "ObjectName", "dir/a.txt", "ObjectContent", content);
        JsonNode object = body("GetObject", "ContainerName", container, "ObjectName", "dir/a.txt");
        // GetObject returns the content Base64-encoded, so decoding as UTF-8 must restore the é
        // exactly.
        assertEquals(content, new String(Base64.getDecoder().decode(object.get("blobStoreContent").asText()), StandardCharsets.UTF_8));

        JsonNode stored = listed(container).get("blobStores").get(0);
        assertEquals("dir/a.txt", stored.get("blobStoreName").asText());
        assertEquals(container, stored.get("storageContainerName").asText());
        // size counts bytes, not characters: this text has 19 characters but 20 UTF-8 bytes,
        // because é takes two.
        assertEquals(content.getBytes(StandardCharsets.UTF_8).length, stored.get("size").asInt());
        // Appending "x" names a container that was never created, so PutObject must fail with the
        // missing-container text.
        assertTrue(error("PutObject", "ContainerName", container + "x", "ObjectName", "a", "ObjectContent", "b")
                .contains("container doesn't exist"));
        body("DeleteObject", "ContainerName", container, "ObjectName", "dir/a.txt");
        body("DeleteContainer", "ContainerName", container);
    }

    @Test
    public void deleteObjectRemovesIt() throws Exception {
        String container = createContainer();
        body("PutObject", "ContainerName", container, "ObjectName", "a.txt", "ObjectContent", "x");
        body("DeleteObject", "ContainerName", container, "ObjectName", "a.txt");
        assertEquals(0, listed(container).get("blobStores").size());
        // After the delete, a GetObject for the same key fails with the emulator's NoSuchKey
        // error.
        assertTrue(error("GetObject", "ContainerName", container, "ObjectName", "a.txt").contains("NoSuchKey"));
        body("DeleteContainer", "ContainerName", container);
    }

    @Test
    public void unknownOperationIsARouteError() throws Exception {
        // An operation the job does not know fails with this exact message, whatever the other
        // fields are.
        assertEquals("Unsupported operation: ListObjects", error("ListObjects", "ContainerName", "any"));
    }

    @Test
    public void deleteContainerRefusesAFullBucketThenDeletesTheEmptyOne() throws Exception {
        String container = createContainer();
        body("PutObject", "ContainerName", container, "ObjectName", "a.txt", "ObjectContent", "x");
        // A bucket that still holds an object cannot be deleted, and the emulator's BucketNotEmpty
        // code appears in the error.
        assertTrue(error("DeleteContainer", "ContainerName", container).contains("BucketNotEmpty"));
        body("DeleteObject", "ContainerName", container, "ObjectName", "a.txt");

        // Once the bucket is empty, the delete succeeds and the reply's state is "deleted".
        assertEquals("deleted", body("DeleteContainer", "ContainerName", container).get("state").asText());
        assertNull(listed(container));
        // Deleting the same container a second time reports that it does not exist.
        assertTrue(error("DeleteContainer", "ContainerName", container).contains("container doesn't exist"));
    }
}
