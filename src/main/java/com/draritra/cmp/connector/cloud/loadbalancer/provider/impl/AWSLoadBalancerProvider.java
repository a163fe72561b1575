/*
 * Implements load balancer operations against AWS Elastic Load Balancing by turning flat parameter
 * maps into SDK requests, and SDK or REST responses into the connector's DTOs. Each public
 * operation first gets a client from the shared ComputeServiceUtil and reads its inputs by header
 * name. It then calls the service and often describes the load balancer again, so the result shows
 * the stored state. Creation runs certificate resolution, listener parsing, profile-driven cookie
 * policies, health check, attributes and blocking instance registration, in that order. Discovery
 * reads AWSRestUtil JSON responses with JsonPath for classic and application load balancers, and
 * certificates are uploaded to and deleted from IAM.
 */
package com.draritra.cmp.connector.cloud.loadbalancer.provider.impl;

import com.amazonaws.services.elasticloadbalancing.AmazonElasticLoadBalancing;
import com.amazonaws.services.elasticloadbalancing.model.AppCookieStickinessPolicy;
import com.amazonaws.services.elasticloadbalancing.model.ApplySecurityGroupsToLoadBalancerRequest;
import com.amazonaws.services.elasticloadbalancing.model.ApplySecurityGroupsToLoadBalancerResult;
import com.amazonaws.services.elasticloadbalancing.model.AttachLoadBalancerToSubnetsRequest;
import com.amazonaws.services.elasticloadbalancing.model.ConfigureHealthCheckRequest;
import com.amazonaws.services.elasticloadbalancing.model.ConfigureHealthCheckResult;
import com.amazonaws.services.elasticloadbalancing.model.CreateAppCookieStickinessPolicyRequest;
import com.amazonaws.services.elasticloadbalancing.model.CreateAppCookieStickinessPolicyResult;
import com.amazonaws.services.elasticloadbalancing.model.CreateLBCookieStickinessPolicyRequest;
import com.amazonaws.services.elasticloadbalancing.model.CreateLBCookieStickinessPolicyResult;
import com.amazonaws.services.elasticloadbalancing.model.CreateLoadBalancerListenersRequest;
import com.amazonaws.services.elasticloadbalancing.model.CreateLoadBalancerPolicyRequest;
import com.amazonaws.services.elasticloadbalancing.model.CreateLoadBalancerRequest;
import com.amazonaws.services.elasticloadbalancing.model.CreateLoadBalancerResult;
import com.amazonaws.services.elasticloadbalancing.model.CrossZoneLoadBalancing;
import com.amazonaws.services.elasticloadbalancing.model.DeleteLoadBalancerListenersRequest;
import com.amazonaws.services.elasticloadbalancing.model.DeleteLoadBalancerPolicyRequest;
import com.amazonaws.services.elasticloadbalancing.model.DeleteLoadBalancerRequest;
import com.amazonaws.services.elasticloadbalancing.model.DeregisterInstancesFromLoadBalancerRequest;
import com.amazonaws.services.elasticloadbalancing.model.DescribeInstanceHealthRequest;
import com.amazonaws.services.elasticloadbalancing.model.DescribeInstanceHealthResult;
import com.amazonaws.services.elasticloadbalancing.model.DescribeLoadBalancerAttributesRequest;
import com.amazonaws.services.elasticloadbalancing.model.DescribeLoadBalancerAttributesResult;
import com.amazonaws.services.elasticloadbalancing.model.DescribeLoadBalancersRequest;
import com.amazonaws.services.elasticloadbalancing.model.DescribeLoadBalancersResult;
import com.amazonaws.services.elasticloadbalancing.model.DescribeTagsRequest;
import com.amazonaws.services.elasticloadbalancing.model.DescribeTagsResult;
import com.amazonaws.services.elasticloadbalancing.model.DetachLoadBalancerFromSubnetsRequest;
import com.amazonaws.services.elasticloadbalancing.model.DisableAvailabilityZonesForLoadBalancerRequest;
import com.amazonaws.services.elasticloadbalancing.model.EnableAvailabilityZonesForLoadBalancerRequest;
import com.amazonaws.services.elasticloadbalancing.model.HealthCheck;
import com.amazonaws.services.elasticloadbalancing.model.Instance;
import com.amazonaws.services.elasticloadbalancing.model.InstanceState;
import com.amazonaws.services.elasticloadbalancing.model.Listener;
import com.amazonaws.services.elasticloadbalancing.model.ListenerDescription;
import com.amazonaws.services.elasticloadbalancing.model.LoadBalancerAttributes;
import com.amazonaws.services.elasticloadbalancing.model.LoadBalancerDescription;
import com.amazonaws.services.elasticloadbalancing.model.ModifyLoadBalancerAttributesRequest;
import com.amazonaws.services.elasticloadbalancing.model.ModifyLoadBalancerAttributesResult;
import com.amazonaws.services.elasticloadbalancing.model.Policies;
import com.amazonaws.services.elasticloadbalancing.model.PolicyAttribute;
import com.amazonaws.services.elasticloadbalancing.model.PolicyAttributeDescription;
import com.amazonaws.services.elasticloadbalancing.model.PolicyDescription;
import com.amazonaws.services.elasticloadbalancing.model.PolicyTypeDescription;
import com.amazonaws.services.elasticloadbalancing.model.RegisterInstancesWithLoadBalancerRequest;
import com.amazonaws.services.elasticloadbalancing.model.RegisterInstancesWithLoadBalancerResult;
import com.amazonaws.services.elasticloadbalancing.model.SetLoadBalancerListenerSSLCertificateRequest;
import com.amazonaws.services.elasticloadbalancing.model.SetLoadBalancerPoliciesForBackendServerRequest;
import com.amazonaws.services.elasticloadbalancing.model.SetLoadBalancerPoliciesOfListenerRequest;
import com.amazonaws.services.elasticloadbalancing.model.Tag;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.model.DeleteServerCertificateRequest;
import com.amazonaws.services.identitymanagement.model.ListServerCertificatesResult;
import com.amazonaws.services.identitymanagement.model.ServerCertificateMetadata;
import com.amazonaws.services.identitymanagement.model.UploadServerCertificateRequest;
import com.amazonaws.services.identitymanagement.model.UploadServerCertificateResult;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.jayway.jsonpath.JsonPath;
import com.draritra.cmp.connector.cloud.loadbalancer.component.LoadBalancerException;
import com.draritra.cmp.connector.cloud.loadbalancer.provider.LoadBalancerProvider;
import com.draritra.cmp.connector.dto.ConnectionDraining;
import com.draritra.cmp.connector.dto.CookieStickinessPolicy;
import com.draritra.cmp.connector.dto.Firewall;
import com.draritra.cmp.connector.dto.InstanceHealth;
import com.draritra.cmp.connector.dto.KeyValue;
import com.draritra.cmp.connector.dto.LBCookieStickinessPolicy;
import com.draritra.cmp.connector.dto.LBListenerService;
import com.draritra.cmp.connector.dto.LBServiceMonitor;
import com.draritra.cmp.connector.dto.LoadBalancer;
import com.draritra.cmp.connector.dto.LoadBalancerPolicy;
import com.draritra.cmp.connector.dto.SSLCertificate;
import com.draritra.cmp.connector.dto.SourceSecurityGroup;
import com.draritra.cmp.connector.util.AWSRestUtil;
import com.draritra.cmp.connector.util.ComputeServiceUtil;
import com.draritra.cmp.connector.util.HeaderUtil;
import com.draritra.cmp.connector.util.IPUtil;
import com.draritra.cmp.connector.util.TagUtil;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.minidev.json.JSONArray;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Its only instance state is the logger and the ComputeServiceUtil; everything else an operation
 * needs comes from the parameter map of that call, so no data is carried from one call to the
 * next.
 */
public class AWSLoadBalancerProvider implements LoadBalancerProvider {
  private static final Logger fLogger = LoggerFactory.getLogger(AWSLoadBalancerProvider.class);

  /**
   * Source of the ELB and IAM clients for every operation. Each public method asks it for a client
   * built from that call's parameter map and treats a null ELB client as a failed connection.
   */
  private ComputeServiceUtil fComputeServiceUtil = new ComputeServiceUtil();

