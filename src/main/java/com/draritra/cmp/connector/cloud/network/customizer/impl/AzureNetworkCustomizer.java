/*
 * Adapts Camel exchanges to network operations on an AzureNetworkProvider. Each method reads the
 * incoming message's headers as its whole parameter map, passes that map to the provider method of
 * the same name, and writes the outcome to the exchange's out message. Operations that return a
 * DTO or a list put that value in the out body, and the rest put an empty string there, so a
 * downstream step must know which form its route gets. The class holds no fields and each method
 * builds its own provider, so calls share no state here and this class enforces no order between
 * them.
 */
package com.draritra.cmp.connector.cloud.network.customizer.impl;

import com.draritra.cmp.connector.cloud.network.customizer.NetworkCustomizer;
import com.draritra.cmp.connector.cloud.network.provider.NetworkProvider;
import com.draritra.cmp.connector.cloud.network.provider.impl.AzureNetworkProvider;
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
 * Implements NetworkCustomizer without fields, so handlers never see one another's provider
 * instances or results.
 */
public class AzureNetworkCustomizer implements NetworkCustomizer {

    @Override
    public void listNetworks (Exchange exchange, ExecutorService nodeCreatorPool) 
    	throws Exception 
    {

        // The header map is the whole request: every value the provider reads must already be set
        // as a header by the route before this processor runs.
        Map<String, Object> map = exchange.getIn().getHeaders();
        // A new provider is made on each call, so nothing held in a provider instance carries over
        // from one exchange to the next.
        NetworkProvider networkProvider = new AzureNetworkProvider();

        // The list is passed on exactly as the provider returns it, with no filtering, sorting or
        // paging in this class.
        List<Network> networkList = networkProvider.listNetworks(map);

        // Writing through getOut() sets the reply message, so the route continues with this list
        // as the body instead of the original request body.
        exchange.getOut().setBody(networkList);

    }

    @Override
    public void listSubnets (Exchange exchange, ExecutorService nodeCreatorPool) 
    	throws Exception 
    {

        // Any subnet filter has to travel as a header, because the headers are the only input the
        // provider receives.
        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();
			
		// If the provider throws, the method exits here and the out body is never written.
		List<Subnet> subnetList = networkProvider.listSubnets(map);

		exchange.getOut().setBody(subnetList);

    }

    @Override
    public void listInternetGateways (Exchange exchange, ExecutorService nodeCreatorPool) 
    	throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

        // The body a consumer gets is a List of InternetGateway DTOs.
        List<InternetGateway> internetGatewayList = networkProvider.listInternetGateways(map);

