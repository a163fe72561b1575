package com.draritra.cmp.connector.cloud.loadbalancer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.AmazonEC2ClientBuilder;
import com.amazonaws.services.ec2.model.DescribeImagesRequest;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;
import com.amazonaws.services.elasticloadbalancingv2.AmazonElasticLoadBalancing;
import com.amazonaws.services.elasticloadbalancingv2.AmazonElasticLoadBalancingClientBuilder;
import com.amazonaws.services.elasticloadbalancingv2.model.Action;
import com.amazonaws.services.elasticloadbalancingv2.model.CreateListenerRequest;
import com.amazonaws.services.elasticloadbalancingv2.model.CreateLoadBalancerRequest;
import com.amazonaws.services.elasticloadbalancingv2.model.CreateTargetGroupRequest;
import com.amazonaws.services.elasticloadbalancingv2.model.DeleteLoadBalancerRequest;
import com.amazonaws.services.elasticloadbalancingv2.model.DeleteTargetGroupRequest;
import com.amazonaws.services.elasticloadbalancingv2.model.LoadBalancer;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagementClientBuilder;
import com.draritra.cmp.mid.probe.APIProxyProbeTest;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The loadbalancer component's jobs through the probe, against the AWS stand-in (moto on port
 * 5000, started by stubs/start-standins.sh). One classic load balancer with two listeners is made
 * for the class; names are unique because the stand-in is shared.
 */
public class AWSLoadBalancerJobsTest {

    private static final String ENDPOINT = "http://127.0.0.1:5000";
    private static final String ROUTE = "<to uri=\"loadbalancer:lb\"/>";
    private static final String LISTENERS = "[{\"ListenerProtocol\":\"HTTP\",\"ListenerPort\":\"80\",\"ServerProtocol\":\"HTTP\","
            + "\"ServerPort\":\"8080\"},{\"ListenerProtocol\":\"TCP\",\"ListenerPort\":\"22\",\"ServerProtocol\":\"TCP\",\"ServerPort\":\"22\"}]";
    private static final String HEALTH_CHECK = "[{\"Protocol\":\"HTTP\",\"Port\":\"8080\",\"Path\":\"/ping\",\"HealthyThreshold\":\"2\","
            + "\"UnhealthyThreshold\":\"3\",\"Interval\":\"30\",\"Timeout\":\"5\"}]";

    private static String name;
    private static JSONObject created;
    private static AmazonEC2 ec2;
    private static String instanceId;