  /**
   * Creates a classic load balancer, then configures its policies, health check, attributes, instances and tags.
   */
  @Override
  public LoadBalancer createLoadBalancer(Map<String, Object> parameters) throws Exception {
    // A null client skips all work and ends in the outermost else, which throws
    // LoadBalancerException before anything is created or any IAM call is made.
    AmazonElasticLoadBalancing elb = fComputeServiceUtil.getELBConnection(parameters);
    String sslCertificateName;

    // The IAM client is fetched up front because it is needed when SecurityCertificate names an
    // existing server certificate whose ARN must be looked up before the listeners are built.
    AmazonIdentityManagement client = fComputeServiceUtil.getAmazonIdentityManagementClient(parameters);
    if (elb != null) {
      String loadBalancerName = HeaderUtil.getSafeValue(parameters, "LoadBalancerName");
      String listeners = HeaderUtil.getSafeValue(parameters, "Listeners");
      String availabilityZones = HeaderUtil.getSafeValue(parameters, "AvailabilityZones");
      String subnets = HeaderUtil.getSafeValue(parameters, "Subnets");
      String securityGroups = HeaderUtil.getSafeValue(parameters, "SecurityGroups");
      String loadBalancerProfile = HeaderUtil.getSafeValue(parameters, "LoadBalancerProfile");
      String location = HeaderUtil.getSafeValue(parameters, "Location");
      String nodes = HeaderUtil.getSafeValue(parameters, "Instances");
      String healthCheckParams = HeaderUtil.getSafeValue(parameters, "HealthCheckParameters");
      String certName = HeaderUtil.getSafeValue(parameters, "CertificateName");
      String certBody = HeaderUtil.getSafeValue(parameters, "CertificateBody");
      String fqdn = HeaderUtil.getSafeValue(parameters, "FQDN");
      sslCertificateName = HeaderUtil.getSafeValue(parameters, "SecurityCertificate");

      String sslCertArn = null;

      // A blank name throws in the matching else branch; nothing is sent to AWS, and no
      // certificate is uploaded, before this check passes.
      if (StringUtils.isNotBlank(loadBalancerName)) {
        String elbScheme = null;

        // Listeners arrive as a JSON array of maps with ListenerProtocol, ListenerPort,
        // ServerProtocol and ServerPort. A blank value yields an empty list, which
        // parseListenerAndSetSSLCertificateIfNeeded rejects with LoadBalancerException.
        List<Map<String, Object>> mappedListeners = getListFromJSON(listeners);

        // Certificate choice: CertificateName plus CertificateBody uploads a new certificate and
        // waits until IAM lists it; otherwise a SecurityCertificate name is looked up among the
        // account's IAM server certificates. If neither is given, sslCertArn stays null and SSL
        // listeners get no certificate.
        if (StringUtils.isNotBlank(certName) && StringUtils.isNotBlank(certBody)) {
          sslCertArn = uploadSSLCertificate(parameters);
        } else if (StringUtils.isNotBlank(sslCertificateName)) {
          // Every listed certificate is compared and the loop does not stop at a match, so with
          // repeated names the last match supplies the ARN. When none matches, sslCertArn stays
          // null and the listener parser falls back to the raw name as certificate id.
          ListServerCertificatesResult listServerCertificatesResult = client.listServerCertificates();
          for (ServerCertificateMetadata serverCertificateMetadata : listServerCertificatesResult.getServerCertificateMetadataList
              ()) {
            if (serverCertificateMetadata.getServerCertificateName().equals(sslCertificateName)) {
              sslCertArn = serverCertificateMetadata.getArn();
            }
          }
        }

        // The resolved ARN takes precedence over the raw SecurityCertificate name, and only
        // listeners whose ListenerProtocol is exactly SSL or HTTPS receive a certificate id.
        List<Listener> parsedListenerList = parseListenerAndSetSSLCertificateIfNeeded(sslCertificateName,
            mappedListeners, sslCertArn);
        // Each comma list is split, trimmed and stripped of empty entries, so "us-east-1a,
        // ,us-east-1b" becomes two zones; a blank value gives an empty list that is still set on
        // the request.
        List<String> availabilityZonesList = getListFromCSV(availabilityZones);
        List<String> subnetsList = getListFromCSV(subnets);
        List<String> securityGroupList = getListFromCSV(securityGroups);
        // Empty by default so later getNullSafeValue lookups return null and every profile-driven
        // feature (cookie policy, cross zone, draining) stays off when no LoadBalancerProfile is
        // given.
        ImmutableMap<String, KeyValue> lbProfileImmutableMap = ImmutableMap.of();
        if (StringUtils.isNotBlank(loadBalancerProfile)) {
          ObjectMapper mapper = new ObjectMapper();
          // LoadBalancerProfile is a JSON object; its optional Scheme string goes into the create
          // request, and its optional AdvancedConfig array carries the key/value settings read
          // later.
          Map<String, Object> lbProfileMap = mapper.readValue(loadBalancerProfile, Map.class);
          if (lbProfileMap.containsKey("Scheme")) {
            elbScheme = (String) lbProfileMap.get("Scheme");
          }

          // AdvancedConfig is a list of maps. Writing it back to JSON and reading it as
          // List<KeyValue> converts each map into a KeyValue bean through Jackson instead of
          // copying fields by hand.
          ArrayList<Map<String,Object>> lbAdvConfigList = (ArrayList<Map<String,Object>>) lbProfileMap.get("AdvancedConfig");

          if (lbAdvConfigList != null && !lbAdvConfigList.isEmpty()) {
            StringWriter writer = new StringWriter();
            mapper.writeValue(writer, lbAdvConfigList);
            String lbAdvParamStr = writer.toString();
            List<KeyValue> lbAdvanceParams = mapper.readValue(lbAdvParamStr, new TypeReference<List<KeyValue>>() {
            });
            // Indexing by key lets later code fetch settings such as PolicyName, IsLBCookie or
            // ConnectionDrainingTimeout by name. Guava's uniqueIndex throws
            // IllegalArgumentException if two entries share a key and rejects null keys.
            lbProfileImmutableMap = Maps.uniqueIndex(lbAdvanceParams, new Function<KeyValue, String>() {
              public String apply(final KeyValue from) {
                return from.getKey();
              }
            });
          }
        }

        try {
          if (fLogger.isDebugEnabled()) {
            fLogger.debug("Creating a load balancer '" + loadBalancerName + "'");
          }

          // The Name tag always comes first and equals the load balancer name; TagUtil then
          // appends further tags derived from the same parameter map.
          List<Tag> tagsToAdd = new ArrayList<>();
          tagsToAdd.add(new Tag().withKey("Name")
              .withValue(loadBalancerName));
          TagUtil.generateELBTags(parameters, tagsToAdd);

          CreateLoadBalancerRequest createLoadBalancerRequest = new CreateLoadBalancerRequest();
          createLoadBalancerRequest.setLoadBalancerName(loadBalancerName);
          createLoadBalancerRequest.setListeners(parsedListenerList);
          createLoadBalancerRequest.setAvailabilityZones(availabilityZonesList);
          createLoadBalancerRequest.setSubnets(subnetsList);
          createLoadBalancerRequest.setSecurityGroups(securityGroupList);
          createLoadBalancerRequest.setTags(tagsToAdd);

          // Without a Scheme in the profile, the request leaves it unset and the service applies
          // its own default.
          if (StringUtils.isNotBlank(elbScheme)) {
            fLogger.info("Detected ELB Scheme as '" + elbScheme + "'");
            createLoadBalancerRequest.setScheme(elbScheme);
          }

          CreateLoadBalancerResult createLoadBalancerResult = elb.createLoadBalancer(createLoadBalancerRequest);

          // A null result returns null to the caller before any policy, health check, attribute,
          // instance or tag work is done.
          if (createLoadBalancerResult == null) {
            return null;
          }

          if (fLogger.isDebugEnabled()) {
            fLogger.debug("Load Balancer '" + loadBalancerName + "' created successfully");
          }

          //Load Balancer Cookie policy creation and association with Listener if any
          createAndAssociatePolicyWithListeners(elb, loadBalancerName, mappedListeners, lbProfileImmutableMap,
              parameters);

          // The DTO is assembled from the create result, the caller's Location and FQDN, and a
          // fresh describe call, since the create result only carries the DNS name.
          LoadBalancer loadBalancer = new LoadBalancer();
          loadBalancer.setDNSName(createLoadBalancerResult.getDNSName());
          loadBalancer.setLocation(location);
          loadBalancer.setFqdn(fqdn);
          // Describes by name and takes the first description; the listeners, policies and zones
          // reported below are what the service stored, not the request values.
          LoadBalancerDescription loadBalancerDescription = describeSpecifiedLoadBalancers(elb, loadBalancerName);
          if (loadBalancerDescription != null) {
            loadBalancer.setLoadBalancerName(loadBalancerDescription.getLoadBalancerName());
            loadBalancer.setCanonicalHostedZoneNameID(loadBalancerDescription.getCanonicalHostedZoneNameID());
            loadBalancer.setCanonicalHostedZoneName(loadBalancerDescription.getCanonicalHostedZoneName());
            loadBalancer.setNetworkId(loadBalancerDescription.getVPCId());
            loadBalancer.setAvailabilityZones(loadBalancerDescription.getAvailabilityZones());
            loadBalancer.setSubnets(loadBalancerDescription.getSubnets());
            loadBalancer.setSecurityGroups(loadBalancerDescription.getSecurityGroups());
            SourceSecurityGroup sourceSecurityGroup = new SourceSecurityGroup();
            // Only the group name of the source security group is copied here; discovery also
            // copies the owner alias.
            sourceSecurityGroup.setGroupName(loadBalancerDescription.getSourceSecurityGroup().getGroupName());
            loadBalancer.setSourceSecurityGroup(sourceSecurityGroup);
            loadBalancer.setScheme(loadBalancerDescription.getScheme());
          }

          // Listener services are rebuilt from the described listener descriptions, so they show
          // the certificate ids and any cookie policy attached just before by
          // createAndAssociatePolicyWithListeners.
          if (!loadBalancerDescription.getListenerDescriptions().isEmpty()) {
            List<LBListenerService> lbListenerServiceList = getListenerServiceList(elb, loadBalancerName,
                loadBalancerDescription.getListenerDescriptions());
            loadBalancer.setLBListenerServices(lbListenerServiceList);
          }

          // Collects the app-cookie and LB-cookie stickiness policies reported by the describe
          // call into CookieStickinessPolicy DTOs tagged with this load balancer's name.
          ArrayList<CookieStickinessPolicy> cookieStickinessPoliciesList = setLBPolicies(loadBalancerName,
              loadBalancerDescription);
          loadBalancer.setLoadBalancerPolicies(cookieStickinessPoliciesList);

          // getHealthCheckParams returns null for blank HealthCheckParameters, in which case no
          // health check call is made and the DTO carries no health monitor.
          HealthCheck healthCheck = getHealthCheckParams(healthCheckParams);
          if (healthCheck != null) {
            ConfigureHealthCheckRequest configureHealthCheckRequest = new ConfigureHealthCheckRequest()
                .withHealthCheck(healthCheck)
                .withLoadBalancerName(createLoadBalancerRequest.getLoadBalancerName());
            // The returned health check holds the values the service stored, and those fill the
            // DTO's monitor rather than the request values.
            HealthCheck configuredHealthCheck = elb.configureHealthCheck(configureHealthCheckRequest).getHealthCheck();

            LBServiceMonitor healthCheckResult = new LBServiceMonitor();
            healthCheckResult.setUnhealthyThreshold(configuredHealthCheck.getUnhealthyThreshold());
            healthCheckResult.setHealthyThreshold(configuredHealthCheck.getHealthyThreshold());
            healthCheckResult.setInterval(configuredHealthCheck.getInterval());
            healthCheckResult.setTimeout(configuredHealthCheck.getTimeout());
            healthCheckResult.setTarget(configuredHealthCheck.getTarget());
            loadBalancer.setHealthCheck(healthCheckResult);
          }

          //Connection Draining and CrossZoneLoadBalancing Attributes
          boolean crossZoneLoadBalancingEnabled = BooleanUtils.toBoolean(getNullSafeValue(lbProfileImmutableMap,
              "CrossZoneLoadBalancingEnabled"));
          // BooleanUtils.toBoolean turns null or unrecognised text into false and
          // NumberUtils.toInt turns null or non-numeric text into 0, so missing profile entries
          // disable both attributes and leave the draining timeout out of the request.
          boolean connectionDrainingEnabled = BooleanUtils.toBoolean(getNullSafeValue(lbProfileImmutableMap,
              "ConnectionDrainingEnabled"));
          int connectionDrainingTimeout = NumberUtils.toInt(getNullSafeValue(lbProfileImmutableMap,
              "ConnectionDrainingTimeout"), 0);

          // Only attributes switched on are sent; with both flags false no modify call happens and
          // the values read back below are whatever the service already holds.
          modifyELBConnectionAttributes(elb, crossZoneLoadBalancingEnabled, connectionDrainingEnabled, connectionDrainingTimeout,
              loadBalancerName);

          // The attributes are read back so the DTO shows the effective cross-zone and draining
          // settings, including the draining timeout the service reports.
          DescribeLoadBalancerAttributesResult describeLoadBalancerAttributesResult = elb.describeLoadBalancerAttributes(
              new DescribeLoadBalancerAttributesRequest().withLoadBalancerName(loadBalancerName));

          if (describeLoadBalancerAttributesResult != null) {
            loadBalancer.setCrossZoneLoadBalancing(describeLoadBalancerAttributesResult.getLoadBalancerAttributes()
                .getCrossZoneLoadBalancing().isEnabled());
            ConnectionDraining connectionDraining = new ConnectionDraining();
            connectionDraining.setTimeout(describeLoadBalancerAttributesResult.getLoadBalancerAttributes().getConnectionDraining()
                .getTimeout());
            connectionDraining.setEnabled(describeLoadBalancerAttributesResult.getLoadBalancerAttributes().getConnectionDraining()
                .isEnabled());
            loadBalancer.setConnectionDraining(connectionDraining);
          }

          // Blocks while each instance is polled toward InService, up to about 225 seconds per
          // instance. With no Instances value it returns null, and the DTO has no instances.
          List<InstanceHealth> registeredInstances = registerInstancesWithLoadBalancer(elb, loadBalancerName, location, nodes);
          loadBalancer.setInstances(registeredInstances);

          // Resolves the caller-supplied FQDN, not the AWS DNS name, to IP addresses; without an
          // FQDN no addresses are set.
          if (StringUtils.isNotBlank(loadBalancer.getFqdn())) {
            loadBalancer.setIpAddresses(IPUtil.resolveHostName(loadBalancer.getFqdn()));
          }

          List<com.draritra.cmp.connector.dto.Tag> tags = new ArrayList<>();
          // Tags are read back from the service; the first tag description belongs to the single
          // load balancer named in the request.
          DescribeTagsResult tagsResult = elb.describeTags(new DescribeTagsRequest().withLoadBalancerNames
              (loadBalancerName));
          if (tagsResult.getTagDescriptions().size() > 0) {
            tagsResult.getTagDescriptions().get(0).getTags().stream().forEach(o -> tags.add(
                new com.draritra.cmp.connector.dto.Tag(o.getKey(), o.getValue())));
          }
          loadBalancer.setTags(tags);

          return loadBalancer;
        } catch (LoadBalancerException e) {
          // Only LoadBalancerException is caught and rethrown with a prefixed message; it is
          // unchecked, since parseListenerAndSetSSLCertificateIfNeeded throws it without declaring
          // it. SDK exceptions and JSON errors propagate unchanged through the throws Exception
          // clause.
          fLogger.error("Error in load balancer creation. Error Details - " + e);
          throw new LoadBalancerException("Error in creating a load balancer: " + e.getMessage());
        }
      } else {
        throw new LoadBalancerException("Load Balancer name should not be empty");
      }
    } else {
      throw new LoadBalancerException("Could not connect to aws load balancer with the specified credentials.");
    }
  }

  /**
   * Deletes the specified load balancer. If any listener uses an SSL certificate, the port 443 listener is removed first and
   * the certificates are deleted after the load balancer.
   */
  @Override
  public LoadBalancer deleteLoadBalancer(Map<String, Object> parameters) throws LoadBalancerException, InterruptedException {
    // A blank Location counts as a failure just like a missing client, and both end in the outer
    // else with a location-related message.
    AmazonElasticLoadBalancing elb = fComputeServiceUtil.getELBConnection(parameters);
    LoadBalancer loadBalancer;
    List<String> sslCertList = null;
    String location = HeaderUtil.getSafeValue(parameters, "Location");
    loadBalancer = new LoadBalancer();

    if (elb != null && StringUtils.isNotBlank(location)) {
      String loadBalancerName = HeaderUtil.getSafeValue(parameters, "LoadBalancerName");
      if (StringUtils.isNotBlank(loadBalancerName)) {
        if (fLogger.isDebugEnabled()) {
          fLogger.debug("Deleting the load balancer '" + loadBalancerName + "'");
        }
        try {
          // Describing first collects the certificate ids of the listeners while the load balancer
          // still exists, because they are needed for the IAM cleanup after it is deleted.
          DescribeLoadBalancersRequest describeLoadBalancersRequest = new DescribeLoadBalancersRequest(ImmutableList.of
              (loadBalancerName));
          DescribeLoadBalancersResult describeLoadBalancersResult = elb.describeLoadBalancers(describeLoadBalancersRequest);
          List<LoadBalancerDescription> loadBalancerDescriptions = describeLoadBalancersResult.getLoadBalancerDescriptions();
          if (loadBalancerDescriptions != null && !loadBalancerDescriptions.isEmpty()) {
            LoadBalancerDescription loadBalancerDescription = loadBalancerDescriptions.get(0);
            List<ListenerDescription> listenerDescriptions = loadBalancerDescription.getListenerDescriptions();
            if (listenerDescriptions != null && !listenerDescriptions.isEmpty()) {
              // Maps each listener to its SSLCertificateId, or null, and keeps only non-empty
              // ones, giving one entry per listener that uses a certificate, duplicates included.
              sslCertList = FluentIterable.from(listenerDescriptions)
                  .transform(new Function<ListenerDescription, String>() {
                    @Override
                    public String apply(ListenerDescription listenerDescription) {
                      if (listenerDescription.getListener() != null && StringUtils.isNotBlank
                          (listenerDescription.getListener().getSSLCertificateId())) {
                        return listenerDescription.getListener().getSSLCertificateId();
                      }
                      return null;
                    }
                  }).filter(new Predicate<String>() {
                    @Override
                    public boolean apply(String input) {
                      return StringUtils.isNotEmpty(input);
                    }
                  }).toList();
            }
          }

          if (fLogger.isInfoEnabled()) {
            fLogger.info("Deleting Load Balancer");
          }

          // With any certificate in use, the listener on load balancer port 443 is removed first
          // and the thread then sleeps 15 seconds before the load balancer itself is deleted.
          if (sslCertList != null && !sslCertList.isEmpty()) {
            DeleteLoadBalancerListenersRequest delLoadBalancerListenersRequest = new DeleteLoadBalancerListenersRequest()
                .withLoadBalancerName(loadBalancerName).withLoadBalancerPorts(443);
            elb.deleteLoadBalancerListeners(delLoadBalancerListenersRequest);
            Thread.sleep(15000L);
          }

          DeleteLoadBalancerRequest deleteLoadBalancerRequest = new DeleteLoadBalancerRequest(loadBalancerName);
          elb.deleteLoadBalancer(deleteLoadBalancerRequest);

          if (fLogger.isInfoEnabled()) {
            fLogger.info("Deleting SSL Certs '" + sslCertList + "'");
          }

          // Each collected ARN is matched against the IAM certificate list and deleted by name; an
          // ARN with no match makes deleteServerCertificate throw after the load balancer is
          // already gone.
          if (sslCertList != null && !sslCertList.isEmpty()) {
            for (String sslCertArn : sslCertList) {
              this.deleteServerCertificate(parameters, sslCertArn);
            }
          }

          // The returned DTO carries only the name and the state terminated; every other field
          // stays unset.
          loadBalancer.setLoadBalancerName(loadBalancerName);
          loadBalancer.setState("terminated");
          return loadBalancer;
        } catch (LoadBalancerException e) {
          // The caught exception is logged, but the rethrown one carries a fixed text without the
          // original message or cause.
          fLogger.error("Error occured while deleting load balancer. Error Details - " + e);
          throw new LoadBalancerException("Error Occured while deleting the load balancer");
        }
      } else {
        throw new LoadBalancerException("Error Occured while deleting the load balancer,please check input parameters");
      }
    } else {
      if (fLogger.isDebugEnabled()) {
        fLogger.debug("Location '" + location + "' may be null or invalid");
      }
      throw new LoadBalancerException("Error occured while deleting the load balancer,please check the location value");
    }

  }

