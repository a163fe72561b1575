/*
 * Executes network operations for the CloudNetwork endpoint. process reads two headers, picks a
 * customizer for the cloud provider and calls the customizer method whose name matches the
 * operation. A new customizer is built for each exchange. The cached thread pool lives on the
 * producer and is handed to most customizer calls, so all exchanges through one endpoint share it.
 * Outcomes are reported on the exchange itself, through the fault flag, the stored exception and
 * the out headers, rather than through a return value.
 */
package com.draritra.cmp.connector.cloud.network.component;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.draritra.cmp.connector.cloud.network.NetworkConstants;
import com.draritra.cmp.connector.cloud.network.customizer.NetworkCustomizer;
import com.draritra.cmp.connector.cloud.network.customizer.impl.AWSNetworkCustomizer;
import com.draritra.cmp.connector.cloud.network.customizer.impl.AzureNetworkCustomizer;
import com.draritra.cmp.connector.cloud.network.customizer.impl.OpenStackNetworkCustomizer;
import com.draritra.cmp.connector.cloud.network.customizer.impl.vSphereNetworkCustomizer;
import com.draritra.cmp.connector.util.HeaderUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.camel.CamelExchangeException;
import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultProducer;
import org.apache.commons.lang3.StringUtils;

/**
 * The CloudNetwork producer.
 */
class CloudNetworkProducer extends DefaultProducer { //NOSONAR

	/**
	 * A cached pool starts threads on demand, reuses idle ones and sets no upper limit on how many
	 * exist at once. Daemon threads do not keep the JVM running. Guava's ThreadFactoryBuilder
	 * fills %s with a counter, giving node-creator-client-0, node-creator-client-1 and so on.
	 * Because the endpoint keeps one producer, this pool is shared by every exchange sent to that
	 * endpoint.
	 */
	private ExecutorService fNodeCreatorPool = Executors.newCachedThreadPool(
			new ThreadFactoryBuilder().setDaemon(true).setNameFormat("node-creator-client-%s").build());
	
	/**
	 * The producer is registered with DefaultProducer here; the pool field is already initialised
	 * by the time this body runs.
	 */
	CloudNetworkProducer(CloudNetworkEndpoint cloudNetworkEndpoint) {
		super(cloudNetworkEndpoint);
	}

	/**
	 * The cast holds because the only constructor takes a CloudNetworkEndpoint, which is the
	 * endpoint passed to the superclass.
	 */
	@Override
	public CloudNetworkEndpoint getEndpoint() {
		return (CloudNetworkEndpoint) super.getEndpoint();
	}

