/*
 * Runs one node's life cycle through the probe's compute and network routes against a server on
 * port 5100, which is started if none is running, and reads each answer as a JSON tree. call wraps
 * every job with the same endpoint, project and region, plus the $(CloudCredential...)
 * placeholders that the probe fills from the demo credential. compute and network only choose the
 * route, the provider and the operation key. The single test creates its own network, subnets,
 * key, node and security group under a name made unique by nanoTime.
 */
package com.draritra.cmp.connector.cloud.compute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draritra.cmp.mid.probe.APIProxyProbeTest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.openstack.OpenStackStandIn;

/** Nova jobs through the probe, against the OpenStack stand-in on port 5100. */
public class OpenStackComputeTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @BeforeClass
    public static void standIn() throws Exception {
        OpenStackStandIn.startIfAbsent(5100);
    }

    private static JsonNode call(String component, String provider, String operation, String more) throws Exception {
        List<Map<String, String>> records = APIProxyProbeTest.run("<to uri=\"" + component + "\"/>", "{\"Provider\":\"" + provider + "\","
                + "\"Endpoint\":\"http://127.0.0.1:5100/v2.0\",\"Identity\":\"$(CloudCredential.User)\",\"Credentials\":\"$(CloudCredential.Password)\","
                + "\"Project\":\"demo\",\"Location\":\"RegionOne\"," + operation + more + "}", "demo");
        // Only the first record is checked: a route_error fails the test, and otherwise its
        // payload is parsed.
        assertNull(records.get(0).get("route_error"));
        return MAPPER.readTree(APIProxyProbeTest.payload(records.get(0)));
    }

    private static JsonNode compute(String operation, String more) throws Exception {
        return call("cloudcompute:compute", "openstack-nova", "\"CloudOperation\":\"" + operation + "\"", more);
    }

    private static JsonNode network(String operation, String more) throws Exception {
        return call("cloudnetwork:network", "openstack-neutron", "\"NetworkOperation\":\"" + operation + "\"", more);
    }

    /**
     * Builds a JSON object from alternating keys and values, each escaped by the mapper, then
     * encodes the whole object once more as a JSON string, so the profile goes into the job as a
     * string value. For example, text("a","b") gives "{\"a\":\"b\"}". An odd number of arguments
     * throws on the missing value.
     */
    private static String text(String... keysAndValues) throws Exception {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            sb.append(sb.length() > 1 ? "," : "").append(MAPPER.writeValueAsString(keysAndValues[i])).append(':').append(MAPPER.writeValueAsString(keysAndValues[i + 1]));
        }
        return MAPPER.writeValueAsString(sb.append('}').toString());
    }

    private static JsonNode node(String name) throws Exception {
        // Looks the node up by name in a fresh ListNodes call each time; null means the node is
        // gone.
        for (JsonNode node : compute("ListNodes", "")) {
            if (node.get("nodeName").asText().equals(name)) {
                return node;
            }
        }
        return null;
    }

    private static JsonNode address(String publicIp) throws Exception {
        JsonNode found = null;
        for (JsonNode address : compute("ListIPAddresses", "")) {
            // Keeps the last matching address rather than the first, and returns null when none
            // matches.
            found = address.get("publicIp").asText().equals(publicIp) ? address : found;
        }
        return found;
    }

    @Test
    public void nodeLifeCycleAndListings() throws Exception {
        String name = "vm" + System.nanoTime();
        String networkId = network("CreateNetwork", ",\"NetworkName\":\"" + name + "\"").get("networkId").asText();
        network("CreateSubnet", ",\"NetworkID\":\"" + networkId + "\",\"SubnetCidrBlock\":\"10.88.0.0/24\",\"DHCPEnabled\":\"true\"");
        String external = null;
        // Keeps the id of the last network flagged external, or null if there is none, and passes
        // it below as ExternalNetwork.
        for (JsonNode n : network("ListNetworks", "")) {
            external = n.get("external").asBoolean() ? n.get("networkId").asText() : external;
        }
        String imageId = compute("ListImages", "").get(0).get("imageId").asText();
        assertTrue(compute("ListHardwareTypes", "").toString().contains("\"hardwareId\":\"1\",\"hardwareName\":\"m1.tiny\""));
        assertEquals("nova", compute("ListAvailabilityZones", "").get(0).get("locationName").asText());
        assertEquals("RegionOne", compute("ListDatacenters", "").get(0).get("locationId").asText());

        Path key = Files.createTempDirectory("key").resolve("k");
        // ssh-keygen writes an RSA key pair with no passphrase to k and k.pub. waitFor returns
        // false, which fails the test, if this takes longer than 60 seconds.
        assertTrue(new ProcessBuilder("ssh-keygen", "-q", "-t", "rsa", "-N", "", "-f", key.toString()).start().waitFor(60, TimeUnit.SECONDS));
        String publicKey = new String(Files.readAllBytes(Path.of(key + ".pub"))).trim();
        // The profile names m1.medium but gives HardwareId 1, which the listing above calls
        // m1.tiny. The checks below still expect 4096 of RAM and 2 processors.
        JsonNode created = compute("CreateNode", ",\"NodeName\":\"" + name + "\",\"ComputeProfile\":" + text("name", "m1.medium", "HardwareId", "1")
                + ",\"OsProfile\":" + text("ImageId", imageId, "GuestOS", "ubuntu", "name", "cirros")
                + ",\"KeyInfo\":" + text("KeyName", name, "PublicKey", publicKey, "MgmtKeyName", name, "MgmtPublicKey", publicKey, "ImageUser", "ubuntu")
                + ",\"NetworkProfile\":" + text("Network", networkId, "ExternalNetwork", external));
        assertEquals("RUNNING", created.get("state").asText());
        assertEquals("4096/2", created.get("ram").asText() + "/" + created.get("processors").asText()); // resized to m1.medium
        assertEquals("10.88.0.2", created.get("privateIps").get(0).asText());
        String floating = created.get("publicIps").get(0).asText();
        String nodeId = ",\"NodeID\":\"" + created.get("nodeId").asText() + "\"";

        JsonNode listed = node(name);
        assertEquals("[\"10.88.0.2\"]", listed.get("privateIps").toString());
        assertEquals("2", listed.get("processors").asText());
        assertEquals("[\"" + floating + "\"]", listed.get("publicIps").toString());
        assertEquals("10.88.0.2", address(floating).get("privateIpAddress").asText());
        // Releasing the floating IP leaves it listed with state DOWN instead of removing it.
        network("ReleaseIPAddress", nodeId + ",\"IPAddress\":\"" + floating + "\"");
        assertEquals("DOWN", address(floating).get("state").asText());
        assertTrue(compute("ListKeyPairs", "").toString().contains("\"keyName\":\"" + name + "\""));
        JsonNode group = compute("CreateSecurityGroup", ",\"Group\":\"" + name + "\",\"SecurityGroupProfile\":" + MAPPER.writeValueAsString(
                "{\"Name\":\"web\",\"FirewallRulesTemplate\":[{\"RuleID\":[{\"IsOutbound\":0,\"IPProtocol\":\"tcp\",\"from_port\":22,\"to_port\":22,\"cidr_range\":\"10.9.0.0/16\"}]}]}"));
        assertEquals(name, group.get("firewallName").asText());
        String groups = compute("ListSecurityGroups", "").toString();
        assertTrue(groups, groups.contains("\"firewallName\":\"default [demo]\""));
        // The regex ties the rule to this group: between the group's name with its project suffix
        // and ipRanges, no ']' may appear, so the CIDR must belong to this group's entry.
        assertTrue(groups, groups.matches(".*\"firewallName\":\"" + name + " \\[demo\\]\",[^]]*\"ipRanges\":\\[\"10.9.0.0/16\"\\].*"));
        compute("DeleteSecurityGroup", ",\"GroupId\":\"" + group.get("firewallId").asText() + "\"");

        // Stop, start, reboot and delete each go by NodeID, and each state change is read back
        // through ListNodes. The start answer reports its state in lower case.
        assertEquals("success", compute("StopNode", nodeId).get("TASK_RESULT").asText());
        assertEquals("SHUTOFF", node(name).get("state").asText());
        assertEquals("running", compute("StartNode", nodeId).get("state").asText());
        compute("reboot", nodeId + ",\"RebootType\":\"HARD\"");
        assertEquals("RUNNING", node(name).get("state").asText());
        assertEquals("success", compute("DeleteNode", nodeId).get("TASK_RESULT").asText());
        assertNull(node(name));

        // A node asked for on the network's second subnet gets its address from that subnet.
        String subnetId = network("CreateSubnet", ",\"NetworkID\":\"" + networkId + "\",\"SubnetCidrBlock\":\"10.89.0.0/24\",\"DHCPEnabled\":\"true\"").get("subnetId").asText();
        // Unlike the first node, this job names no ExternalNetwork and passes SubnetId in
        // NetworkProfile.
        JsonNode onSubnet = compute("CreateNode", ",\"NodeName\":\"" + name + "s\",\"ComputeProfile\":" + text("name", "1", "HardwareId", "1")
                + ",\"OsProfile\":" + text("ImageId", imageId, "GuestOS", "ubuntu", "name", "cirros")
                + ",\"KeyInfo\":" + text("KeyName", name, "PublicKey", publicKey, "MgmtKeyName", name, "MgmtPublicKey", publicKey, "ImageUser", "ubuntu")
                + ",\"NetworkProfile\":" + text("Network", networkId, "SubnetId", subnetId));
        assertEquals("10.89.0.2", onSubnet.get("privateIps").get(0).asText());
        // The second node is deleted without checking the result.
        compute("DeleteNode", ",\"NodeID\":\"" + onSubnet.get("nodeId").asText() + "\"");
    }
}
