/*
 * Runs node access jobs through the probe's nodeaccess route against a local SSH account and
 * checks script output, readiness and error texts. nodeAccess builds the job. It serializes the
 * credential map to JSON and stores that text as one string field of the outer job, then expects
 * exactly one record. password reads the account's password from a file that the test environment
 * writes.
 */
package com.draritra.cmp.connector.cloud.nodeaccess.component;

import static com.draritra.cmp.mid.probe.APIProxyProbeTest.payload;
import static com.draritra.cmp.mid.probe.APIProxyProbeTest.run;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

/** Node access jobs against the SSH target of stubs/start-standins.sh (user cmp on 127.0.0.1:22). */
public class NodeAccessComponentTest {

    /**
     * This is the codehaus Jackson mapper, shared for writing the job JSON and reading the stdOut
     * reply.
     */
    static final ObjectMapper JSON = new ObjectMapper();

    private static Map<String, String> nodeAccess(String operation, String password, String script) throws Exception {
        Map<String, String> credential = new HashMap<>();
        credential.put("UserName", "cmp");
        credential.put("Password", password);
        Map<String, String> data = new HashMap<>();
        data.put("NodeAccessOperation", operation);
        data.put("NodeAddress", "127.0.0.1");
        data.put("OSType", "Linux");
        // NodeCredential is a JSON string nested inside the job, not a nested object.
        data.put("NodeCredential", JSON.writeValueAsString(credential));
        data.put("Script", script);
        // TriggerReaper is set to "true" on every job this helper builds.
        data.put("TriggerReaper", "true");
        List<Map<String, String>> records = run("<to uri=\"nodeaccess:node\"/>", JSON.writeValueAsString(data), null);
        // The records list is the assertion message, so an unexpected count prints what came back.
        assertEquals(records.toString(), 1, records.size());
        return records.get(0);
    }

    private static String password() throws Exception {
        // trim drops the trailing newline the file usually ends with, which would otherwise become
        // part of the password.
        return new String(Files.readAllBytes(new File("/tmp/standins/ssh/password").toPath()), StandardCharsets.UTF_8).trim();
    }

    @Test
    public void executeSshScriptReturnsOutput() throws Exception {
        Map<String, String> result = JSON.readValue(payload(nodeAccess("ExecuteSSHScript", password(), "echo on $(id -un)")), Map.class);
        // The remote shell expands $(id -un), so stdOut carries the login name plus echo's
        // newline.
        assertEquals("on cmp\n", result.get("stdOut"));
    }

    @Test
    public void blockUntilReadyReturnsOnceNodeAnswers() throws Exception {
        // For BlockUntilReady the payload is the bare text "true", not a JSON object.
        assertEquals("true", payload(nodeAccess("BlockUntilReady", password(), null)));
    }

    @Test
    public void badOrMissingCredentialsAndPowershellGiveRouteErrors() throws Exception {
        assertEquals("Auth fail for methods 'publickey,password'", nodeAccess("ExecuteSSHScript", "wrong", "echo x").get("route_error"));
        // An empty password gives the missing-credentials message, which differs from the
        // authentication failure for a wrong one.
        assertEquals("Credentials are mandatory to execute SSH scripts", nodeAccess("ExecuteSSHScript", "", "echo x").get("route_error"));
        assertEquals("Cannot execute powershell commands on non-windows MID servers",
                nodeAccess("ExecutePowershellScript", password(), "Get-ChildItem").get("route_error"));
    }
}
