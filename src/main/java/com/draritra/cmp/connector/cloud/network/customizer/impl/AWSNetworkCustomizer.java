/*
 * Each method that has a body turns one Camel exchange into one AWS network operation. It reads
 * the inbound message headers as its parameter map and passes that map to a newly built
 * AWSNetworkProvider. It then writes whatever the provider returns as the outbound body. The class
 * has no fields, so calls share no state and need no particular order. Operations whose provider
 * call hands nothing back reply with an empty string body, and any exception from the provider
 * propagates to the caller.
 */
package com.draritra.cmp.connector.cloud.network.customizer.impl;

import com.draritra.cmp.connector.cloud.network.customizer.NetworkCustomizer;
import com.draritra.cmp.connector.cloud.network.provider.NetworkProvider;
import com.draritra.cmp.connector.cloud.network.provider.impl.AWSNetworkProvider;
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
import com.draritra.cmp.connector.dto.Subnet;
import com.draritra.cmp.connector.dto.VPNConnection;
import com.draritra.cmp.connector.dto.VPNGateway;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.camel.Exchange;

/**
 * Holds no fields, so everything an operation needs must arrive as headers on the exchange's
 * inbound message.
 */
public class AWSNetworkCustomizer implements NetworkCustomizer {

	/**
	 * Lists networks by passing the inbound headers to the provider and returning its
	 * List<Network> as the reply body.
	 */
	@Override
	public void listNetworks(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {

		// The headers are the only input, so any key the provider reads must already be set
		// upstream; nothing is added or defaulted here.
		Map<String, Object> map = exchange.getIn().getHeaders();

		// A fresh provider is built on every call, so nothing is cached from one exchange to the
		// next.
		NetworkProvider networkProvider = new AWSNetworkProvider();

		List<Network> networkList = networkProvider.listNetworks(map);
		// The list is written to the out message, which becomes the reply; the in message, headers
		// included, is left as it was.
		exchange.getOut().setBody(networkList);
	}

	/**
	 * Same flow as listNetworks, but the provider's List<Subnet> becomes the reply body.
	 */
	@Override
	public void listSubnets(Exchange exchange, ExecutorService nodeCreatorPool)
			throws Exception {

		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		List<Subnet> subnetList = networkProvider.listSubnets(map);
		exchange.getOut().setBody(subnetList);
	}

	/**
	 * Returns the provider's internet gateway list as the reply body, with the inbound headers as
	 * its only input.
	 */
	@Override
	public void listInternetGateways(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {

		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		List<InternetGateway> internetGatewayList = networkProvider.listInternetGateways(map);
		exchange.getOut().setBody(internetGatewayList);
	}

	/**
	 * The provider is still called with the headers, but the reply body is an empty string
	 * whatever the call produces.
	 */
	@Override
	public void listRouters(Exchange exchange, ExecutorService nodeCreatorPool)
			throws Exception {

		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		networkProvider.listRouters(map);
		exchange.getOut().setBody("");
	}

	/**
	 * Replies with the provider's List<RouteTable>; the route table filters, if any, come from the
	 * inbound headers.
	 */
	@Override
	public void listRouteTables(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {

		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		List<RouteTable> routeTableList = networkProvider.listRouteTables(map);
		exchange.getOut().setBody(routeTableList);
	}

	/**
	 * Replies with the List<Address> that the provider builds from the header map.
	 */
	@Override
	public void listIPAddresses(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {

		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		List<Address> addressList = networkProvider.listIPAddresses(map);
		exchange.getOut().setBody(addressList);
	}


	/**
	 * Replies with the provider's network interface list, looked up from the inbound headers.
	 */
	@Override
	public void listNetworkInterfaces(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {

		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		List<NetworkInterface> networkInterfaceList = networkProvider.listNetworkInterfaces(map);
		exchange.getOut().setBody(networkInterfaceList);
	}

	/**
	 * Replies with the List<NetworkACL> the provider returns for the header map.
	 */
	@Override
	public void listNetworkACLs(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		List<NetworkACL> networkACLList = networkProvider.listNetworkACLs(map);
		exchange.getOut().setBody(networkACLList);
	}

	/**
	 * Replies with the customer gateway list the provider returns.
	 */
	@Override
	public void listCustomerGateways(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		List<CustomerGateway> customerGatewayList = networkProvider
				.listCustomerGateways(map);
		exchange.getOut().setBody(customerGatewayList);
	}

	/**
	 * Replies with the List<VPNConnection> from the provider; the headers are passed through
	 * unchanged.
	 */
	@Override
	public void listVPNConnections(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		List<VPNConnection> vpnConnectionList = networkProvider
				.listVPNConnections(map);
		exchange.getOut().setBody(vpnConnectionList);
	}

	/**
	 * Replies with the VPN gateway list the provider returns for the inbound headers.
	 */
	@Override
	public void listVPNGateways(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		List<VPNGateway> vpnGatewayList = networkProvider.listVPNGateways(map);
		exchange.getOut().setBody(vpnGatewayList);
	}

	/**
	 * Security groups come back from the provider as Firewall objects, and that list becomes the
	 * reply body.
	 */
	@Override
	public void listSecurityGroups(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		List<Firewall> securityGroupList = networkProvider.listSecurityGroups(map);
		exchange.getOut().setBody(securityGroupList);
	}

	/**
	 * Creates a network from the parameters in the inbound headers and replies with the Network
	 * the provider returns.
	 */
	@Override
	public void createNetwork(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		// Create parameters are read straight from the inbound headers, so a missing header
		// reaches the provider unchecked; this method does no validation.
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		Network network = networkProvider.createNetwork(map);
		exchange.getOut().setBody(network);
	}

	/**
	 * Deletes a network and replies with the Network object the provider returns for the deletion.
	 */
	@Override
	public void deleteNetwork(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		Network network = networkProvider.deleteNetwork(map);
		exchange.getOut().setBody(network);
	}

	/**
	 * Creates a subnet from the header parameters and replies with the resulting Subnet.
	 */
	@Override
	public void createSubnet(Exchange exchange, ExecutorService nodeCreatorPool)
			throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		Subnet subnet = networkProvider.createSubnet(map);
		exchange.getOut().setBody(subnet);
	}

	/**
	 * Deletes a subnet and replies with the Subnet the provider returns.
	 */
	@Override
	public void deleteSubnet(Exchange exchange, ExecutorService nodeCreatorPool)
			throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		Subnet subnet = networkProvider.deleteSubnet(map);
		exchange.getOut().setBody(subnet);
	}

	/**
	 * Creates an internet gateway and replies with the provider's InternetGateway.
	 */
	@Override
	public void createInternetGateway(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		InternetGateway internetGateway = networkProvider.createInternetGateway(map);
		exchange.getOut().setBody(internetGateway);
	}

	/**
	 * Deletes an internet gateway; the reply is the InternetGateway the provider returns rather
	 * than an empty body.
	 */
	@Override
	public void deleteInternetGateway(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		InternetGateway internetGateway = networkProvider.deleteInternetGateway(map);
		exchange.getOut().setBody(internetGateway);
	}

	/**
	 * Attaches an internet gateway using the identifiers in the headers and replies with the
	 * resulting InternetGateway.
	 */
	@Override
	public void associateInternetGateway(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		InternetGateway internetGateway = networkProvider.associateInternetGateway(map);
		exchange.getOut().setBody(internetGateway);
	}

	/**
	 * Detaches an internet gateway and replies with the InternetGateway the provider returns.
	 */
	@Override
	public void disassociateInternetGateway(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		InternetGateway internetGateway = networkProvider.disassociateInternetGateway(map);
		exchange.getOut().setBody(internetGateway);
	}

	/**
	 * Creates a router and replies with the Router the provider builds.
	 */
	@Override
	public void createRouter(Exchange exchange, ExecutorService nodeCreatorPool)
			throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		Router router = networkProvider.createRouter(map);
		exchange.getOut().setBody(router);
	}

	/**
	 * Deletes a router and replies with the Router the provider returns.
	 */
	@Override
	public void deleteRouter(Exchange exchange, ExecutorService nodeCreatorPool)
			throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		Router router = networkProvider.deleteRouter(map);
		exchange.getOut().setBody(router);
	}


	@Override
	public void associateRouterToNetwork(Exchange exchange) throws Exception {

	}

	@Override
	public void disassociateRouterFromNetwork(Exchange exchange)
			throws Exception {

	}

	@Override
	public void associateRouterToSubnet(Exchange exchange) throws Exception {

	}

	@Override
	public void disassociateRouterFromSubnet(Exchange exchange)
			throws Exception {

	}

	/**
	 * Creating a route yields a List<Route> from the provider, not a single Route, and the whole
	 * list is the reply body.
	 */
	@Override
	public void createRoute(Exchange exchange, ExecutorService nodeCreatorPool)
			throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		List<Route> routeList = networkProvider.createRoute(map);
		exchange.getOut().setBody(routeList);
	}

