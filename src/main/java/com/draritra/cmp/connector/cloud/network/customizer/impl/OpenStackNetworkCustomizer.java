/*
 * Adapts Camel exchanges to network operations on an OpenStack provider. Each method takes the
 * whole header map of the incoming message as its parameters, builds a new
 * OpenStackNetworkProvider, calls the provider method of the same name with that map, and writes
 * the outcome to the out message body. Calls whose result is kept put that object or list in the
 * body, and the rest put an empty string there. The class has no fields, so calls share no state
 * and need no order. A provider exception leaves the method before the body is set.
 */
package com.draritra.cmp.connector.cloud.network.customizer.impl;

import com.draritra.cmp.connector.cloud.network.customizer.NetworkCustomizer;
import com.draritra.cmp.connector.cloud.network.provider.NetworkProvider;
import com.draritra.cmp.connector.cloud.network.provider.impl.OpenStackNetworkProvider;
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
import java.util.concurrent.ExecutorService;

import org.apache.camel.Exchange;

/**
 * Implements NetworkCustomizer purely by delegation: request parameters arrive as message headers
 * and results leave as the out body. A route must therefore set whatever headers the provider
 * reads before it invokes any method here, since nothing in this class validates, fills in or
 * renames them.
 */
public class OpenStackNetworkCustomizer implements NetworkCustomizer {

    /**
     * Lists networks by passing every in-header to the provider and returning its List<Network> as
     * the body, for example a message with two headers yields whatever list the provider builds
     * from those two entries.
     */
    @Override
    public void listNetworks(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        // The full header map is handed over, not a selected subset, so every header on the
        // message, including ones unrelated to networking, is visible to the provider as a
        // parameter.
        final Map<String, Object> map = exchange.getIn().getHeaders();
        // A fresh provider is created on every call instead of being held in a field, so no
        // provider instance is carried from one exchange to the next.
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final List<Network> networkList = networkProvider.listNetworks(map);
        // In Camel, the first getOut() call creates a new out message that does not carry the in
        // headers over. After this step, downstream processors see the result as the body, and the
        // request headers are no longer on that message unless copied elsewhere.
        exchange.getOut().setBody(networkList);
    }

    /**
     * Returns the provider's List<Subnet> unchanged as the body. An empty result reaches the route
     * as an empty list, and a null result as a null body, because no conversion happens in
     * between.
     */
    @Override
    public void listSubnets(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final List<Subnet> subnetList = networkProvider.listSubnets(map);
        exchange.getOut().setBody(subnetList);
    }

    /**
     * Same pattern as listNetworks, with the body typed as List<InternetGateway>. The header map
     * is the only input, so any filtering of the gateways happens inside the provider.
     */
    @Override
    public void listInternetGateways(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final List<InternetGateway> internetGatewayList = networkProvider.listInternetGateways(map);
        exchange.getOut().setBody(internetGatewayList);
    }

    @Override
    public void listRouters(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        networkProvider.listRouters(map);
        exchange.getOut().setBody("");
    }

    /**
     * Places the provider's List<RouteTable> in the body. Each route table's routes and
     * associations are whatever the provider put in the RouteTable objects.
     */
    @Override
    public void listRouteTables(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final List<RouteTable> routeTableList = networkProvider.listRouteTables(map);
        exchange.getOut().setBody(routeTableList);
    }

    /**
     * Returns allocated addresses as a List<Address>. This is the same DTO type that
     * allocateIPAddress returns singly, so consumers can handle both bodies with one type.
     */
    @Override
    public void listIPAddresses(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final List<Address> addressList = networkProvider.listIPAddresses(map);
        exchange.getOut().setBody(addressList);
    }

    /**
     * Lists network interfaces. The body is the provider's List<NetworkInterface>, which is the
     * same element type that create, delete and associate of an interface each return singly.
     */
    @Override
    public void listNetworkInterfaces(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final List<NetworkInterface> networkInterfaceList = networkProvider.listNetworkInterfaces(map);
        exchange.getOut().setBody(networkInterfaceList);
    }

