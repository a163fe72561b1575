/*
 * Declares the operations a cloud connector offers for network resources: listing them and
 * creating, deleting, associating, disassociating and tagging networks, subnets, gateways,
 * routers, route tables, addresses, interfaces, ACLs, VPN parts and security groups. Each
 * operation takes its inputs as a single untyped map named publisherData, so the keys a call needs
 * and their value types are set by each implementing class, not by these signatures. Results come
 * back as DTOs from the dto package, while operations declared void give the caller no result.
 * Every method declares throws Exception, so callers must catch or pass on the broad checked type.
 */
package com.draritra.cmp.connector.cloud.network.provider;

import com.draritra.cmp.connector.dto.Address;
import com.draritra.cmp.connector.dto.CustomerGateway;
import com.draritra.cmp.connector.dto.Firewall;
import com.draritra.cmp.connector.dto.InternetGateway;
import com.draritra.cmp.connector.dto.Network;
import com.draritra.cmp.connector.dto.NetworkACL;
import com.draritra.cmp.connector.dto.NetworkInterface;
import com.draritra.cmp.connector.dto.Route;
import com.draritra.cmp.connector.dto.RouteTable;
import com.draritra.cmp.connector.dto.RouteTableAssociation;
import com.draritra.cmp.connector.dto.Router;
import com.draritra.cmp.connector.dto.RouterAttachment;
import com.draritra.cmp.connector.dto.Subnet;
import com.draritra.cmp.connector.dto.VPNConnection;
import com.draritra.cmp.connector.dto.VPNGateway;

import java.util.List;
import java.util.Map;

/**
 * Implementations are used through this type, so a caller holding a NetworkProvider cannot tell
 * from the signatures which map keys a given implementation reads or whether it returns null.
 */
public interface NetworkProvider {


	/**
	 * List operations return a List of the matching DTO; nothing in the contract says whether an
	 * empty result is an empty list or null, so callers should handle both.
	 */
	List<Network> listNetworks(Map<String, Object> publisherData) throws Exception;
	List<Subnet> listSubnets(Map<String, Object> publisherData) throws Exception;
	List<InternetGateway> listInternetGateways(Map<String, Object> publisherData) throws Exception;
	/**
	 * Unlike the other list operations, listRouters is void, so a caller gets no routers back from
	 * this call.
	 */
	void listRouters(Map<String, Object> publisherData) throws Exception;
	List<RouteTable> listRouteTables(Map<String, Object> publisherData) throws Exception;
	List<Address> listIPAddresses(Map<String, Object> publisherData) throws Exception;
	List<NetworkInterface> listNetworkInterfaces(Map<String, Object> publisherData) throws Exception;
	List<NetworkACL> listNetworkACLs(Map<String, Object> publisherData) throws Exception;
	List<CustomerGateway> listCustomerGateways(Map<String, Object> publisherData) throws Exception;
	List<VPNConnection> listVPNConnections(Map<String, Object> publisherData) throws Exception;
	List<VPNGateway> listVPNGateways(Map<String, Object> publisherData) throws Exception;
	List<Firewall> listSecurityGroups(Map<String, Object> publisherData) throws Exception;