	/**
	 * Deletes a route; the provider's call produces no reply value, so the body is set to an empty
	 * string.
	 */
	@Override
	public void deleteRoute(Exchange exchange, ExecutorService nodeCreatorPool)
			throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		networkProvider.deleteRoute(map);
		// An empty string, not null, is set, so the out message always carries a body after a
		// successful call.
		exchange.getOut().setBody("");
	}


	/**
	 * Creates a route table and replies with the provider's RouteTable.
	 */
	@Override
	public void createRouteTable(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		RouteTable routeTable = networkProvider.createRouteTable(map);
		exchange.getOut().setBody(routeTable);
	}

	/**
	 * Deletes a route table and replies with the RouteTable the provider returns.
	 */
	@Override
	public void deleteRouteTable(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		RouteTable routeTable = networkProvider.deleteRouteTable(map);
		exchange.getOut().setBody(routeTable);
	}

	/**
	 * Associating a route table yields a RouteTableAssociation, not a RouteTable, and that object
	 * is the reply.
	 */
	@Override
	public void associateRouteTable(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		RouteTableAssociation routeTableAssociation = networkProvider.associateRouteTable(map);
		exchange.getOut().setBody(routeTableAssociation);
	}

	/**
	 * Disassociates a route table and replies with an empty string body.
	 */
	@Override
	public void disassociateRouteTable(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		networkProvider.disassociateRouteTable(map);
		exchange.getOut().setBody("");
	}

	/**
	 * Allocates an IP address and replies with the Address the provider returns.
	 */
	@Override
	public void allocateIPAddress(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		Address address = networkProvider.allocateIPAddress(map);
		exchange.getOut().setBody(address);
	}

	/**
	 * Assigns private IP addresses as described by the headers; the reply body is an empty string.
	 */
	@Override
	public void assignPrivateIPAddresses(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		networkProvider.assignPrivateIPAddresses(map);
		exchange.getOut().setBody("");
	}

	/**
	 * Creates a network interface and replies with the NetworkInterface the provider returns.
	 */
	@Override
	public void createNetworkInterface(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		NetworkInterface networkInterface = networkProvider.createNetworkInterface(map);
		exchange.getOut().setBody(networkInterface);
	}

	/**
	 * Deletes a network interface; on success the reply body is an empty string.
	 */
	@Override
	public void deleteNetworkInterface(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		networkProvider.deleteNetworkInterface(map);
		exchange.getOut().setBody("");
	}

	/**
	 * Associates a network interface and replies with the NetworkInterface from the provider.
	 */
	@Override
	public void associateNetworkInterface(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		NetworkInterface networkInterface = networkProvider.associateNetworkInterface(map);
		exchange.getOut().setBody(networkInterface);
	}

	/**
	 * Disassociates a network interface and replies with an empty string body.
	 */
	@Override
	public void disassociateNetworkInterface(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		networkProvider.disassociateNetworkInterface(map);
		exchange.getOut().setBody("");
	}

	/**
	 * Creates a network ACL and replies with the NetworkACL the provider returns.
	 */
	@Override
	public void createNetworkACL(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		NetworkACL networkACL = networkProvider.createNetworkACL(map);
		exchange.getOut().setBody(networkACL);
	}

	/**
	 * Deletes a network ACL; unlike deleteNetwork or deleteSubnet, it replies with an empty string
	 * instead of the object.
	 */
	@Override
	public void deleteNetworkACL(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		networkProvider.deleteNetworkACL(map);
		exchange.getOut().setBody("");
	}

	/**
	 * Adds an entry to a network ACL; the rule details come only from the headers, and the reply
	 * body is an empty string.
	 */
	@Override
	public void createNetworkACLEntry(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		networkProvider.createNetworkACLEntry(map);
		exchange.getOut().setBody("");
	}

	/**
	 * Removes a network ACL entry and replies with an empty string body.
	 */
	@Override
	public void deleteNetworkACLEntry(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		networkProvider.deleteNetworkACLEntry(map);
		exchange.getOut().setBody("");
	}

	/**
	 * Links a network ACL to a subnet and replies with the NetworkACL the provider returns.
	 */
	@Override
	public void associateNetworkACLToSubnet(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		NetworkACL networkACL = networkProvider.associateNetworkACLToSubnet(map);
		exchange.getOut().setBody(networkACL);
	}

	/**
	 * Removes a network ACL from a subnet and replies with the NetworkACL the provider returns.
	 */
	@Override
	public void disassociateNetworkACLFromSubnet(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		NetworkACL networkACL = networkProvider.disassociateNetworkACLFromSubnet(map);
		exchange.getOut().setBody(networkACL);
	}

	/**
	 * Creates a customer gateway and replies with the CustomerGateway the provider returns.
	 */
	@Override
	public void createCustomerGateway(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		// The local variable shares its name with the CustomerGateway type, so within this method
		// that name refers to the variable.
		CustomerGateway CustomerGateway = networkProvider.createCustomerGateway(map);
		exchange.getOut().setBody(CustomerGateway);
	}

	/**
	 * Deletes a customer gateway and replies with an empty string body.
	 */
	@Override
	public void deleteCustomerGateway(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		networkProvider.deleteCustomerGateway(map);
		exchange.getOut().setBody("");
	}

	/**
	 * Creates a VPN connection and replies with the VPNConnection the provider returns.
	 */
	@Override
	public void createVPNConnection(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		VPNConnection vpnConnection = networkProvider.createVPNConnection(map);
		exchange.getOut().setBody(vpnConnection);
	}

	/**
	 * Deletes a VPN connection; the reply body is an empty string.
	 */
	@Override
	public void deleteVPNConnection(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		networkProvider.deleteVPNConnection(map);
		exchange.getOut().setBody("");
	}

	/**
	 * Creates a VPN gateway and replies with the VPNGateway the provider returns.
	 */
	@Override
	public void createVPNGateway(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		VPNGateway vpnGateway = networkProvider.createVPNGateway(map);
		exchange.getOut().setBody(vpnGateway);
	}

	/**
	 * Attaches a VPN gateway and replies with the VPNGateway from the provider.
	 */
	@Override
	public void associateVPNGateway(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		VPNGateway vpnGateway = networkProvider.associateVPNGateway(map);
		exchange.getOut().setBody(vpnGateway);
	}

	/**
	 * Detaches a VPN gateway; unlike associateVPNGateway, it replies with an empty string body.
	 */
	@Override
	public void disassociateVPNGateway(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		networkProvider.disassociateVPNGateway(map);
		exchange.getOut().setBody("");
	}

	/**
	 * Deletes a VPN gateway and replies with an empty string body.
	 */
	@Override
	public void deleteVPNGateway(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		networkProvider.deleteVPNGateway(map);
		exchange.getOut().setBody("");
	}

	/**
	 * Releases an allocated IP address; the reply body is an empty string, not the Address.
	 */
	@Override
	public void releaseIPAddress(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		networkProvider.releaseIPAddress(map);
		exchange.getOut().setBody("");
	}

	/**
	 * Removes private IP addresses named in the headers and replies with an empty string body.
	 */
	@Override
	public void unassignPrivateIPAddresses(Exchange exchange,
			ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		networkProvider.unassignPrivateIPAddresses(map);
		exchange.getOut().setBody("");
	}

	/**
	 * Applies tags to a network; the provider reads both the target and the tags from the headers,
	 * and the reply body is an empty string.
	 */
	@Override
	public void tagNetwork(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		networkProvider.tagNetwork(map);
		exchange.getOut().setBody("");
	}

	/**
	 * Applies tags to a subnet in the same way as tagNetwork and replies with an empty string
	 * body.
	 */
	@Override
	public void tagSubnet(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		networkProvider.tagSubnet(map);
		exchange.getOut().setBody("");
	}

	/**
	 * Creates a security group, which the provider models as a Firewall, and replies with that
	 * Firewall.
	 */
	@Override
	public void createSecurityGroup(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		Firewall firewall = networkProvider.createSecurityGroup(map);
		exchange.getOut().setBody(firewall);
	}

	/**
	 * Deletes a security group and replies with the Firewall the provider returns.
	 */
	@Override
	public void deleteSecurityGroup(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new AWSNetworkProvider();

		Firewall firewall = networkProvider.deleteSecurityGroup(map);
		// The out body is set only after the provider call returns, so if the deletion throws, no
		// reply body is set here.
		exchange.getOut().setBody(firewall);
	}

}