	/**
	 * Reads the operation and provider headers and dispatches to the matching customizer method.
	 * An unknown provider does nothing and raises no error. An unknown operation and customizer
	 * exceptions are stored on the exchange instead of being thrown. The request headers are
	 * always copied to the out message.
	 */
	public void process(Exchange exchange) throws Exception {//NOSONAR
		// Provider is read with a literal key instead of a NetworkConstants entry. Either value
		// may be null, but only the operation is checked.
		String operation = HeaderUtil.getHeaderValue(exchange, NetworkConstants.OPERATION);
		String provider =  HeaderUtil.getHeaderValue(exchange, "Provider"); 
		// Only null is rejected here. An empty or unrecognised operation passes this check and is
		// recorded on the exchange below.
		if (operation == null) {
			// This is thrown before the try below, so this failure propagates to Camel instead of
			// being stored on the exchange, and the header step at the end is skipped.
			throw new CamelExchangeException(
				"Operation must be specified in the endpoint URI or as a property on the exchange.", exchange);
		}
		
		// A new customizer object is created for each exchange and is not kept on the producer.
		NetworkCustomizer networkCustomizer = getNetworkCustomizer(provider);
		
		// With a null customizer the whole try block is skipped, so no fault flag or exception is
		// set and the method goes straight to the header step.
		if (networkCustomizer != null) {
			try {
			// The chain tests the operation in order with exact, case-sensitive equals, and the
			// first match wins; because all operation values differ, at most one branch can match.
			// For example, CreateSubnet fails the fourteen tests before it and then calls
			// createSubnet with the exchange and the pool.
			if (NetworkConstants.LIST_NETWORKS.equals(operation)) {
				networkCustomizer.listNetworks(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.LIST_SUBNETS.equals(operation)) {
				networkCustomizer.listSubnets(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.LIST_INTERNET_GATEWAYS.equals(operation)) {
				networkCustomizer.listInternetGateways(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.LIST_ROUTERS.equals(operation)) {
				networkCustomizer.listRouters(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.LIST_ROUTE_TABLES.equals(operation)) {
				networkCustomizer.listRouteTables(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.LIST_IPADDRESSES.equals(operation)) {
				networkCustomizer.listIPAddresses(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.LIST_NETWORK_INTERFACES.equals(operation)) {
				networkCustomizer.listNetworkInterfaces(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.LIST_NETWORKACLS.equals(operation)) {
				networkCustomizer.listNetworkACLs(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.LIST_CUSTOMER_GATEWAYS.equals(operation)) {
				networkCustomizer.listCustomerGateways(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.LIST_VPN_CONNECTIONS.equals(operation)) {
				networkCustomizer.listVPNConnections(exchange,fNodeCreatorPool);
			}  else if (NetworkConstants.LIST_VPN_GATEWAYS.equals(operation)) {
				networkCustomizer.listVPNGateways(exchange,fNodeCreatorPool);
			}   else if (NetworkConstants.LIST_SECURITY_GROUPS.equals(operation)) {
				networkCustomizer.listSecurityGroups(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.CREATE_NETWORK.equals(operation)) {
				networkCustomizer.createNetwork(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.DELETE_NETWORK.equals(operation)) {
				networkCustomizer.deleteNetwork(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.CREATE_SUBNET.equals(operation)) {
				networkCustomizer.createSubnet(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.DELETE_SUBNET.equals(operation)) {
				networkCustomizer.deleteSubnet(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.CREATE_INTERNET_GATEWAY.equals(operation)) {
				networkCustomizer.createInternetGateway(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.ASSOCIATE_INTERNET_GATEWAY.equals(operation)) {
				networkCustomizer.associateInternetGateway(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.DISASSOCIATE_INTERNET_GATEWAY.equals(operation)) {
				networkCustomizer.disassociateInternetGateway(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.DELETE_INTERNET_GATEWAY.equals(operation)) {
				networkCustomizer.deleteInternetGateway(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.CREATE_ROUTER.equals(operation)) {
				networkCustomizer.createRouter(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.DELETE_ROUTER.equals(operation)) {
				networkCustomizer.deleteRouter(exchange,fNodeCreatorPool);
			}else if (NetworkConstants.CREATE_ROUTE.equals(operation)) {
				networkCustomizer.createRoute(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.DELETE_ROUTE.equals(operation)) {
				networkCustomizer.deleteRoute(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.CREATE_ROUTE_TABLE.equals(operation)) {
				networkCustomizer.createRouteTable(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.ASSOCIATE_ROUTER_TABLE.equals(operation)) {
				networkCustomizer.associateRouteTable(exchange,fNodeCreatorPool);
			}  else if (NetworkConstants.DEISASSOCIATE_ROUTER_TABLE.equals(operation)) {
				networkCustomizer.disassociateRouteTable(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.DELETE_ROUTER_TABLE.equals(operation)) {
				networkCustomizer.deleteRouteTable(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.ALLOCATE_IPADDRESS.equals(operation)) {
				networkCustomizer.allocateIPAddress(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.ASSIGN_PRIVATE_IPADDRESS.equals(operation)) {
				networkCustomizer.assignPrivateIPAddresses(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.CREATE_NETWORK_INTERFACE.equals(operation)) {
				networkCustomizer.createNetworkInterface(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.DELETE_NETWORK_INTERFACE.equals(operation)) {
				networkCustomizer.deleteNetworkInterface(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.ASSOCIATE_NETWORK_INTERFACE.equals(operation)) {
				networkCustomizer.associateNetworkInterface(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.DISASSOCIATE_NETWORK_INTERFACE.equals(operation)) {
				networkCustomizer.disassociateNetworkInterface(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.CREATE_NETWORK_ACL.equals(operation)) {
				networkCustomizer.createNetworkACL(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.DELETE_NETWORK_ACL.equals(operation)) {
				networkCustomizer.deleteNetworkACL(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.CREATE_NETWORK_ACL_ENTRY.equals(operation)) {
				networkCustomizer.createNetworkACLEntry(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.DELETE_NETWORK_ACL_ENTRY.equals(operation)) {
				networkCustomizer.deleteNetworkACLEntry(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.ASSOCIATE_NETWORK_ACL_TO_SUBNET.equals(operation)) {
				networkCustomizer.associateNetworkACLToSubnet(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.DISASSOCIATE_NETWORK_ACL_FROM_SUBNET.equals(operation)) {
				networkCustomizer.disassociateNetworkACLFromSubnet(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.CREATE_CUSTOMER_GATEWAY.equals(operation)) {
				networkCustomizer.createCustomerGateway(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.DELETE_CUSTOMER_GATEWAY.equals(operation)) {
				networkCustomizer.deleteCustomerGateway(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.CREATE_VPN_CONNECTION.equals(operation)) {
				networkCustomizer.createVPNConnection(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.DELETE_VPN_CONNECTION.equals(operation)) {
				networkCustomizer.deleteVPNConnection(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.CREATE_VPN_GATEWAY.equals(operation)) {
				networkCustomizer.createVPNGateway(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.ASSOCIATE_VPN_GATEWAY.equals(operation)) {
				networkCustomizer.associateVPNGateway(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.DISASSOCIATE_VPN_GATEWAY.equals(operation)) {
				networkCustomizer.disassociateVPNGateway(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.DELETE_VPN_GATEWAY.equals(operation)) {
				networkCustomizer.deleteVPNGateway(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.RELEASE_IPADDRESS.equals(operation)) {
				networkCustomizer.releaseIPAddress(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.UNASSIGN_PRIVATE_IPADDRESSES.equals(operation)) {
				networkCustomizer.unassignPrivateIPAddresses(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.TAG_NETWORK.equals(operation)) {
				networkCustomizer.tagNetwork(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.TAG_SUBNET.equals(operation)) {
				networkCustomizer.tagSubnet(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.CREATE_SECURITY_GROUP.equals(operation)) {
				networkCustomizer.createSecurityGroup(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.DELETE_SECURITY_GROUPS.equals(operation)) {
				networkCustomizer.deleteSecurityGroup(exchange,fNodeCreatorPool);
			} else if (NetworkConstants.ASSOCIATE_ROUTER_TO_NETWORK.equals(operation)) {
				// Unlike every branch above, these four router calls receive only the exchange and
				// not fNodeCreatorPool.
				networkCustomizer.associateRouterToNetwork(exchange);
			} else if (NetworkConstants.ASSOCIATE_ROUTER_TO_SUBNET.equals(operation)) {
				networkCustomizer.associateRouterToSubnet(exchange);
			} else if (NetworkConstants.DISASSOCIATE_ROUTER_FROM_NETWORK.equals(operation)) {
				networkCustomizer.disassociateRouterFromNetwork(exchange);
			} else if (NetworkConstants.DISASSOCIATE_ROUTER_FROM_SUBNET.equals(operation)) {
				networkCustomizer.disassociateRouterFromSubnet(exchange);
			} else {
				// This is thrown inside the try, so the catch below stores it like any customizer
				// failure. For a request with operation listnetworks, the stored message is
				// Unsupported operation: listnetworks.
				throw new Exception("Unsupported operation: " + operation);
			}
		} catch (Exception networkException) {
			// getOut creates the out message if there is none and then marks it as a fault. The
			// exception is set on the exchange rather than rethrown, so process returns normally
			// and the caller must inspect the exchange to learn of the failure.
			exchange.getOut().setFault(true);
			exchange.setException(networkException);
		}
		}
		// This step runs after success, after a caught failure and when no customizer matched, but
		// not after the null-operation throw. It installs the in message's header map on the out
		// message, replacing whatever headers the out message held, and getOut creates the out
		// message if no earlier step did.
		exchange.getOut().setHeaders(exchange.getIn().getHeaders());
	}


	/**
	 * Maps the Provider value, ignoring case, to a new customizer for aws-vpc, azure-vnet,
	 * vmware-network or openstack-neutron, so AWS-VPC yields an AWSNetworkCustomizer.
	 * equalsIgnoreCase returns false when only one side is null, so a missing header fails every
	 * test and the method returns null, as it does for any other string.
	 */
	private NetworkCustomizer getNetworkCustomizer(String provider) {
		NetworkCustomizer networkCustomizer = null; 
		if(StringUtils.equalsIgnoreCase("aws-vpc",provider)) {
			networkCustomizer = new AWSNetworkCustomizer();
		} else if(StringUtils.equalsIgnoreCase("azure-vnet",provider)) {
			networkCustomizer = new AzureNetworkCustomizer();
		} else if(StringUtils.equalsIgnoreCase("vmware-network",provider)) {
			networkCustomizer = new vSphereNetworkCustomizer();
		} else if(StringUtils.equalsIgnoreCase("openstack-neutron",provider)) {
			networkCustomizer = new OpenStackNetworkCustomizer();
		}
		return networkCustomizer;
	}
		
}
