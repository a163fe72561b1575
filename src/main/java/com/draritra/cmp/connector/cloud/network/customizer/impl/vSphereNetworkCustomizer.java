/*
 * Adapts Camel exchanges to a vSphere network provider. Each operation reads the in-message
 * headers as a map, passes that map to one provider call, and puts the call's result on the
 * out-message body; where the result is not kept, the body is the empty string instead.
 * listNetworks and listSubnets build their provider through getNetworkProvider, which passes the
 * endpoint, identity, credentials and location taken from headers. The other operations that reach
 * the provider use its no-argument constructor, so anything those calls need must come from the
 * header map alone. Nothing is kept in fields, and each call builds its own provider, so calls
 * share no state. Any exception from header lookup or the provider leaves the method before a body
 * is set.
 */
package com.draritra.cmp.connector.cloud.network.customizer.impl;

import com.draritra.cmp.connector.cloud.network.customizer.NetworkCustomizer;
import com.draritra.cmp.connector.cloud.network.provider.NetworkProvider;
import com.draritra.cmp.connector.cloud.network.provider.impl.vSphereNetworkProvider;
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
import com.draritra.cmp.connector.util.HeaderUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.camel.Exchange;
import org.apache.commons.lang.StringUtils;

public class vSphereNetworkCustomizer implements NetworkCustomizer {

	/**
	 * Builds a provider that carries connection details from the exchange headers. It runs once
	 * per listNetworks or listSubnets request, so each of those requests gets its own provider
	 * instance. Identity and credentials are passed on exactly as looked up, with no blank check
	 * like the one applied to the location.
	 */
	private vSphereNetworkProvider getNetworkProvider(Exchange exchange) throws Exception {

		String identity = HeaderUtil.getHeaderValue(exchange, "Identity");
		String credentials = HeaderUtil.getHeaderValue(exchange, "Credentials");
		// A missing Endpoint header becomes the empty string, so the provider never gets null for
		// the endpoint. A header that is present but empty is passed through unchanged.
		String endPoint =
				(HeaderUtil.getHeaderValue(exchange,
						"Endpoint") != null) ? HeaderUtil.getHeaderValue(exchange,
						"Endpoint") : "";
		// Fall back to the location header when no datacenter is given
		String locationId = HeaderUtil.getHeaderValue(exchange, "Datacenter");
		// isBlank is true for null, empty and whitespace-only strings, so a Datacenter value of
		// only spaces counts as missing. For example, Datacenter "  " with Location "east" gives
		// locationId "east". The Location value is then used without any further check.
		if (StringUtils.isBlank(locationId)) {
			locationId = HeaderUtil.getHeaderValue(exchange, "Location");
		}
		// The constructor takes endpoint, identity, credentials and location in that order, which
		// is not the order the headers are read above. If either side changes, keep the argument
		// order matched to the provider's constructor.
		return new vSphereNetworkProvider(endPoint, identity, credentials, locationId);

	}