    @BeforeClass
    public static void createLoadBalancer() throws Exception {
        ec2 = AmazonEC2ClientBuilder.standard().withEndpointConfiguration(new EndpointConfiguration(ENDPOINT, "us-east-1"))
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("AKIDLBTEST", "secret"))).build();
        String image = ec2.describeImages(new DescribeImagesRequest().withOwners("amazon")).getImages().get(0).getImageId();
        instanceId = ec2.runInstances(new RunInstancesRequest(image, 1, 1)).getReservation().getInstances().get(0).getInstanceId();
        name = "lbt-" + UUID.randomUUID().toString().substring(0, 8);
        created = new JSONObject(ok("CreateLoadBalancer", "LoadBalancerName", name, "AvailabilityZones", "us-east-1a",
                "Listeners", LISTENERS, "HealthCheckParameters", HEALTH_CHECK));
    }

    @AfterClass
    public static void deleteLoadBalancer() throws Exception {
        if (created != null) {
            run("DeleteLoadBalancer", "LoadBalancerName", name);
        }
        if (instanceId != null) {
            ec2.terminateInstances(new TerminateInstancesRequest().withInstanceIds(instanceId));
        }
    }

    /** Runs one job with the connection headers plus the given header name/value pairs. */
    private static List<Map<String, String>> run(String operation, String... headers) throws Exception {
        JSONObject data = new JSONObject().put("Provider", "aws-elb").put("LoadBalancerOperation", operation)
                .put("Identity", "AKIDLBTEST").put("Credentials", "secret").put("Location", "us-east-1").put("Endpoint", ENDPOINT);
        for (int i = 0; i < headers.length; i += 2) {
            data.put(headers[i], headers[i + 1]);
        }
        return APIProxyProbeTest.run(ROUTE, data.toString(), null);
    }

    private static String ok(String operation, String... headers) throws Exception {
        List<Map<String, String>> records = run(operation, headers);
        assertNull(records.get(0).get("route_error"), records.get(0).get("route_error"));
        return APIProxyProbeTest.payload(records.get(0));
    }

    private static JSONObject listed(String lbName) throws Exception {
        JSONArray list = new JSONArray(ok("ListLoadBalancers", "ObjectID", lbName));
        assertEquals(1, list.length());
        return list.getJSONObject(0);
    }

    @Test
    public void createReportsListenersAndConfiguredHealthCheck() {
        assertEquals(2, created.getJSONArray("lblistenerServices").length());
        assertEquals("HTTP:8080/ping", created.getJSONObject("healthCheck").getString("target"));
        assertEquals(3, created.getJSONObject("healthCheck").getInt("unhealthyThreshold"));
        assertEquals("us-east-1a", created.getJSONArray("availabilityZones").getString(0));
    }

    @Test
    public void listingShowsEveryListenerAndTheListenerPolicy() throws Exception {
        ok("CreateLBCookieStickinessPolicy", "LoadBalancerName", name, "PolicyName", "sticky", "CookieExpirationPeriod", "60");
        assertTrue(ok("SetLoadBalancerListenerPolicies", "LoadBalancerName", name, "Policies", "sticky", "LBPort", "80")
                .contains("\"TASK_RESULT\":\"success\""));
        JSONObject lb = listed(name);
        JSONArray listeners = lb.getJSONArray("lblistenerServices");
        assertEquals(2, listeners.length());
        assertEquals("[\"sticky\"]", listeners.getJSONObject(0).getJSONArray("policyNames").toString());
        assertEquals("[]", listeners.getJSONObject(1).getJSONArray("policyNames").toString());
        assertEquals("[\"us-east-1a\"]", lb.getJSONArray("availabilityZones").toString());
        assertEquals(60, lb.getJSONArray("loadBalancerPolicies").getJSONObject(0).getInt("cookieExpirationPeriod"));
        assertEquals("sticky", new JSONObject(ok("DeleteLBCookieStickinessPolicy", "LoadBalancerName", name, "PolicyName",
                "sticky")).getString("policyName"));
    }

    @Test
    public void listingByUnknownNameSkipsItAndUnknownProviderFails() throws Exception {
        assertEquals("[]", ok("ListLoadBalancers", "ObjectID", name + "-none"));
        JSONObject data = new JSONObject().put("Provider", "azure-lb").put("LoadBalancerOperation", "ListLoadBalancers");
        assertEquals("Could not find a valid customizer for the provider",
                APIProxyProbeTest.run(ROUTE, data.toString(), null).get(0).get("route_error"));
    }

    @Test
    public void registeredInstanceShowsInInstanceHealthUntilDeregistered() throws Exception {
        String instances = "[{\"ServerName\":\"us-east-1/" + instanceId + "\"}]";
        ok("RegisterInstancesWithLoadBalancer", "LoadBalancerName", name, "Instances", instances);
        JSONArray health = new JSONArray(ok("ListInstanceHealth", "LoadBalancerName", name));
        assertEquals("us-east-1/" + instanceId, health.getJSONObject(0).getString("instanceId"));
        assertEquals("InService", health.getJSONObject(0).getString("state"));
        assertEquals(instanceId, listed(name).getJSONArray("instances").getJSONObject(0).getString("instanceId"));
        ok("DeregisterInstancesFromLoadBalancer", "LoadBalancerName", name, "Instances", "[{\"ServerName\":\"" + instanceId + "\"}]");
        assertEquals("[]", ok("ListInstanceHealth", "LoadBalancerName", name));
    }

    @Test
    public void listenersAreAddedAndDeletedByPort() throws Exception {
        String added = ok("CreateLoadBalancerListeners", "LoadBalancerName", name, "ListenerServices",
                "[{\"ListenerProtocol\":\"HTTP\",\"ListenerPort\":\"8081\",\"ServerProtocol\":\"HTTP\",\"ServerPort\":\"8081\"}]");
        assertEquals(3, new JSONArray(added).length());
        assertEquals(2, new JSONArray(ok("DeleteLoadBalancerListeners", "LoadBalancerName", name, "LBPorts", "8081")).length());
    }

    @Test
    public void policiesAreCreatedSetForBackendServerAndDeleted() throws Exception {
        JSONObject policy = new JSONObject(ok("CreateLoadBalancerPolicy", "LoadBalancerName", name, "PolicyName", "backend"));
        assertEquals("LBCookieStickinessPolicy", policy.getString("policyType"));
        ok("SetLoadBalancerPoliciesForBackendServer", "LoadBalancerName", name, "Policies", "backend", "LBPort", "8080");
        assertEquals("{\"TASK_RESULT\":\"success\"}", ok("DeleteLoadBalancerPolicy", "LoadBalancerName", name, "PolicyName", "backend"));
    }

    @Test
    public void healthCheckAndAttributesAreChanged() throws Exception {
        JSONObject check = new JSONObject(ok("ConfigureHealthCheck", "LoadBalancerName", name, "HealthCheckParameters",
                "[{\"Protocol\":\"TCP\",\"Port\":\"22\",\"HealthyThreshold\":\"3\",\"UnhealthyThreshold\":\"4\",\"Interval\":\"20\",\"Timeout\":\"6\"}]"));
        assertEquals("TCP:22", check.getString("target"));
        ok("ModifyLoadBalancerAttributes", "LoadBalancerName", name, "CrossZoneLoadBalancingEnabled", "true",
                "ConnectionDrainingEnabled", "false", "ConnectionDrainingTimeout", "0");
        JSONObject lb = listed(name);
        assertTrue(lb.getBoolean("crossZoneLoadBalancing"));
        assertEquals(20, lb.getJSONObject("healthCheck").getInt("interval"));
    }

    @Test
    public void zonesSubnetsAndSecurityGroupsAreChanged() throws Exception {
        assertEquals("[\"us-east-1a\",\"us-east-1b\"]",
                ok("EnableAvailabilityZonesForLoadBalancer", "LoadBalancerName", name, "AvailabilityZones", "us-east-1b"));
        assertEquals("[\"us-east-1a\"]",
                ok("DisableAvailabilityZonesForLoadBalancer", "LoadBalancerName", name, "AvailabilityZones", "us-east-1b"));
        String subnet = ec2.describeSubnets().getSubnets().stream().filter(s -> "us-east-1c".equals(s.getAvailabilityZone()))
                .findFirst().get().getSubnetId();
        assertTrue(ok("AssociateLoadBalancerToSubnets", "LoadBalancerName", name, "Subnets", subnet).contains(subnet));
        assertTrue(!ok("DisassociateLoadBalancerFromSubnets", "LoadBalancerName", name, "Subnets", subnet).contains(subnet));
        String group = ec2.describeSecurityGroups().getSecurityGroups().get(0).getGroupId();
        assertEquals(group, new JSONArray(ok("ApplyFirewallsToLoadBalancer", "LoadBalancerName", name, "SecurityGroups", group))
                .getJSONObject(0).getString("firewallName"));
    }

    @Test
    public void createRejectsMissingListenersAndPathlessHttpHealthCheck() throws Exception {
        assertEquals("Failed to create loadbalancer Listeners should not be empty",
                run("CreateLoadBalancer", "LoadBalancerName", name + "-x", "Listeners", "[]").get(0).get("route_error"));
        String error = run("ConfigureHealthCheck", "LoadBalancerName", name, "HealthCheckParameters",
                "[{\"Protocol\":\"HTTP\",\"Port\":\"80\",\"HealthyThreshold\":\"2\",\"UnhealthyThreshold\":\"2\",\"Interval\":\"9\",\"Timeout\":\"5\"}]")
                .get(0).get("route_error");
        assertTrue(error, error.contains("Path is required"));
    }

    @Test
    public void profileSessionCookiePolicyIsMadeOnceForEveryListener() throws Exception {
        String other = name + "-p";
        JSONObject lb;
        try {
            lb = new JSONObject(ok("CreateLoadBalancer", "LoadBalancerName", other, "AvailabilityZones", "us-east-1a",
                    "Listeners", LISTENERS, "HealthCheckParameters", HEALTH_CHECK, "LoadBalancerProfile",
                    "{\"AdvancedConfig\":[{\"key\":\"PolicyName\",\"value\":\"session\"},{\"key\":\"IsLBCookie\",\"value\":\"true\"}]}"));
        } finally {
            run("DeleteLoadBalancer", "LoadBalancerName", other);
        }
        assertEquals(1, lb.getJSONArray("loadBalancerPolicies").length());
        assertTrue(lb.getJSONArray("loadBalancerPolicies").getJSONObject(0).getBoolean("lbcookie"));
        assertEquals("[\"session\"]", lb.getJSONArray("lblistenerServices").getJSONObject(1).getJSONArray("policyNames").toString());
    }

    @Test
    public void loadBalancerIsDeletedTogetherWithItsCertificate() throws Exception {
        String other = name + "-d";
        String arn = new JSONObject(ok("UploadServerCertificate", "CertificateName", other,
                "CertificateBody", "-----BEGIN CERTIFICATE-----\nMIIB\n-----END CERTIFICATE-----\n",
                "PrivateKey", "-----BEGIN PRIVATE KEY-----\nMIIE\n-----END PRIVATE KEY-----")).getString("arn");
        ok("CreateLoadBalancer", "LoadBalancerName", other, "AvailabilityZones", "us-east-1a", "SecurityCertificate", other,
                "Listeners", "[{\"ListenerProtocol\":\"HTTPS\",\"ListenerPort\":\"443\",\"ServerProtocol\":\"HTTP\",\"ServerPort\":\"8080\"}]",
                "HealthCheckParameters", HEALTH_CHECK);
        assertEquals(arn, listed(other).getJSONArray("lblistenerServices").getJSONObject(0).getString("sslcertificateId"));
        assertTrue(ok("SetLoadBalancerListenerSSLCertificate", "LoadBalancerName", other, "SecurityCertificate", arn, "LBPort", "443")
                .contains("\"TASK_RESULT\":\"success\""));
        assertEquals("terminated", new JSONObject(ok("DeleteLoadBalancer", "LoadBalancerName", other)).getString("state"));
        assertEquals("[]", ok("ListLoadBalancers", "ObjectID", other));
        AmazonIdentityManagement iam = AmazonIdentityManagementClientBuilder.standard()
                .withEndpointConfiguration(new EndpointConfiguration(ENDPOINT, "us-east-1"))
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("AKIDLBTEST", "secret"))).build();
        assertTrue(iam.listServerCertificates().getServerCertificateMetadataList().stream()
                .noneMatch(c -> c.getServerCertificateName().equals(other)));
    }

    @Test
    public void applicationLoadBalancerIsListedWithEveryListener() throws Exception {
        AmazonElasticLoadBalancing v2 = AmazonElasticLoadBalancingClientBuilder.standard()
                .withEndpointConfiguration(new EndpointConfiguration(ENDPOINT, "us-east-1"))
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("AKIDLBTEST", "secret"))).build();
        List<String> subnets = ec2.describeSubnets().getSubnets().stream().filter(s -> s.getDefaultForAz())
                .map(s -> s.getSubnetId()).limit(2).collect(Collectors.toList());
        LoadBalancer alb = v2.createLoadBalancer(new CreateLoadBalancerRequest().withName(name + "-a").withSubnets(subnets))
                .getLoadBalancers().get(0);
        String group = v2.createTargetGroup(new CreateTargetGroupRequest().withName(name + "-t").withProtocol("HTTP").withPort(80)
                .withVpcId(alb.getVpcId())).getTargetGroups().get(0).getTargetGroupArn();
        try {
            for (int port : new int[] {80, 8080}) {
                v2.createListener(new CreateListenerRequest().withLoadBalancerArn(alb.getLoadBalancerArn()).withProtocol("HTTP")
                        .withPort(port).withDefaultActions(new Action().withType("forward").withTargetGroupArn(group)));
            }
            JSONObject listed = listed(name + "-a");
            assertEquals(alb.getLoadBalancerArn(), listed.getString("loadBalancerArn"));
            assertEquals(2, listed.getJSONArray("subnets").length());
            assertEquals(alb.getCanonicalHostedZoneId(), listed.getString("canonicalHostedZoneNameID"));
            assertEquals(8080, listed.getJSONArray("lblistenerServices").getJSONObject(1).getInt("loadBalancerPort"));
        } finally {
            v2.deleteLoadBalancer(new DeleteLoadBalancerRequest().withLoadBalancerArn(alb.getLoadBalancerArn()));
            v2.deleteTargetGroup(new DeleteTargetGroupRequest().withTargetGroupArn(group));
        }
    }
}
