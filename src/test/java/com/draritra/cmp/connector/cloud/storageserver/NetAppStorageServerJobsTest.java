package com.draritra.cmp.connector.cloud.storageserver;

import static com.draritra.cmp.mid.probe.APIProxyProbeTest.payload;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draritra.cmp.mid.probe.APIProxyProbeTest;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;

/** The storage server jobs through the probe, against the filer stand-in on 127.0.0.1:5200. */
public class NetAppStorageServerJobsTest {

    /**
     * Credentials are left out so wrongPasswordIsARouteError can pass its own; run adds the right
     * one.
     */
    static final String FILER = "\"Provider\":\"netapp-ontap\",\"Endpoint\":\"127.0.0.1:5200\",\"Identity\":\"admin\"";
    /**
     * Eight characters of a random UUID, appended to names this test creates.
     */
    private final String suffix = UUID.randomUUID().toString().substring(0, 8);

    private static Map<String, String> run(String operation, String headers) throws Exception {
        // VServerName vs1 is sent with every operation that goes through run.
        List<Map<String, String>> records = APIProxyProbeTest.run("<to uri=\"storageserver:netapp\"/>", "{" + FILER
                + ",\"Credentials\":\"netapp1!\",\"VServerName\":\"vs1\",\"StorageServerOperation\":\"" + operation + "\"" + headers + "}", null);
        return records.get(0);
    }

    private static String ok(String operation, String headers) throws Exception {
        Map<String, String> record = run(operation, headers);
        assertNull(record.get("route_error"), record.get("route_error"));
        return payload(record);
    }

    @Test
    public void listsAnswerFromTheFiler() throws Exception {
        assertTrue(ok("ListVServers", "").contains("\"vServerName\":\"vs1\""));
        assertTrue(ok("ListNodes", "").contains("\"nodeName\":\"cluster1-01\""));
        assertTrue(ok("ListAggregates", "").contains("\"aggregateName\":\"aggr1\",\"state\":\"online\""));
        assertTrue(ok("ListVServerPeers", "").contains("\"peerVServerName\":\"vs2\""));
        assertTrue(ok("ListSnapshotPolicies", "").contains("\"policyName\":\"default\""));
        assertTrue(ok("ListMirrorPolicies", "").contains("\"policyName\":\"DPDefault\""));
        assertTrue(ok("ListSchedulePolicies", "").contains("\"jobScheduleName\":\"daily\""));
        // Exact equality, so the field order and boolean values of the NFS record must match as
        // well.
        assertEquals("{\"vServerName\":\"vs1\",\"nfsv3\":true,\"nfsv4\":false,\"nfsaccess\":true}", ok("ListNFS", ""));
        assertTrue(ok("ListUsers", "").contains("\"userName\":\"vsadmin\""));
        assertTrue(ok("ListRoles", "").contains("\"roleName\":\"vsadmin\""));
    }

    @Test
    public void exportPolicyAndRuleAreCreatedListedAndDeleted() throws Exception {
        String policy = ",\"PolicyName\":\"pol" + suffix + "\"";
        String made = ok("CreateExportPolicy", policy + ",\"VolumeName\":\"vol1\"");
        // The new policy must get a numeric id other than "1", which is treated as the default
        // policy's id.
        assertTrue(made, made.matches("\\{\"policyId\":\"\\d+\".*") && !made.contains("\"policyId\":\"1\"")); // not the default's id
        String created = ok("CreateExportRule", policy + ",\"VolumeName\":\"vol1\",\"ClientMatch\":\",10.1.0.0/24\",\"ACCESS_RULES\":\"\"");
        assertTrue(created, created.contains("\"clientMatch\":\"10.1.0.0/24\""));
        // The greedy leading .* makes this take the last ruleIndex in the text, e.g.
        // [{"ruleIndex":"3",...}] gives "3"; with no match replaceAll leaves the whole text, and
        // the assertions below fail.
        String index = ok("ListExportRules", policy).replaceAll(".*\"ruleIndex\":\"(\\d+)\".*", "$1");
        // The new rule must appear both in the access-policy listing and in the listing of all
        // rules without a policy name.
        assertTrue(ok("ListStorageAccessPolicies", "").contains("\"ruleIndex\":\"" + index + "\""));
        assertTrue(ok("ListExportRules", "").contains("\"ruleIndex\":\"" + index + "\""));
        ok("DeleteExportRule", policy + ",\"RuleIndex\":\"" + index + "\",\"ClientMatch\":\"10.1.0.0/24\"");
        // The policy still exists but has no rules, so the listing is an empty JSON array.
        assertEquals("[]", ok("ListExportRules", policy));
        ok("DeleteExportPolicy", policy);
        // Once the policy is gone, this listing yields an empty string rather than "[]".
        assertEquals("", ok("ListStorageAccessPolicies", policy));
    }