  /**
   * Describes the specified load balancers, classic and application. If no load balancers are specified, all of them are
   * described.
   */
  @Override
  public List<LoadBalancer> listLoadBalancers(Map<String, Object> metadata) throws LoadBalancerException {
    // Credentials, region, endpoint and session token are read directly because discovery uses
    // AWSRestUtil REST calls instead of the SDK client used by the other operations.
    String identity = HeaderUtil.getSafeValue(metadata, "Identity");
    String credentials = HeaderUtil.getSafeValue(metadata, "Credentials");
    String location = HeaderUtil.getSafeValue(metadata, "Location");
    String endpoint = HeaderUtil.getSafeValue(metadata, "Endpoint");
    String objectID = HeaderUtil.getSafeValue(metadata, "ObjectID");
    String sessionToken = HeaderUtil.getSafeValue(metadata, "aws_session_token");
    // Optional proxy settings; when present they are handed to AWSRestUtil before any request is
    // made.
    Map<String, String> proxyInfo = (Map<String, String>) metadata.get("mid.capi.proxyInfo");

    List<LoadBalancer> loadBalancerList = new ArrayList<>();

    List<String> lbObjectNames = new ArrayList<>();

    // ObjectID decides the scope: FilterByObjectIDs supplies names under Filter,
    // FilterByObjectNames supplies them under ObjectNames, and any other filter type leaves the
    // list empty so every load balancer is listed.
    Map<String, Object> filteredObjectList = fComputeServiceUtil.filterDiscoveryObjects(objectID);
    if ("FilterByObjectIDs".equals(filteredObjectList.get("FilterType"))) {
      lbObjectNames = (List<String>) filteredObjectList.get("Filter");
    } else if ("FilterByObjectNames".equals(filteredObjectList.get("FilterType"))) {
      lbObjectNames = (List<String>) filteredObjectList.get("ObjectNames");
    }
    String jsonResponse;

    if (fLogger.isDebugEnabled()) {
      fLogger.debug("Listing V1 Classic Load Balancers from aws");
    }

    AWSRestUtil awsRestUtil = new AWSRestUtil("elasticloadbalancing", identity, credentials, location, endpoint,
        sessionToken);
    if (proxyInfo != null) {
      awsRestUtil.setProxyInfo(proxyInfo);
    }

    // Each named load balancer is tried first as a classic one; any RuntimeException from that
    // lookup or its parsing is taken to mean it is not classic, and the application API is tried
    // next.
    if (lbObjectNames.size() > 0) {
      for (String lbName : lbObjectNames) {
        try {
          jsonResponse = awsRestUtil.listClassicLoadBalancers(lbName);
          fLogger.info("Found classic load balancers in AWS : " + jsonResponse);
          populateLoadBalancerObject(awsRestUtil, location, jsonResponse, loadBalancerList);
        } catch (RuntimeException notFound) {
          try {
            fLogger.info("The loadbalancer '{}' does not exist in V1 Classic loadbalancer. Searching in V2 Application ELB",
                lbName);
            jsonResponse = awsRestUtil.listApplicationLoadBalancers(lbName);
            fLogger.info("Found application load balancers in AWS : " + jsonResponse);
            populateAppLoadBalancerObject(awsRestUtil, location, jsonResponse, loadBalancerList);
          } catch (RuntimeException anotherV2LoadBalancer) {
            // A name found by neither API is logged and skipped, so one missing name does not stop
            // discovery of the other names.
            if (fLogger.isErrorEnabled()) {
              fLogger.error("The loadbalancer '{}' does not exist in the aws location '{}'. Skipping finding details of " +
                  "loadbalancer '{}'.", lbName, location, lbName);
            }
          }
        }
      }
    } else {
      // Without names, both full listings are fetched and appended to the same list, classic
      // entries first; here errors are not caught and end the whole discovery.
      jsonResponse = awsRestUtil.listClassicLoadBalancers(null);
      populateLoadBalancerObject(awsRestUtil, location, jsonResponse, loadBalancerList);
      jsonResponse = awsRestUtil.listApplicationLoadBalancers(null);
      populateAppLoadBalancerObject(awsRestUtil, location, jsonResponse, loadBalancerList);
    }

    if (fLogger.isDebugEnabled()) {
      fLogger.debug("Discovery Found '{}' loadbalancers. LoadBalancers Found '{}'", loadBalancerList.size(), loadBalancerList);
    }
    return loadBalancerList;
  }

  /**
   * Appends one LoadBalancer per entry of an application load balancer describe response and calls
   * AWSRestUtil once per entry to fetch its listeners. Any failure, including malformed JSON or a
   * failed listener call, is rethrown as LoadBalancerException.
   */
  private void populateAppLoadBalancerObject(AWSRestUtil awsRestUtil, String location, String jsonResponse,
                                             List<LoadBalancer> loadBalancerList) {
    try {
      JSONObject jsonResponseObject = new JSONObject(jsonResponse);
      // The count comes from org.json navigation of the fixed response shape
      // DescribeLoadBalancersResponse, DescribeLoadBalancersResult, LoadBalancers; a missing level
      // throws and ends discovery for this response.
      int currentLoadBalancerCount = jsonResponseObject.getJSONObject("DescribeLoadBalancersResponse")
          .getJSONObject("DescribeLoadBalancersResult").getJSONArray("LoadBalancers").length();
      for (int lbNumber = 0; lbNumber < currentLoadBalancerCount; lbNumber++) {
        LoadBalancer loadBalancer = new LoadBalancer();
        // Deep-scan path selecting one entry, e.g. $..LoadBalancers[2] for the third; each field
        // read through it returns a one-element array that getSafeStringFromResponse unwraps.
        String jsonPathLBDescription = "$..LoadBalancers[" + lbNumber + "]";
        String lbName = getSafeStringFromResponse(jsonResponse, jsonPathLBDescription + ".LoadBalancerName");
        String lbArn = getSafeStringFromResponse(jsonResponse, jsonPathLBDescription + ".LoadBalancerArn");
        String fqdn = getSafeStringFromResponse(jsonResponse, jsonPathLBDescription + ".DNSName");
        String canonicalZoneID = getSafeStringFromResponse(jsonResponse, jsonPathLBDescription + ".CanonicalHostedZoneId");
        String vpcId = getSafeStringFromResponse(jsonResponse, jsonPathLBDescription + ".VpcId");
        String scheme = getSafeStringFromResponse(jsonResponse, jsonPathLBDescription + ".Scheme");
        String lbType = getSafeStringFromResponse(jsonResponse, jsonPathLBDescription + ".Type");
        loadBalancer.setLoadBalancerName(lbName);
        loadBalancer.setLocation(location);
        loadBalancer.setDNSName(fqdn);
        loadBalancer.setFqdn(fqdn);
        // The DNS name doubles as FQDN and is resolved to IP addresses for every discovered load
        // balancer, so discovery also performs one name lookup per entry.
        loadBalancer.setIpAddresses(IPUtil.resolveHostName(fqdn));
        loadBalancer.setCanonicalHostedZoneNameID(canonicalZoneID);
        loadBalancer.setNetworkId(vpcId);
        String securityGroupJsonPath = jsonPathLBDescription + ".SecurityGroups";
        JSONArray securityGroupJsonArray = JsonPath.read(jsonResponse, securityGroupJsonPath);
        loadBalancer.setSecurityGroups(getCollectionFromResponse(securityGroupJsonArray));
        // Application load balancers report zones as objects, so [*].SubnetId and [*].ZoneName
        // project the subnet and zone name of every zone, in the same order.
        String subnet = jsonPathLBDescription + ".AvailabilityZones[*].SubnetId";
        JSONArray subnetArray = JsonPath.read(jsonResponse, subnet);
        loadBalancer.setSubnets(getCollectionFromResponse(subnetArray));
        String availabilityZones = jsonPathLBDescription + ".AvailabilityZones[*].ZoneName";
        JSONArray zoneArray = JsonPath.read(jsonResponse, availabilityZones);
        loadBalancer.setAvailabilityZones(getCollectionFromResponse(zoneArray));
        loadBalancer.setScheme(scheme);
        loadBalancer.setLoadBalancerType(lbType);
        loadBalancer.setLoadBalancerArn(lbArn);
        // Listeners of application load balancers are not part of the describe response and need a
        // separate call keyed by the load balancer ARN.
        String listenerResponse = awsRestUtil.listAppLBListeners(lbArn);
        String appListenerJsonPath = "$..Listeners";
        // [*] lists each listener object; the loop below reads them again with $..Listeners[i],
        // which relies on the listener response having a single Listeners array.
        JSONArray listenerGroups = JsonPath.read(listenerResponse, appListenerJsonPath + "[*]");
        List<LBListenerService> lbListenerServiceList = new ArrayList<>();
        for (int listener = 0; listener < listenerGroups.size(); listener++) {
          Map<?, ?> listenerGroup = (Map<?, ?>) listenerGroups.get(listener);
          // Empty listener entries produce no listener entry.
          if (!listenerGroup.isEmpty()) {
            LBListenerService lbListenerService = new LBListenerService();
            String port = getSafeStringFromResponse(listenerResponse, appListenerJsonPath + "[" + listener + "].Port");
            String protocol = getSafeStringFromResponse(listenerResponse, appListenerJsonPath + "[" + listener + "].Protocol");
            String listerArn = getSafeStringFromResponse(listenerResponse, appListenerJsonPath + "[" + listener + "].ListenerArn");
            // A missing Port yields an empty string and leaves the port unset rather than failing
            // the parse.
            if (StringUtils.isNotBlank(port)) {
              lbListenerService.setLoadBalancerPort(Integer.valueOf(port));
            }
            lbListenerService.setProtocol(protocol);
            lbListenerService.setListenerArn(listerArn);
            String certificateCheckPath = appListenerJsonPath + "[" + listener + "].Certificates";
            net.minidev.json.JSONArray jsonArrayAppLB = (net.minidev.json.JSONArray)JsonPath.read(listenerResponse,
                certificateCheckPath);
            // Only the first certificate ARN of a listener is recorded; a listener with two
            // certificates reports the one at index 0.
            if (jsonArrayAppLB != null && jsonArrayAppLB.size() > 0) {
              String certificateJsonPath = appListenerJsonPath + "[" + listener + "].Certificates[0].CertificateArn";
              String sslCertificateID = getSafeStringFromResponse(listenerResponse, certificateJsonPath);
              lbListenerService.setSSLCertificateId(sslCertificateID);
            }
            String pathRead = appListenerJsonPath + "[" + listener + "].SslPolicy";
            // The SSL policy name, when present, becomes the listener's single policy name;
            // without one the list stays empty.
            JSONArray elementsList = JsonPath.read(listenerResponse, pathRead);
            lbListenerService.setPolicyNames(getCollectionFromResponse(elementsList));
            lbListenerServiceList.add(lbListenerService);
          }
        }
        loadBalancer.setLBListenerServices(lbListenerServiceList);
        loadBalancerList.add(loadBalancer);
      }
    } catch (Exception e) {
      fLogger.error("Could not discover elastic load balancers from aws. Error - ", e);
      throw new LoadBalancerException("Could not discover load balancers from aws. Error Details - ", e);
    }

  }

  /**
   * Replaces the security groups of a load balancer with the comma list in SecurityGroups and
   * reports the groups the service says are now applied, each wrapped as a Firewall with only its
   * name set.
   */
  @Override
  public List<Firewall> applyFirewallsToLoadBalancer(Map<String, Object> parameters) throws LoadBalancerException {
    AmazonElasticLoadBalancing elb = fComputeServiceUtil.getELBConnection(parameters);
    List<Firewall> firewalls;
    if (elb != null) {
      String loadBalancerName = HeaderUtil.getSafeValue(parameters, "LoadBalancerName");
      String securityGroups = HeaderUtil.getSafeValue(parameters, "SecurityGroups");
      firewalls = new ArrayList<>();
      try {
        // An empty SecurityGroups value gives an empty list and the request is still sent with it.
        List<String> securityGroupList = getListFromCSV(securityGroups);
        if (fLogger.isDebugEnabled()) {
          fLogger.debug("Applying security groups to load balancers");
        }

        ApplySecurityGroupsToLoadBalancerRequest applySecurityGroupsToLoadBalancerRequest = new
            ApplySecurityGroupsToLoadBalancerRequest()
            .withLoadBalancerName(loadBalancerName)
            .withSecurityGroups(securityGroupList);
        ApplySecurityGroupsToLoadBalancerResult applySecurityGroupsToLoadBalancerResult = elb
            .applySecurityGroupsToLoadBalancer(applySecurityGroupsToLoadBalancerRequest);
        for (String securityGroup : applySecurityGroupsToLoadBalancerResult.getSecurityGroups()) {
          Firewall firewall = new Firewall();
          firewall.setFirewallName(securityGroup);
          firewalls.add(firewall);
        }
        return firewalls;
      } catch (LoadBalancerException e) {
        throw new LoadBalancerException("Error occurred while applying security groups to load balancer {}");
      }

    } else {
      throw new LoadBalancerException("Could not connect to aws load balancer with the specified credentials.");
    }
  }

  /**
   * Modifies the CrossZoneLoadBalancing and ConnectionDraining attributes of a specified load balancer.
   */
  @Override
  public Map<String, Object> modifyLoadBalancerAttributes(Map<String, Object> parameters) throws LoadBalancerException {
    AmazonElasticLoadBalancing elb = fComputeServiceUtil.getELBConnection(parameters);
    if (elb != null) {
      String loadBalancerName = HeaderUtil.getSafeValue(parameters, "LoadBalancerName");
      // Boolean.parseBoolean treats anything but a case-insensitive true, including null, as
      // false.
      boolean crossZoneLoadBalancingEnabled = Boolean.parseBoolean(HeaderUtil.getSafeValue(parameters,
          "CrossZoneLoadBalancingEnabled"));
      boolean connectionDrainingEnabled = Boolean.parseBoolean(HeaderUtil.getSafeValue(parameters,
          "ConnectionDrainingEnabled"));
      // ConnectionDrainingTimeout must be numeric text; a missing or non-numeric value throws
      // NumberFormatException before any AWS call.
      int connectionDrainingTimeout = Integer.parseInt(HeaderUtil.getSafeValue(parameters,
          "ConnectionDrainingTimeout"));

      // The returned map echoes the requested values rather than the attributes stored by the
      // service; a timeout of 0 is reported as 0 even though no timeout is sent.
      ConnectionDraining connectionDrainingResult = new ConnectionDraining();
      connectionDrainingResult.setTimeout(connectionDrainingTimeout);
      connectionDrainingResult.setEnabled(connectionDrainingEnabled);

      // No call is made when both flags are false.
      modifyELBConnectionAttributes(elb, crossZoneLoadBalancingEnabled,
          connectionDrainingEnabled, connectionDrainingTimeout, loadBalancerName);

      Map<String, Object> modifiedAttributes = new HashMap<>();
      modifiedAttributes.put("CrossZoneLoadBalancingEnabled", crossZoneLoadBalancingEnabled);
      modifiedAttributes.put("ConnectionDraining", connectionDrainingResult);
      return modifiedAttributes;
    } else {
      throw new LoadBalancerException("Could not connect to aws load balancer with the specified credentials.");
    }
  }

  /**
   * Adds new instances to the load balancer and waits for each of them to reach the InService state.
   */
  @Override
  public List<InstanceHealth> registerInstancesWithLoadBalancer(Map<String, Object> parameters) throws LoadBalancerException,
      IOException,
      InterruptedException {
    AmazonElasticLoadBalancing elb = fComputeServiceUtil.getELBConnection(parameters);
    if (elb != null) {
      String loadBalancerName = HeaderUtil.getSafeValue(parameters, "LoadBalancerName");
      String serverNodesAsJSONString = HeaderUtil.getSafeValue(parameters, "Instances");
      String location = HeaderUtil.getSafeValue(parameters, "Location");
      // Delegates to the private overload shared with createLoadBalancer, which may block for
      // minutes while instances are polled and returns null when no instances are given.
      return registerInstancesWithLoadBalancer(elb, loadBalancerName, location, serverNodesAsJSONString);
    } else {
      throw new LoadBalancerException("Could not connect to aws load balancer with the specified credentials.");
    }
  }

