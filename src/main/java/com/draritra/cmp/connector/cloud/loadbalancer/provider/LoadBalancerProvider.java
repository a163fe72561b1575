/*
 * Declares the load balancer operations a cloud connector exposes: creating, listing and deleting
 * balancers, and managing listeners, health checks, policies, zones, subnets, firewalls and
 * certificates. Every method takes one untyped options map, so the keys each call reads are set by
 * the implementing class, not by this contract. Each method declares a plain Exception, so callers
 * must handle any checked failure.
 */
package com.draritra.cmp.connector.cloud.loadbalancer.provider;

import com.draritra.cmp.connector.dto.Firewall;
import com.draritra.cmp.connector.dto.InstanceHealth;
import com.draritra.cmp.connector.dto.KeyValue;
import com.draritra.cmp.connector.dto.LBCookieStickinessPolicy;
import com.draritra.cmp.connector.dto.LBListenerService;
import com.draritra.cmp.connector.dto.LBServiceMonitor;
import com.draritra.cmp.connector.dto.LoadBalancer;
import com.draritra.cmp.connector.dto.LoadBalancerPolicy;
import com.draritra.cmp.connector.dto.SSLCertificate;

import java.util.List;
import java.util.Map;

/**
 * Load balancer operations
 *
 */
public interface LoadBalancerProvider {

    /**
     * Returns the created balancer as a LoadBalancer DTO.
     */
    LoadBalancer createLoadBalancer(Map<String, Object> doOptions) throws Exception;

    /**
     * Deletion also returns a LoadBalancer rather than void.
     */
    LoadBalancer deleteLoadBalancer(Map<String, Object> doOptions) throws Exception;

    List<LoadBalancer> listLoadBalancers(Map<String, Object> doOptions) throws Exception;

    List<Firewall> applyFirewallsToLoadBalancer(Map<String, Object> doOptions) throws Exception;

    Map<String, Object> modifyLoadBalancerAttributes(Map<String, Object> doOptions) throws Exception;

    /**
     * Registration and deregistration both answer with a list of InstanceHealth entries.
     */
    List<InstanceHealth> registerInstancesWithLoadBalancer(Map<String, Object> doOptions) throws Exception;

    List<InstanceHealth> deregisterInstancesFromLoadBalancer(Map<String, Object> doOptions) throws Exception;

    /**
     * The zone and subnet operations each return a list of strings.
     */
    List<String> enableAvailabilityZonesForLoadBalancer(Map<String, Object> doOptions) throws Exception;

    List<String> disableAvailabilityZonesForLoadBalancer(Map<String, Object> doOptions) throws Exception;

    List<String> associateLoadBalancerToSubnets(Map<String, Object> doOptions) throws Exception;

    List<String> disassociateSubnetsFromLoadBalancer(Map<String, Object> doOptions) throws Exception;

    List<LBListenerService> createLoadBalancerListeners(Map<String, Object> doOptions) throws Exception;

    List<LBListenerService> deleteLoadBalancerListeners(Map<String, Object> doOptions) throws Exception;

    /**
     * The two listener setters return an untyped map instead of a DTO.
     */
    Map<String, Object> setLoadBalancerListenerSSLCertificate(Map<String, Object> doOptions) throws Exception;

    Map<String, Object> setLoadBalancerListenerPolicies(Map<String, Object> doOptions) throws Exception;

    LBServiceMonitor configureHealthCheck(Map<String, Object> doOptions) throws Exception;

    List<InstanceHealth> listInstanceHealth(Map<String, Object> doOptions) throws Exception;

    List<KeyValue> listLoadBalancerPolicyTypes(Map<String, Object> doOptions) throws Exception;

    LoadBalancerPolicy createLoadBalancerPolicy(Map<String, Object> doOptions) throws Exception;

    /**
     * Returns a string-to-string map, unlike the other delete operations, which return DTOs or
     * lists of them.
     */
    Map<String, String> deleteLoadBalancerPolicy(Map<String, Object> doOptions) throws Exception;

    List<LoadBalancerPolicy> listLoadBalancerPolicies(Map<String, Object> doOptions) throws Exception;

    /**
     * The only operation with no result, so a caller learns of failure only through the thrown
     * exception.
     */
    void setLoadBalancerPoliciesForBackendServer(Map<String, Object> doOptions) throws Exception;

    LBCookieStickinessPolicy createLBCookieStickinessPolicy(Map<String, Object> doOptions) throws Exception;

    LBCookieStickinessPolicy deleteLBCookieStickinessPolicy(Map<String, Object> doOptions) throws Exception;

    /**
     * Returns the uploaded certificate as an SSLCertificate DTO.
     */
    SSLCertificate uploadServerCertificate(Map<String, Object> doOptions) throws Exception;

}