    @Test
    public void ruleOfTheDefaultPolicyIsNotDeleted() throws Exception {
        String rule = ",\"PolicyName\":\"default\",\"ClientMatch\":\"10.9.0.0/24\"";
        ok("CreateExportRule", rule + ",\"VolumeName\":\"vol1\",\"ACCESS_RULES\":\"\"");
        // Deleting a rule of the default policy must succeed without error but leave the rule in
        // place, as the next line checks.
        ok("DeleteExportRule", rule);
        assertTrue(ok("ListExportRules", ",\"PolicyName\":\"default\"").contains("\"clientMatch\":\"10.9.0.0/24\""));
    }

    @Test
    public void unknownOperationIsARouteError() throws Exception {
        // An unsupported operation name fails the route and appears in its error text.
        assertTrue(run("NoSuchOperation", "").get("route_error").contains("NoSuchOperation"));
    }

    @Test
    public void lifIsCreatedListedAndDeleted() throws Exception {
        String lif = ",\"InterfaceName\":\"lif" + suffix + "\"";
        // Protocols is a comma-separated list and comes back as a JSON array in the same order.
        String created = ok("CreateLIF", lif + ",\"IPAddress\":\"192.0.2.10\",\"NetMask\":\"255.255.255.0\",\"Gateway\":\"192.0.2.1\","
                + "\"HomeNode\":\"cluster1-01\",\"HomePort\":\"e0c\",\"Protocols\":\"nfs,iscsi\"");
        assertTrue(created, created.contains("\"protocols\":[\"nfs\",\"iscsi\"]"));
        assertTrue(ok("ListLIFs", lif).contains("\"interfaceName\":\"lif" + suffix + "\""));
        ok("DeleteLIF", lif);
        assertEquals("[]", ok("ListLIFs", lif));
        // A second delete of the same interface fails with this exact message.
        assertEquals("entry doesn't exist", run("DeleteLIF", lif).get("route_error"));
    }

    @Test
    public void iscsiInitiatorIsAddedOnceAndRemoved() throws Exception {
        // The fragment is left open; each call appends the end of the initiator name and the
        // closing quote.
        String group = ",\"InitiatorGroupName\":\"ig0\",\"InitiatorName\":\"iqn.2020-01.test:";
        // This initiator is never removed by the test, so ig0 keeps a member through the deletes
        // below.
        ok("AddISCSIInitiator", group + "keep" + suffix + "\"");
        ok("AddISCSIInitiator", group + suffix + "\"");
        // Adding the same initiator twice is a route error containing "already".
        assertTrue(run("AddISCSIInitiator", group + suffix + "\"").get("route_error").contains("already"));
        ok("DeleteISCSIInitiator", group + suffix + "\",\"Force\":\"true\"");
        // Adding again after the delete must succeed, which shows the delete removed it.
        ok("AddISCSIInitiator", group + suffix + "\"");
        ok("DeleteISCSIInitiator", group + suffix + "\",\"Force\":\"true\"");
    }

    @Test
    public void wrongPasswordIsARouteError() throws Exception {
        // Wrong password on purpose; the error is expected to mention the user name admin.
        List<Map<String, String>> records = APIProxyProbeTest.run("<to uri=\"storageserver:netapp\"/>",
                "{" + FILER + ",\"Credentials\":\"wrong\",\"StorageServerOperation\":\"ListNodes\"}", null);
        assertTrue(records.get(0).get("route_error").contains("admin"));
    }
}
