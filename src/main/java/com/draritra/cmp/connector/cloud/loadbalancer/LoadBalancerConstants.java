/*
 * String keys shared by the load balancer connector. OPERATION names the exchange header that
 * LoadBalancerProducer reads to choose what to do. The method-name constants are the values its
 * string switch compares against, and each one has a case there. The other groups name inputs and
 * task results; the shown code does not read them. Because these are interface fields, any class
 * implementing the interface can use them without qualifying them.
 */
package com.draritra.cmp.connector.cloud.loadbalancer;

public interface LoadBalancerConstants {

	/**
	 * Header name, not an operation. Its value must be one of the method-name constants below, or
	 * the producer records an unsupported-operation fault.
	 */
	public static final String OPERATION = "LoadBalancerOperation";

	// ############################### Task Results Constants
	public static final String TASK_RESULT = "TASK_RESULT";
	public static final String SUCCESS = "success";
	public static final String FAILURE = "failure";

	// ############################### Input constants
	// ##### INPUT OBJECT TYPE CONSTANTS
	public static final String LOAD_BALANCER_PROFILE = "LoadBalancerProfile";
	public static final String HEALTH_CHECK_PARAMETERS = "HealthCheckParameters";
	public static final String SECURITY_CERTIFICATE = "SecurityCertificate";
	// ##### Collection type of parameters
	public static final String AVAILABILITY_ZONES = "AvailabilityZones";
	public static final String SUBNETS = "Subnets";
	public static final String SECURITY_GROUPS = "SecurityGroups";
	public static final String LISTENERS = "Listeners";

	// ################## PRIMITIVE TYPE PARAMETERS FOR LOAD BALANCER PROFILE
	public static final String LOAD_BALANCER_NAME = "LoadBalancerName";
	public static final String FQDN = "FQDN";
	public static final String CERTIFICATE_NAME = "CertificateName";
	public static final String CERTIFICATE_BODY = "CertificateBody";
	public static final String CERTIFICATE_CHAIN = "CertificateChain";
	public static final String PRIVATE_KEY = "PrivateKey";
	public static final String INSTANCES = "Instances";
	public static final String POLICY_NAME = "PolicyName";
	public static final String POLICIES = "Policies";
	public static final String LB_PORT = "LBPort";
	public static final String LB_PORTS = "LBPorts";
	public static final String LISTENER_SERVICES = "ListenerServices";
	public static final String COOKIE_EXPIRATION_PERIOD = "CookieExpirationPeriod";
	public static final String PATH_PREFIX = "PathPrefix";

	// ############################### USER FACING METHOD NAME CONSTANTS
	public static final String CREATE_LOAD_BALANCER = "CreateLoadBalancer";
	public static final String DELETE_LOAD_BALANCER = "DeleteLoadBalancer";
	public static final String APPLY_FIREWALLS_TO_LOAD_BALANCER = "ApplyFirewallsToLoadBalancer";
	public static final String MODIFY_LOAD_BALANCER_ATTRIBUTES = "ModifyLoadBalancerAttributes";
	public static final String REGISTER_INSTANCES_WITH_LOAD_BALANCER = "RegisterInstancesWithLoadBalancer";
	public static final String DEREGISTER_INSTANCES_FROM_LOAD_BALANCER = "DeregisterInstancesFromLoadBalancer";
	public static final String ENABLE_AVAILABILITY_ZONES_FOR_LOAD_BALANCER = "EnableAvailabilityZonesForLoadBalancer";
	public static final String DISABLE_AVAILABILITY_ZONES_FOR_LOAD_BALANCER = "DisableAvailabilityZonesForLoadBalancer";
	public static final String ASSOCIATE_LOAD_BALANCER_TO_SUBNETS = "AssociateLoadBalancerToSubnets";
	/**
	 * Dispatched to LoadBalancerCustomizer.disassociateSubnetsFromLoadBalancer, whose name puts
	 * the words in a different order.
	 */
	public static final String DISASSOCIATE_LOAD_BALANCER_FROM_SUBNETS = "DisassociateLoadBalancerFromSubnets";
	public static final String CREATE_LOAD_BALANCER_LISTENERS = "CreateLoadBalancerListeners";
	public static final String DELETE_LOAD_BALANCER_LISTENERS = "DeleteLoadBalancerListeners";
	/**
	 * The value SetLoadBalancerListenerSSLCertificate, not the constant's name, is the string a
	 * caller must send to reach setLoadBalancerListenerSSLCertificate.
	 */
	public static final String SET_LOAD_BALANCER_LISTENERS_SL_CERTIFICATE = "SetLoadBalancerListenerSSLCertificate";
	public static final String SET_LOAD_BALANCER_LISTENER_POLICIES = "SetLoadBalancerListenerPolicies";
	public static final String CONFIGURE_HEALTHCHECK = "ConfigureHealthCheck";
	public static final String LIST_INSTANCE_HEALTH = "ListInstanceHealth";
	public static final String LIST_LOAD_BALANCER_POLICY_TYPES = "ListLoadBalancerPolicyTypes";
	public static final String CREATE_LOAD_BALANCER_POLICY = "CreateLoadBalancerPolicy";
	public static final String DELETE_LOAD_BALANCER_POLICY = "DeleteLoadBalancerPolicy";
	public static final String LIST_LOAD_BALANCER_POLICIES = "ListLoadBalancerPolicies";
	public static final String SET_LOAD_BALANCER_POLICIES_FOR_BACKEND_SERVER = "SetLoadBalancerPoliciesForBackendServer";
	public static final String CREATE_LB_COOKIE_STICKINESS_POLICY = "CreateLBCookieStickinessPolicy";
	public static final String DELETE_LB_COOKIE_STICKINESS_POLICY = "DeleteLBCookieStickinessPolicy";
	public static final String LIST_LOAD_BALANCERS = "ListLoadBalancers";

	/**
	 * Dispatched by the producer like the group above, even though it is declared apart from it.
	 */
	public static final String UPLOAD_SERVER_CERTIFICATE="UploadServerCertificate";
	
	

	// ############ Input parameters specific to modify lb attributes
	public static final String CROSS_ZONE_LOAD_BALANCING_ENABLED = "CrossZoneLoadBalancingEnabled";
	public static final String CONNECTION_DRAINING_ENABLED = "ConnectionDrainingEnabled";
	public static final String CONNECTION_DRAINING_TIMEOUT = "ConnectionDrainingTimeout";

}
