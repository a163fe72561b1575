/*
 * Runs script jobs through the probe's script route for each engine. It checks that job headers
 * reach the script, that output and exit codes come back, and that failures become route errors.
 * single runs one job with the engine given as a URI query parameter and parses its only record as
 * a JSON object. The Groovy and chunking tests call run directly because their payload is a JSON
 * array or spans several records.
 */
package com.draritra.cmp.connector.cloud.script;

import static com.draritra.cmp.mid.probe.APIProxyProbeTest.payload;
import static com.draritra.cmp.mid.probe.APIProxyProbeTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.draritra.commons.MIDConfigParameter;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The script jobs run through the probe; the scripts are in stubs/agent/scripts and stubs/script_includes. */
public class ScriptComponentTest {

    /**
     * The engine goes into the URI, so a space is written as '+', as in "Shell+Script".
     */
    private static JSONObject single(String engine, String data) throws Exception {
        List<Map<String, String>> records = run("<to uri=\"script:run?engine=" + engine + "\"/>", data, null);
        assertEquals(1, records.size());
        return new JSONObject(payload(records.get(0)));
    }

    @Test
    public void shellScriptGetsHeadersAsEnvironmentAndKeepsItsExitCode() throws Exception {
        // Besides ScriptName, the job's fields such as Who reach echo.sh, which replies "hello
        // shell" followed by a newline.
        JSONObject reply = single("Shell+Script", "{\"ScriptName\":\"echo.sh\",\"Who\":\"shell\"}");
        assertEquals("hello shell\n", reply.getString("stdOut"));
        assertEquals("0", reply.getString("exitCode"));
        // exitCode comes back as a string, so a script ending with code 3 yields "3", not 3.
        assertEquals("3", single("Shell+Script", "{\"ScriptName\":\"echo.sh\",\"Who\":\"x\",\"Code\":\"3\"}").getString("exitCode"));
    }

    @Test
    public void pythonScriptGetsHeadersAsEnvironment() throws Exception {
        JSONObject reply = single("Python", "{\"ScriptName\":\"echo.py\",\"Who\":\"python\"}");
        assertEquals("hello python\n", reply.getString("stdOut"));
        assertEquals("0", reply.getString("exitCode"));
    }

    @Test
    public void groovyScriptReturnsValueAndResponseFromHeaders() throws Exception {
        List<Map<String, String>> records = run("<to uri=\"script:run?engine=Groovy\"/>",
                "{\"ScriptName\":\"multiply.groovy\",\"A\":\"6\",\"B\":\"7\"}", null);
        // For Groovy the payload is a JSON array whose first element holds stdOut and response.
        JSONObject reply = new JSONArray(payload(records.get(0))).getJSONObject(0);
        assertEquals("6x7=42", reply.getString("stdOut"));
        // response is numeric: 6 times 7 gives the int 42, while stdOut holds the text "6x7=42".
        assertEquals(42, reply.getInt("response"));
    }

    @Test
    public void javaScriptIncludeListComesInChunks() throws Exception {
        // With a chunk size of 2, three names become two records: [vm-1, vm-2] and then [vm-3].
        System.setProperty(MIDConfigParameter.CAPI_CHUNK_SIZE, "2");
        try {
            // This URI carries no engine parameter, and the job names NameList rather than a
            // script file.
            List<Map<String, String>> records = run("<to uri=\"script:run\"/>",
                    "{\"ScriptName\":\"NameList\",\"Prefix\":\"vm\",\"Count\":\"3\"}", null);
            assertEquals(2, records.size());
            assertEquals("[{\"name\":\"vm-1\"},{\"name\":\"vm-2\"}]", payload(records.get(0)));
            assertEquals("[{\"name\":\"vm-3\"}]", payload(records.get(1)));
            // total_chunks on the last record counts every record of the reply, here 2.
            assertEquals("2", records.get(1).get("total_chunks"));
        } finally {
            // Clearing the property in finally keeps the chunk size of 2 from reaching tests that
            // run later.
            System.clearProperty(MIDConfigParameter.CAPI_CHUNK_SIZE);
        }
    }

    @Test
    public void powershellReachesTheProcessStart() throws Exception {
        // No PowerShell on this agent: the local run reports the failed start, the remote one fails after its script is made.
        JSONObject local = single("Powershell", "{\"ScriptName\":\"hello.ps1\"}");
        // The local run reports a start failure as exitCode "-1" with stdErr naming powershell,
        // not as a route error.
        assertEquals("-1", local.getString("exitCode"));
        assertTrue(local.getString("stdErr").contains("powershell"));
        List<Map<String, String>> remote = run("<to uri=\"script:run?engine=Powershell\"/>", "{\"ScriptName\":\"hello.ps1\","
                + "\"ExecuteRemote\":\"true\",\"RemoteHost\":\"winhost\",\"NodeCredentials\":\"{\\\"UserName\\\":\\\"u\\\",\\\"Password\\\":\\\"p\\\"}\"}", null);
        // The remote run gives an empty payload and reports the failure through route_error, which
        // contains "No such file", with error_detail also set.
        assertTrue(payload(remote.get(0)).isEmpty());
        assertTrue(remote.get(0).get("error_detail") != null && remote.get(0).get("route_error").contains("No such file"));
    }

    @Test
    public void missingScriptNameIsARouteError() throws Exception {
        // Each engine, JavaScript included, must reject a job without ScriptName. The engine name
        // is the assertion message, so a failure shows which engine broke.
        for (String engine : new String[] {"Shell+Script", "Python", "Groovy", "Powershell", "JavaScript"}) {
            List<Map<String, String>> records = run("<to uri=\"script:run?engine=" + engine + "\"/>", "{\"Who\":\"x\"}", null);
            assertTrue(engine, records.get(0).get("route_error").startsWith("Script name was not provided"));
        }
    }
}
