/*
 * Declares the set of network operations a cloud connector must provide to Apache Camel routes:
 * listing, creating, deleting, associating and tagging networks, subnets, gateways, routers, route
 * tables, IP addresses, interfaces, ACLs, VPN resources and security groups. Every method returns
 * void and takes the Camel Exchange, so its input and any result or effect can only travel through
 * that exchange or through side effects. Most methods also take an ExecutorService from the
 * caller.
 */
package com.draritra.cmp.connector.cloud.network.customizer;

import java.util.concurrent.ExecutorService;

import org.apache.camel.Exchange;

/**
 * The interface has no default methods, so any method added here must be implemented by every
 * class that implements it, and callers may invoke any operation in any order.
 */
public interface NetworkCustomizer {

	/**
	 * Camel Webservice actions for Network Service
	 */
	public void listNetworks(Exchange exchange, ExecutorService executorService) throws Exception;

	/**
	 * The list operations all share one signature, so a caller can dispatch to any of them the
	 * same way, passing the exchange that carries the request.
	 */
	public void listSubnets(Exchange exchange, ExecutorService executorService) throws Exception;

	public void listInternetGateways(Exchange exchange, ExecutorService executorService) throws Exception;

	public void listRouters(Exchange exchange, ExecutorService executorService) throws Exception;

	/**
	 * Route tables have their own list call, separate from the router listing just above.
	 */
	public void listRouteTables(Exchange exchange, ExecutorService executorService) throws Exception;

	public void listIPAddresses(Exchange exchange, ExecutorService executorService) throws Exception;

	public void listNetworkInterfaces(Exchange exchange, ExecutorService executorService) throws Exception;

	public void listNetworkACLs(Exchange exchange, ExecutorService executorService) throws Exception;
	
	public void listCustomerGateways(Exchange exchange, ExecutorService executorService) throws Exception;

	public void listVPNConnections(Exchange exchange, ExecutorService executorService) throws Exception;

	public void listVPNGateways(Exchange exchange, ExecutorService executorService) throws Exception;
	
	public void listSecurityGroups(Exchange exchange, ExecutorService executorService) throws Exception;
	/**
	 * Camel Webservice actions for Network Service
	 */
	public void createNetwork(Exchange exchange, ExecutorService executorService) throws Exception;

	/**
	 * Create and delete calls come in pairs per resource type, and each pair takes the same
	 * parameters, so an implementation can share argument handling between them.
	 */
	public void deleteNetwork(Exchange exchange, ExecutorService executorService) throws Exception;

	public void createSubnet(Exchange exchange, ExecutorService executorService) throws Exception;

	public void deleteSubnet(Exchange exchange, ExecutorService executorService) throws Exception;

	public void createInternetGateway(Exchange exchange, ExecutorService executorService) throws Exception;

	public void deleteInternetGateway(Exchange exchange, ExecutorService executorService) throws Exception;

	/**
	 * Association with a network is a separate step from creation, so a gateway can exist without
	 * being attached.
	 */
	public void associateInternetGateway(Exchange exchange, ExecutorService executorService)throws Exception;

	public void disassociateInternetGateway(Exchange exchange, ExecutorService executorService)throws Exception;

	public void createRouter(Exchange exchange, ExecutorService executorService)throws Exception;

	public void deleteRouter(Exchange exchange, ExecutorService executorService) throws Exception;

	/**
	 * This and the next three router association methods take no ExecutorService, unlike every
	 * other operation here, so an implementation has no executor handed to it for these calls;
	 * adding one would change every implementor and caller.
	 */
	public void associateRouterToNetwork(Exchange exchange) throws Exception;

	public void disassociateRouterFromNetwork(Exchange exchange)throws Exception;

	public void associateRouterToSubnet(Exchange exchange) throws Exception;

	public void disassociateRouterFromSubnet(Exchange exchange)throws Exception;

	public void createRoute(Exchange exchange, ExecutorService executorService) throws Exception;

	public void deleteRoute(Exchange exchange, ExecutorService executorService) throws Exception;

	public void createRouteTable(Exchange exchange, ExecutorService executorService) throws Exception;

	public void deleteRouteTable(Exchange exchange, ExecutorService executorService) throws Exception;

	public void associateRouteTable(Exchange exchange, ExecutorService executorService) throws Exception;

	public void disassociateRouteTable(Exchange exchange, ExecutorService executorService) throws Exception;

	/**
	 * The matching release and unassign operations are declared further down, next to each other,
	 * rather than beside these.
	 */
	public void allocateIPAddress(Exchange exchange, ExecutorService executorService) throws Exception;

	public void assignPrivateIPAddresses(Exchange exchange, ExecutorService executorService) throws Exception;

	public void createNetworkInterface(Exchange exchange, ExecutorService executorService) throws Exception;
	
	public void deleteNetworkInterface(Exchange exchange, ExecutorService executorService) throws Exception;
	
	public void associateNetworkInterface(Exchange exchange, ExecutorService executorService) throws Exception;
	
	public void disassociateNetworkInterface(Exchange exchange, ExecutorService executorService) throws Exception;
	
	public void createNetworkACL(Exchange exchange, ExecutorService executorService) throws Exception;

	public void deleteNetworkACL(Exchange exchange, ExecutorService executorService) throws Exception;

	/**
	 * Entries are managed apart from the ACL itself, so creating an ACL and filling it takes more
	 * than one call.
	 */
	public void createNetworkACLEntry(Exchange exchange, ExecutorService executorService) throws Exception;

	public void deleteNetworkACLEntry(Exchange exchange, ExecutorService executorService) throws Exception;

	public void associateNetworkACLToSubnet(Exchange exchange, ExecutorService executorService) throws Exception;

	public void disassociateNetworkACLFromSubnet(Exchange exchange, ExecutorService executorService) throws Exception;
	
	public void createCustomerGateway(Exchange exchange, ExecutorService executorService) throws Exception;

	public void deleteCustomerGateway(Exchange exchange, ExecutorService executorService) throws Exception;

	public void createVPNConnection(Exchange exchange, ExecutorService executorService) throws Exception;

	public void deleteVPNConnection(Exchange exchange, ExecutorService executorService) throws Exception;

	public void createVPNGateway(Exchange exchange, ExecutorService executorService) throws Exception;

	/**
	 * VPN gateways are the only VPN resource here with associate and disassociate operations;
	 * customer gateways and connections only have create and delete.
	 */
	public void associateVPNGateway(Exchange exchange, ExecutorService executorService) throws Exception;

	public void disassociateVPNGateway(Exchange exchange, ExecutorService executorService) throws Exception;

	public void deleteVPNGateway(Exchange exchange, ExecutorService executorService) throws Exception;
	
	public void releaseIPAddress(Exchange exchange, ExecutorService executorService) throws Exception;

	public void unassignPrivateIPAddresses(Exchange exchange, ExecutorService executorService) throws Exception;

	/**
	 * Tagging is offered only for networks and subnets; no other resource type in this interface
	 * has a tag operation.
	 */
	public void tagNetwork(Exchange exchange, ExecutorService executorService) throws Exception;
	
	public void tagSubnet(Exchange exchange, ExecutorService executorService) throws Exception;
	
	public void createSecurityGroup(Exchange exchange, ExecutorService executorService) throws Exception;
	
	/**
	 * Every method declares throws Exception, so callers must handle or propagate any checked
	 * exception an implementation raises.
	 */
	public void deleteSecurityGroup(Exchange exchange, ExecutorService executorService) throws Exception;
}
