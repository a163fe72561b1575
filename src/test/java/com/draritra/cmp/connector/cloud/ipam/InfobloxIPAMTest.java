package com.draritra.cmp.connector.cloud.ipam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draritra.cmp.mid.probe.APIProxyProbeTest;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The IPAM jobs through the probe, against the Infoblox stand-in on 127.0.0.1:443 (stubs/start-standins.sh). */
public class InfobloxIPAMTest {

    private static final String CONTAINER = "10." + ThreadLocalRandom.current().nextInt(100, 250) + ".0.0/16";

    /**
     * Differs from run to run, so FQDNs such as web.<SUFFIX> are new each run.
     */
    private static final String SUFFIX = "t" + System.nanoTime() + ".example.com";

    /** Runs one IPAM operation with the given extra data members; returns the probe's one record. */
    private static Map<String, String> ipam(String operation, String members) throws Exception {
        // ProviderAttributes is itself a JSON string holding an empty attribute list and the
        // Dynamic assign mode; members must be empty or begin with a comma.
        List<Map<String, String>> records = APIProxyProbeTest.run("<to uri=\"ipam:ipam\"/>", "{\"Provider\":\"infoblox\","
                + "\"IPAMOperation\":\"" + operation + "\",\"IBAServer\":\"127.0.0.1\",\"APIVersion\":\"2.7\","
                + "\"identity\":\"admin\",\"credentials\":\"secret\",\"DNSSuffix\":\"" + SUFFIX + "\",\"ProviderAttributes\":"
                + "\"{\\\"ProviderAttributes\\\":[],\\\"IPAssignMode\\\":{\\\"Name\\\":\\\"Dynamic\\\"}}\"" + members + "}", null);
        assertEquals(1, records.size());
        return records.get(0);
    }

    /** The payload of a successful operation. */
    private static String ok(String operation, String members) throws Exception {
        Map<String, String> record = ipam(operation, members);
        // No failure message is given, so a failing assertion does not show the error text.
        assertNull(record.get("route_error"));
        return APIProxyProbeTest.payload(record);
    }

    private static String nextNetwork() throws Exception {
        // Asks for the next free /24 inside CONTAINER and returns its CIDR.
        return new JSONObject(ok("CreateNextAvailableNetwork", ",\"Container\":\"" + CONTAINER + "\",\"CidrSuffix\":\"24\""))
                .getString("cidrBlock");
    }

    private static String nextIp(String cidr) throws Exception {
        // GetNextIP reports the address under ALLOCATED_ADDRESS.
        return new JSONObject(ok("GetNextIP", ",\"CidrBlock\":\"" + cidr + "\"")).getString("ALLOCATED_ADDRESS");
    }

    private static String prefix(String cidr) {
        return cidr.substring(0, cidr.lastIndexOf('.') + 1);
    }

    /**
     * CONTAINER must exist before any test carves networks from it.
     */
    @BeforeClass
    public static void createContainer() throws Exception {
        ok("CreateNetworkContainer", ",\"Container\":\"" + CONTAINER + "\"");
    }

    @AfterClass
    public static void deleteContainer() throws Exception {
        ok("DeleteNetworkContainer", ",\"Container\":\"" + CONTAINER + "\"");
    }

    @Test
    public void networkContainerIsCreatedDeletedAndThenMissing() throws Exception {
        // A second, short-lived container distinct from CONTAINER.
        String container = "10." + ThreadLocalRandom.current().nextInt(30, 99) + ".0.0/16";
        JSONObject network = new JSONObject(ok("CreateNetworkContainer", ",\"Container\":\"" + container + "\""));
        assertEquals(container, network.getString("cidrBlock"));
        // The error text ends with a JSON body, hence the closing quote and brace after "already
        // exists".
        assertTrue(ipam("CreateNetworkContainer", ",\"Container\":\"" + container + "\"").get("route_error").endsWith(container + " already exists\"}"));
        assertEquals("{\"TASK_RESULT\":\"success\"}", ok("DeleteNetworkContainer", ",\"Container\":\"" + container + "\""));
        // Deleting the same container again fails, with the CIDR named in the message.
        assertEquals("No matching networkcontainer " + container + " found",
                ipam("DeleteNetworkContainer", ",\"Container\":\"" + container + "\"").get("route_error"));
    }

