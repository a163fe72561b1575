/*
 * Runs Neutron operations through the cloudnetwork route against the server that
 * OpenStackStandIn.startIfAbsent brings up on port 5100 before the test. call assembles each
 * message by string concatenation, asserts that the first record has no route_error, and parses
 * its payload. The single test creates a network, subnet, router, interface, security group and
 * ACL in dependency order. It then deletes them so that the router, subnet and network go last.
 */
package com.draritra.cmp.connector.cloud.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draritra.cmp.mid.probe.APIProxyProbeTest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.openstack.OpenStackStandIn;

/** Neutron jobs through the probe, against the OpenStack stand-in on port 5100. */
public class OpenStackNetworkTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @BeforeClass
    public static void standIn() throws Exception {
        OpenStackStandIn.startIfAbsent(5100);
    }

    private static JsonNode call(String operation, String more) throws Exception {
        // more is pasted right after the NetworkOperation value, so it must be empty or start with
        // a comma: ",\"NetworkID\":\"abc\"" yields ..."CreateSubnet","NetworkID":"abc"}. Values
        // are not escaped.
        List<Map<String, String>> records = APIProxyProbeTest.run("<to uri=\"cloudnetwork:network\"/>", "{\"Provider\":\"openstack-neutron\","
                + "\"Endpoint\":\"http://127.0.0.1:5100/v2.0\",\"Identity\":\"$(CloudCredential.User)\",\"Credentials\":\"$(CloudCredential.Password)\","
                + "\"Project\":\"demo\",\"Location\":\"RegionOne\",\"NetworkOperation\":\"" + operation + "\"" + more + "}", "demo");
        // Only the first record is checked and parsed; any later records are ignored.
        assertNull(records.get(0).get("route_error"));
        return MAPPER.readTree(APIProxyProbeTest.payload(records.get(0)));
    }

    @Test
    public void networkSubnetRouterInterfaceAndSecurityGroup() throws Exception {
        String tag = "n" + System.nanoTime();
        String networkId = call("CreateNetwork", ",\"NetworkName\":\"" + tag + "\"").get("networkId").asText();
        String network = ",\"NetworkID\":\"" + networkId + "\"";
        JsonNode subnet = call("CreateSubnet", network + ",\"SubnetName\":\"" + tag + "\",\"SubnetCidrBlock\":\"10.66.1.0/24\",\"DHCPEnabled\":\"true\"");
        assertEquals("10.66.1.1", subnet.get("gatewayIP").asText());
        String subnetId = ",\"SubnetID\":\"" + subnet.get("subnetId").asText() + "\"";
        assertTrue(call("ListNetworks", "").toString().contains(networkId));
        assertTrue(call("ListSubnets", "").toString().contains(subnet.get("subnetId").asText()));

        String router = ",\"RouterID\":\"" + call("CreateRouter", network + ",\"RouterName\":\"" + tag + "\"").get("id").asText() + "\"";
        JsonNode nic = call("CreateNetworkInterface", router + subnetId);
        // An interface added to the router on the subnet takes the subnet's gateway address.
        assertEquals("10.66.1.1", nic.get("privateIPAddresses").get(0).asText());
        assertEquals("terminated", call("DeleteNetworkInterface", router + ",\"NetworkInterfaceID\":\"" + nic.get("portId").asText() + "\"").get("status").asText());

        // FirewallProfile is a JSON string whose content is itself JSON, hence the escaped inner
        // quotes.
        JsonNode group = call("CreateSecurityGroup", ",\"FirewallName\":\"web\",\"NamePrefix\":\"" + tag + "-\",\"FirewallProfile\":"
                + "\"{\\\"FirewallRulesTemplate\\\":[{\\\"is_outbound\\\":\\\"0\\\",\\\"ip_protocol\\\":\\\"tcp\\\",\\\"from_port\\\":\\\"22\\\",\\\"to_port\\\":\\\"22\\\",\\\"cidr_range\\\":\\\"10.66.0.0/16\\\"}]}\"");
        assertEquals(tag + "-web", group.get("firewallName").asText());
        String groups = call("ListSecurityGroups", "").toString();
        assertTrue(groups, groups.contains("\"firewallName\":\"" + tag + "-web"));
        // The check depends on the exact serialized field order of fromPort, toPort and ipRanges.
        assertTrue(groups, groups.contains("\"fromPort\":22,\"toPort\":22,\"ipRanges\":[\"10.66.0.0/16\"]"));
        call("DeleteSecurityGroup", ",\"GroupId\":\"" + group.get("firewallId").asText() + "\"");
        assertFalse(call("ListSecurityGroups", "").toString().contains(tag));

        // writeValueAsString quotes and escapes the profile, embedding it as a string value just
        // as the hand-escaped profile above.
        JsonNode acl = call("CreateNetworkACL", network + ",\"Profile\":" + MAPPER.writeValueAsString(
                "{\"FirewallRulesTemplate\":[{\"RuleID\":[{\"Name\":\"" + tag + "\",\"Action\":\"allow\",\"ToPort\":\"22\",\"Protocol\":\"tcp\"}]}]}"));
        assertEquals(networkId, acl.get("networkId").asText());
        call("DeleteNetworkACL", ",\"NetworkACLID\":\"" + acl.get("networkACLId").asText() + "\"");
        // The router is deleted before the subnet and network it references.
        assertEquals("terminated", call("DeleteRouter", router).get("status").asText());
        assertEquals("terminated", call("DeleteSubnet", subnetId + network).get("state").asText());
        assertEquals("terminated", call("DeleteNetwork", network).get("state").asText());
        assertFalse(call("ListNetworks", "").toString().contains(networkId));
    }
}