  /**
   * Removes instances from the load balancer and returns the health of the instances that remain registered.
   */
  @Override
  public List<InstanceHealth> deregisterInstancesFromLoadBalancer(Map<String, Object> parameters) throws LoadBalancerException,
      IOException {
    AmazonElasticLoadBalancing elb = fComputeServiceUtil.getELBConnection(parameters);
    if (elb != null) {
      String loadbalancername = HeaderUtil.getSafeValue(parameters, "LoadBalancerName");
      String instances = HeaderUtil.getSafeValue(parameters, "Instances");
      String location = HeaderUtil.getSafeValue(parameters, "Location");

      List<Instance> instanceList = new ArrayList<>();
      // Instances is a JSON array of maps; each ServerName is used as the instance id exactly as
      // given, with no location prefix stripped as registration does.
      List<Map<String, Object>> serverNodes = getListFromJSON(instances);

      if (fLogger.isInfoEnabled()) {
        fLogger.info("Deregistering Instances '" + serverNodes + "'");
      }

      if (!serverNodes.isEmpty()) {
        for (Map<String, Object> serverObj : serverNodes) {
          String instanceID = (String) serverObj.get("ServerName");
          instanceList.add(new Instance().withInstanceId(instanceID));
        }
      }

      // Nothing to deregister returns null without calling the service.
      if (instanceList.isEmpty()) {
        if (fLogger.isInfoEnabled()) {
          fLogger.info("No instances to deregister.");
        }
        return null;
      }

      elb.deregisterInstancesFromLoadBalancer(new DeregisterInstancesFromLoadBalancerRequest(loadbalancername, instanceList));

      // After deregistering, the load balancer is described to see which instances remain; if none
      // remain, null is returned, otherwise their current health with location-prefixed ids.
      LoadBalancerDescription loadBalancerDescription = describeSpecifiedLoadBalancers(elb, loadbalancername);
      if (!loadBalancerDescription.getInstances().isEmpty()) {
        return describeInstanceHealth(elb, loadBalancerDescription.getLoadBalancerName(), location,
            loadBalancerDescription.getInstances().size());
      }
      return null;
    } else {
      throw new LoadBalancerException("Could not connect to aws load balancer with the specified credentials.");
    }
  }

  /**
   * Adds one or more Availability Zones to the load balancer.
   */
  @Override
  public List<String> enableAvailabilityZonesForLoadBalancer(Map<String, Object> parameters) throws LoadBalancerException {
    AmazonElasticLoadBalancing elb = fComputeServiceUtil.getELBConnection(parameters);
    if (elb != null) {
      String availabilityZones = HeaderUtil.getSafeValue(parameters, "AvailabilityZones");
      String loadBalancerName = HeaderUtil.getSafeValue(parameters, "LoadBalancerName");
      // A blank zone list skips the call and returns null; otherwise the zones from a fresh
      // describe are returned, so they include zones that were already enabled.
      List<String> availabilityZonesList = getListFromCSV(availabilityZones);
      if (!availabilityZonesList.isEmpty()) {
        if (fLogger.isInfoEnabled()) {
          fLogger.info("Associating availability zones '" + availabilityZones + "' to loadbalancer '" + loadBalancerName + "'");
        }
        elb.enableAvailabilityZonesForLoadBalancer(new EnableAvailabilityZonesForLoadBalancerRequest()
            .withLoadBalancerName(loadBalancerName).withAvailabilityZones(availabilityZonesList));
        if (fLogger.isInfoEnabled()) {
          fLogger.info("Successfully associated availability zones '" + availabilityZones + "' to loadbalancer '" + loadBalancerName
              + "'");
        }
        LoadBalancerDescription loadBalancerDescription = describeSpecifiedLoadBalancers(elb, loadBalancerName);
        return loadBalancerDescription.getAvailabilityZones();
      } else {
        return null;
      }
    } else {
      throw new LoadBalancerException("Could not connect to aws load balancer with the specified credentials.");
    }
  }

  /**
   * Removes the specified Availability Zones from the set of Availability Zones for the specified load balancer.
   */
  @Override
  public List<String> disableAvailabilityZonesForLoadBalancer(Map<String, Object> parameters) throws LoadBalancerException {
    AmazonElasticLoadBalancing elb = fComputeServiceUtil.getELBConnection(parameters);
    if (elb != null) {
      String availabilityZones = HeaderUtil.getSafeValue(parameters, "AvailabilityZones");
      String loadBalancerName = HeaderUtil.getSafeValue(parameters, "LoadBalancerName");
      // Same flow as enabling: empty input returns null, otherwise the zones still enabled after
      // removal come from a fresh describe.
      List<String> availabilityZonesList = getListFromCSV(availabilityZones);
      if (!availabilityZonesList.isEmpty()) {
        if (fLogger.isInfoEnabled()) {
          fLogger.info("Disassociating availability zones '" + availabilityZones + "' from loadbalancer '" + loadBalancerName);
        }
        elb.disableAvailabilityZonesForLoadBalancer(new DisableAvailabilityZonesForLoadBalancerRequest()
            .withLoadBalancerName(loadBalancerName).withAvailabilityZones(availabilityZonesList));
        if (fLogger.isInfoEnabled()) {
          fLogger.info("Successfully disassociated availability zones '" + availabilityZones + "' from loadbalancer '" +
              loadBalancerName + "'");
        }

        LoadBalancerDescription loadBalancerDescription = describeSpecifiedLoadBalancers(elb, loadBalancerName);
        return loadBalancerDescription.getAvailabilityZones();
      } else {
        return null;
      }
    } else {
      throw new LoadBalancerException("Could not connect to aws load balancer with the specified credentials.");
    }
  }

  /**
   * Adds one or more subnets to the set of configured subnets of the load balancer.
   */
  @Override
  public List<String> associateLoadBalancerToSubnets(Map<String, Object> parameters) throws LoadBalancerException {
    AmazonElasticLoadBalancing elb = fComputeServiceUtil.getELBConnection(parameters);
    if (elb != null) {
      String subnets = HeaderUtil.getSafeValue(parameters, "Subnets");
      String loadBalancerName = HeaderUtil.getSafeValue(parameters, "LoadBalancerName");
      // Empty input returns null; otherwise the full subnet list of the load balancer after
      // attaching is returned, old subnets included.
      List<String> subnetsList = getListFromCSV(subnets);
      if (!subnetsList.isEmpty()) {
        if (fLogger.isInfoEnabled()) {
          fLogger.info("Associating subnets '" + subnets + "' to loadbalancer '" + loadBalancerName + "'");
        }
        elb.attachLoadBalancerToSubnets(new AttachLoadBalancerToSubnetsRequest()
            .withLoadBalancerName(loadBalancerName).withSubnets(subnetsList));
        if (fLogger.isInfoEnabled()) {
          fLogger.info("Successfully associated subnets '" + subnets + "' to loadbalancer '" +
              loadBalancerName + "'");
        }

        LoadBalancerDescription loadBalancerDescription = describeSpecifiedLoadBalancers(elb, loadBalancerName);
        return loadBalancerDescription.getSubnets();
      } else {
        return null;
      }
    } else {
      throw new LoadBalancerException("Could not connect to aws load balancer with the specified credentials.");
    }
  }

  /**
   * Removes subnets from the set of configured subnets of the load balancer.
   */
  @Override
  public List<String> disassociateSubnetsFromLoadBalancer(Map<String, Object> parameters) throws LoadBalancerException {
    AmazonElasticLoadBalancing elb = fComputeServiceUtil.getELBConnection(parameters);
    if (elb != null) {
      String subnets = HeaderUtil.getSafeValue(parameters, "Subnets");
      String loadBalancerName = HeaderUtil.getSafeValue(parameters, "LoadBalancerName");
      // Empty input returns null; otherwise the subnets still attached after detaching are
      // returned from a fresh describe.
      List<String> subnetsList = getListFromCSV(subnets);
      if (!subnetsList.isEmpty()) {
        if (fLogger.isInfoEnabled()) {
          fLogger.info("Disassociating subnets '" + subnets + "' from loadbalancer '" + loadBalancerName + "'");
        }
        elb.detachLoadBalancerFromSubnets(new DetachLoadBalancerFromSubnetsRequest()
            .withLoadBalancerName(loadBalancerName).withSubnets(subnetsList));
        if (fLogger.isInfoEnabled()) {
          fLogger.info("Successfully associated subnets '" + subnets + "' to loadbalancer '" +
              loadBalancerName);
        }

        LoadBalancerDescription loadBalancerDescription = describeSpecifiedLoadBalancers(elb, loadBalancerName);
        return loadBalancerDescription.getSubnets();
      } else {
        return null;
      }
    } else {
      throw new LoadBalancerException("Could not connect to aws load balancer with the specified credentials.");
    }
  }

  /**
   * Creates one or more listeners for the specified load balancer.
   */
  @Override
  public List<LBListenerService> createLoadBalancerListeners(Map<String, Object> parameters) throws LoadBalancerException,
      IOException {
    AmazonElasticLoadBalancing elb = fComputeServiceUtil.getELBConnection(parameters);
    if (elb != null) {
      // ListenerServices uses the same JSON shape as Listeners in createLoadBalancer; a blank
      // value makes the parser throw because the list is empty.
      String listeners = HeaderUtil.getSafeValue(parameters, "ListenerServices");
      String loadBalancerName = HeaderUtil.getSafeValue(parameters, "LoadBalancerName");
      String sslCertificateName = HeaderUtil.getSafeValue(parameters, "SecurityCertificate");
      List<Map<String, Object>> mappedListeners = getListFromJSON(listeners);

      // No certificate is uploaded here, so SSL and HTTPS listeners get the SecurityCertificate
      // value itself as certificate id and it must already be an identifier the service accepts.
      List<Listener> parsedListenerList = parseListenerAndSetSSLCertificateIfNeeded(sslCertificateName, mappedListeners, null);

      if (!parsedListenerList.isEmpty()) {
        if (fLogger.isInfoEnabled()) {
          fLogger.info("creating listeners '" + listeners + "' for loadbalancer '" + loadBalancerName + "'");
        }
        elb.createLoadBalancerListeners(new CreateLoadBalancerListenersRequest()
            .withLoadBalancerName(loadBalancerName).withListeners(parsedListenerList));
        if (fLogger.isInfoEnabled()) {
          fLogger.info("Successfully associated listeners '" + parsedListenerList + "' to loadbalancer '" + loadBalancerName + "'");
        }

        LoadBalancerDescription loadBalancerDescription = describeSpecifiedLoadBalancers(elb, loadBalancerName);
        // Returns every listener of the load balancer after creation, not just the new ones.
        return getListenerServiceList(elb, loadBalancerName, loadBalancerDescription.getListenerDescriptions());
      } else {
        return null;
      }
    } else {
      throw new LoadBalancerException("Could not connect to aws load balancer with the specified credentials.");
    }
  }

  /**
   * Deletes the listeners of the load balancer for the specified ports.
   */
  @Override
  public List<LBListenerService> deleteLoadBalancerListeners(Map<String, Object> parameters) throws LoadBalancerException {
    AmazonElasticLoadBalancing elb = fComputeServiceUtil.getELBConnection(parameters);
    if (elb != null) {
      String listeners = HeaderUtil.getSafeValue(parameters, "LBPorts");
      String loadBalancerName = HeaderUtil.getSafeValue(parameters, "LoadBalancerName");
      List<Integer> parsedListenerList = new ArrayList<>();
      // LBPorts is a comma list of ports such as "80, 443", giving [80, 443]; a non-numeric entry
      // throws NumberFormatException before any call.
      for (String object : Splitter.on(',').omitEmptyStrings().trimResults().split(listeners)) {
        parsedListenerList.add(Integer.parseInt(object));
      }
      if (!parsedListenerList.isEmpty()) {
        if (fLogger.isInfoEnabled()) {
          fLogger.info("Deleting listeners '" + listeners + "' from loadbalancer '" + loadBalancerName);
        }
        elb.deleteLoadBalancerListeners(new DeleteLoadBalancerListenersRequest()
            .withLoadBalancerName(loadBalancerName).withLoadBalancerPorts(parsedListenerList));
        if (fLogger.isInfoEnabled()) {
          fLogger.info("Successfully deleted listeners '" + parsedListenerList + "'from loadbalancer '" + loadBalancerName + "'");
        }

        LoadBalancerDescription loadBalancerDescription = describeSpecifiedLoadBalancers(elb, loadBalancerName);
        // The remaining listeners are returned, so deleting every port yields an empty list.
        return getListenerServiceList(elb, loadBalancerName, loadBalancerDescription.getListenerDescriptions());
      } else {
        return null;
      }

    } else {
      throw new LoadBalancerException("Could not connect to aws load balancer with the specified credentials.");
    }
  }

  /**
   * Sets the certificate that terminates the specified listener's SSL connections.
   */
  @Override
  public Map<String, Object> setLoadBalancerListenerSSLCertificate(Map<String, Object> parameters) throws LoadBalancerException {
    // The map starts as failure and becomes success just before the only return; an exception from
    // the service call propagates instead of returning the map.
    Map<String, Object> resultMap = new HashMap<>();
    resultMap.put("TASK_RESULT", "failure");
    AmazonElasticLoadBalancing elb = fComputeServiceUtil.getELBConnection(parameters);
    if (elb != null) {
      String sslCertificateName = HeaderUtil.getSafeValue(parameters, "SecurityCertificate");
      String loadBalancerName = HeaderUtil.getSafeValue(parameters, "LoadBalancerName");
      // LBPort must be numeric text, otherwise NumberFormatException is thrown before the request
      // is built.
      int loadBalancerPort = Integer.parseInt(HeaderUtil.getSafeValue(parameters, "LBPort"));

      if (fLogger.isInfoEnabled()) {
        fLogger.info("Adding ssl certificate with name '" + sslCertificateName + "' to loadbalancer '" + loadBalancerName + "' with " +
            "listener port '" + loadBalancerPort + "'");
      }
      // SecurityCertificate is sent as the certificate id unchanged; no IAM lookup turns a name
      // into an ARN here.
      elb.setLoadBalancerListenerSSLCertificate(new SetLoadBalancerListenerSSLCertificateRequest()
          .withLoadBalancerName(loadBalancerName)
          .withLoadBalancerPort(loadBalancerPort)
          .withSSLCertificateId(sslCertificateName));

      if (fLogger.isInfoEnabled()) {
        fLogger.info("Successfully added ssl certificate with name '" + loadBalancerPort + "' to loadbalancer '" + loadBalancerName
            + "'");
      }

      resultMap.put("TASK_RESULT", "success");
      resultMap.put("SecurityCertificate", sslCertificateName);
      resultMap.put("LoadBalancerName", loadBalancerName);
      resultMap.put("LBPort", loadBalancerPort);

      return resultMap;
    } else {
      throw new LoadBalancerException("Could not connect to aws load balancer with the specified credentials.");
    }
  }

  /**
   * Replaces the current set of policies for the specified load balancer port with the specified set of policies.
   */
  @Override
  public Map<String, Object> setLoadBalancerListenerPolicies(Map<String, Object> parameters) throws LoadBalancerException {
    Map<String, Object> resultMap = new HashMap<>();
    resultMap.put("TASK_RESULT", "failure");
    AmazonElasticLoadBalancing elb = fComputeServiceUtil.getELBConnection(parameters);
    if (elb != null) {
      String loadBalancerName = HeaderUtil.getSafeValue(parameters, "LoadBalancerName");
      String policies = HeaderUtil.getSafeValue(parameters, "Policies");
      String loadBalancerPort = HeaderUtil.getSafeValue(parameters, "LBPort");
      // An empty Policies value skips the call and returns the map still marked failure.
      List<String> policyList = getListFromCSV(policies);

      if (!policyList.isEmpty()) {
        // LBPort must be numeric text; it is parsed only when policies are present, so an empty
        // policy list never fails on a bad port.
        elb.setLoadBalancerPoliciesOfListener(new SetLoadBalancerPoliciesOfListenerRequest(loadBalancerName,
            Integer.parseInt(loadBalancerPort),
            policyList));
        if (fLogger.isInfoEnabled()) {
          fLogger.info("Successfully associated policies '" + policies + "' to loadbalancer '" + loadBalancerName + "'");
        }

        resultMap.put("TASK_RESULT", "success");
        resultMap.put("Policies", policies);
        resultMap.put("LoadBalancerName", loadBalancerName);
        resultMap.put("LBPort", loadBalancerPort);
      }
      return resultMap;
    } else {
      throw new LoadBalancerException("Could not connect to aws load balancer with the specified credentials.");
    }
  }