	/**
	 * The provider gets every in-message header, including the Identity, Credentials, Endpoint and
	 * location keys already read by getNetworkProvider. The provider decides which keys it uses.
	 */
	@Override
	public void listNetworks(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {

		Map<String, Object> map = exchange.getIn().getHeaders();

		vSphereNetworkProvider networkProvider = getNetworkProvider(exchange);
		List<Network> networkList = networkProvider.listNetworks(map);
		// The returned list becomes the out-message body, so code later in the route reads the
		// networks from the reply rather than from the in body.
		exchange.getOut().setBody(networkList);

	}

	/**
	 * Follows the same path as listNetworks: a provider with connection details from
	 * getNetworkProvider, the full header map, and the returned subnet list as the reply body.
	 */
	@Override
	public void listSubnets(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {

		Map<String, Object> map = exchange.getIn().getHeaders();

		vSphereNetworkProvider networkProvider = getNetworkProvider(exchange);
		List<Subnet> subnetList = networkProvider.listSubnets(map);
		exchange.getOut().setBody(subnetList);
	}


	/**
	 * From here on the provider is built with the no-argument constructor and held as the
	 * NetworkProvider interface. No endpoint, identity, credentials or location are given to it at
	 * construction, so the header map is its only input.
	 */
	@Override
	public void listInternetGateways(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {

		Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new vSphereNetworkProvider();
		List<InternetGateway> internetGatewayList = networkProvider.listInternetGateways(map);
		exchange.getOut().setBody(internetGatewayList);
	}


	/**
	 * The provider's result is not stored, and the reply body is always the empty string. A caller
	 * learns only that the call returned without throwing, not which routers exist.
	 */
	@Override
	public void listRouters(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		networkProvider.listRouters(map);
		exchange.getOut().setBody("");
	}

	/**
	 * Route tables come back as a list that becomes the body unchanged, in whatever order the
	 * provider returns them.
	 */
	@Override
	public void listRouteTables(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		List<RouteTable> routeTables = networkProvider.listRouteTables(map);

		exchange.getOut().setBody(routeTables);
	}

	/**
	 * Addresses are listed from the header map only. The body is the provider's list of Address
	 * objects.
	 */
	@Override
	public void listIPAddresses(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		List<Address> ipAddresses = networkProvider.listIPAddresses(map);

		exchange.getOut().setBody(ipAddresses);
	}

	@Override
	public void listNetworkInterfaces(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		List<NetworkInterface> networkInterfaces = networkProvider.listNetworkInterfaces(map);

		exchange.getOut().setBody(networkInterfaces);
	}

	/**
	 * Network ACLs are listed from the header map only. The body is the provider's list of
	 * NetworkACL objects.
	 */
	@Override
	public void listNetworkACLs(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		List<NetworkACL> networkACLs = networkProvider.listNetworkACLs(map);

		exchange.getOut().setBody(networkACLs);
	}

	@Override
	public void listCustomerGateways(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		List<CustomerGateway> customerGateways = networkProvider.listCustomerGateways(map);

		exchange.getOut().setBody(customerGateways);
	}

	@Override
	public void listVPNConnections(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		List<VPNConnection> vpnConnections = networkProvider.listVPNConnections(map);

		exchange.getOut().setBody(vpnConnections);
	}

	@Override
	public void listVPNGateways(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		List<VPNGateway> vpnGateways = networkProvider.listVPNGateways(map);

		exchange.getOut().setBody(vpnGateways);
	}

	/**
	 * Security groups come back as Firewall objects, so the body is a list of Firewall rather than
	 * a security-group type. The create and delete calls at the end use the same type.
	 */
	@Override
	public void listSecurityGroups(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		List<Firewall> securityGroups = networkProvider.listSecurityGroups(map);

		exchange.getOut().setBody(securityGroups);
	}

	/**
	 * The body is the Network returned by the provider, which lets the caller read whatever the
	 * provider fills in for the new network.
	 */
	@Override
	public void createNetwork(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		Network network = networkProvider.createNetwork(map);

		exchange.getOut().setBody(network);
	}

	/**
	 * A delete still returns a Network here, and that object, not an empty string, becomes the
	 * body. This differs from deletes such as deleteRoute.
	 */
	@Override
	public void deleteNetwork(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		Network network = networkProvider.deleteNetwork(map);

		exchange.getOut().setBody(network);

	}

	@Override
	public void createSubnet(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		Subnet subnet = networkProvider.createSubnet(map);

		exchange.getOut().setBody(subnet);
	}

	/**
	 * As with deleteNetwork, the provider's returned Subnet is the reply body.
	 */
	@Override
	public void deleteSubnet(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		Subnet subnet = networkProvider.deleteSubnet(map);
		exchange.getOut().setBody(subnet);
	}

	@Override
	public void createInternetGateway(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		InternetGateway internetGateway = networkProvider.createInternetGateway(map);
		exchange.getOut().setBody(internetGateway);
	}

	@Override
	public void deleteInternetGateway(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		InternetGateway internetGateway = networkProvider.deleteInternetGateway(map);
		exchange.getOut().setBody(internetGateway);


	}

	/**
	 * Associating returns the InternetGateway object, which becomes the body. The matching
	 * disassociate below returns nothing to the caller.
	 */
	@Override
	public void associateInternetGateway(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		InternetGateway internetGateway = networkProvider.associateInternetGateway(map);

		exchange.getOut().setBody(internetGateway);
	}

	/**
	 * The provider result is dropped and the body is set to the empty string, so success is
	 * signalled only by returning without an exception.
	 */
	@Override
	public void disassociateInternetGateway(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		networkProvider.disassociateInternetGateway(map);

		exchange.getOut().setBody("");
	}

	@Override
	public void associateRouterToNetwork(Exchange exchange)throws Exception {
	}

	@Override
	public void disassociateRouterFromNetwork(Exchange exchange) throws Exception {
	}

	@Override
	public void associateRouterToSubnet(Exchange exchange) throws Exception {
	}

	@Override
	public void disassociateRouterFromSubnet(Exchange exchange) throws Exception {
	}

	/**
	 * The Router returned by the provider is the body. Router associations with networks and
	 * subnets are handled by the separate exchange-only methods above, not here.
	 */
	@Override
	public void createRouter(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		Router router = networkProvider.createRouter(map);

		exchange.getOut().setBody(router);
	}

	@Override
	public void deleteRouter(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		Router router = networkProvider.deleteRouter(map);

		exchange.getOut().setBody(router);
	}

	/**
	 * Creating a route yields a list of Route, not a single Route, so callers must read the body
	 * as a List.
	 */
	@Override
	public void createRoute(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		List<Route> routes = networkProvider.createRoute(map);

		exchange.getOut().setBody(routes);
		
	}

	/**
	 * The body is always the empty string after the provider call; failure shows up only as an
	 * exception.
	 */
	@Override
	public void deleteRoute(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		networkProvider.deleteRoute(map);

		exchange.getOut().setBody("");
	}

	@Override
	public void createRouteTable(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		RouteTable routeTable = networkProvider.createRouteTable(map);

		exchange.getOut().setBody(routeTable);
	}

	@Override
	public void deleteRouteTable(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		RouteTable routeTable = networkProvider.deleteRouteTable(map);

		exchange.getOut().setBody(routeTable);
	}

	/**
	 * The body is a RouteTableAssociation object rather than the RouteTable itself. Callers that
	 * later disassociate must take what they need from this object.
	 */
	@Override
	public void associateRouteTable(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		RouteTableAssociation routeTableAssociation = networkProvider.associateRouteTable(map);

		exchange.getOut().setBody(routeTableAssociation);
	}

	@Override
	public void disassociateRouteTable(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		networkProvider.disassociateRouteTable(map);

		exchange.getOut().setBody("");
	}

	/**
	 * The Address returned by the provider is the body. releaseIPAddress below gives back an empty
	 * body instead.
	 */
	@Override
	public void allocateIPAddress(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		Address allocatedAddress = networkProvider.allocateIPAddress(map);

		exchange.getOut().setBody(allocatedAddress);
	}

	/**
	 * Assigning private addresses leaves an empty-string body, so callers do not receive the
	 * assigned addresses from this call.
	 */
	@Override
	public void assignPrivateIPAddresses(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		networkProvider.assignPrivateIPAddresses(map);

		exchange.getOut().setBody("");
	}

	@Override
	public void createNetworkInterface(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		NetworkInterface networkInterface = networkProvider.createNetworkInterface(map);

		exchange.getOut().setBody(networkInterface);
	}

	@Override
	public void deleteNetworkInterface(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		networkProvider.deleteNetworkInterface(map);

		exchange.getOut().setBody("");
	}

	/**
	 * Associating returns the NetworkInterface, which becomes the body. Disassociating, by
	 * contrast, sets the empty string.
	 */
	@Override
	public void associateNetworkInterface(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		NetworkInterface networkInterface = networkProvider.associateNetworkInterface(map);

		exchange.getOut().setBody(networkInterface);
	}

	@Override
	public void disassociateNetworkInterface(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		networkProvider.disassociateNetworkInterface(map);

		exchange.getOut().setBody("");
	}

	/**
	 * The created NetworkACL is the body. Entries are added separately through
	 * createNetworkACLEntry, which returns no object.
	 */
	@Override
	public void createNetworkACL(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		NetworkACL networkACL = networkProvider.createNetworkACL(map);

		exchange.getOut().setBody(networkACL);
	}

	@Override
	public void deleteNetworkACL(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		networkProvider.deleteNetworkACL(map);

		exchange.getOut().setBody("");
	}

	/**
	 * Adding an entry sets an empty-string body. To see the change, the ACL has to be fetched
	 * again, for example with listNetworkACLs.
	 */
	@Override
	public void createNetworkACLEntry(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		networkProvider.createNetworkACLEntry(map);

		exchange.getOut().setBody("");
	}

	@Override
	public void deleteNetworkACLEntry(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		networkProvider.deleteNetworkACLEntry(map);

		exchange.getOut().setBody("");
	}

	/**
	 * Associating with a subnet returns the NetworkACL as the body.
	 */
	@Override
	public void associateNetworkACLToSubnet(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		NetworkACL networkACL = networkProvider.associateNetworkACLToSubnet(map);

		exchange.getOut().setBody(networkACL);
	}

	/**
	 * Unlike the other disassociate operations here, this one returns an object: the provider's
	 * NetworkACL becomes the body.
	 */
	@Override
	public void disassociateNetworkACLFromSubnet(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		NetworkACL networkACL = networkProvider.disassociateNetworkACLFromSubnet(map);

		exchange.getOut().setBody(networkACL);
	}

	/**
	 * The created CustomerGateway is the body. The matching delete returns the empty string.
	 */
	@Override
	public void createCustomerGateway(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		CustomerGateway CustomerGateway = networkProvider.createCustomerGateway(map);

		exchange.getOut().setBody(CustomerGateway);
	}

	@Override
	public void deleteCustomerGateway(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		networkProvider.deleteCustomerGateway(map);

		exchange.getOut().setBody("");
	}

	/**
	 * The created VPNConnection is the body. deleteVPNConnection returns only the empty string.
	 */
	@Override
	public void createVPNConnection(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		VPNConnection vpnConnection = networkProvider.createVPNConnection(map);

		exchange.getOut().setBody(vpnConnection);
	}

	@Override
	public void deleteVPNConnection(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		networkProvider.deleteVPNConnection(map);

		exchange.getOut().setBody("");
	}

	@Override
	public void createVPNGateway(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		VPNGateway vpnGateway = networkProvider.createVPNGateway(map);

		exchange.getOut().setBody(vpnGateway);
	}

	/**
	 * Associating returns the VPNGateway as the body, while disassociateVPNGateway and
	 * deleteVPNGateway both leave an empty string.
	 */
	@Override
	public void associateVPNGateway(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		VPNGateway vpnGateway = networkProvider.associateVPNGateway(map);

		exchange.getOut().setBody(vpnGateway);
	}

	@Override
	public void disassociateVPNGateway(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		networkProvider.disassociateVPNGateway(map);

		exchange.getOut().setBody("");
	}

	/**
	 * Deleting a VPN gateway drops the provider result. The body is the empty string whether or
	 * not the provider had anything to report.
	 */
	@Override
	public void deleteVPNGateway(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		networkProvider.deleteVPNGateway(map);

		exchange.getOut().setBody("");
	}

	/**
	 * Releasing an address keeps no result and sets the empty string, the reverse of
	 * allocateIPAddress, which returns the Address.
	 */
	@Override
	public void releaseIPAddress(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();

		networkProvider.releaseIPAddress(map);

		exchange.getOut().setBody("");
	}

	@Override
	public void unassignPrivateIPAddresses(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();

		networkProvider.unassignPrivateIPAddresses(map);

		exchange.getOut().setBody("");
	}

	/**
	 * Tagging works only from the header map, so the tags and the target network must arrive as
	 * headers. The body is the empty string.
	 */
	@Override
	public void tagNetwork(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();

		networkProvider.tagNetwork(map);

		exchange.getOut().setBody("");
	}

	/**
	 * Subnet tagging follows the same pattern as tagNetwork: header map in, empty-string body out.
	 */
	@Override
	public void tagSubnet(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();

		networkProvider.tagSubnet(map);

		exchange.getOut().setBody("");
	}

	/**
	 * The created security group comes back as a Firewall, which becomes the body.
	 */
	@Override
	public void createSecurityGroup(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();
		Firewall firewall = networkProvider.createSecurityGroup(map);

		exchange.getOut().setBody(firewall);

	}

	/**
	 * Unlike most deletes here, the Firewall returned by the provider becomes the body, so callers
	 * receive an object instead of the empty string.
	 */
	@Override
	public void deleteSecurityGroup(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();

		NetworkProvider networkProvider = new vSphereNetworkProvider();

		Firewall deletedFirewall = networkProvider.deleteSecurityGroup(map);
		exchange.getOut().setBody(deletedFirewall);
	}

}