    /**
     * Lists network ACLs as a List<NetworkACL>, the type that createNetworkACL and the subnet
     * association methods also return.
     */
    @Override
    public void listNetworkACLs(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final List<NetworkACL> networkACLList = networkProvider.listNetworkACLs(map);
        exchange.getOut().setBody(networkACLList);
    }

    /**
     * Body is the provider's List<CustomerGateway>. createCustomerGateway returns one element of
     * this type, while deleteCustomerGateway returns no object at all.
     */
    @Override
    public void listCustomerGateways(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final List<CustomerGateway> customerGatewayList = networkProvider.listCustomerGateways(map);
        exchange.getOut().setBody(customerGatewayList);
    }

    /**
     * Lists VPN connections from the same header-driven provider call. The body is a
     * List<VPNConnection>.
     */
    @Override
    public void listVPNConnections(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final List<VPNConnection> vpnConnectionList = networkProvider.listVPNConnections(map);
        exchange.getOut().setBody(vpnConnectionList);
    }

    /**
     * Lists VPN gateways. The body type List<VPNGateway> matches the single objects that
     * createVPNGateway and associateVPNGateway return.
     */
    @Override
    public void listVPNGateways(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final List<VPNGateway> vpnGatewayList = networkProvider.listVPNGateways(map);
        exchange.getOut().setBody(vpnGatewayList);
    }

    /**
     * Security groups come back typed as Firewall objects, the same DTO that createSecurityGroup
     * and deleteSecurityGroup put in the body, so readers of any of these three results work with
     * one type.
     */
    @Override
    public void listSecurityGroups(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final List<Firewall> securityGroupList = networkProvider.listSecurityGroups(map);
        exchange.getOut().setBody(securityGroupList);
    }