		exchange.getOut().setBody(internetGatewayList);

    }

    @Override
    public void listRouters (Exchange exchange, ExecutorService nodeCreatorPool) 
    	throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

        // listRouters is called only for its effect. Whatever it returns is not kept, so no router
        // data reaches the exchange.
        networkProvider.listRouters(map);

        // The reply is an empty string, so consumers of this route must not cast the body to a
        // list of Router objects.
        exchange.getOut().setBody("");

    }

    @Override
    public void listRouteTables (Exchange exchange, ExecutorService nodeCreatorPool) 
    	throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

        // Route tables come back as RouteTable DTOs, and the provider alone decides which ones are
        // included.
        List<RouteTable> routeTableList = networkProvider.listRouteTables(map);

		exchange.getOut().setBody(routeTableList);

    }

    @Override
    public void listIPAddresses (Exchange exchange, ExecutorService nodeCreatorPool) 
    	throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

        // Addresses come back as Address DTOs, the same type that allocateIPAddress returns for a
        // single address.
        List<Address> addressList = networkProvider.listIPAddresses(map);

		exchange.getOut().setBody(addressList);

    }

    @Override
    public void listNetworkInterfaces (Exchange exchange, ExecutorService nodeCreatorPool) 
    	throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

        // The body becomes a List of NetworkInterface, the same DTO type that
        // createNetworkInterface and associateNetworkInterface return.
        List<NetworkInterface> networkInterfaceList = networkProvider.listNetworkInterfaces(map);

		exchange.getOut().setBody(networkInterfaceList);

    }

    @Override
    public void listNetworkACLs(Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

        // The body is a List of NetworkACL.
        List<NetworkACL> networkACLList = networkProvider.listNetworkACLs(map);

		exchange.getOut().setBody(networkACLList);

    }

    @Override
    public void listCustomerGateways(Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {
    
        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

        // The list of CustomerGateway DTOs becomes the body without change.
        List<CustomerGateway> customerGatewayList = networkProvider.listCustomerGateways(map);

		exchange.getOut().setBody(customerGatewayList);

    }

    @Override
    public void listVPNConnections(Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

        // VPN connections come back as VPNConnection DTOs.
        List<VPNConnection> vpnConnectionList = networkProvider.listVPNConnections(map);

		exchange.getOut().setBody(vpnConnectionList);

    }

    @Override
    public void listVPNGateways(Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

        // The body is a List of VPNGateway.
        List<VPNGateway> vpnGatewayList = networkProvider.listVPNGateways(map);

		exchange.getOut().setBody(vpnGatewayList);

    }

    @Override
    public void listSecurityGroups(Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

        // Security groups are carried in Firewall DTOs, so consumers should expect a List of
        // Firewall rather than a dedicated security group type.
        List<Firewall> securityGroupList = networkProvider.listSecurityGroups(map);

		exchange.getOut().setBody(securityGroupList);

    }

    @Override
    public void createNetwork (Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// The Network DTO the provider returns from creation becomes the reply body.
		Network network = networkProvider.createNetwork(map);

		exchange.getOut().setBody(network);

    }

    @Override
    public void deleteNetwork (Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

        // Deletion still yields a Network object, held in isDelete, and that object goes into the
        // body rather than a boolean.
        Network isDelete = networkProvider.deleteNetwork(map);

        exchange.getOut().setBody(isDelete);

    }

    @Override
    public void createSubnet (Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// The created Subnet becomes the body.
		Subnet subnet = networkProvider.createSubnet(map);

		exchange.getOut().setBody(subnet);

    }

    @Override
    public void deleteSubnet (Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// Subnet deletion returns a Subnet, which is passed on as the body, the same shape
		// deleteNetwork uses.
		Subnet subnet = networkProvider.deleteSubnet(map);

		exchange.getOut().setBody(subnet);

    }

    @Override
    public void createInternetGateway (Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// The body is the InternetGateway DTO the provider returns.
		InternetGateway internetGateway = networkProvider.createInternetGateway(map);

		exchange.getOut().setBody(internetGateway);

    }

    @Override
    public void deleteInternetGateway (Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// Deletion returns an InternetGateway, which becomes the body rather than an empty string.
		InternetGateway internetGateway = networkProvider.deleteInternetGateway(map);

		exchange.getOut().setBody(internetGateway);

    }

    @Override
    public void associateInternetGateway (Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// Association returns the InternetGateway object, and that object is placed in the body.
		InternetGateway internetGateway = networkProvider.associateInternetGateway(map);

		exchange.getOut().setBody(internetGateway);

    }

    @Override
    public void disassociateInternetGateway (Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// Unlike associateInternetGateway, this handler keeps no provider result.
		networkProvider.disassociateInternetGateway(map);

        // The empty-string body only signals that the provider call returned without throwing.
        exchange.getOut().setBody("");

    }

    @Override
    public void createRouter (Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// The Router returned by creation becomes the body.
		Router router = networkProvider.createRouter(map);

		exchange.getOut().setBody(router);

    }

    @Override
    public void deleteRouter (Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

        // Deletion yields a Router, stored in isDelete, and that object is sent as the body.
        Router isDelete = networkProvider.deleteRouter(map);

        exchange.getOut().setBody(isDelete);

	    }

    @Override
    public void createRoute (Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// createRoute returns a list of Route DTOs rather than a single one, so the body is a List
		// of Route.
		List<Route> routeList = networkProvider.createRoute(map);

		exchange.getOut().setBody(routeList);

    }

    @Override
    public void deleteRoute (Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {
        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// Route deletion keeps no result, and the reply below is an empty string.
		networkProvider.deleteRoute(map);

        exchange.getOut().setBody("");

    }

    @Override
    public void createRouteTable (Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// The created RouteTable becomes the body.
		RouteTable routeTable = networkProvider.createRouteTable(map);

		exchange.getOut().setBody(routeTable);

    }

    @Override
    public void deleteRouteTable (Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// Deletion returns a RouteTable, which is placed in the body as is.
		RouteTable routeTable = networkProvider.deleteRouteTable(map);

		exchange.getOut().setBody(routeTable);

    }

    @Override
    public void associateRouteTable (Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// Association yields its own RouteTableAssociation DTO, separate from RouteTable, and that
		// becomes the body.
		RouteTableAssociation routeTableAssociation = networkProvider.associateRouteTable(map);

		exchange.getOut().setBody(routeTableAssociation);
    }

    @Override
    public void disassociateRouteTable (Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// Disassociation keeps no result, so the reply below is an empty string, in contrast to
		// associateRouteTable.
		networkProvider.disassociateRouteTable(map);

        exchange.getOut().setBody("");

    }

    @Override
    public void allocateIPAddress(Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// One allocated Address becomes the body, in contrast to the list that listIPAddresses
		// returns.
		Address address = networkProvider.allocateIPAddress(map);

		exchange.getOut().setBody(address);

    }

    @Override
    public void assignPrivateIPAddresses(Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {
        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// Private address assignment keeps no result.
		networkProvider.assignPrivateIPAddresses(map);

        // The empty-string body only shows that the provider call completed without an exception.
        exchange.getOut().setBody("");
    }

    @Override
    public void createNetworkInterface(Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// The NetworkInterface returned by creation becomes the body.
		NetworkInterface networkInterface = networkProvider.createNetworkInterface(map);

		exchange.getOut().setBody(networkInterface);

    }

    @Override
    public void deleteNetworkInterface(Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {
    	
        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// Interface deletion keeps no result and replies with an empty string, in contrast to
		// deleteNetwork and deleteSubnet.
		networkProvider.deleteNetworkInterface(map);

        exchange.getOut().setBody("");

    }

    @Override
    public void associateNetworkInterface(Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// Association returns a NetworkInterface, which is sent back as the body.
		NetworkInterface networkInterface = networkProvider.associateNetworkInterface(map); 

		exchange.getOut().setBody(networkInterface);

    }

    @Override
    public void associateRouterToNetwork(Exchange exchange) 
    		throws Exception 
    {
    }

    @Override
    public void disassociateRouterFromNetwork(Exchange exchange) 
    		throws Exception 
    {
    }

    @Override
    public void associateRouterToSubnet(Exchange exchange) 
    		throws Exception 
    {
    }

    @Override
    public void disassociateRouterFromSubnet(Exchange exchange) 
    		throws Exception 
    {
    }

    @Override
    public void disassociateNetworkInterface(Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// Disassociation of an interface keeps no result, in contrast to associateNetworkInterface
		// just above.
		networkProvider.disassociateNetworkInterface(map);

        exchange.getOut().setBody("");

    }

    @Override
    public void createNetworkACL(Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// Creating the ACL itself returns a NetworkACL DTO, which becomes the body.
		NetworkACL networkACL = networkProvider.createNetworkACL(map);

		exchange.getOut().setBody(networkACL);

    }

    @Override
    public void deleteNetworkACL(Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {
        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// ACL deletion replies with an empty string rather than the deleted object.
		networkProvider.deleteNetworkACL(map);

        exchange.getOut().setBody("");
    }

    @Override
    public void createNetworkACLEntry(Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {
        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// Entry creation, driven entirely by the headers, keeps no result, and the reply below is
		// an empty string.
		networkProvider.createNetworkACLEntry(map);

        exchange.getOut().setBody("");
    }

    @Override
    public void deleteNetworkACLEntry(Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {
        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// Entry deletion mirrors entry creation: the provider call is made for its effect and the
		// body is an empty string.
		networkProvider.deleteNetworkACLEntry(map);

        exchange.getOut().setBody("");
    }

    @Override
    public void associateNetworkACLToSubnet(Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// Associating an ACL with a subnet returns a NetworkACL, and that object becomes the body.
		NetworkACL networkACL = networkProvider.associateNetworkACLToSubnet(map);

		exchange.getOut().setBody(networkACL);


    }

    @Override
    public void disassociateNetworkACLFromSubnet(Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {


        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// This disassociation also returns a NetworkACL, unlike the internet-gateway and
		// route-table disassociations, which reply with an empty string.
		NetworkACL networkACL = networkProvider.disassociateNetworkACLFromSubnet(map);

		exchange.getOut().setBody(networkACL);

    }

    @Override
    public void createCustomerGateway(Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// The created customer gateway DTO is passed on as the body.
		CustomerGateway CustomerGateway = networkProvider.createCustomerGateway(map);

		exchange.getOut().setBody(CustomerGateway);

    }

    @Override
    public void deleteCustomerGateway(Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {
        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// Customer gateway deletion keeps no result, and the reply below is an empty string.
		networkProvider.deleteCustomerGateway(map);

        exchange.getOut().setBody("");
    }

    @Override
    public void createVPNConnection(Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// The VPNConnection returned by creation becomes the body.
		VPNConnection vpnConnection = networkProvider.createVPNConnection(map);

		exchange.getOut().setBody(vpnConnection);

    }

    @Override
    public void deleteVPNConnection(Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception 
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// Connection deletion replies with an empty string.
		networkProvider.deleteVPNConnection(map);

        exchange.getOut().setBody("");

    }

    @Override
    public void createVPNGateway(Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// The created VPNGateway becomes the body.
		VPNGateway vpnGateway = networkProvider.createVPNGateway(map);

		exchange.getOut().setBody(vpnGateway);

    }

    @Override
    public void associateVPNGateway(Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// Association returns a VPNGateway, which is placed in the body.
		VPNGateway vpnGateway = networkProvider.associateVPNGateway(map);

		exchange.getOut().setBody(vpnGateway);

    }

    @Override
    public void disassociateVPNGateway(Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// Disassociation keeps no result, in contrast to associateVPNGateway above.
		networkProvider.disassociateVPNGateway(map);

        exchange.getOut().setBody("");

    }

    @Override
    public void deleteVPNGateway(Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception
    {

        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// Gateway deletion replies with an empty string rather than the deleted VPNGateway.
		networkProvider.deleteVPNGateway(map);

        exchange.getOut().setBody("");

    }

    @Override
    public void releaseIPAddress(Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception
    {
        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// Releasing an address keeps no result, in contrast to allocateIPAddress, which returns an
		// Address.
		networkProvider.releaseIPAddress(map);

        exchange.getOut().setBody("");

    }

    @Override
    public void unassignPrivateIPAddresses(Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception
    {
        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// Unassignment mirrors assignPrivateIPAddresses: the provider call is made and the body is
		// an empty string.
		networkProvider.unassignPrivateIPAddresses(map);

        exchange.getOut().setBody("");
    }

    @Override
    public void tagNetwork(Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception
    {
        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// Tagging reads the target and its tags only from the headers and keeps no result.
		networkProvider.tagNetwork(map);

        exchange.getOut().setBody("");
    }

    @Override
    public void tagSubnet(Exchange exchange, ExecutorService nodeCreatorPool) 
    		throws Exception
    {
        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// Subnet tagging works like tagNetwork and also replies with an empty string.
		networkProvider.tagSubnet(map);

        exchange.getOut().setBody("");
    }

    @Override
    public void createSecurityGroup(Exchange exchange, ExecutorService nodeCreatorPool)
    		throws Exception
    {
        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// A created security group comes back as a Firewall DTO, the same type listSecurityGroups
		// returns.
		Firewall firewall = networkProvider.createSecurityGroup(map);

		exchange.getOut().setBody(firewall);

    }

    @Override
    public void deleteSecurityGroup(Exchange exchange, ExecutorService nodeCreatorPool)
    		throws Exception
    {
        Map<String, Object> map = exchange.getIn().getHeaders();
		NetworkProvider networkProvider = new AzureNetworkProvider();

		// Even deletion returns a Firewall, which becomes the body, the same shape as
		// deleteNetwork and deleteSubnet rather than the empty-string deletes.
		Firewall firewall = networkProvider.deleteSecurityGroup(map);

		exchange.getOut().setBody(firewall);

    }

}
