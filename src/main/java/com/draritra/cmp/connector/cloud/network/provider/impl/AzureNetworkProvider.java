/*
 * Fulfils the NetworkProvider contract without reaching any cloud service: each method that
 * returns a value returns null, and each void method returns at once without reading
 * publisherData. No call throws an exception itself, and the class has no fields, so calls do not
 * affect one another and the order of calls does not matter. A caller routed to this class gets
 * null where the contract gives a List or DTO, so it must check for null before iterating or
 * reading fields.
 */
package com.draritra.cmp.connector.cloud.network.provider.impl;

import com.draritra.cmp.connector.cloud.network.provider.NetworkProvider;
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
 * Methods are matched to the interface by signature, so the declaration order here, with the
 * router attachment methods at the end, does not affect behaviour.
 */
public class AzureNetworkProvider implements NetworkProvider {

	/**
	 * Returns null rather than an empty list, so a caller that loops over the result with for-each
	 * gets a NullPointerException.
	 */
	@Override
	public List<Network> listNetworks(Map<String, Object> publisherData) throws Exception {
		return null;
	}

	@Override
	public List<Subnet> listSubnets(Map<String, Object> publisherData) throws Exception {
		return null;
	}


	@Override
	public List<InternetGateway> listInternetGateways(Map<String, Object> publisherData) throws Exception {
		return null;
	}

	/**
	 * The body is empty: publisherData is not read and nothing is returned, matching the void
	 * signature.
	 */
	@Override
	public void listRouters(Map<String, Object> publisherData) throws Exception {

	}

	@Override
	public List<RouteTable> listRouteTables(Map<String, Object> publisherData) throws Exception {
		return null;
	}

	@Override
	public List<Address> listIPAddresses(Map<String, Object> publisherData) throws Exception {
		return null;
	}

	@Override
	public List<NetworkInterface> listNetworkInterfaces(Map<String, Object> publisherData) throws Exception {
		return null;
	}


	@Override
	public List<NetworkACL> listNetworkACLs(Map<String, Object> publisherData) throws Exception {
		return null;
	}


	@Override
	public List<CustomerGateway> listCustomerGateways(Map<String, Object> publisherData) throws Exception {
		return null;
	}


	@Override
	public List<VPNConnection> listVPNConnections(Map<String, Object> publisherData) throws Exception {
		return null;
	}

	@Override
	public List<VPNGateway> listVPNGateways(Map<String, Object> publisherData) throws Exception {
		return null;
	}

	@Override
	public List<Firewall> listSecurityGroups(Map<String, Object> publisherData) throws Exception {
		return null;
	}

	/**
	 * Returns null, so a caller that reads an id or name from the created Network must check for
	 * null first.
	 */
	@Override
	public Network createNetwork(Map<String, Object> publisherData) throws Exception {
		return null;
	}


	/**
	 * Returns null on delete as well, so a null result cannot be used to tell a missing resource
	 * from a deleted one.
	 */
	@Override
	public Network deleteNetwork(Map<String, Object> publisherData) throws Exception {
		return null;
	}

	@Override
	public Subnet createSubnet(Map<String, Object> publisherData) throws Exception {
		return null;
	}


	@Override
	public Subnet deleteSubnet(Map<String, Object> publisherData) throws Exception {
		return null;
	}

	@Override
	public InternetGateway createInternetGateway(Map<String, Object> publisherData) throws Exception {
		return null;
	}

	@Override
	public InternetGateway deleteInternetGateway(Map<String, Object> publisherData) throws Exception {
		return null;
	}


	/**
	 * Like the other association methods, this returns null and makes no change, so a caller that
	 * associates and then lists gateways sees nothing new.
	 */
	@Override
	public InternetGateway associateInternetGateway(Map<String, Object> publisherData) throws Exception {

		return null;
	}


	@Override
	public InternetGateway disassociateInternetGateway(Map<String, Object> publisherData) throws Exception {
		return null;
	}

    @Override
    public Router createRouter(Map<String, Object> publisherData) throws Exception {
        return null;
    }


	@Override
	public Router deleteRouter(Map<String, Object> publisherData) throws Exception {
		return null;
	}


	/**
	 * Returns a null List, not an empty one, so a caller counting the created routes must check
	 * for null first.
	 */
	@Override
	public List<Route> createRoute(Map<String, Object> publisherData) throws Exception {
		return null;
	}

	/**
	 * Ends without doing anything and without throwing, so a caller that treats "no exception" as
	 * success will count the route as deleted.
	 */
	@Override
	public void deleteRoute(Map<String, Object> publisherData) throws Exception {

	}


	@Override
	public RouteTable createRouteTable(Map<String, Object> publisherData) throws Exception {
		return null;
	}


	@Override
	public RouteTable deleteRouteTable(Map<String, Object> publisherData) throws Exception {
		return null;
	}