  /**
   * Specifies the health check settings to use when evaluating the health state of your back-end instances.
   */
  @Override
  public LBServiceMonitor configureHealthCheck(Map<String, Object> metadata) throws LoadBalancerException, IOException {
    AmazonElasticLoadBalancing elb = fComputeServiceUtil.getELBConnection(metadata);
    if (elb != null) {
      String loadBalanceName = HeaderUtil.getSafeValue(metadata, "LoadBalancerName");
      String healthCheckJSON = HeaderUtil.getSafeValue(metadata, "HealthCheckParameters");
      // HealthCheckParameters is a JSON array whose first object describes the check; blank input
      // returns null without a call, and HTTP or HTTPS without Path throws
      // IllegalArgumentException.
      HealthCheck healthCheck = getHealthCheckParams(healthCheckJSON);

      if (healthCheck != null) {
        ConfigureHealthCheckRequest configureHealthCheckRequest = new ConfigureHealthCheckRequest()
            .withHealthCheck(healthCheck)
            .withLoadBalancerName(loadBalanceName);
        ConfigureHealthCheckResult configureHealthCheckResult = elb.configureHealthCheck(configureHealthCheckRequest);

        // The monitor DTO is filled from the health check the service returns, not from the
        // request.
        LBServiceMonitor healthCheckResult = new LBServiceMonitor();
        healthCheckResult.setUnhealthyThreshold(configureHealthCheckResult.getHealthCheck().getUnhealthyThreshold());
        healthCheckResult.setHealthyThreshold(configureHealthCheckResult.getHealthCheck().getHealthyThreshold());
        healthCheckResult.setInterval(configureHealthCheckResult.getHealthCheck().getInterval());
        healthCheckResult.setTimeout(configureHealthCheckResult.getHealthCheck().getTimeout());
        healthCheckResult.setTarget(configureHealthCheckResult.getHealthCheck().getTarget());
        return healthCheckResult;
      } else {
        return null;
      }
    } else {
      throw new LoadBalancerException("Could not connect to aws load balancer with the specified credentials.");
    }
  }

  /**
   * Lists the health state of instances behind a load balancer, prefixing each instance id with
   * Location and a slash, e.g. us-east-1/i-0abc. A missing client returns null here instead of
   * throwing.
   */
  @Override
  public List<InstanceHealth> listInstanceHealth(Map<String, Object> metadata) throws LoadBalancerException, IOException {
    AmazonElasticLoadBalancing elb = fComputeServiceUtil.getELBConnection(metadata);
    if (elb != null) {
      String loadBalanceName = HeaderUtil.getSafeValue(metadata, "LoadBalancerName");

      DescribeInstanceHealthRequest describeInstanceHealthRequest = new DescribeInstanceHealthRequest();
      // A blank name leaves the request without a load balancer name, and it is sent that way.
      if (StringUtils.isNotBlank(loadBalanceName)) {
        describeInstanceHealthRequest.withLoadBalancerName(loadBalanceName);
      }
      List<InstanceHealth> instances = new ArrayList<>();
      for (InstanceState instanceState : elb.describeInstanceHealth(describeInstanceHealthRequest).getInstanceStates()) {
        InstanceHealth instance = new InstanceHealth();
        instance.setInstanceId(HeaderUtil.getSafeValue(metadata, "Location") + "/" + instanceState.getInstanceId());
        instance.setState(instanceState.getState());
        instances.add(instance);
      }
      return instances;
    }
    return null;
  }

  /**
   * Lists the policy types the service offers as KeyValue pairs holding the type name and
   * description, with no value set.
   */
  @Override
  public List<KeyValue> listLoadBalancerPolicyTypes(Map<String, Object> metadata) throws LoadBalancerException {
    AmazonElasticLoadBalancing elb = fComputeServiceUtil.getELBConnection(metadata);
    List<KeyValue> lbPolicyTypeList;
    if (elb != null) {
      if (fLogger.isInfoEnabled()) {
        fLogger.info("Listing loadbalancer policy types");
      }
      List<PolicyTypeDescription> policyTypeDescriptionList = elb.describeLoadBalancerPolicyTypes().getPolicyTypeDescriptions();
      lbPolicyTypeList = new ArrayList<>();
      for (PolicyTypeDescription policyTypeDescription : policyTypeDescriptionList) {
        KeyValue keyValue = new KeyValue();
        keyValue.setKey(policyTypeDescription.getPolicyTypeName());
        keyValue.setDescription(policyTypeDescription.getDescription());
        lbPolicyTypeList.add(keyValue);
      }
      return lbPolicyTypeList;
    } else {
      throw new LoadBalancerException("Could not connect to aws load balancer with the specified credentials.");
    }
  }

  /**
   * Creates a policy of the fixed type LBCookieStickinessPolicy with no attributes and returns a
   * DTO with state created built from the request values.
   */
  @Override
  public LoadBalancerPolicy createLoadBalancerPolicy(Map<String, Object> parameters) throws LoadBalancerException {
    AmazonElasticLoadBalancing elb = fComputeServiceUtil.getELBConnection(parameters);
    if (elb != null) {
      String policyName = HeaderUtil.getSafeValue(parameters, "PolicyName");
      String loadBalancerName = HeaderUtil.getSafeValue(parameters, "LoadBalancerName");
      if (fLogger.isInfoEnabled()) {
        fLogger.info("Creating loadbalancer policy '" + policyName + "'");
      }
      elb.createLoadBalancerPolicy(new CreateLoadBalancerPolicyRequest()
          .withLoadBalancerName(loadBalancerName).withPolicyTypeName
              ("LBCookieStickinessPolicy")
          .withPolicyName(policyName).withPolicyAttributes(new PolicyAttribute[0]));
      if (fLogger.isInfoEnabled()) {
        fLogger.info("Successfully created policy with name '" + policyName + "'for loadbalancer '" + loadBalancerName
            + "'");
      }
      LoadBalancerPolicy lbPolicy = new LoadBalancerPolicy();
      // The description is built locally from the policy name and type instead of being read back,
      // so the attribute list copied below comes from this object, not from the service.
      PolicyDescription createdPolicy = new PolicyDescription().withPolicyName(policyName)
          .withPolicyTypeName("LBCookieStickinessPolicy");
      lbPolicy.setPolicyName(createdPolicy.getPolicyName());
      lbPolicy.setLoadBalancerName(loadBalancerName);
      lbPolicy.setPolicyType(createdPolicy.getPolicyTypeName());
      List<KeyValue> policyAttributes = new ArrayList<>();
      for (PolicyAttributeDescription policyAttributeDescription : createdPolicy.getPolicyAttributeDescriptions()) {
        KeyValue keyValue = new KeyValue();
        keyValue.setValue(policyAttributeDescription.getAttributeValue());
        keyValue.setKey(policyAttributeDescription.getAttributeName());
        policyAttributes.add(keyValue);
      }
      lbPolicy.setPolicyAttributes(policyAttributes);
      lbPolicy.setState("created");
      return lbPolicy;
    } else {
      throw new LoadBalancerException("Could not connect to aws load balancer with the specified credentials.");
    }
  }

  /**
   * Deletes a named policy from a load balancer and returns a map whose only entry is TASK_RESULT,
   * which is success once the call returns.
   */
  @Override
  public Map<String, String> deleteLoadBalancerPolicy(Map<String, Object> parameters) throws LoadBalancerException {
    AmazonElasticLoadBalancing elb = fComputeServiceUtil.getELBConnection(parameters);
    Map<String, String> resultMap = new HashMap<>();
    LoadBalancerPolicy lbPolicy = new LoadBalancerPolicy();
    resultMap.put("TASK_RESULT", "failure");
    if (elb != null) {
      String policyName = HeaderUtil.getSafeValue(parameters, "PolicyName");
      String loadBalancerName = HeaderUtil.getSafeValue(parameters, "LoadBalancerName");
      if (fLogger.isInfoEnabled()) {
        fLogger.info("Deleting loadbalancer policy '" + policyName + "'");
      }
      elb.deleteLoadBalancerPolicy(new DeleteLoadBalancerPolicyRequest()
          .withLoadBalancerName(loadBalancerName).withPolicyName(policyName));
      if (fLogger.isInfoEnabled()) {
        fLogger.info("Successfully deleted policy with name '" + policyName + "' from loadbalancer '" + loadBalancerName
            + "'");
      }
      lbPolicy.setState("deleted");
      lbPolicy.setPolicyName(policyName);
      lbPolicy.setLoadBalancerName(loadBalancerName);
      resultMap.put("TASK_RESULT", "success");
      return resultMap;
    } else {
      throw new LoadBalancerException("Could not connect to aws load balancer with the specified credentials.");
    }
  }

  /**
   * Describes policies without naming a load balancer and converts each into a LoadBalancerPolicy
   * with its type, name and attribute pairs; the load balancer name is left unset.
   */
  @Override
  public List<LoadBalancerPolicy> listLoadBalancerPolicies(Map<String, Object> parameters) throws LoadBalancerException {
    AmazonElasticLoadBalancing elb = fComputeServiceUtil.getELBConnection(parameters);
    List<LoadBalancerPolicy> loadBalancerPolicies;
    if (elb != null) {
      if (fLogger.isInfoEnabled()) {
        fLogger.info("Listing loadbalancer policies");
      }
      List<PolicyDescription> policyDescriptions = elb.describeLoadBalancerPolicies().getPolicyDescriptions();
      loadBalancerPolicies = new ArrayList<>();
      for (PolicyDescription policyDescription : policyDescriptions) {
        LoadBalancerPolicy loadBalancerPolicy = new LoadBalancerPolicy();
        loadBalancerPolicy.setPolicyType(policyDescription.getPolicyTypeName());
        loadBalancerPolicy.setPolicyName(policyDescription.getPolicyName());
        List<KeyValue> policyAttributes = new ArrayList<>();
        for (PolicyAttributeDescription policyAttributeDescription : policyDescription.getPolicyAttributeDescriptions()) {
          KeyValue keyValue = new KeyValue();
          keyValue.setKey(policyAttributeDescription.getAttributeName());
          keyValue.setValue(policyAttributeDescription.getAttributeValue());
          policyAttributes.add(keyValue);
        }
        loadBalancerPolicy.setPolicyAttributes(policyAttributes);
        loadBalancerPolicies.add(loadBalancerPolicy);
      }
      return loadBalancerPolicies;
    } else {
      throw new LoadBalancerException("Could not connect to aws load balancer with the specified credentials.");
    }
  }

  /**
   * Attaches the comma-listed policies to an instance port; a missing client does nothing and
   * raises no error.
   */
  @Override
  public void setLoadBalancerPoliciesForBackendServer(Map<String, Object> metadata) throws LoadBalancerException {
    AmazonElasticLoadBalancing elb = fComputeServiceUtil.getELBConnection(metadata);
    if (elb != null) {
      // Same headers as setLoadBalancerListenerPolicies; LBPort is here the instance port.
      elb.setLoadBalancerPoliciesForBackendServer(new SetLoadBalancerPoliciesForBackendServerRequest()
          .withLoadBalancerName(HeaderUtil.getSafeValue(metadata, "LoadBalancerName"))
          .withInstancePort(Integer.parseInt(HeaderUtil.getSafeValue(metadata, "LBPort")))
          .withPolicyNames(getListFromCSV(HeaderUtil.getSafeValue(metadata, "Policies"))));
    }
  }

  /**
   * Creates a cookie stickiness policy with optional expiration through createLBCookiePolicy and
   * echoes the name and load balancer with state created; a missing client returns null.
   */
  @Override
  public LBCookieStickinessPolicy createLBCookieStickinessPolicy(Map<String, Object> parameters) throws LoadBalancerException {
    AmazonElasticLoadBalancing elb = fComputeServiceUtil.getELBConnection(parameters);
    if (elb != null) {
      String loadBalancerName = HeaderUtil.getSafeValue(parameters, "LoadBalancerName");
      String policyName = HeaderUtil.getSafeValue(parameters, "PolicyName");
      // CookieExpirationPeriod is optional; when present it must parse as a long, otherwise
      // NumberFormatException is thrown.
      String cookieExpirationPeriod = HeaderUtil.getSafeValue(parameters, "CookieExpirationPeriod");

      createLBCookiePolicy(elb, loadBalancerName, policyName, cookieExpirationPeriod);
      LBCookieStickinessPolicy policy = new LBCookieStickinessPolicy();
      policy.setLoadBalancerName(loadBalancerName);
      policy.setPolicyName(policyName);
      policy.setState("created");
      return policy;
    }
    return null;
  }

  /**
   * Deletes the named policy through the generic policy delete call and echoes it with state
   * deleted; nothing checks that it was a cookie policy.
   */
  @Override
  public LBCookieStickinessPolicy deleteLBCookieStickinessPolicy(Map<String, Object> parameters) throws LoadBalancerException {
    AmazonElasticLoadBalancing elb = fComputeServiceUtil.getELBConnection(parameters);
    LBCookieStickinessPolicy deletedPolicy;
    if (elb != null) {
      String policyName = HeaderUtil.getSafeValue(parameters, "PolicyName");
      String loadBalancerName = HeaderUtil.getSafeValue(parameters, "LoadBalancerName");

      if (fLogger.isInfoEnabled()) {
        fLogger.info("Deleting loadbalancer cookie stickieness policy '" + policyName + "'");
      }

      elb.deleteLoadBalancerPolicy(new DeleteLoadBalancerPolicyRequest(loadBalancerName, policyName));

      deletedPolicy = new LBCookieStickinessPolicy();
      deletedPolicy.setLoadBalancerName(loadBalancerName);
      deletedPolicy.setPolicyName(policyName);
      deletedPolicy.setState("deleted");
      return deletedPolicy;
    } else {
      throw new LoadBalancerException("Could not connect to aws load balancer with the specified credentials.");
    }
  }

