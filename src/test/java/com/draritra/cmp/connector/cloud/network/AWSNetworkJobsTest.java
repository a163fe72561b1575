/*
 * Runs the cloudnetwork route's AWS VPC operations end to end. Each test builds a header message
 * in run, sends it through APIProxyProbeTest.run, and checks either the parsed body or the error
 * text. Some effects are checked, and objects the provider rejects are created, directly through
 * an EC2 client on the same endpoint. One VPC and subnet are created before all tests and deleted
 * after them. The static ec2, vpcId and subnetId fields carry them into the tests, which create
 * and remove their own objects inside that network and locate them in list output with find.
 */
package com.draritra.cmp.connector.cloud.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.CreateCustomerGatewayRequest;
import com.amazonaws.services.ec2.model.CreateNetworkInterfaceRequest;
import com.amazonaws.services.ec2.model.CreateVpnConnectionRequest;
import com.amazonaws.services.ec2.model.CreateVpnGatewayRequest;
import com.amazonaws.services.ec2.model.DescribeNetworkAclsRequest;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsRequest;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.draritra.cmp.mid.probe.APIProxyProbeTest;

/** The cloudnetwork jobs with Provider=aws-vpc, run through the probe against moto on port 5000. */
public class AWSNetworkJobsTest {

    private static final String ENDPOINT = "http://127.0.0.1:5000";
    /**
     * Exact text the provider returns for an operation it rejects; tests compare the whole error
     * string against it.
     */
    private static final String NOT_SUPPORTED = "Operation not yet supported for amazon";
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The nanoTime suffix makes names differ between JVM runs; every name-bearing call in this
     * class reuses the same value.
     */
    private static final String NAME = "cmp-" + System.nanoTime();

    /**
     * Client for checking state without going through the provider's list output, and for creating
     * objects the provider refuses to create.
     */
    private static AmazonEC2 ec2;
    private static String vpcId;
    private static String subnetId;

