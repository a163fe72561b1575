/*
 * Runs one load balancer request per exchange. It reads the operation and provider headers, builds
 * the customizer for the provider, and calls the customizer method that matches the operation. A
 * null operation throws straight out of process. A missing customizer, an unknown operation, or
 * any exception from the customizer is caught instead: the out message is flagged as a fault and
 * the exception is stored on the exchange. Whenever process does not throw, the in headers are
 * finally set on the out message.
 */
package com.draritra.cmp.connector.cloud.loadbalancer.component;

import com.draritra.cmp.connector.cloud.loadbalancer.LoadBalancerConstants;
import com.draritra.cmp.connector.cloud.loadbalancer.customizer.LoadBalancerCustomizer;
import com.draritra.cmp.connector.cloud.loadbalancer.customizer.impl.AWSLoadBalancerCustomizer;
import com.draritra.cmp.connector.util.HeaderUtil;

import org.apache.camel.CamelExchangeException;
import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultProducer;
import org.apache.commons.lang3.StringUtils;

class LoadBalancerProducer extends DefaultProducer {

	LoadBalancerProducer(LoadBalancerEndpoint endpoint) {

		super(endpoint);
	}

	@Override
	public LoadBalancerEndpoint getEndpoint() {
		// The cast holds because the only constructor accepts a LoadBalancerEndpoint.
		return (LoadBalancerEndpoint) super.getEndpoint();
	}