  /**
   * Uploads a certificate to IAM from PathPrefix, PrivateKey, CertificateName, CertificateBody and
   * CertificateChain and copies the returned metadata (ARN, id, name, path, upload and expiration
   * dates) into an SSLCertificate DTO. createLoadBalancer reaches it through uploadSSLCertificate.
   */
  @Override
  public SSLCertificate uploadServerCertificate(Map<String, Object> parameters) throws LoadBalancerException {
    String pathPrefix = HeaderUtil.getSafeValue(parameters, "PathPrefix");
    String privateKey = HeaderUtil.getSafeValue(parameters, "PrivateKey");
    String certName = HeaderUtil.getSafeValue(parameters, "CertificateName");
    String certBody = HeaderUtil.getSafeValue(parameters, "CertificateBody");
    String certChain = HeaderUtil.getSafeValue(parameters, "CertificateChain");
    UploadServerCertificateResult uploadServerCertificateResult = uploadServerCertificate(parameters, pathPrefix, certName,
        certBody, certChain, privateKey);
    SSLCertificate sslCertificate = new SSLCertificate();
    sslCertificate.setArn(uploadServerCertificateResult.getServerCertificateMetadata().getArn());
    sslCertificate.setCertificateId(uploadServerCertificateResult.getServerCertificateMetadata().getServerCertificateId());
    sslCertificate.setCertificateName(uploadServerCertificateResult.getServerCertificateMetadata().getServerCertificateName());
    sslCertificate.setPath(uploadServerCertificateResult.getServerCertificateMetadata().getPath());
    sslCertificate.setUploadDate(uploadServerCertificateResult.getServerCertificateMetadata().getUploadDate());
    sslCertificate.setExpirationDate(uploadServerCertificateResult.getServerCertificateMetadata().getExpiration());
    return sslCertificate;
  }

  /**
   * Builds the IAM upload request with a fresh IAM client from the metadata; private key and body
   * are trimmed before sending.
   */
  private UploadServerCertificateResult uploadServerCertificate(Map<String, Object> metadata, String pathPrefix, String certName,
                                                                String certBody,
                                                                String certChain,
                                                                String privateKey) {
    AmazonIdentityManagement client = fComputeServiceUtil.getAmazonIdentityManagementClient(metadata);
    UploadServerCertificateRequest serverCertificateRequest = new UploadServerCertificateRequest().withServerCertificateName
        (certName).withPrivateKey(privateKey.trim()).withCertificateBody(certBody.trim());

    // A chain is optional and is only set when non-blank, trimmed like the body.
    if (org.apache.commons.lang.StringUtils.isNotBlank(certChain)) {
      serverCertificateRequest.setCertificateChain(certChain.trim());
    }

    // Without PathPrefix the certificate is stored under the root path /.
    if (org.apache.commons.lang.StringUtils.isNotBlank(pathPrefix)) {
      serverCertificateRequest.setPath(pathPrefix);
    } else {
      serverCertificateRequest.setPath("/");
    }
    return client.uploadServerCertificate(serverCertificateRequest);
  }

  /**
   * Reads a profile setting by key and returns the KeyValue's value, or null when the key is
   * absent, so callers can pass it straight to BooleanUtils, NumberUtils or isNotBlank checks.
   */
  private String getNullSafeValue(ImmutableMap<String, KeyValue> lbProfileImmutableMap, String key) {
    return (lbProfileImmutableMap.containsKey(key)
        && lbProfileImmutableMap.get(key) != null) ? lbProfileImmutableMap.get(key).getValue()
        : null;
  }

  /**
   * Converts SDK listener descriptions to LBListenerService DTOs holding protocols, ports,
   * certificate id and policy names, in the service's order.
   */
  private List<LBListenerService> getListenerServiceList(AmazonElasticLoadBalancing elb, String loadBalancerName,
                                                         List<ListenerDescription> listenerDescriptions) {
    List<LBListenerService> lbListenerServiceList = new ArrayList<>();
    for (ListenerDescription listenerDescription : listenerDescriptions) {
      Listener listener = listenerDescription.getListener();
      LBListenerService lbListenerService = new LBListenerService();
      lbListenerService.setProtocol(listener.getProtocol());
      lbListenerService.setLoadBalancerPort(listener.getLoadBalancerPort());
      lbListenerService.setInstanceProtocol(listener.getInstanceProtocol());
      lbListenerService.setInstancePort(listener.getInstancePort());
      lbListenerService.setSSLCertificateId(listener.getSSLCertificateId());
      if (listenerDescription.getPolicyNames() != null) {
        lbListenerService.setPolicyNames(listenerDescription.getPolicyNames());
      }
      lbListenerService.setPolicyNames(listenerDescription.getPolicyNames());
      lbListenerServiceList.add(lbListenerService);
    }
    return lbListenerServiceList;
  }

  /**
   * Creates at most one stickiness policy from the profile and attaches it to the port of every
   * requested listener. IsLBCookie equal to true wins over IsAppCookie; an app cookie policy also
   * needs CookieName. An empty profile or blank PolicyName does nothing.
   */
  private void createAndAssociatePolicyWithListeners(AmazonElasticLoadBalancing elb,
                                                     String loadBalancerName,
                                                     List<Map<String, Object>> mappedListeners,
                                                     ImmutableMap<String, KeyValue> lbProfileImmutableMap,
                                                     Map<String, Object>
                                                         parameters) throws LoadBalancerException {
    if (!lbProfileImmutableMap.isEmpty()) {
      if (fLogger.isDebugEnabled()) {
        fLogger.debug("Parsing Cookie policy values from Load Balancer Template");
      }
      String isLBCookie = getNullSafeValue(lbProfileImmutableMap, "IsLBCookie");
      String isAppCookie = getNullSafeValue(lbProfileImmutableMap, "IsAppCookie");
      String cookieExpirationPeriod = getNullSafeValue(lbProfileImmutableMap, "CookieExpirationPeriod");
      String cookieName = getNullSafeValue(lbProfileImmutableMap, "CookieName");
      String policyName = getNullSafeValue(lbProfileImmutableMap, "PolicyName");
      // The single-element name list is reused for every listener, so each listener ends up with
      // exactly this one policy.
      if (StringUtils.isNotBlank(policyName)) {
        List<String> policyNames = new ArrayList<>(1);
        policyNames.add(policyName);
        // Keeps the policy from being created once per listener; the first listener creates it and
        // later listeners only attach it.
        boolean policyCreated = false;

        for (Map<String, Object> mappedListener : mappedListeners) {
          // Compared with equals, so only lower-case true enables the branch; TRUE or yes do not.
          if (StringUtils.isNotBlank(isLBCookie) && "true".equals(isLBCookie)) {
            try {
              if (fLogger.isDebugEnabled()) {
                fLogger.debug("Creating load balancer cookie policy '" + policyName + "'");
              }
              if (!policyCreated) {
                createLBCookiePolicy(elb, loadBalancerName, policyName, cookieExpirationPeriod);
                policyCreated = true;
              }
            } catch (LoadBalancerException ex) {
              fLogger.error("Error in creating load balancer cookie policy. Error Details - " + ex);
              throw new LoadBalancerException("Error in creating a load balancer policy");
            }
            try {
              if (fLogger.isDebugEnabled()) {
                fLogger.debug("Associate load balancer cookie policy '" + policyName + "' with Listener");
              }
              // ListenerPort goes through String.valueOf, so both numeric and string JSON values
              // work here: 80 and "80" both give port 80.
              elb.setLoadBalancerPoliciesOfListener(new SetLoadBalancerPoliciesOfListenerRequest(loadBalancerName,
                  Integer.parseInt(String.valueOf(mappedListener.get("ListenerPort"))), policyNames));
            } catch (LoadBalancerException ex) {
              fLogger.error("Error in associating load balancer cookie policy '" + policyName + "' with Listener. Error Details - " + ex);
              throw new LoadBalancerException("Error in associating load balancer cookie policy with Listener");
            }
          } else if (StringUtils.isNotBlank(isAppCookie) && "true".equals(isAppCookie) && StringUtils.isNotBlank
              (cookieName)) {
            // Reached only when the LB cookie flag is not true; CookieName must be non-blank, or
            // no policy is created or attached for this listener.
            try {
              if (fLogger.isDebugEnabled()) {
                fLogger.debug("Creating application cookie policy '" + policyName + "'");
              }
              if (!policyCreated) {
                createAppCookiePolicy(elb, loadBalancerName, policyName, cookieName);
                policyCreated = true;
              }
            } catch (LoadBalancerException ex) {
              fLogger.error("Error in creating application cookie policy. Error Details - " + ex);
              throw new LoadBalancerException("Error in creating application cookie policy");
            }
            try {
              if (fLogger.isDebugEnabled()) {
                fLogger.debug("Associate application cookie policy '" + policyName + "' with Listener");
              }
              elb.setLoadBalancerPoliciesOfListener(new SetLoadBalancerPoliciesOfListenerRequest(loadBalancerName,
                  Integer.parseInt(String.valueOf(mappedListener.get("ListenerPort"))), policyNames));
            } catch (LoadBalancerException ex) {
              fLogger.error("Error in associating application cookie policy with Listener. Error Details - " + ex);
              throw new LoadBalancerException("Error in associating application cookie policy with Listener");
            }
          }
        }
      }
    }
  }

  /**
   * Turns the described policies into CookieStickinessPolicy DTOs, app-cookie entries first and
   * LB-cookie entries after, each tagged with the given load balancer name.
   */
  private ArrayList<CookieStickinessPolicy> setLBPolicies(String loadBalancerName, LoadBalancerDescription
      loadBalancerDescription) {
    ArrayList<CookieStickinessPolicy> cookieStickinessPoliciesList = new ArrayList<>();
    if (loadBalancerDescription.getPolicies() != null) {
      if (fLogger.isDebugEnabled()) {
        fLogger.debug("Setting policies details in load balancer '" + loadBalancerDescription.getPolicies() +
            "'");
      }
      Policies lbPolicies = loadBalancerDescription.getPolicies();
      if (!lbPolicies.getAppCookieStickinessPolicies().isEmpty()) {
        if (fLogger.isDebugEnabled()) {
          fLogger.debug("Setting application cookie stickiness policies in load balancer - {}" + lbPolicies
              .getAppCookieStickinessPolicies());
        }

        for (AppCookieStickinessPolicy appCookieStickinessPolicy : lbPolicies.getAppCookieStickinessPolicies()) {
          cookieStickinessPoliciesList.add(new CookieStickinessPolicy(appCookieStickinessPolicy.getPolicyName(),
              appCookieStickinessPolicy.getCookieName(), loadBalancerName));
        }
      }

      if (!lbPolicies.getLBCookieStickinessPolicies().isEmpty()) {
        if (fLogger.isDebugEnabled()) {
          fLogger.debug("Setting loadbalancer cookie stickiness policies in load balancer '" + lbPolicies
              .getLBCookieStickinessPolicies() + "'");
        }

        for (com.amazonaws.services.elasticloadbalancing.model.LBCookieStickinessPolicy lbCookieStickinessPolicy : lbPolicies
            .getLBCookieStickinessPolicies()) {
          // An LB cookie policy with an expiration period uses the constructor taking the period;
          // without one it becomes a policy flagged as LB cookie with no period, i.e. a
          // session-length cookie.
          if (lbCookieStickinessPolicy.getCookieExpirationPeriod() != null) {
            cookieStickinessPoliciesList.add(new CookieStickinessPolicy(lbCookieStickinessPolicy.getPolicyName(),
                lbCookieStickinessPolicy.getCookieExpirationPeriod().intValue(), loadBalancerName));
          } else {
            CookieStickinessPolicy sessionCookiePolicy = new CookieStickinessPolicy();
            sessionCookiePolicy.setPolicyName(lbCookieStickinessPolicy.getPolicyName());
            sessionCookiePolicy.setLoadBalancerName(loadBalancerName);
            sessionCookiePolicy.setLBCookie(true);
            cookieStickinessPoliciesList.add(sessionCookiePolicy);
          }
        }
      }
    }
    return cookieStickinessPoliciesList;
  }

  /**
   * Creates an application cookie stickiness policy that ties stickiness to the named cookie.
   */
  private CreateAppCookieStickinessPolicyResult createAppCookiePolicy(AmazonElasticLoadBalancing elb,
                                                                      String loadBalancerName,
                                                                      String policyName,
                                                                      String cookieName) {
    return elb.createAppCookieStickinessPolicy(new CreateAppCookieStickinessPolicyRequest(loadBalancerName, policyName, cookieName));
  }

  /**
   * Creates an LB cookie stickiness policy; a blank expiration period leaves it unset, and a
   * non-numeric one throws NumberFormatException before the request.
   */
  private CreateLBCookieStickinessPolicyResult createLBCookiePolicy(AmazonElasticLoadBalancing elb,
                                                                    String loadBalancerName,
                                                                    String policyName,
                                                                    String cookieExpirationPeriod) {
    CreateLBCookieStickinessPolicyResult createLBCookieStickinessPolicyResult;
    CreateLBCookieStickinessPolicyRequest createLBCookieStickinessPolicyRequest = new CreateLBCookieStickinessPolicyRequest
        (loadBalancerName, policyName);

    if (StringUtils.isNotBlank(cookieExpirationPeriod)) {
      createLBCookieStickinessPolicyRequest = createLBCookieStickinessPolicyRequest.withCookieExpirationPeriod(Long.parseLong
          (cookieExpirationPeriod));
    }

    createLBCookieStickinessPolicyResult =
        elb.createLBCookieStickinessPolicy(createLBCookieStickinessPolicyRequest);
    return createLBCookieStickinessPolicyResult;
  }

  /**
   * Polls the health of one instance until it reports desiredState or 15 polls have run, and
   * returns its health with a location-prefixed id. Each poll sleeps 15 seconds first, so a state
   * never reached costs about 225 seconds and yields OutOfService.
   */
  private InstanceHealth blockUntilInstanceRegistered(AmazonElasticLoadBalancing elb,
                                                      String loadBalancerName,
                                                      Instance registeredInstance,
                                                      String desiredState,
                                                      String location) throws LoadBalancerException, InterruptedException {
    DescribeInstanceHealthRequest describeInstanceHealthRequest;
    DescribeInstanceHealthResult instanceHealthResult;
    int retries = 0;
    InstanceHealth registeredInstanceHealth = new InstanceHealth();
    // The id is prefixed before any check: location us-east-1 and instance i-0abc give
    // us-east-1/i-0abc.
    registeredInstanceHealth.setInstanceId(location + "/" + registeredInstance.getInstanceId());
    if (StringUtils.isNotBlank(loadBalancerName) && registeredInstance != null) {
      try {
        // Poll every 15 seconds, up to 15 times, until the instance reaches the desired state
        do {
          Thread.sleep(15000L);
          describeInstanceHealthRequest = new DescribeInstanceHealthRequest()
              .withLoadBalancerName(loadBalancerName).withInstances(registeredInstance);
          instanceHealthResult = elb.describeInstanceHealth(describeInstanceHealthRequest);

          // Only the first instance state is read, which matches the single instance named in the
          // request.
          if (instanceHealthResult.getInstanceStates().get(0).getState().equals(desiredState)) {
            registeredInstanceHealth.setState(instanceHealthResult.getInstanceStates().get(0).getState());
            break;
          }
          // Counted after each miss: when desiredState first shows on poll 3, retries is 2 at the
          // break; after 15 misses the loop condition ends it.
          retries++;
        } while (!instanceHealthResult.getInstanceStates().get(0).getState().equals(desiredState) && retries < 15);
      } catch (LoadBalancerException e) {
        throw new LoadBalancerException("Error occurred while populating instance health state", e);
      }
    }
    // A blank state means no poll matched, or no poll ran because the name was blank, so the
    // instance is reported as OutOfService.
    if (StringUtils.isBlank(registeredInstanceHealth.getState())) {
      registeredInstanceHealth.setState(com.draritra.cmp.connector.dto.InstanceState.OutOfService.toString());
    }
    return registeredInstanceHealth;
  }

