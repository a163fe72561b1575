/*
 * Runs network jobs through the probe's cloudnetwork route against a vCenter simulator and checks
 * port group create, list and delete, plus adding and removing network adapters on one VM. call
 * joins a fixed connection object with the caller's header pairs and expects exactly one record
 * back. json fails on any route_error and parses the payload. networks lists the networks and
 * collects every networkId in the reply. The port group test makes a uniquely named group and
 * deletes it, and the adapter test removes each adapter it adds.
 */
package com.draritra.cmp.connector.cloud.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.draritra.cmp.mid.probe.APIProxyProbeTest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/** vmware-network jobs through the probe against the vCenter stand-in (stubs/vcsim, port 8989). */
public class vSphereNetworkTest {

    /**
     * The headers argument is spliced after "Location":"DC0", so it must be one or more JSON pairs
     * with no leading comma. For example, "\"NetworkOperation\":\"ListNetworks\"" closes into a
     * complete object.
     */
    static Map<String, String> call(String headers) throws Exception {
        List<Map<String, String>> records = APIProxyProbeTest.run("<to uri=\"cloudnetwork:network\"/>",
                "{\"Provider\":\"vmware-network\",\"Endpoint\":\"http://127.0.0.1:8989/sdk\",\"Identity\":\"user\","
                        + "\"Credentials\":\"pass\",\"Location\":\"DC0\"," + headers + "}", null);
        assertEquals(1, records.size());
        return records.get(0);
    }

    static JsonNode json(String headers) throws Exception {
        Map<String, String> record = call(headers);
        // The route_error text doubles as the assertion message, so a failing job shows its error
        // rather than only a null mismatch.
        assertNull(record.get("route_error"), record.get("route_error"));
        return new ObjectMapper().readTree(APIProxyProbeTest.payload(record));
    }

    /**
     * The filter is appended straight after the operation pair, so it must start with a comma or
     * be empty. findValuesAsText gathers networkId from any depth, and List.toString renders one
     * id as "[id]".
     */
    static String networks(String filter) throws Exception {
        return json("\"NetworkOperation\":\"ListNetworks\"" + filter).findValuesAsText("networkId").toString();
    }

    @Test
    public void createListAndDeletePortGroup() throws Exception {
        // the switch is named in CidrBlock
        String create = "\"NetworkOperation\":\"CreateNetwork\",\"NetworkName\":\"vspg" + System.nanoTime() + "\",\"CidrBlock\":\"DVS0\"";
        JsonNode created = json(create);
        String id = created.get("networkId").asText();
        // a taken name is refused, not answered with the port group that has it
        assertEquals("Portgroup name already exists", call(create).get("route_error"));
        // Filtering by ObjectID should return only the new port group, so the collected ids print
        // as exactly one bracketed entry.
        assertEquals("[" + id + "]", networks(",\"ObjectID\":\"" + id + "\""));
        assertEquals("terminated", json("\"NetworkOperation\":\"DeleteNetwork\",\"NetworkID\":\"" + id + "\"").get("state").asText());
        // An unfiltered listing after the delete must no longer contain the id.
        assertFalse(networks("").contains(id));
    }

    @Test
    public void listNetworksNamesDistributedPortGroupsWithTheirSwitch() throws Exception {
        JsonNode all = json("\"NetworkOperation\":\"ListNetworks\"");
        assertEquals("VM Network", all.get(0).get("networkName").asText());
        // The check runs on the whole reply text, so no entry of any kind may mention the uplink
        // group.
        assertFalse(all.toString().contains("DVUplinks")); // the switch's uplink port group
        // Listing a single distributed port group by its id shows its switch in parentheses after
        // the group name.
        assertEquals("DC0_DVPG0 (DVS0)", json("\"NetworkOperation\":\"ListNetworks\",\"ObjectID\":\"dvportgroup-13\"")
                .get(0).get("networkName").asText());
    }

    @Test
    public void addAndRemoveNetworkAdapter() throws Exception {
        String vm = ",\"NodeID\":\"DC0_C0_RP0_VM1\"";
        JsonNode nic = json("\"NetworkOperation\":\"CreateNetworkInterface\"" + vm);
        // On this VM the first adapter created is numbered 2 and the next is numbered 3.
        assertEquals("Network adapter 2", nic.get("networkInterfaceId").asText());
        assertEquals("Network adapter 3", json("\"NetworkOperation\":\"CreateNetworkInterface\"" + vm).get("networkInterfaceId").asText());
        // NetworkID takes the bare adapter number, not the "Network adapter N" label.
        json("\"NetworkOperation\":\"DeleteNetworkInterface\",\"NetworkID\":\"3\"" + vm);
        json("\"NetworkOperation\":\"DeleteNetworkInterface\",\"NetworkID\":\"2\"" + vm);
        // Once 3 and 2 are both removed, the next adapter is numbered 2 again, so numbers are
        // taken from what the VM currently has.
        assertEquals("Network adapter 2", json("\"NetworkOperation\":\"CreateNetworkInterface\"" + vm).get("networkInterfaceId").asText());
        // Removing this last adapter leaves the VM with the adapters it had before the test.
        json("\"NetworkOperation\":\"DeleteNetworkInterface\",\"NetworkID\":\"2\"" + vm);
    }
}