    @Test
    public void nextAvailableNetworksAreDistinctSubnetsOfTheContainer() throws Exception {
        JSONObject first = new JSONObject(ok("CreateNextAvailableNetwork", ",\"Container\":\"" + CONTAINER + "\",\"CidrSuffix\":\"24\""));
        String second = nextNetwork();
        assertEquals(CONTAINER, first.getString("container"));
        assertNotEquals(first.getString("cidrBlock"), second);
        // the first address is the gateway, reserved by a range
        assertEquals(prefix(first.getString("cidrBlock")) + "1", first.getString("gateway"));
        assertEquals(prefix(second) + "2", nextIp(second));
        for (String cidr : new String[] { first.getString("cidrBlock"), second }) {
            // CONTAINER.substring gives the first two octets, for example "10.137", so each
            // network must lie inside the container and be a /24.
            assertTrue(cidr, cidr.startsWith(CONTAINER.substring(0, CONTAINER.indexOf(".0.0/"))) && cidr.endsWith(".0/24"));
        }
        assertTrue(ipam("CreateNextAvailableNetwork", ",\"Container\":\"10.1.0.0/16\",\"CidrSuffix\":\"24\"").get("route_error")
                .endsWith("The given container doesn't exist in Infoblox."));
    }

    @Test
    public void deletedNetworkIsGone() throws Exception {
        String cidr = nextNetwork();
        String members = ",\"Container\":\"" + CONTAINER + "\",\"CidrBlock\":\"" + cidr + "\"";
        assertEquals("{\"TASK_RESULT\":\"success\"}", ok("DeleteNetwork", members));
        // A second delete fails, and its message names both the network and the container.
        assertEquals("No matching network " + cidr + " found in container " + CONTAINER, ipam("DeleteNetwork", members).get("route_error"));
        assertEquals("No matching network " + cidr + " found", ipam("GetNextIP", ",\"CidrBlock\":\"" + cidr + "\"").get("route_error"));
    }

    @Test
    public void nextIpSkipsTheAddressAHostRecordTook() throws Exception {
        String cidr = nextNetwork();
        String ip = nextIp(cidr);
        assertTrue(ip, ip.startsWith(prefix(cidr)));
        // Creates a host record on exactly the address GetNextIP returned, so the next GetNextIP
        // must return another one.
        JSONObject host = new JSONObject(ok("CreateHostRecord", ",\"NodeName\":\"Taken\",\"CidrBlock\":\"" + cidr + "\",\"IPAddress\":\"" + ip + "\""));
        assertEquals(ip, host.getString("ALLOCATED_ADDRESS"));
        String next = nextIp(cidr);
        assertNotEquals(ip, next);
        assertTrue(next, next.startsWith(prefix(cidr)));
    }

    @Test
    public void hostRecordTakesNextIpAndAnExistingNameFailsOnlyIfAsked() throws Exception {
        String cidr = nextNetwork();
        String members = ",\"NodeName\":\"web\",\"CidrBlock\":\"" + cidr + "\"";
        // With no IPAddress member the record takes the next free address in the network.
        String ip = new JSONObject(ok("CreateHostRecord", members)).getString("ALLOCATED_ADDRESS");
        assertTrue(ip, ip.startsWith(prefix(cidr)));
        assertEquals("FQDN already exists in Infoblox. Cannot proceed",
                ipam("CreateHostRecord", members + ",\"FailIfFound\":\"true\"").get("route_error"));
        // With FailIfFound false an existing FQDN is not an error: the existing record is
        // returned, named with SUFFIX appended.
        JSONObject existing = new JSONObject(ok("CreateHostRecord", members + ",\"FailIfFound\":\"false\""));
        assertEquals(ip, existing.getString("ALLOCATED_ADDRESS"));
        assertEquals("web." + SUFFIX, existing.getString("NodeName"));
    }

