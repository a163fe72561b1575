/*
 * Central string table for the network connector. OPERATION names the message header that
 * CloudNetworkProducer reads to choose an action, and the operation values are the strings that
 * header may carry. The later entries are further keys and values shared with the provider
 * customizers. It holds no state and runs no code, so every change here changes the text that
 * callers must send.
 */
package com.draritra.cmp.connector.cloud.network;

/**
 * Fields declared in an interface are implicitly public, static and final, so the repeated
 * modifiers change nothing, and any class that implements this interface can use the names
 * unqualified.
 */
public interface NetworkConstants {

	//Header Properties
	public static final String OPERATION = "NetworkOperation";
	
	//Operation Constants
	public static final String LIST_NETWORKS = "ListNetworks";
	/**
	 * Each operation value, starting with LIST_NETWORKS above, is tested with String.equals in
	 * CloudNetworkProducer.process, so matching is exact and case-sensitive: ListSubnets reaches
	 * listSubnets, while listsubnets falls through to the unsupported-operation exception. Every
	 * value in this group is distinct, so no two branches can compete for the same request.
	 */
	public static final String LIST_SUBNETS = "ListSubnets";
	public static final String LIST_INTERNET_GATEWAYS = "ListInternetGateways";
	public static final String LIST_ROUTERS = "ListRouters";
	public static final String LIST_ROUTE_TABLES = "ListRouteTables";
	public static final String LIST_IPADDRESSES = "ListIPAddresses";
	public static final String LIST_NETWORK_INTERFACES = "ListNetworkInterfaces";
	public static final String LIST_NETWORKACLS = "ListNetworkACLs";
	public static final String LIST_CUSTOMER_GATEWAYS = "ListCustomerGateways";
	public static final String LIST_VPN_CONNECTIONS = "ListVPNConnections";
	public static final String LIST_VPN_GATEWAYS = "ListVPNGateways";
	public static final String LIST_SECURITY_GROUPS = "ListSecurityGroups";
	
	/**
	 * For every operation value, the customizer method called is the value with its first letter
	 * lower-cased, e.g. CreateNetwork calls createNetwork; the constant names do not always follow
	 * this pattern.
	 */
	public static final String CREATE_NETWORK = "CreateNetwork";
	public static final String DELETE_NETWORK = "DeleteNetwork";
	
	public static final String CREATE_SUBNET = "CreateSubnet";
	public static final String DELETE_SUBNET = "DeleteSubnet";
	
	public static final String CREATE_INTERNET_GATEWAY = "CreateInternetGateway";
	public static final String ASSOCIATE_INTERNET_GATEWAY = "AssociateInternetGateway";
	public static final String DISASSOCIATE_INTERNET_GATEWAY = "DisassociateInternetGateway";
	public static final String DELETE_INTERNET_GATEWAY = "DeleteInternetGateway";
	
	public static final String CREATE_ROUTER = "CreateRouter";
	public static final String DELETE_ROUTER = "DeleteRouter";
	
	public static final String CREATE_ROUTE = "CreateRoute";
	public static final String DELETE_ROUTE = "DeleteRoute";
	
	public static final String CREATE_ROUTE_TABLE = "CreateRouteTable";
	/**
	 * Callers must send the value, AssociateRouteTable, whatever the constant is called; the same
	 * holds for the disassociate and delete entries beside it.
	 */
	public static final String ASSOCIATE_ROUTER_TABLE = "AssociateRouteTable";
	public static final String DEISASSOCIATE_ROUTER_TABLE = "DisassociateRouteTable";
	public static final String DELETE_ROUTER_TABLE = "DeleteRouteTable";
	
	public static final String ALLOCATE_IPADDRESS = "AllocateIPAddress";
	/**
	 * The value ends in the plural IPAddresses even though the constant name ends in the singular.
	 */
	public static final String ASSIGN_PRIVATE_IPADDRESS = "AssignPrivateIPAddresses";
	public static final String CREATE_NETWORK_INTERFACE = "CreateNetworkInterface";
	public static final String DELETE_NETWORK_INTERFACE = "DeleteNetworkInterface";
	public static final String ASSOCIATE_NETWORK_INTERFACE = "AssociateNetworkInterface";
	public static final String DISASSOCIATE_NETWORK_INTERFACE = "DisassociateNetworkInterface";
	
	public static final String CREATE_NETWORK_ACL = "CreateNetworkACL";
	public static final String DELETE_NETWORK_ACL = "DeleteNetworkACL";
	public static final String CREATE_NETWORK_ACL_ENTRY = "CreateNetworkACLEntry";
	public static final String DELETE_NETWORK_ACL_ENTRY = "DeleteNetworkACLEntry";
	public static final String ASSOCIATE_NETWORK_ACL_TO_SUBNET = "AssociateNetworkACLToSubnet";
	public static final String DISASSOCIATE_NETWORK_ACL_FROM_SUBNET = "DisassociateNetworkACLFromSubnet";
	
