/*
 * Helpers that run a Camel route inside APIProxyProbe the way the agent does, used by the
 * connector tests, plus tests of the probe itself. run wraps the route body in a Spring routes
 * document entered through direct:<id>, base64-encodes it and the header JSON, and returns the
 * probe's records; payload decodes a record's output, body joins the payloads of a list run, and
 * error requires a route error. The tests cover credential placeholders, the token-override
 * property, an unknown credential id and a route that throws.
 */
package com.draritra.cmp.mid.probe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.draritra.commons.MIDConfigParameter;
import com.glide.util.StringUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class APIProxyProbeTest {

    private static final ObjectMapper JSON = new ObjectMapper();

    /** Runs a route through the probe as the agent does and returns the records it sends back. */
    public static List<Map<String, String>> run(String routeBody, String dataJson, String credentialId) throws Exception {
        // System.nanoTime makes the route id, and so the direct endpoint, differ between calls.
        String id = "t" + System.nanoTime();
        Map<String, String> parameters = new HashMap<>();
        parameters.put("name", "test");
        parameters.put("dynamic_route_id", id);
        // routeBody is placed after the from element and must be valid elements of the Spring
        // route XML.
        parameters.put("dynamic_route", StringUtil.base64Encode("<routes xmlns=\"http://camel.apache.org/schema/spring\"><route id=\""
                + id + "\"><from uri=\"direct:" + id + "\"/>" + routeBody + "</route></routes>"));
        // The tests below show each field of dataJson read back as a message header of the same
        // name.
        parameters.put("dynamic_route_data", StringUtil.base64Encode(dataJson));
        // Only sent when given; $(CloudCredential.User) and $(CloudCredential.Password)
        // placeholders are filled from this credential.
        if (credentialId != null) {
            parameters.put("credential_id", credentialId);
        }
        return new APIProxyProbe(parameters).run();
    }

    public static String payload(Map<String, String> record) {
        // A record carries its result base64-encoded under "output".
        return StringUtil.base64Decode(record.get("output"));
    }

    /** The payload of a run that must succeed, as JSON; the chunks of a list are joined. */
    public static JsonNode body(List<Map<String, String>> records) throws Exception {
        ArrayNode joined = JSON.createArrayNode();
        for (Map<String, String> record : records) {
            // Every record must be free of a route error before its payload is parsed.
            assertNull(record.get("route_error"), record.get("route_error"));
            JsonNode payload = JSON.readTree(payload(record));
            // A single non-array payload is returned as is; a single array payload falls through
            // and comes back as a copy.
            if (records.size() == 1 && !payload.isArray()) {
                return payload;
            }
            // Every other payload must be a JSON array, or the cast throws; e.g. chunks [1,2] and
            // [3] give [1,2,3].
            joined.addAll((ArrayNode) payload);
        }
        return joined;
    }

    /** The route error of a run that must fail. */
    public static String error(String operation, List<Map<String, String>> records) {
        // Only the first record is looked at.
        String error = records.get(0).get("route_error");
        assertNotNull(operation + " gave no route error", error);
        return error;
    }

    @Test
    public void runsRouteAndReplacesCredentialPlaceholders() throws Exception {
        List<Map<String, String>> records = run("<setBody><simple>${header.Who}:${header.User}:${header.Pwd}</simple></setBody>",
                "{\"Who\":\"world\",\"User\":\"$(CloudCredential.User)\",\"Pwd\":\"$(CloudCredential.Password)\"}", "demo");
        assertEquals(1, records.size());
        // setBody produces a string, which the payload renders as quoted JSON.
        assertEquals("\"world:demo:demo-secret\"", payload(records.get(0)));
        assertNull(records.get(0).get("route_error"));
        // With this JVM-wide property set and no credential id, Identity, Credentials and
        // aws_session_token come from default values instead.
        System.setProperty(MIDConfigParameter.CAPI_USE_TOKEN_OVERRIDE, "true");
        try {
            records = run("<setBody><simple>${header.Identity}:${header.Credentials}:${header.aws_session_token}</simple></setBody>", "{}", null);
            assertEquals("\"key-default:secret-default:token-default\"", payload(records.get(0)));
        } finally {
            // Cleared in finally so the property does not leak into later tests in the same JVM.
            System.clearProperty(MIDConfigParameter.CAPI_USE_TOKEN_OVERRIDE);
        }
    }

    @Test
    public void unknownCredentialGivesRouteErrorAndDoesNotRunTheRoute() throws Exception {
        // The file endpoint would write "ran" here only if the route ran past setBody.
        File dir = Files.createTempDirectory("probe").toFile();
        List<Map<String, String>> records = run("<setBody><simple>${header.User}</simple></setBody><to uri=\"file:" + dir + "?fileName=ran\"/>",
                "{\"User\":\"$(CloudCredential.User)\"}", "no-such-credential");
        assertEquals(1, records.size());
        assertEquals("No credential with id no-such-credential", records.get(0).get("route_error"));
        // The missing file shows the route never started.
        assertFalse(new File(dir, "ran").exists());
    }

    @Test
    public void failingRouteGivesRouteErrorAndDetail() throws Exception {
        // throwException fails the route with an IllegalStateException carrying "boom".
        List<Map<String, String>> records = run(
                "<throwException exceptionType=\"java.lang.IllegalStateException\" message=\"boom\"/>", "{}", null);
        assertEquals(1, records.size());
        assertEquals("boom", records.get(0).get("route_error"));
        // error_detail is base64 text that starts with the exception's class and message, the
        // usual first line of a Java stack trace.
        assertTrue(StringUtil.base64Decode(records.get(0).get("error_detail")).startsWith("java.lang.IllegalStateException: boom"));
    }
}