    /**
     * The created Network goes in the body. If the provider throws, the exception leaves here
     * before setBody runs, so the out body is never written and the failure reaches the route's
     * error handling instead.
     */
    @Override
    public void createNetwork(final Exchange exchange, final ExecutorService nodeCreatorPool) throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final Network network = networkProvider.createNetwork(map);
        exchange.getOut().setBody(network);
    }

    /**
     * Deletion still yields a Network object, which becomes the body. A caller can inspect what
     * the provider returned for the removed network rather than receiving an empty string.
     */
    @Override
    public void deleteNetwork(final Exchange exchange, final ExecutorService nodeCreatorPool) throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final Network network = networkProvider.deleteNetwork(map);
        exchange.getOut().setBody(network);
    }

    /**
     * Creates a subnet and returns the provider's Subnet as the body. The parent network and any
     * address range must come through the headers, because this method adds no parameters of its
     * own.
     */
    @Override
    public void createSubnet(final Exchange exchange, final ExecutorService nodeCreatorPool) throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final Subnet subnet = networkProvider.createSubnet(map);
        exchange.getOut().setBody(subnet);
    }

    /**
     * Returns the provider's Subnet for the deleted subnet as the body, mirroring deleteNetwork.
     */
    @Override
    public void deleteSubnet(final Exchange exchange, final ExecutorService nodeCreatorPool) throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final Subnet subnet = networkProvider.deleteSubnet(map);
        exchange.getOut().setBody(subnet);
    }

    /**
     * Creates an internet gateway and puts the resulting InternetGateway in the body.
     */
    @Override
    public void createInternetGateway(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final InternetGateway internetGateway = networkProvider.createInternetGateway(map);
        exchange.getOut().setBody(internetGateway);
    }

    /**
     * Deleting a gateway returns an InternetGateway object, which becomes the body.
     */
    @Override
    public void deleteInternetGateway(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final InternetGateway internetGateway = networkProvider.deleteInternetGateway(map);
        exchange.getOut().setBody(internetGateway);
    }

    /**
     * Association returns the InternetGateway object from the provider. Its disassociate
     * counterpart below returns no object.
     */
    @Override
    public void associateInternetGateway(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final InternetGateway internetGateway = networkProvider.associateInternetGateway(map);
        exchange.getOut().setBody(internetGateway);
    }

    /**
     * The body is an empty string, so on success downstream steps get no gateway data. Success
     * shows only as the absence of an exception.
     */
    @Override
    public void disassociateInternetGateway(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        networkProvider.disassociateInternetGateway(map);
        exchange.getOut().setBody("");
    }

    /**
     * Creates a router and puts the provider's Router in the body.
     */
    @Override
    public void createRouter(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final Router router = networkProvider.createRouter(map);
        exchange.getOut().setBody(router);
    }

    /**
     * Delete also returns a Router object, passed through as the body.
     */
    @Override
    public void deleteRouter(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final Router router = networkProvider.deleteRouter(map);
        exchange.getOut().setBody(router);
    }

    /**
     * Unlike most operations here, this override takes only the Exchange, so the NetworkCustomizer
     * interface declares it with one parameter. The result is a RouterAttachment describing the
     * link that the provider reports.
     */
    @Override
    public void associateRouterToNetwork(final Exchange exchange)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final RouterAttachment routerAttachment = networkProvider.associateRouterToNetwork(map);
        exchange.getOut().setBody(routerAttachment);
    }

    /**
     * Detaching still returns a RouterAttachment, so a caller can read what the provider reports
     * about the removed link, unlike the other disassociate methods, which set an empty string.
     */
    @Override
    public void disassociateRouterFromNetwork(final Exchange exchange )
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final RouterAttachment routerAttachment = networkProvider.disassociateRouterFromNetwork(map);
        exchange.getOut().setBody(routerAttachment);
    }

    /**
     * Attaches a router to a subnet from the header parameters and returns the provider's
     * RouterAttachment as the body.
     */
    @Override
    public void associateRouterToSubnet(final Exchange exchange )
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final RouterAttachment routerAttachment = networkProvider.associateRouterToSubnet(map);
        exchange.getOut().setBody(routerAttachment);
    }

    /**
     * Single-parameter override like the other router attachment methods. The body is the
     * RouterAttachment the provider returns for the detached subnet.
     */
    @Override
    public void disassociateRouterFromSubnet(final Exchange exchange )
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final RouterAttachment routerAttachment = networkProvider.disassociateRouterFromSubnet(map);
        exchange.getOut().setBody(routerAttachment);
    }

    /**
     * Creating a route yields a List<Route> rather than a single Route, so the body is a list even
     * when only one route results.
     */
    @Override
    public void createRoute(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        // The whole list from the provider becomes the body as it stands. For example, a provider
        // returning three routes gives the route a three-element list.
        final List<Route> routeList = networkProvider.createRoute(map);
        exchange.getOut().setBody(routeList);

    }

    /**
     * Route deletion sets an empty-string body, so only a thrown exception distinguishes failure
     * from success.
     */
    @Override
    public void deleteRoute(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        networkProvider.deleteRoute(map);
        exchange.getOut().setBody("");
    }

    /**
     * Creates a route table and returns the provider's RouteTable as the body.
     */
    @Override
    public void createRouteTable(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final RouteTable routeTable = networkProvider.createRouteTable(map);
        exchange.getOut().setBody(routeTable);
    }

    /**
     * Delete returns a RouteTable object rather than an empty string.
     */
    @Override
    public void deleteRouteTable(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final RouteTable routeTable = networkProvider.deleteRouteTable(map);
        exchange.getOut().setBody(routeTable);
    }

    /**
     * Association produces a RouteTableAssociation object, a separate DTO from RouteTable, and
     * that object becomes the body.
     */
    @Override
    public void associateRouteTable(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final RouteTableAssociation routeTableAssociation = networkProvider.associateRouteTable(map);
        exchange.getOut().setBody(routeTableAssociation);
    }

    /**
     * The empty-string body means the association being removed is not echoed back to the route.
     */
    @Override
    public void disassociateRouteTable(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        networkProvider.disassociateRouteTable(map);
        exchange.getOut().setBody("");
    }

    /**
     * Allocates an address and returns it as an Address, the same type that listIPAddresses
     * returns in a list.
     */
    @Override
    public void allocateIPAddress(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final Address address = networkProvider.allocateIPAddress(map);
        exchange.getOut().setBody(address);
    }

    /**
     * Assigning private addresses sets an empty-string body, so the assigned addresses are not
     * returned here.
     */
    @Override
    public void assignPrivateIPAddresses(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        networkProvider.assignPrivateIPAddresses(map);
        exchange.getOut().setBody("");
    }

    /**
     * Creates a network interface and returns the provider's NetworkInterface as the body.
     */
    @Override
    public void createNetworkInterface(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final NetworkInterface networkInterface = networkProvider.createNetworkInterface(map);
        exchange.getOut().setBody(networkInterface);
    }

    /**
     * Delete returns a NetworkInterface object, which becomes the body.
     */
    @Override
    public void deleteNetworkInterface(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final NetworkInterface networkInterface = networkProvider.deleteNetworkInterface(map);
        exchange.getOut().setBody(networkInterface);
    }

    /**
     * Association returns the NetworkInterface as the provider reports it after the call.
     */
    @Override
    public void associateNetworkInterface(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final NetworkInterface networkInterface = networkProvider.associateNetworkInterface(map);
        exchange.getOut().setBody(networkInterface);
    }

    /**
     * The body is an empty string after detaching, so the interface's new state must be read with
     * listNetworkInterfaces if it is needed.
     */
    @Override
    public void disassociateNetworkInterface(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        networkProvider.disassociateNetworkInterface(map);
        exchange.getOut().setBody("");
    }

    /**
     * Creates a network ACL and returns it as a NetworkACL.
     */
    @Override
    public void createNetworkACL(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final NetworkACL networkACL = networkProvider.createNetworkACL(map);
        exchange.getOut().setBody(networkACL);
    }

    /**
     * ACL deletion returns no object. An empty string is the success body.
     */
    @Override
    public void deleteNetworkACL(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        networkProvider.deleteNetworkACL(map);
        exchange.getOut().setBody("");
    }

    /**
     * Adding an ACL entry yields an empty-string body. Entries are not returned individually, so
     * their state is visible only through the NetworkACL objects from other calls.
     */
    @Override
    public void createNetworkACLEntry(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        networkProvider.createNetworkACLEntry(map);
        exchange.getOut().setBody("");
    }

    /**
     * Removes an ACL entry. As with creation, the body is an empty string on success.
     */
    @Override
    public void deleteNetworkACLEntry(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        networkProvider.deleteNetworkACLEntry(map);
        exchange.getOut().setBody("");
    }

    /**
     * Associating an ACL with a subnet returns the NetworkACL object from the provider.
     */
    @Override
    public void associateNetworkACLToSubnet(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final NetworkACL networkACL = networkProvider.associateNetworkACLToSubnet(map);
        exchange.getOut().setBody(networkACL);
    }

    /**
     * Unlike most disassociate methods here, this one keeps the provider's result and returns a
     * NetworkACL as the body.
     */
    @Override
    public void disassociateNetworkACLFromSubnet(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final NetworkACL networkACL = networkProvider.disassociateNetworkACLFromSubnet(map);
        exchange.getOut().setBody(networkACL);
    }

    /**
     * Creates a customer gateway and puts the returned CustomerGateway object in the body.
     */
    @Override
    public void createCustomerGateway(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final CustomerGateway CustomerGateway = networkProvider.createCustomerGateway(map);
        exchange.getOut().setBody(CustomerGateway);
    }

    /**
     * Deletion discards any provider result and sets an empty-string body.
     */
    @Override
    public void deleteCustomerGateway(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        networkProvider.deleteCustomerGateway(map);
        exchange.getOut().setBody("");
    }

    /**
     * Creates a VPN connection and returns the provider's VPNConnection as the body.
     */
    @Override
    public void createVPNConnection(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final VPNConnection vpnConnection = networkProvider.createVPNConnection(map);
        exchange.getOut().setBody(vpnConnection);
    }

    /**
     * Deleting a VPN connection ends with an empty-string body.
     */
    @Override
    public void deleteVPNConnection(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        networkProvider.deleteVPNConnection(map);
        exchange.getOut().setBody("");
    }

    /**
     * Creates a VPN gateway and returns the provider's VPNGateway.
     */
    @Override
    public void createVPNGateway(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final VPNGateway vpnGateway = networkProvider.createVPNGateway(map);
        exchange.getOut().setBody(vpnGateway);
    }

    /**
     * Association returns the VPNGateway object from the provider.
     */
    @Override
    public void associateVPNGateway(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final VPNGateway vpnGateway = networkProvider.associateVPNGateway(map);
        exchange.getOut().setBody(vpnGateway);
    }

    /**
     * Detaching a VPN gateway sets an empty-string body.
     */
    @Override
    public void disassociateVPNGateway(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        networkProvider.disassociateVPNGateway(map);
        exchange.getOut().setBody("");
    }

    /**
     * Delete sets an empty-string body, unlike deleteNetwork or deleteRouter, which return the
     * affected object.
     */
    @Override
    public void deleteVPNGateway(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        networkProvider.deleteVPNGateway(map);
        exchange.getOut().setBody("");
    }

    /**
     * Releasing an address returns nothing to the route beyond an empty-string body. It is the
     * counterpart of allocateIPAddress.
     */
    @Override
    public void releaseIPAddress(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        networkProvider.releaseIPAddress(map);
        exchange.getOut().setBody("");
    }

    /**
     * Counterpart of assignPrivateIPAddresses, and it likewise ends with an empty-string body.
     */
    @Override
    public void unassignPrivateIPAddresses(final Exchange exchange, final ExecutorService nodeCreatorPool)
            throws Exception {
        final Map<String, Object> map = exchange.getIn().getHeaders();
        final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        networkProvider.unassignPrivateIPAddresses(map);
        exchange.getOut().setBody("");
    }

	/**
	 * Tagging reads the target network and its tags from the same header map. The body is set to
	 * an empty string once the provider call returns.
	 */
	@Override
	public void tagNetwork(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		final Map<String, Object> map = exchange.getIn().getHeaders();
		final NetworkProvider networkProvider = new OpenStackNetworkProvider();
		networkProvider.tagNetwork(map);
		exchange.getOut().setBody("");
	}

	/**
	 * Tags a subnet with the same header-driven call and empty-string body as tagNetwork.
	 */
	@Override
	public void tagSubnet(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		final Map<String, Object> map = exchange.getIn().getHeaders();
		final NetworkProvider networkProvider = new OpenStackNetworkProvider();
		networkProvider.tagSubnet(map);
		exchange.getOut().setBody("");
	}

	/**
	 * Creates a security group and returns it typed as a Firewall, which matches the elements of
	 * listSecurityGroups.
	 */
	@Override
	public void createSecurityGroup(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		final Map<String, Object> map = exchange.getIn().getHeaders();
		final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final Firewall firewall = networkProvider.createSecurityGroup(map);
        exchange.getOut().setBody(firewall);
	}

	/**
	 * Deleting a security group returns the provider's Firewall object as the body rather than an
	 * empty string.
	 */
	@Override
	public void deleteSecurityGroup(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		final Map<String, Object> map = exchange.getIn().getHeaders();
		final NetworkProvider networkProvider = new OpenStackNetworkProvider();
        final Firewall firewall = networkProvider.deleteSecurityGroup(map);
        exchange.getOut().setBody(firewall);
	}
}