	public static final String CREATE_CUSTOMER_GATEWAY = "CreateCustomerGateway";
	public static final String DELETE_CUSTOMER_GATEWAY = "DeleteCustomerGateway";
	public static final String CREATE_VPN_CONNECTION = "CreateVPNConnection";
	public static final String DELETE_VPN_CONNECTION = "DeleteVPNConnection";
	public static final String CREATE_VPN_GATEWAY = "CreateVPNGateway";
	public static final String ASSOCIATE_VPN_GATEWAY = "AssociateVPNGateway";
	public static final String DISASSOCIATE_VPN_GATEWAY = "DisassociateVPNGateway";
	public static final String DELETE_VPN_GATEWAY = "DeleteVPNGateway";
	
	public static final String RELEASE_IPADDRESS = "ReleaseIPAddress";
	public static final String UNASSIGN_PRIVATE_IPADDRESSES = "UnassignPrivateIPAddresses";
	
	public static final String TAG_NETWORK = "TagNetwork";
	public static final String TAG_SUBNET = "TagSubnet";
	public static final String CREATE_SECURITY_GROUP = "CreateSecurityGroup";
	/**
	 * The value is singular, DeleteSecurityGroup, even though the constant name is plural.
	 */
	public static final String DELETE_SECURITY_GROUPS = "DeleteSecurityGroup";
	/**
	 * This operation and the three after it are dispatched with the exchange alone; every other
	 * operation also receives the producer's thread pool.
	 */
	public static final String ASSOCIATE_ROUTER_TO_NETWORK = "AssociateRouterToNetwork";
	public static final String DISASSOCIATE_ROUTER_FROM_NETWORK = "DisassociateRouterFromNetwork";
	public static final String ASSOCIATE_ROUTER_TO_SUBNET = "AssociateRouterToSubnet";
	public static final String DISASSOCIATE_ROUTER_FROM_SUBNET = "DisassociateRouterFromSubnet";

	// Network Constants
	public static final String LOCATION = "Location";
	/**
	 * From LOCATION on, the strings are not operations, and CloudNetworkProducer does not read
	 * them when routing. ATTACHED and DETACHED are lower case, unlike the capitalised keys around
	 * them.
	 */
	public static final String ATTACHED = "attached";
	public static final String DETACHED = "detached";
	
	public static final String CIDR_BLOCK = "CidrBlock";
	public static final String NETWORK_NAME = "NetworkName";
	public static final String NETWORK_ID = "NetworkID";
	public static final String EXTERNAL_NETWORK_ID = "ExternalNetworkID";
	
	public static final String ROUTER_NAME = "RouterName";
	public static final String ROUTE_TABLE_NAME = "RouteTableName";
	public static final String ROUTER_ID = "RouterID";
	public static final String ADMIN_STATE = "AdminState";
	public static final String PORT_ID = "PortID";
	
	public static final String NIC_NAME = "NICName";
	
	public static final String SUBNET_CIDR_BLOCK = "SubnetCidrBlock";
	public static final String GATEWAY_MASK = "GatewayMask";
	public static final String DHCPENABLED = "DHCPEnabled";
	public static final String SUBNET_NAME = "SubnetName";
	public static final String IPAMPROVIDER = "IPAMProvider";
	public static final String IPASSIGNMODE = "IPAssignMode";
	public static final String SUBNET_ID = "SubnetID";
	
	public static final String INTERNET_GATEWAY_ID = "InternetGatewayID";
	
	public static final String DESTINATION_CIDR_BLOCK = "DestinationCidrBlock";
	
	public static final String ROUTETABLE_ID = "RouteTableID";
	public static final String TARGET_GATEWAY_OR_INSTANCEID = "TargetGatewayOrInstanceID";
	
	public static final String ASSOCIATION_ID = "AssociationID";
	public static final String DOMAIN = "Domain";
	
	public static final String NODEID = "NodeID";
	public static final String DEVICE_INDEX = "DeviceIndex";
	public static final String NETWORK_INTERFACE_ID = "NetworkInterfaceID";
	public static final String ATTACHEMENT_ID = "AttachmentID";
	
	public static final String FORCE = "Force";
	public static final String PROFILE = "Profile";
	
	public static final String NETWORK_ACL_ID = "NetworkACLID";
	
	public static final String VPN_GATEWAY_ID = "VPNGatewayID";
	
	/**
	 * This key alone in its group begins with a lower-case letter.
	 */
	public static final String AVAILABILITY_ZONE = "availabilityZone";
	public static final String TYPE = "Type";
	public static final String ALLOCATION = "Allocation";
	public static final String IPADDRESS = "IPAddress";

	public static final String GROUP_ID = "GroupID";
	public static final String NAME_PREFIX = "NamePrefix";
	public static final String FIREWALL_NAME = "FirewallName";
	public static final String FIREWALL_PROFILE = "FirewallProfile";

	//vSphere constants
	public static final String DATACENTER = "Datacenter";
	/**
	 * These entries sit under the vSphere heading; the value of NAME, name, is all lower case.
	 */
	public static final String NETWORK = "Network";
	public static final String NAME = "name";
}