	@Override
	public RouteTableAssociation associateRouteTable(Map<String, Object> publisherData) throws Exception {
		return null;
	}


	/**
	 * Returns without effect; with associateRouteTable returning null above, neither call changes
	 * any association.
	 */
	@Override
	public void disassociateRouteTable(Map<String, Object> publisherData) throws Exception {

	}


	/**
	 * Returns null, so a caller cannot read an allocated address from the result.
	 */
	@Override
	public Address allocateIPAddress(Map<String, Object> publisherData) throws Exception {
		return null;
	}

	/**
	 * The empty body neither assigns addresses nor signals failure, and unassignPrivateIPAddresses
	 * below does the same.
	 */
	@Override
	public void assignPrivateIPAddresses(Map<String, Object> publisherData) throws Exception {

	}

	@Override
	public NetworkInterface createNetworkInterface(Map<String, Object> publisherData) throws Exception {
		return null;
	}


	@Override
	public NetworkInterface deleteNetworkInterface(Map<String, Object> publisherData) throws Exception {
		return null;
	}


	@Override
	public NetworkInterface associateNetworkInterface(Map<String, Object> publisherData) throws Exception {
		return null;
	}


	@Override
	public void disassociateNetworkInterface(Map<String, Object> publisherData) throws Exception {

	}


	/**
	 * Returns null for the new ACL; the ACL entry and delete methods after it are empty void
	 * bodies.
	 */
	@Override
	public NetworkACL createNetworkACL(Map<String, Object> publisherData) throws Exception {
		return null;
	}

	@Override
	public void deleteNetworkACL(Map<String, Object> publisherData) throws Exception {

	}

	@Override
	public void createNetworkACLEntry(Map<String, Object> publisherData) throws Exception {

	}

	@Override
	public void deleteNetworkACLEntry(Map<String, Object> publisherData) throws Exception {

	}

	@Override
	public NetworkACL associateNetworkACLToSubnet(Map<String, Object> publisherData) throws Exception {
		return null;
	}

	@Override
	public NetworkACL disassociateNetworkACLFromSubnet(Map<String, Object> publisherData) throws Exception {
		return null;
	}

	/**
	 * Returns null, and deleteCustomerGateway below returns without effect.
	 */
	@Override
	public CustomerGateway createCustomerGateway(Map<String, Object> publisherData) throws Exception {
		return null;
	}

	@Override
	public void deleteCustomerGateway(Map<String, Object> publisherData) throws Exception {

	}

	/**
	 * Returns null for the connection; the VPN gateway methods that follow either return null or
	 * do nothing.
	 */
	@Override
	public VPNConnection createVPNConnection(Map<String, Object> publisherData) throws Exception {
		return null;
	}

	@Override
	public void deleteVPNConnection(Map<String, Object> publisherData) throws Exception {

	}

	@Override
	public VPNGateway createVPNGateway(Map<String, Object> publisherData) throws Exception {
		return null;
	}

	@Override
	public VPNGateway associateVPNGateway(Map<String, Object> publisherData) throws Exception {
		return null;
	}

	@Override
	public void disassociateVPNGateway(Map<String, Object> publisherData) throws Exception {

	}

	@Override
	public void deleteVPNGateway(Map<String, Object> publisherData) throws Exception {

	}

	/**
	 * Returns without effect and without throwing, so a caller cannot learn here whether the
	 * address was released.
	 */
	@Override
	public void releaseIPAddress(Map<String, Object> publisherData) throws Exception {

	}

	@Override
	public void unassignPrivateIPAddresses(Map<String, Object> publisherData) throws Exception {

	}

	/**
	 * The tag methods have empty bodies, so any tags in publisherData are ignored.
	 */
	@Override
	public void tagNetwork(Map<String, Object> publisherData) throws Exception {

	}
	
	@Override
	public void tagSubnet(Map<String, Object> publisherData) throws Exception {

	}

	/**
	 * Returns null where a Firewall is expected; deleteSecurityGroup below does the same.
	 */
	@Override
	public Firewall createSecurityGroup(Map<String, Object> publisherData) throws Exception {
		return null;
	}

	@Override
	public Firewall deleteSecurityGroup(Map<String, Object> publisherData) throws Exception {
		return null;
	}

	/**
	 * All router attachment methods return null, so a caller cannot read a RouterAttachment from
	 * either the network or the subnet variants.
	 */
	@Override
	public RouterAttachment associateRouterToNetwork(Map<String, Object> publisherData) throws Exception {
		return null;
	}

	@Override
	public RouterAttachment disassociateRouterFromNetwork(Map<String, Object> publisherData) throws Exception {
		return null;
	}

	@Override
	public RouterAttachment associateRouterToSubnet(Map<String, Object> publisherData) throws Exception {
		return null;
	}

	@Override
	public RouterAttachment disassociateRouterFromSubnet(Map<String, Object> publisherData) throws Exception {
		return null;
	}

}
