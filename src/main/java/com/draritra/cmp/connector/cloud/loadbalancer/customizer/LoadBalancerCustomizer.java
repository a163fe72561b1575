/*
 * Contract for a provider-specific load balancer backend. For each exchange the producer calls
 * exactly one of these methods, chosen by the operation header, and passes it the whole exchange.
 * Since every method returns void, any result has to be placed on the exchange. Whatever a method
 * throws is caught by the producer, which marks the out message as a fault and stores the
 * exception on the exchange rather than rethrowing it.
 */
package com.draritra.cmp.connector.cloud.loadbalancer.customizer;

import org.apache.camel.Exchange;

public interface LoadBalancerCustomizer {

	void createLoadBalancer(Exchange exchange) throws Exception;

	void deleteLoadBalancer(Exchange exchange) throws Exception;

	void listLoadBalancers(Exchange exchange) throws Exception;
	
	void applyFirewallsToLoadBalancer(Exchange exchange) throws Exception;
	
	void modifyLoadBalancerAttributes(Exchange exchange) throws Exception;
	
	void registerInstancesWithLoadBalancer(Exchange exchange) throws Exception;
	
	void deregisterInstancesFromLoadBalancer(Exchange exchange) throws Exception;

	void enableAvailabilityZonesForLoadBalancer(Exchange exchange) throws Exception;
	
	void disableAvailabilityZonesForLoadBalancer(Exchange exchange) throws Exception;
	
	void associateLoadBalancerToSubnets(Exchange exchange) throws Exception;
	
	/**
	 * Invoked for the DisassociateLoadBalancerFromSubnets operation value.
	 */
	void disassociateSubnetsFromLoadBalancer(Exchange exchange) throws Exception;
	
	void createLoadBalancerListeners(Exchange exchange) throws Exception;
	
	void deleteLoadBalancerListeners(Exchange exchange) throws Exception;
	
	/**
	 * Invoked for the value SetLoadBalancerListenerSSLCertificate, held in
	 * SET_LOAD_BALANCER_LISTENERS_SL_CERTIFICATE.
	 */
	void setLoadBalancerListenerSSLCertificate(Exchange exchange) throws Exception;
	
	void setLoadBalancerListenerPolicies(Exchange exchange) throws Exception;
	
	void configureHealthCheck(Exchange exchange) throws Exception;
	
	void listInstanceHealth(Exchange exchange) throws Exception;
	
	void listLoadBalancerPolicyTypes(Exchange exchange) throws Exception;
	
	void createLoadBalancerPolicy(Exchange exchange) throws Exception;
	
	void deleteLoadBalancerPolicy(Exchange exchange) throws Exception;
	
	void listLoadBalancerPolicies(Exchange exchange) throws Exception;
	
	void setLoadBalancerPoliciesForBackendServer(Exchange exchange) throws Exception;
	
	void createLBCookieStickinessPolicy(Exchange exchange) throws Exception;
	
	void deleteLBCookieStickinessPolicy(Exchange exchange) throws Exception;
	
	/**
	 * Invoked for UploadServerCertificate, the only operation whose constant is declared outside
	 * the user-facing method group.
	 */
	void uploadServerCertificate(Exchange exchange) throws Exception;

}