	/**
	 * Create operations return the DTO of the resource; deleteNetwork also returns a Network
	 * rather than void, so callers may read a result from a delete.
	 */
	Network createNetwork(Map<String, Object> publisherData) throws Exception;
	Network deleteNetwork(Map<String, Object> publisherData) throws Exception;
	Subnet createSubnet(Map<String, Object> publisherData) throws Exception;
	Subnet deleteSubnet(Map<String, Object> publisherData) throws Exception;
	InternetGateway createInternetGateway(Map<String, Object> publisherData) throws Exception;
	InternetGateway deleteInternetGateway(Map<String, Object> publisherData) throws Exception;
	InternetGateway associateInternetGateway(Map<String, Object> publisherData) throws Exception;
	InternetGateway disassociateInternetGateway(Map<String, Object> publisherData) throws Exception;
	Router createRouter(Map<String, Object> publisherData) throws Exception;
	/**
	 * Both associating and disassociating a router with a network return a RouterAttachment, and
	 * the subnet variants below follow the same pattern.
	 */
	RouterAttachment associateRouterToNetwork(Map<String, Object> publisherData) throws Exception;
	RouterAttachment disassociateRouterFromNetwork(Map<String, Object> publisherData) throws Exception;
	RouterAttachment associateRouterToSubnet(Map<String, Object> publisherData) throws Exception;
	RouterAttachment disassociateRouterFromSubnet(Map<String, Object> publisherData) throws Exception;
	Router deleteRouter(Map<String, Object> publisherData) throws Exception;
	/**
	 * createRoute returns a List of Route rather than a single Route, so one call can report more
	 * than one route.
	 */
	List<Route> createRoute(Map<String, Object> publisherData) throws Exception;
	/**
	 * deleteRoute is void, so a caller learns of failure only through a thrown exception, not
	 * through a return value.
	 */
	void deleteRoute(Map<String, Object> publisherData) throws Exception;
	RouteTable createRouteTable(Map<String, Object> publisherData) throws Exception;
	RouteTable deleteRouteTable(Map<String, Object> publisherData) throws Exception;
	/**
	 * associateRouteTable returns a RouteTableAssociation, while disassociateRouteTable below is
	 * void and returns nothing.
	 */
	RouteTableAssociation associateRouteTable(Map<String, Object> publisherData) throws Exception;
	void disassociateRouteTable(Map<String, Object> publisherData) throws Exception;
	/**
	 * allocateIPAddress returns an Address, but its counterpart releaseIPAddress further down is
	 * void.
	 */
	Address allocateIPAddress(Map<String, Object> publisherData) throws Exception;
	void assignPrivateIPAddresses(Map<String, Object> publisherData) throws Exception;
	NetworkInterface createNetworkInterface(Map<String, Object> publisherData) throws Exception;
	NetworkInterface deleteNetworkInterface(Map<String, Object> publisherData) throws Exception;
	NetworkInterface associateNetworkInterface(Map<String, Object> publisherData) throws Exception;
	void disassociateNetworkInterface(Map<String, Object> publisherData) throws Exception;
	NetworkACL createNetworkACL(Map<String, Object> publisherData) throws Exception;
	/**
	 * Deleting an ACL and creating or deleting an ACL entry are void, while associating or
	 * disassociating an ACL with a subnet returns a NetworkACL.
	 */
	void deleteNetworkACL(Map<String, Object> publisherData) throws Exception;
	void createNetworkACLEntry(Map<String, Object> publisherData) throws Exception;
	void deleteNetworkACLEntry(Map<String, Object> publisherData) throws Exception;
	NetworkACL associateNetworkACLToSubnet(Map<String, Object> publisherData) throws Exception;
	NetworkACL disassociateNetworkACLFromSubnet(Map<String, Object> publisherData) throws Exception;
	CustomerGateway createCustomerGateway(Map<String, Object> publisherData) throws Exception;
	void deleteCustomerGateway(Map<String, Object> publisherData) throws Exception;
	VPNConnection createVPNConnection(Map<String, Object> publisherData) throws Exception;
	void deleteVPNConnection(Map<String, Object> publisherData) throws Exception;
	VPNGateway createVPNGateway(Map<String, Object> publisherData) throws Exception;
	VPNGateway associateVPNGateway(Map<String, Object> publisherData) throws Exception;
	void disassociateVPNGateway(Map<String, Object> publisherData) throws Exception;
	void deleteVPNGateway(Map<String, Object> publisherData) throws Exception;
	void releaseIPAddress(Map<String, Object> publisherData) throws Exception;
	void unassignPrivateIPAddresses(Map<String, Object> publisherData) throws Exception;
	/**
	 * The tag operations are void, so any tags applied are not reported back to the caller.
	 */
	void tagNetwork(Map<String, Object> publisherData) throws Exception;
	void tagSubnet(Map<String, Object> publisherData) throws Exception;
	/**
	 * Security groups are created, deleted and listed as Firewall DTOs; no SecurityGroup type
	 * appears here.
	 */
	Firewall createSecurityGroup(Map<String, Object> publisherData) throws Exception;
	Firewall deleteSecurityGroup(Map<String, Object> publisherData) throws Exception;

}
