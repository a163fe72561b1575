/*
 * Drives the cfgmgmt:chef route through APIProxyProbeTest.run with a JSON job that chef builds,
 * then checks both the returned payload and the files the job leaves on this machine. The static
 * fields node, role and overrides carry state between tests, so the NAME_ASCENDING order matters.
 * step3 records the role that step5 expects to be gone, and step3A changes overrides only for its
 * own call. Before any test, dropNodeOfEarlierRun deregisters the machine's hostname so that
 * registration does not meet a leftover node.
 */
package com.draritra.cmp.connector.cloud.cfgmgmt.component;

import static com.draritra.cmp.mid.probe.APIProxyProbeTest.payload;
import static com.draritra.cmp.mid.probe.APIProxyProbeTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.draritra.cmp.connector.cloud.cfgmgmt.util.ChefApiClient;
import com.draritra.cmp.connector.cloud.cfgmgmt.util.ChefApiUtil;

/**
 * The chef-server jobs against goiardi on 127.0.0.1:4545, with 127.0.0.1:22 (user cmp) as the node:
 * run in name order, from bootstrap to deregistration, as the stand-in chef-client names the node
 * after the host.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CfgMgmtComponentTest {

    static final ObjectMapper JSON = new ObjectMapper();
    static String node;
    static String role;
    /**
     * One override row given as name/value pairs, setting attribute web::port to 8080. step4
     * expects it back as a default attribute of the generated role.
     */
    static final String OVERRIDES = "[[{\"name\":\"attribute\",\"value\":\"web::port\"},{\"name\":\"value\",\"value\":\"8080\"}]]";
    static String overrides = OVERRIDES;

    static String read(String path) throws Exception {
        // Reads the whole file as UTF-8 and trims it, so a trailing newline in a key or password
        // file does not reach the job.
        return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).trim();
    }

    /**
     * Builds the job map, then removes each key named in without, so a test can send a job that
     * lacks a field such as ConfigurationOverrides. AdditionalParameters is sent only when it is
     * not null. Exactly one record must come back, and it is returned with any route_error still
     * in it for the caller to inspect.
     */
    private static Map<String, String> chef(String operation, String adminKeyFile, String additionalParameters, List<String> without) throws Exception {
        Map<String, String> credentials = new HashMap<>();
        credentials.put("UserName", "cmp");
        credentials.put("Password", read("/tmp/standins/ssh/password"));
        Map<String, String> info = new HashMap<>();
        info.put("AdminName", "admin");
        info.put("AdminKey", read(adminKeyFile));
        info.put("Organization", "");
        info.put("ValidationKey", read("/tmp/standins/goiardi/chef-validator.pem"));
        info.put("CertKey", read("/tmp/standins/infoblox.crt"));
        Map<String, String> data = new HashMap<>();
        data.put("CfgMgmtOperation", operation);
        data.put("Provider", "chef-server");
        data.put("Endpoint", "http://127.0.0.1:4545");
        // Credentials and provider info are written as JSON strings nested inside the outer JSON,
        // not as objects.
        data.put("NodeCredentials", JSON.writeValueAsString(credentials));
        data.put("NodeAddress", "{\"public_ip\":\"127.0.0.1\"}");
        data.put("ConfigMgmtProviderInfo", JSON.writeValueAsString(info));
        if (additionalParameters != null) {
            data.put("AdditionalParameters", additionalParameters);
        }
        data.put("ConfigScript", "{\"run_list\":\"recipe[web],recipe[db]\"}");
        data.put("ConfigurationOverrides", overrides);
        data.keySet().removeAll(without);
        List<Map<String, String>> records = run("<to uri=\"cfgmgmt:chef\"/>", JSON.writeValueAsString(data), null);
        assertEquals(records.toString(), 1, records.size());
        return records.get(0);
    }

    /**
     * The usual path: signs the job with admin.pem, fails the test with the route error text if
     * the job reported one, and otherwise returns the record's payload.
     */
    private static String chef(String operation, String additionalParameters, String... without) throws Exception {
        Map<String, String> record = chef(operation, "/tmp/standins/goiardi/admin.pem", additionalParameters, Arrays.asList(without));
        assertNull(record.get("route_error"), record.get("route_error"));
        return payload(record);
    }

    @BeforeClass
    public static void dropNodeOfEarlierRun() throws Exception {
        // Reading the hostname gives the node name that later steps look for. DeregisterNode then
        // runs whether or not an earlier run left that node behind.
        node = IOUtils.toString(new ProcessBuilder("hostname").start().getInputStream(), StandardCharsets.UTF_8).trim();
        chef("DeregisterNode", node);
    }

    @Test
    public void step1BootstrapRunsScriptAndWritesClientRb() throws Exception {
        // Deleting the certificate first shows that bootstrap writes it again, rather than a
        // previous run having left it.
        File cert = new File("/etc/chef/trusted_certs/127_0_0_1.crt");
        cert.delete();
        assertEquals("Chef: stand-in", chef("BootstrapNode", null).trim());
        assertTrue(cert.isFile());
        assertTrue(read("/etc/chef/client.rb").contains("chef_server_url \"http://127.0.0.1:4545\""));
    }

    @Test
    public void step1RebootstrapReplacesChangedClientRbOfSameSize() throws Exception {
        File clientRb = new File("/etc/chef/client.rb");
        // Overwrites client.rb with '#' bytes of its current length, so the file's size does not
        // change. The assert passes only if bootstrap still rewrites the file.
        byte[] stale = new byte[(int) clientRb.length()];
        Arrays.fill(stale, (byte) '#');
        Files.write(clientRb.toPath(), stale);
        chef("BootstrapNode", null);
        assertTrue(read(clientRb.getPath()).contains("chef_server_url \"http://127.0.0.1:4545\""));
    }

    @Test
    public void step2RegisterCreatesNode() throws Exception {
        assertTrue(chef("RegisterNode", null).contains("Node " + node + " created"));
        assertTrue(chef("Discover", null).contains("{\"name\":\"" + node + "\",\"url\":\"http://127.0.0.1:4545/nodes/" + node + "\""));
    }

    @Test
    public void step3ExecuteConfigPackagesSetsAndRunsRunList() throws Exception {
        // The first call leaves out ConfigurationOverrides and still expects a node DTO back. The
        // second call sends the overrides and reads run_list from the nested content JSON, keeping
        // it in role for step5.
        assertTrue(chef("ExecuteConfigPackages", "{\"node_name\":\"" + node + "\"}", "ConfigurationOverrides").startsWith("{\"name\":\"" + node + "\""));
        Map<String, Object> nodeDTO = JSON.readValue(chef("ExecuteConfigPackages", "{\"node_name\":\"" + node + "\"}"), Map.class);
        Map<String, Object> content = JSON.readValue((String) nodeDTO.get("content"), Map.class);
        role = content.get("run_list").toString();
        assertTrue(role, role.startsWith("[role[runlist_" + node + "_"));
    }

    @Test
    public void step3ADeepAttributePathKeepsEveryLevel() throws Exception {
        overrides = "[[{\"name\":\"attribute\",\"value\":\"web::ssl::port\"},{\"name\":\"value\",\"value\":\"8443\"}]]";
        String nodeDTO;
        try {
            nodeDTO = chef("ExecuteConfigPackages", "{\"node_name\":\"" + node + "\"}");
        } finally {
            overrides = OVERRIDES;
        }
        String runList = JSON.readValue((String) JSON.readValue(nodeDTO, Map.class).get("content"), Map.class).get("run_list").toString();
        // Strips the 6-character "[role[" prefix and the two closing brackets, so
        // "[role[runlist_h_1]]" yields "runlist_h_1".
        String roleName = runList.substring(6, runList.length() - 2);
        for (Map<String, Object> roleDTO : (List<Map<String, Object>>) JSON.readValue(chef("Discover", null), Map.class).get("roleDTOs")) {
            if (roleName.equals(roleDTO.get("name"))) {
                // The path web::ssl::port becomes attribute web::ssl with the nested map
                // {port=8443}.
                assertEquals("[{name=web::ssl, value={port=8443}}]", roleDTO.get("defaultAttributes").toString());
                return;
            }
        }
        throw new AssertionError(roleName + " not found");
    }

    @Test
    public void step4DiscoverListsRolesAndNodesAndNeedsAdminKey() throws Exception {
        Map<String, Object> server = JSON.readValue(chef("Discover", null), Map.class);
        assertTrue(server.toString(), server.get("roleDTOs").toString().contains(
                "defaultAttributes=[{name=web::port, value=8080}], overridetAttributes=[], runList=recipe[web],recipe[db],}"));
        assertTrue(server.toString(), server.get("nodeDTOs").toString().contains("runlist=[role[runlist_" + node + "_"));
        // The same Discover call signed with the validator key instead of the admin key must fail,
        // with an error that begins with the cookbook discovery message.
        assertTrue(chef("Discover", "/tmp/standins/goiardi/chef-validator.pem", null, Arrays.asList()).get("route_error").startsWith("Error discovering the cookbooks"));
    }

    @Test
    public void step5DeregisterRemovesNodeClientAndRole() throws Exception {
        // a role the node shares and a recipe named like a role stay
        ChefApiClient admin = new ChefApiClient("admin", read("/tmp/standins/goiardi/admin.pem"), "http://127.0.0.1:4545");
        ChefApiUtil chefApi = new ChefApiUtil(admin);
        for (String shared : new String[] { "shared", "web" }) {
            chefApi.createRole(shared, "{\"name\":\"" + shared + "\",\"json_class\":\"Chef::Role\",\"chef_type\":\"role\",\"run_list\":[]}");
        }
        // The node's run list is fetched, extended and written back whole with a PUT, so the node
        // refers to both extra entries when it is deregistered.
        Map<String, Object> nodeMap = JSON.readValue(chefApi.getNode(node).getContent(), Map.class);
        ((List<String>) nodeMap.get("run_list")).addAll(Arrays.asList("role[shared]", "recipe[web]"));
        admin.put("/nodes/" + node).body(JSON.writeValueAsString(nodeMap)).execute();
        // The output field is itself JSON text, keyed by NodeDeregisterResponse_ and
        // ClientDeregisterResponse_ followed by the node name.
        Map<String, String> output = JSON.readValue((String) JSON.readValue(chef("DeregisterNode", node), Map.class).get("output"), Map.class);
        assertTrue(output.get("NodeDeregisterResponse_" + node).startsWith("{\"name\":\"" + node + "\""));
        assertTrue(output.get("ClientDeregisterResponse_" + node).contains("\"name\":\"" + node + "\""));
        String server = chef("Discover", null);
        assertTrue(server, !server.contains("\"name\":\"" + node + "\"") && !server.contains(role.substring(6, role.length() - 2)));
        assertTrue(server, server.contains("\"name\":\"shared\"") && server.contains("\"name\":\"web\""));
        chefApi.deleteRole("shared");
        chefApi.deleteRole("web");
    }
}