  /**
   * IAM deletion is by name, so the ARN is mapped back to a name by scanning the certificate list
   * for the first exact ARN match; no match throws LoadBalancerException.
   */
  private void deleteServerCertificate(Map<String, Object> metadata, String sslCertArn) {
    AmazonIdentityManagement client = fComputeServiceUtil.getAmazonIdentityManagementClient(metadata);
    ListServerCertificatesResult listServerCertificatesResult = client.listServerCertificates();
    Optional<ServerCertificateMetadata> serverCertificateMetadataOptional = FluentIterable.from(listServerCertificatesResult
        .getServerCertificateMetadataList()).firstMatch(new Predicate<ServerCertificateMetadata>() {
      @Override
      public boolean apply(ServerCertificateMetadata input) {
        return input.getArn().equals(sslCertArn);
      }
    });

    if (serverCertificateMetadataOptional.isPresent()) {
      DeleteServerCertificateRequest delRequest = new DeleteServerCertificateRequest().withServerCertificateName
          (serverCertificateMetadataOptional.get().getServerCertificateName());
      client.deleteServerCertificate(delRequest);
    } else {
      fLogger.error("Could not find Server Certificate with ARN '" + sslCertArn + "'");
      throw new LoadBalancerException("Could not find Server Certificate with ARN");
    }
  }

  /**
   * Reports every instance registered with the load balancer with its state and location-prefixed
   * id; instanceSize only sets the initial list capacity.
   */
  private List<InstanceHealth> describeInstanceHealth(AmazonElasticLoadBalancing elb, String loadBalancerName, String location,
      int
      instanceSize) {
    DescribeInstanceHealthRequest describeInstanceHealthRequest = new DescribeInstanceHealthRequest()
        .withLoadBalancerName(loadBalancerName);
    DescribeInstanceHealthResult instanceHealthResult = elb.describeInstanceHealth(describeInstanceHealthRequest);

    List<InstanceState> registeredInstances = instanceHealthResult.getInstanceStates();
    List<InstanceHealth> regInstances = new ArrayList<>(instanceSize);
    for (InstanceState registeredInstance : registeredInstances) {
      InstanceHealth instance = new InstanceHealth();
      instance.setInstanceId(location + "/" + registeredInstance.getInstanceId());
      instance.setState(registeredInstance.getState());
      regInstances.add(instance);
    }

    return regInstances;
  }

  /**
   * Sends only the attributes that are switched on and returns null when nothing is sent. Example:
   * cross zone false, draining true, timeout 0 sends draining enabled with no timeout and no
   * cross-zone setting; a false flag never produces a disable request.
   */
  private ModifyLoadBalancerAttributesResult modifyELBConnectionAttributes(AmazonElasticLoadBalancing elb,
                                                                           boolean crossZoneLoadBalancingEnabled,
                                                                           boolean connectionDrainingEnabled,
                                                                           int connectionDrainingTimeout,
                                                                           String loadBalancerName) {
    ModifyLoadBalancerAttributesResult modifyLoadBalancerAttributesResult = null;
    if (fLogger.isDebugEnabled()) {
      fLogger.debug("Reading LB Modification Attributes : Cross zone LoadBalancing '" + crossZoneLoadBalancingEnabled + "', " +
          "ConnectionDraining: '" +
          connectionDrainingEnabled +
          "', ConnectionDrainingTimeout: '" + connectionDrainingTimeout + "'");
    }
    LoadBalancerAttributes loadBalancerAttributes = new LoadBalancerAttributes();
    boolean modifyAttribsRequired = false;

    if (crossZoneLoadBalancingEnabled) {
      modifyAttribsRequired = true;
      loadBalancerAttributes = loadBalancerAttributes.withCrossZoneLoadBalancing(new CrossZoneLoadBalancing()
          .withEnabled(crossZoneLoadBalancingEnabled));
    }

    if (connectionDrainingEnabled) {
      modifyAttribsRequired = true;
      com.amazonaws.services.elasticloadbalancing.model.ConnectionDraining connectionDraining =
          new com.amazonaws.services.elasticloadbalancing.model.ConnectionDraining()
              .withEnabled(connectionDrainingEnabled);
      // A timeout of 0 or less is left out of the request.
      if (connectionDrainingTimeout > 0) {
        connectionDraining = connectionDraining.withTimeout(connectionDrainingTimeout);
      }
      loadBalancerAttributes = loadBalancerAttributes.withConnectionDraining(connectionDraining);
    }

    if (modifyAttribsRequired) {
      if (fLogger.isInfoEnabled()) {
        fLogger.info("Applying Loadbalancer Modification Attributes.");
      }
      ModifyLoadBalancerAttributesRequest modifyLoadBalancerAttributesRequest = new ModifyLoadBalancerAttributesRequest()
          .withLoadBalancerAttributes(loadBalancerAttributes)
          .withLoadBalancerName(loadBalancerName);
      modifyLoadBalancerAttributesResult = elb.modifyLoadBalancerAttributes(modifyLoadBalancerAttributesRequest);
    }
    return modifyLoadBalancerAttributesResult;
  }

  /**
   * Describes exactly one load balancer by name and returns the first description of the result,
   * which every caller uses directly.
   */
  private LoadBalancerDescription describeSpecifiedLoadBalancers(AmazonElasticLoadBalancing elb, String loadBalancerName) {
    List<String> loadBalancerNames = new ArrayList<>(1);
    loadBalancerNames.add(loadBalancerName);
    DescribeLoadBalancersResult resultSet = elb.describeLoadBalancers(new DescribeLoadBalancersRequest(loadBalancerNames));
    return resultSet.getLoadBalancerDescriptions().get(0);
  }

  /**
   * Shared by createLoadBalancer and the public register operation: parses Instances, strips any
   * location prefix from each ServerName, registers all of them in one call, then waits on each
   * registered instance in turn. Empty input or a null result returns null, and a
   * LoadBalancerException during registration or polling is logged and also returns null.
   */
  private List<InstanceHealth> registerInstancesWithLoadBalancer(AmazonElasticLoadBalancing elb, String loadBalancerName, String
      location, String serverNodesAsJSONString) throws InterruptedException, IOException {
    try {
      RegisterInstancesWithLoadBalancerResult registerInstancesWithLoadBalancerResult;
      List<Map<String, Object>> serverNodes = getListFromJSON(serverNodesAsJSONString);
      if (fLogger.isInfoEnabled()) {
        fLogger.info("Registering Instances '" + serverNodes + "' with loadbalancer '" + loadBalancerName + "'");
      }
      List<Instance> instanceList = new ArrayList<>();
      if (!serverNodes.isEmpty()) {
        for (Map<String, Object> serverObj : serverNodes) {
          String instanceID = (String) serverObj.get("ServerName");
          // Keeps the text after the first slash: us-east-1/i-0abc becomes i-0abc, and an id
          // without a slash stays whole because indexOf returns -1.
          instanceList.add(new Instance().withInstanceId(instanceID.substring(instanceID.indexOf("/") + 1)));
        }
      } else {
        return null;
      }

      registerInstancesWithLoadBalancerResult = elb.registerInstancesWithLoadBalancer(new
          RegisterInstancesWithLoadBalancerRequest
          (loadBalancerName, instanceList));

      if (registerInstancesWithLoadBalancerResult == null) {
        return null;
      }
      List<InstanceHealth> registeredInstancesList = new ArrayList<>(registerInstancesWithLoadBalancerResult.getInstances().size());
      List<Instance> registeredInstances = registerInstancesWithLoadBalancerResult.getInstances();
      // Instances are polled one after another, so the total wait grows with their count; three
      // instances that never become InService block for about 11 minutes.
      for (Instance registeredInstance : registeredInstances) {
        InstanceHealth registeredInstanceHealth = blockUntilInstanceRegistered(elb, loadBalancerName, registeredInstance,
            com.draritra.cmp.connector.dto.InstanceState.InService.toString(), location);
        registeredInstancesList.add(registeredInstanceHealth);
      }
      return registeredInstancesList;
    } catch (LoadBalancerException e) {
      fLogger.error("Failed to register instances with Load Balancer. Error Details - " + e);
      return null;
    }
  }

  /**
   * Builds an SDK HealthCheck from the first object of a JSON array with Protocol, Port, optional
   * Path and four numeric settings; blank input or an empty array returns null.
   */
  private HealthCheck getHealthCheckParams(String healthCheckJSON) throws IOException {
    HealthCheck healthCheck = null;
    if (StringUtils.isNotBlank(healthCheckJSON)) {
      ObjectMapper mapper = new ObjectMapper();

      List<Map<String, String>> healthCheckList = mapper.readValue(healthCheckJSON, new TypeReference<List<Map<String, Object>>>() {
      });

      if (!healthCheckList.isEmpty()) {
        if (fLogger.isDebugEnabled()) {
          fLogger.debug("Adding Health Checks to Load Balancer '" + healthCheckList + "'");
        }
        Map<String, String> healthMap = healthCheckList.get(0);
        String protocol = healthMap.get("Protocol");
        String port = healthMap.get("Port");
        String path = null;

        if (healthMap.containsKey("Path")) {
          path = healthMap.get("Path");
        }

        // Target format: HTTP with port 80 and path /health gives HTTP:80/health; TCP with port 22
        // gives TCP:22 and ignores any Path. HTTP or HTTPS without a path throws
        // IllegalArgumentException.
        if ("HTTPS".equals(protocol) || "HTTP".equals(protocol)) {
          if (StringUtils.isBlank(path)) {
            throw new IllegalArgumentException("Path is required for ELB Healthcheck when protocol is either HTTP or HTTPs");
          } else {
            healthCheck = new HealthCheck().withTarget(protocol + ":" + port + path);
          }
        } else {
          healthCheck = new HealthCheck().withTarget(protocol + ":" + port);
        }
        // HealthyThreshold, Interval, Timeout and UnhealthyThreshold must all be present as
        // numeric text, otherwise Integer.parseInt throws.
        healthCheck = healthCheck.withHealthyThreshold(Integer.parseInt(healthMap.get("HealthyThreshold")))
            .withInterval(Integer.parseInt(healthMap.get("Interval")))
            .withTimeout(Integer.parseInt(healthMap.get("Timeout")))
            .withUnhealthyThreshold(Integer.parseInt(healthMap.get("UnhealthyThreshold")));
      }
    }
    return healthCheck;
  }

  /**
   * Splits a comma list into trimmed, non-empty entries, e.g. "sg-1, ,sg-2 " gives [sg-1, sg-2];
   * blank input gives an empty mutable list.
   */
  private List<String> getListFromCSV(String csv) {
    List<String> parsedList = new ArrayList<>();
    if (StringUtils.isNotBlank(csv)) {
      if (fLogger.isDebugEnabled()) {
        fLogger.debug("Splitting object given in the order form '" + csv + "'");
      }
      for (String object : Splitter.on(',').omitEmptyStrings().trimResults().split(csv)) {
        parsedList.add(object);
      }
    }
    return parsedList;
  }

  /**
   * Turns listener maps into SDK Listener objects and attaches a certificate to SSL and HTTPS
   * listeners, preferring createdSSLCert over sslCert. An empty list throws LoadBalancerException;
   * ListenerPort and ServerPort are cast to String, so they must be JSON strings such as "443".
   */
  private List<Listener> parseListenerAndSetSSLCertificateIfNeeded(String sslCert, List<Map<String, Object>> mappedListeners,
                                                                   String createdSSLCert) {
    List<Listener> parsedListenerList = new ArrayList<>();
    Listener listener;
    if (mappedListeners.isEmpty()) {
      throw new LoadBalancerException("Listeners should not be empty");
    }
    if (fLogger.isDebugEnabled()) {
      fLogger.debug("Parsing listener configs '" + mappedListeners + "'");
    }
    if (!mappedListeners.isEmpty()) {
      for (Map<String, Object> mappedListener : mappedListeners) {
        listener = new Listener()
            .withProtocol(((String) mappedListener.get("ListenerProtocol")))
            .withLoadBalancerPort(Integer.parseInt((String)
                mappedListener.get("ListenerPort")))
            .withInstanceProtocol(((String) mappedListener.get("ServerProtocol")))
            .withInstancePort(Integer.parseInt((String) mappedListener.get("ServerPort")));
        // The comparison is exact, so lower-case https gets no certificate, and listeners with
        // neither certificate value are built without one.
        if ("SSL".equals(mappedListener.get("ListenerProtocol")) || "HTTPS".equals(mappedListener.get("ListenerProtocol"))) {
          if (StringUtils.isNotBlank(createdSSLCert)) {
            listener.withSSLCertificateId(createdSSLCert);
          } else if (StringUtils.isNotBlank(sslCert)) {
            listener.withSSLCertificateId(sslCert);
          }
        }
        parsedListenerList.add(listener);
      }
      if (fLogger.isDebugEnabled()) {
        fLogger.debug("Parsed listener list to create loadbalancer is '" + parsedListenerList + "'");
      }
    }
    return parsedListenerList;
  }

  /**
   * Uploads the certificate described by the parameters, waits until IAM lists its ARN, and
   * returns that ARN. The wait starts with a sleep of the MID property in minutes, 1 by default,
   * then polls the certificate list, sleeping that same number as seconds between polls.
   */
  private String uploadSSLCertificate(Map<String, Object> parameters) throws InterruptedException {
    SSLCertificate sslCert;
    AmazonIdentityManagement client = fComputeServiceUtil.getAmazonIdentityManagementClient(parameters);
    sslCert = uploadServerCertificate(parameters);
    String sslCertArn = sslCert.getArn();
    if (fLogger.isInfoEnabled()) {
      fLogger.info("SSL Cert Uploaded at '" + sslCert.getUploadDate() + "'");
    }
    // The property is read as text and parsed with Long.parseLong, so a non-numeric setting throws
    // NumberFormatException before the first sleep.
    String timeToWait = ComputeServiceUtil.getMIDProperty("mid.cmp.aws_elb.wait_for_certificate_upload_in_minutes", "1");

    Thread.sleep(TimeUnit.MINUTES.toMillis(Long.parseLong(timeToWait)));

    if (StringUtils.isNotBlank(sslCertArn)) {
      // Wait until the uploaded certificate shows up in the server certificate list
      boolean certificateExists = false;
      // The loop ends only when an ARN matches case-insensitively, and it sleeps once more after
      // the match before returning.
      do {
        ListServerCertificatesResult listServerCertificatesResult = client.listServerCertificates();
        for (ServerCertificateMetadata serverCertificateMetadata : listServerCertificatesResult.getServerCertificateMetadataList
            ()) {
          if (StringUtils.equalsIgnoreCase(sslCertArn, serverCertificateMetadata.getArn())) {
            certificateExists = true;
            break;
          }
        }
        Thread.sleep(TimeUnit.SECONDS.toMillis(Long.parseLong(timeToWait)));
      } while (!certificateExists);

      return sslCertArn;
    }

    // Reached with a blank ARN, which is returned after the first sleep but without polling.
    return sslCertArn;
  }

  /**
   * Parses a JSON array of objects into maps, e.g. [{"ServerName":"us-east-1/i-0abc"}]; blank
   * input gives an empty list, and invalid JSON throws IOException from Jackson.
   */
  private List<Map<String, Object>> getListFromJSON(String json) throws IOException {
    List<Map<String, Object>> parsedList = new ArrayList<>();
    if (StringUtils.isNotBlank(json)) {
      ObjectMapper mapper = new ObjectMapper();
      parsedList = mapper.readValue(json, new TypeReference<List<Map<String, Object>>>() {
      });
    }
    return parsedList;
  }