	public void process(final Exchange exchange) throws Exception {

		// Compared case-sensitively in the switch below against the LoadBalancerConstants
		// operation values.
		String operation = HeaderUtil.getHeaderValue(exchange,
				LoadBalancerConstants.OPERATION);
		// The provider header name is a literal here rather than a constant. Its value is matched
		// ignoring case, so both aws-elb and AWS-ELB select the AWS customizer.
		String provider = HeaderUtil.getHeaderValue(exchange,
				"Provider");

		// Checked before the switch because switching on a null String throws
		// NullPointerException. This exception is thrown outside the try, so the caller receives
		// it and the out headers are never set.
		if (operation == null) {

			throw new CamelExchangeException(
					"Operation must be specified in the endpoint URI or as a property on the exchange.",
					exchange);
		}

		// Get proper LoadBalancerCustomizer
		LoadBalancerCustomizer loadBalancerCustomizer = getLoadBalancerCustomizer(provider);
		// A new customizer instance is created for each exchange, so customizer objects are never
		// shared between exchanges.
		if (loadBalancerCustomizer != null) {
			try {
				switch (operation) {

				case LoadBalancerConstants.CREATE_LOAD_BALANCER:

					loadBalancerCustomizer.createLoadBalancer(exchange);
					break;
				case LoadBalancerConstants.DELETE_LOAD_BALANCER:
					loadBalancerCustomizer.deleteLoadBalancer(exchange);
					break;
				case LoadBalancerConstants.LIST_LOAD_BALANCERS:
					loadBalancerCustomizer.listLoadBalancers(exchange);
					break;
				case LoadBalancerConstants.APPLY_FIREWALLS_TO_LOAD_BALANCER:
					loadBalancerCustomizer.applyFirewallsToLoadBalancer(exchange);
					break;
				case LoadBalancerConstants.MODIFY_LOAD_BALANCER_ATTRIBUTES:
					loadBalancerCustomizer.modifyLoadBalancerAttributes(exchange);
					break;
				case LoadBalancerConstants.REGISTER_INSTANCES_WITH_LOAD_BALANCER:
					loadBalancerCustomizer.registerInstancesWithLoadBalancer(exchange);
					break;
				case LoadBalancerConstants.DEREGISTER_INSTANCES_FROM_LOAD_BALANCER:
					loadBalancerCustomizer.deregisterInstancesFromLoadBalancer(exchange);
					break;
				case LoadBalancerConstants.ENABLE_AVAILABILITY_ZONES_FOR_LOAD_BALANCER:
					loadBalancerCustomizer.enableAvailabilityZonesForLoadBalancer(exchange);
					break;
				case LoadBalancerConstants.DISABLE_AVAILABILITY_ZONES_FOR_LOAD_BALANCER:
					loadBalancerCustomizer.disableAvailabilityZonesForLoadBalancer(exchange);
					break;
				case LoadBalancerConstants.ASSOCIATE_LOAD_BALANCER_TO_SUBNETS:
					loadBalancerCustomizer.associateLoadBalancerToSubnets(exchange);
					break;
				case LoadBalancerConstants.DISASSOCIATE_LOAD_BALANCER_FROM_SUBNETS:
					// The constant's words run in the opposite order to this method's name.
					loadBalancerCustomizer.disassociateSubnetsFromLoadBalancer(exchange);
					break;
				case LoadBalancerConstants.CREATE_LOAD_BALANCER_LISTENERS:
					loadBalancerCustomizer.createLoadBalancerListeners(exchange);
					break;
				case LoadBalancerConstants.DELETE_LOAD_BALANCER_LISTENERS:
					loadBalancerCustomizer.deleteLoadBalancerListeners(exchange);
					break;
				// Reached by the string SetLoadBalancerListenerSSLCertificate, which is the
				// constant's value.
				case LoadBalancerConstants.SET_LOAD_BALANCER_LISTENERS_SL_CERTIFICATE:
					loadBalancerCustomizer.setLoadBalancerListenerSSLCertificate(exchange);
					break;
				case LoadBalancerConstants.SET_LOAD_BALANCER_LISTENER_POLICIES:
					loadBalancerCustomizer.setLoadBalancerListenerPolicies(exchange);
					break;
				case LoadBalancerConstants.CONFIGURE_HEALTHCHECK:
					loadBalancerCustomizer.configureHealthCheck(exchange);
					break;
				case LoadBalancerConstants.LIST_INSTANCE_HEALTH:
					loadBalancerCustomizer.listInstanceHealth(exchange);
					break;
				case LoadBalancerConstants.LIST_LOAD_BALANCER_POLICY_TYPES:
					loadBalancerCustomizer.listLoadBalancerPolicyTypes(exchange);
					break;
				case LoadBalancerConstants.CREATE_LOAD_BALANCER_POLICY:
					loadBalancerCustomizer.createLoadBalancerPolicy(exchange);
					break;
				case LoadBalancerConstants.DELETE_LOAD_BALANCER_POLICY:
					loadBalancerCustomizer.deleteLoadBalancerPolicy(exchange);
					break;
				case LoadBalancerConstants.LIST_LOAD_BALANCER_POLICIES:
					loadBalancerCustomizer.listLoadBalancerPolicies(exchange);
					break;
				case LoadBalancerConstants.SET_LOAD_BALANCER_POLICIES_FOR_BACKEND_SERVER:
					loadBalancerCustomizer.setLoadBalancerPoliciesForBackendServer(exchange);
					break;
				case LoadBalancerConstants.CREATE_LB_COOKIE_STICKINESS_POLICY:
					loadBalancerCustomizer.createLBCookieStickinessPolicy(exchange);
					break;
				case LoadBalancerConstants.DELETE_LB_COOKIE_STICKINESS_POLICY:
					loadBalancerCustomizer.deleteLBCookieStickinessPolicy(exchange);
					break;
				case LoadBalancerConstants.UPLOAD_SERVER_CERTIFICATE:
					loadBalancerCustomizer.uploadServerCertificate(exchange);
					break;

				// Unmatched operations are recorded on the exchange as a fault.
				default:
					throw new LoadBalancerException("Unsupported operation: " + operation);
				}

			} catch(Exception lbe) {
				// Catching Exception turns every failure, including the default case's throw, into
				// a fault flag plus a stored exception rather than a thrown error, so execution
				// still reaches the header copy.
				exchange.getOut().setFault(true);
				exchange.setException(lbe);
			}
			
		} else {

			// Reached when the provider header is null or holds anything other than aws-elb,
			// ignoring case.
			LoadBalancerException lbe = new LoadBalancerException(
					"Could not find a valid customizer for the provider");
			exchange.getOut().setFault(true);
			exchange.setException(lbe);
		}
		
		//  Copy headers to camel out exchange.
		exchange.getOut().setHeaders(exchange.getIn().getHeaders());
	}

	/**
	 * Returns null for every provider except aws-elb. A null provider also gives null, because
	 * StringUtils.equalsIgnoreCase treats null as unequal to a non-null string.
	 */
	private LoadBalancerCustomizer getLoadBalancerCustomizer(String provider) {

		LoadBalancerCustomizer loadbalancerCustomizer = null;

		if (StringUtils.equalsIgnoreCase(
				"aws-elb",
				provider)) {

			loadbalancerCustomizer = new AWSLoadBalancerCustomizer();
		}

		return loadbalancerCustomizer;

	}
}