    @BeforeClass
    public static void createNetworkAndSubnet() throws Exception {
        // The region matches the Location header that run sends, so objects made by either path
        // are seen by both.
        ec2 = AmazonEC2ClientBuilder.standard().withEndpointConfiguration(new EndpointConfiguration(ENDPOINT, "us-east-1"))
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("x", "y"))).build();
        // The network and subnet are made through the provider itself; their ids feed the teardown
        // and most tests.
        vpcId = body("CreateNetwork", "CidrBlock", "10.82.0.0/16", "NetworkName", NAME).get("networkId").asText();
        subnetId = body("CreateSubnet", "NetworkID", vpcId, "SubnetCidrBlock", "10.82.1.0/24").get("subnetId").asText();
    }

    @AfterClass
    public static void deleteNetworkAndSubnet() throws Exception {
        // The subnet goes first because EC2 refuses to delete a VPC that still has a subnet.
        body("DeleteSubnet", "SubnetID", subnetId, "NetworkID", vpcId);
        body("DeleteNetwork", "NetworkID", vpcId);
    }

    /** Runs one NetworkOperation with the given header pairs; returns the records. */
    private static List<Map<String, String>> run(String operation, String... headers) throws Exception {
        // Fixed headers are set first, so a caller pair with the same key replaces the fixed
        // value.
        ObjectNode data = JSON.createObjectNode().put("Provider", "aws-vpc").put("NetworkOperation", operation)
                .put("Identity", "x").put("Credentials", "y").put("Location", "us-east-1").put("Endpoint", ENDPOINT);
        // Headers are read as key/value pairs: run("X", "A", "1", "B", "2") adds A=1 and B=2; an
        // odd count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < headers.length; i += 2) {
            data.put(headers[i], headers[i + 1]);
        }
        return APIProxyProbeTest.run("<to uri=\"cloudnetwork:network\"/>", data.toString(), null);
    }

    private static JsonNode body(String operation, String... headers) throws Exception {
        return APIProxyProbeTest.body(run(operation, headers));
    }

    private static String error(String operation, String... headers) throws Exception {
        return APIProxyProbeTest.error(operation, run(operation, headers));
    }

    /**
     * Returns the first element whose field, read as text, equals value, or null. path yields a
     * missing node whose text is empty, so an element lacking the field never matches a non-empty
     * value. Numbers compare as text, so fromPort 22 matches "22". A null result backs the
     * assertNull absence checks, but makes a chained get throw NullPointerException when an
     * expected item is missing.
     */
    private static JsonNode find(JsonNode list, String field, String value) {
        for (JsonNode item : list) {
            if (value.equals(item.path(field).asText())) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void networkIsCreatedWithItsCidrListedAndDeleted() throws Exception {
        JsonNode created = body("CreateNetwork", "NetworkName", NAME);
        String id = created.get("networkId").asText();
        assertEquals("10.0.0.0/27", find(created.get("tags"), "key", "CidrBlock").get("value").asText());
        JsonNode listed = body("ListNetworks", "ObjectID", id).get(0);
        assertEquals("10.0.0.0/27", listed.get("cidrBlock").asText());
        // The listed name is NAME followed by the VPC id in square brackets.
        assertEquals(NAME + "[" + id + "]", listed.get("networkName").asText());
        // the new VPC's default group is opened to all addresses
        assertEquals("0.0.0.0/0", ec2.describeSecurityGroups(new DescribeSecurityGroupsRequest().withFilters(
                new Filter("vpc-id").withValues(id), new Filter("group-name").withValues("default")))
                .getSecurityGroups().get(0).getIpPermissions().get(0).getIpv4Ranges().get(0).getCidrIp());
        // Tagging a network is one of the operations the provider rejects.
        assertEquals(NOT_SUPPORTED, error("TagNetwork", "NetworkID", id));
        // a subnet without a block gets and is tagged with the default one
        JsonNode subnet = body("CreateSubnet", "NetworkID", id);
        assertEquals("10.0.0.0/28", find(subnet.get("tags"), "key", "CidrBlock").get("value").asText());
        // Deleted before the network for the same reason as in the teardown.
        body("DeleteSubnet", "SubnetID", subnet.get("subnetId").asText(), "NetworkID", id);

        // After deletion, listing by id must fail with EC2's not-found code, which proves the VPC
        // is gone.
        assertEquals("terminated", body("DeleteNetwork", "NetworkID", id).get("state").asText());
        assertTrue(error("ListNetworks", "ObjectID", id).contains("InvalidVpcID.NotFound"));
    }

    @Test
    public void subnetIsCreatedListedAndDeleted() throws Exception {
        String id = body("CreateSubnet", "NetworkID", vpcId, "SubnetCidrBlock", "10.82.2.0/24", "SubnetName", NAME)
                .get("subnetId").asText();
        JsonNode listed = body("ListSubnets", "ObjectID", id).get(0);
        assertEquals("10.82.2.0/24", listed.get("cidrBlock").asText());
        assertEquals(vpcId, listed.get("networkId").asText());
        assertEquals(NOT_SUPPORTED, error("TagSubnet", "SubnetID", id));

        body("DeleteSubnet", "SubnetID", id, "NetworkID", vpcId);
        assertTrue(error("ListSubnets", "ObjectID", id).contains("InvalidSubnetID.NotFound"));
        // A second delete yields the provider's own message rather than an EC2 error code.
        assertEquals("Subnet: " + id + " does not exist.", error("DeleteSubnet", "SubnetID", id, "NetworkID", vpcId));
    }

    @Test
    public void internetGatewayIsAttachedDetachedAndDeleted() throws Exception {
        // The gateway is created unattached; the association supplies the networkId and attached
        // state that the list then reports.
        String id = body("CreateInternetGateway").get("internetGatewayId").asText();
        body("AssociateInternetGateway", "InternetGatewayID", id, "NetworkID", vpcId);
        JsonNode listed = find(body("ListInternetGateways"), "internetGatewayId", id);
        assertEquals(vpcId, listed.get("networkId").asText());
        assertEquals("attached", listed.get("state").asText());

        body("DisassociateInternetGateway", "InternetGatewayID", id, "NetworkID", vpcId);
        assertEquals("detached", find(body("ListInternetGateways"), "internetGatewayId", id).get("state").asText());
        body("DeleteInternetGateway", "InternetGatewayID", id, "NetworkID", vpcId);
        // A deleted internet gateway disappears from the list entirely.
        assertNull(find(body("ListInternetGateways"), "internetGatewayId", id));
        assertTrue(error("AssociateInternetGateway", "InternetGatewayID", id, "NetworkID", vpcId).contains("NotFound"));
    }

    @Test
    public void routeTableGetsRouteAndSubnetThenIsDeleted() throws Exception {
        // The gateway is attached to the VPC before the route is created so that the route can
        // target it.
        String gateway = body("CreateInternetGateway").get("internetGatewayId").asText();
        body("AssociateInternetGateway", "InternetGatewayID", gateway, "NetworkID", vpcId);
        String id = body("CreateRouteTable", "NetworkID", vpcId, "RouteTableName", NAME).get("routeTableId").asText();
        body("AssociateRouteTable", "RouteTableID", id, "SubnetID", subnetId);
        body("CreateRoute", "RouteTableID", id, "DestinationCidrBlock", "0.0.0.0/0", "TargetGatewayOrInstanceID", gateway);
        JsonNode listed = find(body("ListRouteTables"), "routeTableId", id);
        assertEquals(gateway, find(listed.get("routes"), "destinationCidrBlock", "0.0.0.0/0").get("gatewayId").asText());
        assertEquals(subnetId, listed.get("associations").get(0).get("subnetId").asText());

        body("DeleteRoute", "RouteTableID", id, "DestinationCidrBlock", "0.0.0.0/0");
        body("DisassociateRouteTable", "RouteTableID", id, "SubnetID", subnetId);
        listed = find(body("ListRouteTables"), "routeTableId", id);
        assertEquals(1, listed.get("routes").size());
        assertEquals(0, listed.get("associations").size());
        body("DeleteRouteTable", "RouteTableID", id);
        assertNull(find(body("ListRouteTables"), "routeTableId", id));
        // Route operations on a deleted table fail with a NotFound code.
        assertTrue(error("DeleteRoute", "RouteTableID", id, "DestinationCidrBlock", "0.0.0.0/0").contains("NotFound"));
        body("DeleteInternetGateway", "InternetGatewayID", gateway, "NetworkID", vpcId);
    }

    @Test
    public void networkAclWithProfileRuleIsListedAssociatedAndDeleted() throws Exception {
        // This profile form nests rules in RuleID arrays with capitalised keys; IsOutbound 0 must
        // come back as an ingress entry (egress false).
        String profile = "{\"FirewallRulesTemplate\":[{\"RuleID\":[{\"CIDRRange\":\"10.0.0.0/8\",\"FromPort\":22,"
                + "\"ToPort\":22,\"IPProtocol\":\"TCP\",\"IsOutbound\":0,\"Action\":\"deny\"}]}]}";
        String id = body("CreateNetworkACL", "NetworkID", vpcId, "Profile", profile).get("networkACLId").asText();
        // Takes the first entry, so the profile rule must be listed ahead of any other entries.
        JsonNode entry = find(body("ListNetworkACLs"), "networkACLId", id).get("entries").get(0);
        assertEquals("10.0.0.0/8", entry.get("cidrBlock").asText());
        assertEquals("deny", entry.get("ruleAction").asText());
        assertEquals(false, entry.get("egress").asBoolean());
        assertEquals(22, entry.get("portRange").get("from").asInt());

        body("AssociateNetworkACLToSubnet", "NetworkACLID", id, "SubnetID", subnetId);
        // Association is checked through EC2 directly, not through the provider's listing.
        assertEquals(id, aclOfSubnet());
        body("DisassociateNetworkACLFromSubnet", "NetworkACLID", id, "SubnetID", subnetId, "NetworkID", vpcId);
        // EC2 returns a disassociated subnet to another ACL, so the check is only that the id
        // differs.
        assertTrue(!id.equals(aclOfSubnet()));
        assertEquals(NOT_SUPPORTED, error("CreateNetworkACLEntry", "NetworkACLID", id));
        body("DeleteNetworkACL", "NetworkACLID", id);
        assertTrue(error("DeleteNetworkACL", "NetworkACLID", id).contains("InvalidNetworkAclID.NotFound"));
    }

    /**
     * EC2 associates each subnet with exactly one network ACL, so the first result is the subnet's
     * current ACL.
     */
    private static String aclOfSubnet() {
        return ec2.describeNetworkAcls(new DescribeNetworkAclsRequest().withFilters(
                new Filter("association.subnet-id").withValues(subnetId))).getNetworkAcls().get(0).getNetworkAclId();
    }

    @Test
    public void securityGroupIsCreatedFromProfileListedAndDeleted() throws Exception {
        // This profile form uses snake_case keys with string values; it holds an inbound rule on
        // port 22 and an outbound rule on port 443.
        String profile = "{\"FirewallRulesTemplate\":[{\"cidr_range\":\"10.0.0.0/8\",\"ip_protocol\":\"tcp\",\"from_port\":\"22\","
                + "\"to_port\":\"22\",\"is_outbound\":\"0\"},{\"cidr_range\":\"0.0.0.0/0\",\"ip_protocol\":\"tcp\","
                + "\"from_port\":\"443\",\"to_port\":\"443\",\"is_outbound\":\"1\"}]}";
        String id = body("CreateSecurityGroup", "NetworkID", vpcId, "FirewallName", NAME, "NamePrefix", "p",
                "Description", "d", "FirewallProfile", profile).get("firewallId").asText();
        JsonNode listed = body("ListSecurityGroups", "ObjectID", id).get(0);
        // The stored name joins NamePrefix and FirewallName with a hyphen: "p" and NAME give "p-"
        // + NAME.
        assertEquals("p-" + NAME, listed.get("firewallName").asText());
        JsonNode permissions = listed.get("ipPermissions");
        assertEquals("10.0.0.0/8", find(permissions, "fromPort", "22").get("ipRanges").get(0).asText());
        // isOutBound 1 marks the 443 rule as outbound, matching is_outbound "1" in the profile.
        assertEquals(1, find(permissions, "fromPort", "443").get("isOutBound").asInt());

        body("DeleteSecurityGroup", "GroupID", id);
        assertTrue(error("ListSecurityGroups", "ObjectID", id).contains("InvalidGroup.NotFound"));
    }

    @Test
    public void addressIsAllocatedListedAndReleased() throws Exception {
        // No headers are needed beyond the fixed ones; the address is expected in the vpc domain.
        String id = body("AllocateIPAddress").get("allocationId").asText();
        assertEquals("vpc", find(body("ListIPAddresses"), "allocationId", id).get("domain").asText());
        assertEquals(NOT_SUPPORTED, error("AssignPrivateIPAddresses"));

        body("ReleaseIPAddress", "Allocation", id);
        assertNull(find(body("ListIPAddresses"), "allocationId", id));
        // Releasing the same allocation again fails with EC2's not-found code.
        assertTrue(error("ReleaseIPAddress", "Allocation", id).contains("InvalidAllocationID.NotFound"));
    }

    @Test
    public void networkInterfaceIsAttachedToInstanceAndDetached() throws Exception {
        // The interface and instance are created through EC2 because the provider rejects
        // CreateNetworkInterface, as checked below.
        String id = ec2.createNetworkInterface(new CreateNetworkInterfaceRequest().withSubnetId(subnetId))
                .getNetworkInterface().getNetworkInterfaceId();
        // Any listed image serves; 1 and 1 are the minimum and maximum instance counts.
        String instance = ec2.runInstances(new RunInstancesRequest(ec2.describeImages().getImages().get(0).getImageId(), 1, 1).withSubnetId(subnetId))
                .getReservation().getInstances().get(0).getInstanceId();
        assertEquals(subnetId, find(body("ListNetworkInterfaces"), "networkInterfaceId", id).get("subnetId").asText());

        // NodeID takes the region, a slash and the instance id. DeviceIndex 1 is used because
        // index 0 holds the instance's primary interface.
        String attachment = body("AssociateNetworkInterface", "NetworkInterfaceID", id, "NodeID", "us-east-1/" + instance,
                "DeviceIndex", "1").get("attachment").get("attachmentId").asText();
        assertEquals("in-use", find(body("ListNetworkInterfaces"), "networkInterfaceId", id).get("status").asText());
        // Force is sent so the detach goes ahead while the instance is running.
        body("DisassociateNetworkInterface", "AttachmentID", attachment, "Force", "true");
        assertEquals("available", find(body("ListNetworkInterfaces"), "networkInterfaceId", id).get("status").asText());
        assertTrue(error("DisassociateNetworkInterface", "AttachmentID", attachment).contains("NotFound"));
        assertEquals(NOT_SUPPORTED, error("CreateNetworkInterface"));

        // Cleanup goes through EC2 directly: the instance is terminated before its subnet's
        // interface is deleted.
        ec2.terminateInstances(new com.amazonaws.services.ec2.model.TerminateInstancesRequest().withInstanceIds(instance));
        ec2.deleteNetworkInterface(new com.amazonaws.services.ec2.model.DeleteNetworkInterfaceRequest().withNetworkInterfaceId(id));
    }

    @Test
    public void vpnGatewayIsAttachedDetachedAndDeletedAndVpnObjectsAreListed() throws Exception {
        // The zone header key is lower camel case, unlike the other headers.
        String id = body("CreateVPNGateway", "Type", "ipsec.1", "availabilityZone", "us-east-1a").get("vpngatewayId").asText();
        body("AssociateVPNGateway", "NetworkID", vpcId, "VPNGatewayID", id);
        JsonNode attachment = find(body("ListVPNGateways"), "vpngatewayId", id).get("ncattachments").get(0);
        assertEquals(vpcId, attachment.get("networkId").asText());
        assertEquals("attached", attachment.get("state").asText());
        body("DisassociateVPNGateway", "NetworkID", vpcId, "VPNGatewayID", id);
        assertEquals("detached", find(body("ListVPNGateways"), "vpngatewayId", id).get("ncattachments").get(0).get("state").asText());
        body("DeleteVPNGateway", "VPNGatewayID", id);
        // Unlike an internet gateway, a deleted VPN gateway stays in the list with state deleted.
        assertEquals("deleted", find(body("ListVPNGateways"), "vpngatewayId", id).get("state").asText());
        assertTrue(error("DeleteVPNGateway", "VPNGatewayID", "vgw-00000000").contains("InvalidVpnGatewayID.NotFound"));

        // customer gateways and VPN connections are only listed by the provider
        String customer = ec2.createCustomerGateway(new CreateCustomerGatewayRequest("ipsec.1", "203.0.113.81", 65081))
                .getCustomerGateway().getCustomerGatewayId();
        // A separate gateway is created through EC2 because the one above is already deleted and a
        // connection needs a live gateway.
        String vgw = ec2.createVpnGateway(new CreateVpnGatewayRequest("ipsec.1")).getVpnGateway().getVpnGatewayId();
        String connection = ec2.createVpnConnection(new CreateVpnConnectionRequest("ipsec.1", customer, vgw))
                .getVpnConnection().getVpnConnectionId();
        assertEquals("203.0.113.81", find(body("ListCustomerGateways"), "customerGatewayId", customer).get("ipAddress").asText());
        // The listed connection must point at the EC2-made gateway, which shows the provider reads
        // objects it did not create.
        assertEquals(vgw, find(body("ListVPNConnections"), "vpnconnectionId", connection).get("vpngatewayId").asText());
        assertEquals(NOT_SUPPORTED, error("CreateCustomerGateway"));
        assertEquals(NOT_SUPPORTED, error("CreateVPNConnection"));
    }
}