  /**
   * Reads one value by JsonPath. Deep-scan paths starting with $.. return a JSONArray of matches,
   * so the first match is taken as text, and an empty array or a null first entry becomes an empty
   * string; a non-array result is cast to String.
   */
  private String getSafeStringFromResponse(String response, String jsonPathFieldName) {
    String jsonFieldValue;
    Object readValue = JsonPath.read(response, jsonPathFieldName);
    if (readValue instanceof JSONArray) {
      JSONArray jsonArray = (JSONArray) readValue;
      if (jsonArray.size() > 0 && jsonArray.get(0) != null) {
        jsonFieldValue = jsonArray.get(0).toString();
      } else {
        jsonFieldValue = "";
      }
    } else {
      jsonFieldValue = (String) readValue;
    }
    return jsonFieldValue;
  }

  /**
   * Gives an empty list when the array is empty or starts with null. Otherwise every element's
   * text is added. A deep-scan path such as $..LoadBalancerDescriptions[0].Subnets wraps the list
   * it finds in one more array; then the elements of that list are taken.
   */
  private List<String> getCollectionFromResponse(JSONArray jsonArray) {
    if (jsonArray.size() == 1 && jsonArray.get(0) instanceof JSONArray) {
      jsonArray = (JSONArray) jsonArray.get(0);
    }
    List<String> securityGroupsList = new ArrayList<>();
    if (jsonArray.size() > 0 && jsonArray.get(0) != null) {
      for (int arrayCount = 0; arrayCount < jsonArray.size(); arrayCount++) {
        securityGroupsList.add(jsonArray.get(arrayCount).toString());
      }
    }
    return securityGroupsList;
  }

  /**
   * Appends one LoadBalancer per entry of a classic describe response, filling listeners, health
   * check, attributes, stickiness policies and instance ids, with one extra attribute call per
   * load balancer. Any exception, including a missing numeric field, is wrapped as
   * LoadBalancerException.
   */
  private void populateLoadBalancerObject(AWSRestUtil awsRestUtil, String location, String jsonResponse,
                                                                  List<LoadBalancer> loadBalancerList) {
    try {
      JSONObject jsonResponseObject = new JSONObject(jsonResponse);
      int numberOfLoadBalancers = jsonResponseObject.getJSONObject("DescribeLoadBalancersResponse")
          .getJSONObject("DescribeLoadBalancersResult").getJSONArray("LoadBalancerDescriptions").length();

      for (int lbNumber = 0; lbNumber < numberOfLoadBalancers; lbNumber++) {
        LoadBalancer loadBalancer = new LoadBalancer();
        // Same deep-scan indexing as for application load balancers:
        // $..LoadBalancerDescriptions[0].DNSName reads the first entry's DNS name.
        String jsonPathLBDescription = "$..LoadBalancerDescriptions[" + lbNumber + "]";
        String lbName = getSafeStringFromResponse(jsonResponse, jsonPathLBDescription + ".LoadBalancerName");
        String fqdn = getSafeStringFromResponse(jsonResponse, jsonPathLBDescription + ".DNSName");
        String canonicalHostedZoneName = getSafeStringFromResponse(jsonResponse, jsonPathLBDescription + ".CanonicalHostedZoneName");
        String canonicalHostedZoneNameID = getSafeStringFromResponse(jsonResponse, jsonPathLBDescription + ".CanonicalHostedZoneNameID");
        String vpcId = getSafeStringFromResponse(jsonResponse, jsonPathLBDescription + ".VPCId");
        String scheme = getSafeStringFromResponse(jsonResponse, jsonPathLBDescription + ".Scheme");
        loadBalancer.setLoadBalancerName(lbName);
        loadBalancer.setLocation(location);
        loadBalancer.setDNSName(fqdn);
        // Classic entries are marked available without asking the service for a state.
        loadBalancer.setState("available");
        loadBalancer.setFqdn(fqdn);
        loadBalancer.setIpAddresses(IPUtil.resolveHostName(fqdn));
        loadBalancer.setCanonicalHostedZoneName(canonicalHostedZoneName);
        loadBalancer.setCanonicalHostedZoneNameID(canonicalHostedZoneNameID);
        loadBalancer.setNetworkId(vpcId);
        String subnetPath = jsonPathLBDescription + ".Subnets";
        JSONArray subnetArray = JsonPath.read(jsonResponse, subnetPath);
        loadBalancer.setSubnets(getCollectionFromResponse(subnetArray));
        String securityGroupJsonPath = jsonPathLBDescription + ".SecurityGroups";
        JSONArray securityGroupJsonArray = JsonPath.read(jsonResponse, securityGroupJsonPath);
        loadBalancer.setSecurityGroups(getCollectionFromResponse(securityGroupJsonArray));
        // Classic responses list zone names directly, so no projection is needed here, unlike the
        // application case.
        String availabilityZoneJsonPath = jsonPathLBDescription + ".AvailabilityZones";
        JSONArray availabilityJsonArray = JsonPath.read(jsonResponse, availabilityZoneJsonPath);
        loadBalancer.setAvailabilityZones(getCollectionFromResponse(availabilityJsonArray));
        loadBalancer.setScheme(scheme);
        String sourceSecurityJsonPath = "$..LoadBalancerDescriptions[" + lbNumber + "].SourceSecurityGroup";
        SourceSecurityGroup sourceSecurityGroup = new SourceSecurityGroup();
        String sourceSecurityGroupName = getSafeStringFromResponse(jsonResponse, sourceSecurityJsonPath + ".GroupName");
        // Discovery records the owner alias of the source security group as well, which
        // createLoadBalancer does not.
        String sourceSecurityGroupOwnerAlias = getSafeStringFromResponse(jsonResponse, sourceSecurityJsonPath + ".OwnerAlias");

        sourceSecurityGroup.setGroupName(sourceSecurityGroupName);
        sourceSecurityGroup.setOwnerAlias(sourceSecurityGroupOwnerAlias);
        loadBalancer.setSourceSecurityGroup(sourceSecurityGroup);

        // Listeners with their SSL certificate ids
        List<LBListenerService> listenerArray = new ArrayList<>();
        String jsonPathListenerDescription = "$..LoadBalancerDescriptions[" + lbNumber + "].ListenerDescriptions";
        // Counts listener descriptions with [*]; each is then read by index j.
        JSONArray jsonArrayListenerDescription = JsonPath.read(jsonResponse, jsonPathListenerDescription + "[*]");

        int listenerCount = jsonArrayListenerDescription.size();
        for (int j = 0; j < listenerCount; j++) {
          String loadBalancerListenerJsonPath = jsonPathListenerDescription + "[" + j + "]";

          String elbListenerprotocol = getSafeStringFromResponse(jsonResponse, loadBalancerListenerJsonPath
              + ".Listener.Protocol");
          String loadBalancerPort = getSafeStringFromResponse(jsonResponse, loadBalancerListenerJsonPath
              + ".Listener.LoadBalancerPort");
          String instanceProtocol = getSafeStringFromResponse(jsonResponse, loadBalancerListenerJsonPath
              + ".Listener.InstanceProtocol");
          String instancePort = getSafeStringFromResponse(jsonResponse, loadBalancerListenerJsonPath
              + ".Listener.InstancePort");
          String sslCertificateId = getSafeStringFromResponse(jsonResponse, loadBalancerListenerJsonPath
              + ".Listener.SSLCertificateId");

          LBListenerService lbListenerService = new LBListenerService();
          lbListenerService.setProtocol(elbListenerprotocol);
          // Ports are required: a missing port becomes an empty string, Integer.parseInt throws,
          // and discovery of the whole response fails.
          lbListenerService.setLoadBalancerPort(Integer.parseInt(loadBalancerPort));
          lbListenerService.setInstanceProtocol(instanceProtocol);
          lbListenerService.setInstancePort(Integer.parseInt(instancePort));
          lbListenerService.setSSLCertificateId(sslCertificateId);

          String policyNamesJsonPath = loadBalancerListenerJsonPath + ".PolicyNames";
          JSONArray policyElementsList = JsonPath.read(jsonResponse, policyNamesJsonPath);
          lbListenerService.setPolicyNames(getCollectionFromResponse(policyElementsList));
          listenerArray.add(lbListenerService);
        }

        loadBalancer.setLBListenerServices(listenerArray);

        String jsonPathHealthCheck = "$..LoadBalancerDescriptions[" + lbNumber + "].HealthCheck";
        String jsonPathTarget = jsonPathHealthCheck + ".Target";
        String jsonPathUnhealthyThreshold = jsonPathHealthCheck + ".UnhealthyThreshold";
        String jsonPathHealthyThreshold = jsonPathHealthCheck + ".HealthyThreshold";
        String jsonPathInterval = jsonPathHealthCheck + ".Interval";
        String jsonPathTimeout = jsonPathHealthCheck + ".Timeout";

        String hcTarget = getSafeStringFromResponse(jsonResponse, jsonPathTarget);
        String hcUnhealthyThreshold = getSafeStringFromResponse(jsonResponse, jsonPathUnhealthyThreshold);
        String hcHealthyThreshold = getSafeStringFromResponse(jsonResponse, jsonPathHealthyThreshold);
        String hcInterval = getSafeStringFromResponse(jsonResponse, jsonPathInterval);
        String hcTimeout = getSafeStringFromResponse(jsonResponse, jsonPathTimeout);

        LBServiceMonitor healthCheckResult = new LBServiceMonitor();
        // Integer.valueOf requires all four health check numbers; a load balancer without them
        // fails the whole response the same way.
        healthCheckResult.setUnhealthyThreshold(Integer.valueOf(hcUnhealthyThreshold));
        healthCheckResult.setHealthyThreshold(Integer.valueOf(hcHealthyThreshold));
        healthCheckResult.setInterval(Integer.valueOf(hcInterval));
        healthCheckResult.setTimeout(Integer.valueOf(hcTimeout));
        healthCheckResult.setTarget(hcTarget);
        loadBalancer.setHealthCheck(healthCheckResult);

        //Connection Draining and CrossZone Load Balancing
        loadBalancer.setLoadBalancerType("Classic");
        // One extra REST call per classic load balancer fetches its attributes by name.
        String responseString = awsRestUtil.describeLoadBalancerAttributes(lbName);

        loadBalancer.setCrossZoneLoadBalancing(Boolean.valueOf(getSafeStringFromResponse(responseString,
            "$..CrossZoneLoadBalancing.Enabled")));
        ConnectionDraining connectionDraining = new ConnectionDraining();
        // Only the draining enabled flag is copied; the draining timeout is not read during
        // discovery.
        connectionDraining.setEnabled(Boolean.valueOf(getSafeStringFromResponse(responseString, "$..ConnectionDraining.Enabled")));
        loadBalancer.setConnectionDraining(connectionDraining);

        //Policies
        ArrayList<CookieStickinessPolicy> cookiePolicyList = new ArrayList<>();

        String appCookieJSONPath = "$..LoadBalancerDescriptions[" + lbNumber + "].Policies.AppCookieStickinessPolicies";

        // App-cookie policies are read by index with their policy name and cookie name and marked
        // as not LB cookies.
        JSONArray appCookieJSONArray = JsonPath.read(jsonResponse, appCookieJSONPath + "[*]");

        int appCookiePolicyCount = appCookieJSONArray.size();
        for (int appCookie = 0; appCookie < appCookiePolicyCount; appCookie++) {
          if (fLogger.isDebugEnabled()) {
            fLogger.debug("Retrieving application cookie stickiness policies from load balancer " + lbName);
          }
          String appCookieJsonPathFieldName = appCookieJSONPath + "[" + appCookie + "].PolicyName";
          String policyName = getSafeStringFromResponse(jsonResponse, appCookieJsonPathFieldName);
          String appCookieCookieNameJsonPath = appCookieJSONPath + "[" + appCookie + "].CookieName";
          String cookieName = getSafeStringFromResponse(jsonResponse, appCookieCookieNameJsonPath);

          CookieStickinessPolicy appCookieStickinessPolicy = new CookieStickinessPolicy();
          appCookieStickinessPolicy.setPolicyName(policyName);
          appCookieStickinessPolicy.setCookieName(cookieName);
          appCookieStickinessPolicy.setLoadBalancerName(lbName);
          appCookieStickinessPolicy.setLBCookie(false);
          cookiePolicyList.add(appCookieStickinessPolicy);
        }

        String lbCookieJSONPath = "$..LoadBalancerDescriptions[" + lbNumber + "].Policies.LBCookieStickinessPolicies";
        JSONArray lbCookieJSONArray = JsonPath.read(jsonResponse, lbCookieJSONPath + "[*]");

        int cookiePolicyArrayCount = lbCookieJSONArray.size();
        for (int lbCookie = 0; lbCookie < cookiePolicyArrayCount; lbCookie++) {
          if (fLogger.isDebugEnabled()) {
            fLogger.debug("Retrieving loadbalancer cookie stickiness policies from load balancer '{}'", lbName);
          }
          String lbCookieJsonPathFieldName = lbCookieJSONPath + "[" + lbCookie + "].PolicyName";
          String policyName = getSafeStringFromResponse(jsonResponse, lbCookieJsonPathFieldName);
          String cookieExpirationPeriodJsonPath = lbCookieJSONPath + "[" + lbCookie + "].CookieExpirationPeriod";
          String cookieExpirationPeriod = getSafeStringFromResponse(jsonResponse, cookieExpirationPeriodJsonPath);
          CookieStickinessPolicy lbCookieStickinessPolicy = new CookieStickinessPolicy();
          lbCookieStickinessPolicy.setPolicyName(policyName);
          // A blank expiration period leaves it unset, matching the session-cookie case in
          // setLBPolicies.
          if (StringUtils.isNotBlank(cookieExpirationPeriod)) {
            lbCookieStickinessPolicy.setCookieExpirationPeriod(Integer.valueOf(cookieExpirationPeriod));
          }
          lbCookieStickinessPolicy.setLoadBalancerName(lbName);
          lbCookieStickinessPolicy.setLBCookie(true);
          cookiePolicyList.add(lbCookieStickinessPolicy);
        }

        loadBalancer.setLoadBalancerPolicies(cookiePolicyList);

        // Only instance ids are recorded, without location prefix or health state.
        String jsonPathInstance = jsonPathLBDescription + ".Instances";
        JSONArray jsonArrayInstance = JsonPath.read(jsonResponse, jsonPathInstance + "[*]");
        List<InstanceHealth> registeredInstancesList = new ArrayList<>();
        for (int instanceCount = 0; instanceCount < jsonArrayInstance.size(); instanceCount++) {
          String instanceId = getSafeStringFromResponse(jsonResponse, jsonPathInstance + "[" + instanceCount + "].InstanceId");
          InstanceHealth registeredInstance = new InstanceHealth();
          registeredInstance.setInstanceId(instanceId);
          registeredInstancesList.add(registeredInstance);
        }

        loadBalancer.setInstances(registeredInstancesList);
        loadBalancerList.add(loadBalancer);
      }
    } catch (Exception e) {
      fLogger.error("Could not discover elastic load balancers from aws. Error - ", e);
      throw new LoadBalancerException("Could not discover load balancers from aws. Error Details - ", e);
    }
  }
}