    @Test
    public void hostRecordsAreCreatedFromNodeNamesOrNodeInfo() throws Exception {
        String cidr = nextNetwork();
        // Names are split on commas and trimmed, as the second record is named "a2" and not " a2";
        // each name gets its own address.
        JSONArray records = new JSONArray(ok("CreateHostRecords", ",\"NodeNames\":\"a1, a2\",\"CidrBlock\":\"" + cidr + "\""));
        assertEquals(2, records.length());
        assertEquals("a2", records.getJSONObject(1).getString("NodeName"));
        assertNotEquals(records.getJSONObject(0).getString("ALLOCATED_ADDRESS"), records.getJSONObject(1).getString("ALLOCATED_ADDRESS"));
        String ip = prefix(cidr) + "77";
        // An empty NodeNames falls back to NodeInfo, an object from name to fixed address, and no
        // CidrBlock is needed.
        records = new JSONArray(ok("CreateHostRecords", ",\"NodeNames\":\"\",\"NodeInfo\":\"{\\\"b1\\\":\\\"" + ip + "\\\"}\""));
        assertEquals(ip, records.getJSONObject(0).getString("ALLOCATED_ADDRESS"));
        // NodeInfo is also used when NodeNames is missing altogether.
        records = new JSONArray(ok("CreateHostRecords", ",\"NodeInfo\":\"{\\\"c1\\\":\\\"" + prefix(cidr) + "78\\\"}\""));
        assertEquals("c1", records.getJSONObject(0).getString("NodeName"));
    }

    @Test
    public void deletedHostRecordReportsSuccessAndCanBeCreatedAgain() throws Exception {
        // FailIfFound is true, so the second create only succeeds because the delete removed the
        // record.
        String members = ",\"NodeName\":\"gone\",\"CidrBlock\":\"" + nextNetwork() + "\",\"IPAddress\":\"\",\"FailIfFound\":\"true\"";
        ok("CreateHostRecord", members);
        assertEquals("{\"TASK_RESULT\":\"success\"}", ok("DeleteHostRecord", ",\"NodeName\":\"gone\""));
        // Deleting a record that no longer exists is not an error; the payload is an empty object.
        assertEquals("{}", ok("DeleteHostRecord", ",\"NodeName\":\"gone\""));
        ok("CreateHostRecord", members);
    }

    @Test
    public void hostRecordsAreDeletedFromNodeInfo() throws Exception {
        String members = ",\"NodeNames\":\"d1,d2\",\"CidrBlock\":\"" + nextNetwork() + "\",\"IPAddress\":\"\",\"FailIfFound\":\"true\"";
        ok("CreateHostRecords", members);
        // For deletes NodeInfo is an array of objects with NodeName, unlike the name-to-address
        // object used when creating.
        ok("DeleteHostRecords", ",\"NodeInfo\":\"[{\\\"NodeName\\\":\\\"d1\\\"},{\\\"NodeName\\\":\\\"d2\\\"}]\"");
        // Both names can be created again with FailIfFound true, which shows that both records
        // were deleted.
        assertEquals(2, new JSONArray(ok("CreateHostRecords", members)).length());
    }

    @Test
    public void cnameRecordIsCreatedAndDeleted() throws Exception {
        String members = ",\"NodeName\":\"www\",\"Canonical\":\"web." + SUFFIX + "\"";
        ok("CreateCNameRecord", members);
        // Creating the same CNAME twice also succeeds.
        ok("CreateCNameRecord", members);
        assertEquals("{\"TASK_RESULT\":\"success\"}", ok("DeleteCNameRecord", members));
        // A second delete returns an empty object instead of an error.
        assertEquals("{}", ok("DeleteCNameRecord", members));
    }

    @Test
    public void unknownOperationGivesRouteError() throws Exception {
        // An unknown operation is reported with its name.
        assertEquals("Unsupported operation: ReleaseIP", ipam("ReleaseIP", ",\"CidrBlock\":\"" + CONTAINER + "\"").get("route_error"));
    }

    @Test
    public void nextIpByIndexIsUnsupported() throws Exception {
        // GetNextIpByIndex gets a different message from an unknown operation: it does not include
        // the operation name.
        assertEquals("Unsupported operation", ipam("GetNextIpByIndex", ",\"CidrBlock\":\"" + CONTAINER + "\",\"Index\":\"3\"").get("route_error"));
    }
}
