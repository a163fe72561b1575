/*
 * Runs SSH jobs through the probe's ssh route against a local account. It covers scripts on
 * several hosts, sudo, key login, large error output, a wrong password, and file copies by SCP and
 * SFTP. ssh fills in the user, and the password and host unless the test set them, then runs the
 * job, expects one record and parses its payload as a list of per-host result maps. script builds
 * an ExecuteScript job, and standin reads secrets that the test environment writes under one
 * directory.
 */
package com.draritra.cmp.connector.cloud.ssh.component;

import static com.draritra.cmp.mid.probe.APIProxyProbeTest.payload;
import static com.draritra.cmp.mid.probe.APIProxyProbeTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;

/** SSH jobs against the SSH target of stubs/start-standins.sh (user cmp on 127.0.0.1:22). */
public class SSHComponentTest {

    static final ObjectMapper JSON = new ObjectMapper();

    static String standin(String name) throws Exception {
        // trim removes the trailing newline from the file, which matters for both the password and
        // the key text.
        return new String(Files.readAllBytes(new File("/tmp/standins/ssh/" + name).toPath()), StandardCharsets.UTF_8).trim();
    }

    private static List<Map<String, String>> ssh(Map<String, String> data) throws Exception {
        // UserName is always overwritten. putIfAbsent lets a test give its own Password or Host,
        // including an empty password to force key login.
        data.put("UserName", "cmp");
        data.putIfAbsent("Password", standin("password"));
        data.putIfAbsent("Host", "127.0.0.1");
        List<Map<String, String>> records = run("<to uri=\"ssh:ssh\"/>", JSON.writeValueAsString(data), null);
        assertEquals(records.toString(), 1, records.size());
        // The payload is a JSON array with one result map per host, so callers index or iterate
        // it.
        return JSON.readValue(payload(records.get(0)), List.class);
    }

    private static Map<String, String> script(String script) {
        Map<String, String> data = new HashMap<>();
        data.put("SSHOperation", "ExecuteScript");
        data.put("Script", script);
        data.put("TriggerReaper", "true");
        return data;
    }

    @Test
    public void executeScriptRunsOnEveryHost() throws Exception {
        Map<String, String> data = script("echo hi from");
        // Parameters is appended to the script and expanded on the remote side, so the echo prints
        // "hi from cmp".
        data.put("Parameters", "$(id -un)");
        // A comma-separated host list runs the script once per host. The TreeSet sorts the
        // collected host names, so the order in which results arrive does not matter.
        data.put("Host", "127.0.0.1, localhost");
        List<Map<String, String>> results = ssh(data);
        Set<String> hosts = new TreeSet<>();
        for (Map<String, String> result : results) {
            hosts.add(result.get("host"));
            assertEquals("hi from cmp\n", result.get("stdOut"));
        }
        assertEquals("[127.0.0.1, localhost]", hosts.toString());
    }

    @Test
    public void sudoRunsAsRootAndKeyLogsIn() throws Exception {
        Map<String, String> data = script("id -un");
        data.put("UseSudo", "true");
        // With UseSudo and the sh interpreter, the same id -un prints root instead of the login
        // name.
        data.put("Interpreter", "sh");
        assertEquals("root", ssh(data).get(0).get("stdOut").trim());

        data = script("id -un");
        data.put("Password", "");
        data.put("PrivateKey", standin("id_rsa"));
        assertEquals("cmp\n", ssh(data).get(0).get("stdOut"));
    }

    /**
     * The two-minute timeout turns a hang into a test failure instead of a stuck build.
     */
    @Test(timeout = 120000)
    public void longErrorOutputDoesNotHangTheScript() throws Exception {
        // Inside the Java string '\\0' reaches the shell as '\0', so tr turns 100000 zero bytes
        // into 'e' characters on stderr before "done" goes to stdout. Both streams must arrive in
        // full.
        Map<String, String> result = ssh(script("head -c 100000 /dev/zero | tr '\\0' e >&2; echo done")).get(0);
        assertEquals("done\n", result.get("stdOut"));
        assertEquals(100000, result.get("stdErr").length());
    }

    @Test
    public void wrongPasswordGivesFailureResult() throws Exception {
        Map<String, String> data = script("echo x");
        data.put("Password", "wrong");
        Map<String, String> result = ssh(data).get(0);
        // A rejected login is reported inside the result with exitCode "1" and stdErr starting
        // "failure - Auth fail", not as a route error.
        assertEquals("1", result.get("exitCode"));
        assertTrue(result.get("stdErr"), result.get("stdErr").startsWith("failure - Auth fail"));
    }

    @Test
    public void copyUsingScpBothWays() throws Exception {
        copyBothWays("CopyUsingSCP");
    }

    @Test
    public void copyUsingSftpBothWays() throws Exception {
        copyBothWays("CopyUsingSFTP");
    }

    /**
     * Copies a temp file to /tmp with mode 0640 and checks that mode. It then copies the file back
     * with Direction 2 and compares the content, and finally expects a copy to /root to fail. The
     * same data map is reused, so each step changes only the fields it needs.
     */
    private void copyBothWays(String operation) throws Exception {
        File source = File.createTempFile("ssh-src", ".txt");
        Files.write(source.toPath(), "line one\nline two\n".getBytes(StandardCharsets.UTF_8));
        File remote = new File("/tmp/" + operation + "-" + System.nanoTime() + ".txt");
        File back = new File(source.getPath() + ".back");
        Map<String, String> data = new HashMap<>();
        data.put("SSHOperation", operation);
        data.put("SourceFile", source.getPath());
        data.put("DestinationFile", remote.getPath());
        data.put("FilePermissions", "0640");
        // A copy returns one result whose fields are all null.
        assertEquals("[{host=null, stdOut=null, stdErr=null, exitCode=null, response=null}]", ssh(data).toString());
        // Mode 0640 gives the owner read and write and the group read only, which prints as
        // rw-r-----.
        assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(remote.toPath())));

        data.put("SourceFile", remote.getPath());
        data.put("DestinationFile", back.getPath());
        // Direction 2 reads SourceFile from the host and writes DestinationFile locally, here the
        // .back file next to the source.
        data.put("Direction", "2");
        ssh(data);
        assertEquals("line one\nline two\n", new String(Files.readAllBytes(back.toPath()), StandardCharsets.UTF_8));

        data.put("SourceFile", source.getPath());
        data.put("DestinationFile", "/root/denied.txt");
        data.put("Direction", "1");
        // A destination under /root is expected to be refused for this account, and the refusal
        // shows in stdErr rather than as a route error.
        assertTrue(ssh(data).get(0).get("stdErr").startsWith("failure - "));
        remote.delete();
        back.delete();
        source.delete();
    }
}
