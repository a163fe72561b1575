/*
 * Maps the provider-neutral network operations onto OpenStack. Each public method reads its inputs
 * from the metadata map by string key, gets an OpenStackUtil from that same map, calls it, and
 * turns the returned maps, JSON text or objects into the connector's DTOs. Networks and subnets go
 * through populateNetworkObject and populateSubnetObject, so listing and creation fill DTOs the
 * same way. Where a method calls init() on the util, it does so before any request on it. No state
 * is kept between calls apart from the static logger, and some operations build their result
 * locally without any cloud call.
 */
package com.draritra.cmp.connector.cloud.network.provider.impl;

import com.jayway.jsonpath.JsonPath;
import com.draritra.cmp.connector.cloud.network.provider.NetworkProvider;
import com.draritra.cmp.connector.dto.Address;
import com.draritra.cmp.connector.dto.AllocationPool;
import com.draritra.cmp.connector.dto.CustomerGateway;
import com.draritra.cmp.connector.dto.Firewall;
import com.draritra.cmp.connector.dto.InternetGateway;
import com.draritra.cmp.connector.dto.InternetGatewayAttachment;
import com.draritra.cmp.connector.dto.IpPermission;
import com.draritra.cmp.connector.dto.Network;
import com.draritra.cmp.connector.dto.NetworkACL;
import com.draritra.cmp.connector.dto.NetworkInterface;
import com.draritra.cmp.connector.dto.NetworkState;
import com.draritra.cmp.connector.dto.Route;
import com.draritra.cmp.connector.dto.RouteTable;
import com.draritra.cmp.connector.dto.RouteTableAssociation;
import com.draritra.cmp.connector.dto.Router;
import com.draritra.cmp.connector.dto.RouterAttachment;
import com.draritra.cmp.connector.dto.Subnet;
import com.draritra.cmp.connector.dto.VPNConnection;
import com.draritra.cmp.connector.dto.VPNGateway;
import com.draritra.cmp.connector.util.HeaderUtil;
import com.draritra.cmp.connector.util.OpenStackUtil;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Implementation for OpenStack network provider
 */
public class OpenStackNetworkProvider implements NetworkProvider {

    /**
     * Shared by all methods. Every debug and info message is guarded by a level check, so the
     * string concatenation, including toString of whole DTO lists, only runs when that level is
     * enabled.
     */
    private static final Logger fLogger = LoggerFactory.getLogger(OpenStackNetworkProvider.class);

    /**
     * Lists every OpenStack network and converts each returned map into a Network tagged with the
     * caller's Location. An empty result from the util gives an empty list, not null.
     */
    @Override
    public List<Network> listNetworks(Map<String, Object> metadata) throws Exception {

        try {

            List<Network> networks = new ArrayList<>();
            // The value is cast directly, so a non-String Location fails with ClassCastException,
            // which the catch below rewraps.
            String location = (String) metadata.get("Location");
            if (fLogger.isDebugEnabled())
                fLogger.debug("Listing Networks from openstack");

            // The util is built from the request metadata and initialised before getNetworks is
            // called on it.
            OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metadata);
            openStackUtil.init();
            List<Map> networksList = openStackUtil.getNetworks();
            for (Map networkMap : networksList) {
                // null is passed as the CIDR, so listed networks carry a null CIDR block.
                // createNetwork instead passes the CIDR from the request.
                Network network = populateNetworkObject(location, null, networkMap);
                networks.add(network);
            }
            if (fLogger.isInfoEnabled())
                fLogger.info("Discovery Found '" + networks.size() + "' Networks Count");
            if (fLogger.isDebugEnabled())
                fLogger.debug("Discovery Found Networks '" + networks + "'");
            return networks;
        } catch (Exception e) {
            fLogger.error("Could not list Network from openstack. Error Details - " + e.getMessage());
            throw new Exception("Could not list Networks from openstack. Error : " + e.getMessage());
        }
    }

    /**
     * Same shape as listNetworks, but each subnet map goes through populateSubnetObject, which
     * also builds the allocation pools.
     */
    @Override
    public List<Subnet> listSubnets(Map<String, Object> metadata) throws Exception {

        try {
            List<Subnet> subnets = new ArrayList<>();
            if (fLogger.isDebugEnabled())
                fLogger.debug("Listing Subnets from openstack");

            OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metadata);
            openStackUtil.init();
            List<Map> subnetsList = openStackUtil.listSubnets();
            for (Map subnetMap : subnetsList) {
                // populateSubnetObject iterates allocation_pools, so a subnet map without that
                // list raises a NullPointerException here, which the catch turns into the generic
                // listing error.
                Subnet subnet = populateSubnetObject(subnetMap);
                subnets.add(subnet);
            }
            if (fLogger.isInfoEnabled())
                fLogger.info("Discovery Found '" + subnets.size() + "' Subnets");
            if (fLogger.isDebugEnabled())
                fLogger.debug("Discovery Found Subnets '" + subnets + "'");
            return subnets;
        } catch (Exception e) {
            fLogger.error("Could not list Subnets from openstack. Error Details - " + e.getMessage());
            throw new Exception("Could not list Subnets from openstack. Error : " + e.getMessage());
        }
    }

    /**
     * Throws unconditionally and makes no OpenStack call.
     */
    @Override
    public List<InternetGateway> listInternetGateways(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for openstack");
    }

    @Override
    public void listRouters(Map<String, Object> metadata) throws Exception {

    }

    @Override
    public List<RouteTable> listRouteTables(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for openstack");
    }

    @Override
    public List<Address> listIPAddresses(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for openstack");
    }

    @Override
    public List<NetworkInterface> listNetworkInterfaces(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for openstack");
    }

    @Override
    public List<NetworkACL> listNetworkACLs(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for openstack");
    }

    @Override
    public List<CustomerGateway> listCustomerGateways(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for openstack");
    }

    @Override
    public List<VPNConnection> listVPNConnections(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for openstack");
    }

    @Override
    public List<VPNGateway> listVPNGateways(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for openstack");
    }

    /**
     * Lists compute security groups as Firewall DTOs, each with one IpPermission per rule. There
     * is no try/catch, so parse and cast errors reach the caller unchanged.
     */
    @Override
    public List<Firewall> listSecurityGroups(Map<String, Object> metadata) throws Exception {
        String locationName = HeaderUtil.getSafeValue(metadata, "Location");
        List<Firewall> firewalls = new ArrayList<>();

        OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metadata);
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("listing security groups in region '" + locationName + "'");
        }
        // The util returns raw JSON text, which Jackson parses into untyped maps and lists below.
        String response = openStackUtil.listComputeSecurityGroups();

        ObjectMapper mapper = new ObjectMapper();
        Map securityGroupMap = mapper.readValue(response, Map.class);
        // The response must contain a security_groups array. If the key is missing, the loop below
        // throws a NullPointerException.
        List<Map> securityGroups = (List<Map>) securityGroupMap.get("security_groups");
        for (Map securityGroup : securityGroups) {
            // String.valueOf turns a missing id or name into the text "null" instead of leaving it
            // null.
            String groupId = String.valueOf(securityGroup.get("id"));
            String groupName = String.valueOf(securityGroup.get("name"));
            Firewall firewall = new Firewall();
            firewall.setFirewallId(groupId);
            firewall.setFirewallName(groupName);
            List<IpPermission> ipPermissionList = new ArrayList<IpPermission>();
            // Each group must carry a rules list. An empty list gives a Firewall with no
            // permissions.
            List<Map> rules = (List<Map>) securityGroup.get("rules");

            for (Map rule : rules) {
                IpPermission ipPermission = new IpPermission();
                ipPermission.setUuid(String.valueOf(rule.get("id")));
                // Protocol and ports are set only when present. Ports go through String.valueOf
                // and then parseInt, so a JSON 22 becomes 22, while a value such as 22.0 throws
                // NumberFormatException.
                if (rule.get("ip_protocol") != null)
                    ipPermission.setIpProtocol(String.valueOf(rule.get("ip_protocol")));
                if (rule.get("from_port") != null)
                    ipPermission.setFromPort(Integer.parseInt(String.valueOf(rule.get("from_port"))));
                if (rule.get("to_port") != null)
                    ipPermission.setToPort(Integer.parseInt(String.valueOf(rule.get("to_port"))));

                List<String> ipRanges = new ArrayList<String>();
                // ip_range must be an object, because a missing one throws a NullPointerException.
                // A null cidr inside it leaves the ranges list empty.
                if (((Map) rule.get("ip_range")).get("cidr") != null)
                    ipRanges.add(String.valueOf(((Map) rule.get("ip_range")).get("cidr")));
                ipPermission.setIpRanges(ipRanges);
                // Every listed rule is marked inbound (0). This matches createSecurityGroup, which
                // only creates rules whose is_outbound is "0".
                ipPermission.setIsOutBound(0);
                ipPermissionList.add(ipPermission);
            }
            firewall.setIpPermissions(ipPermissionList);

            firewalls.add(firewall);
        }
        if (fLogger.isInfoEnabled()) {
            fLogger.info("Discovery Found '" + firewalls.size() + "' Security Groups");
        }
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("Discovery Found Security Groups '" + firewalls + "'");
        }
        return firewalls;
    }

    /**
     * Creates a network named by NetworkName and returns it as a Network DTO built from the create
     * response.
     */
    @Override
    public Network createNetwork(Map<String, Object> metadata) throws Exception {
        try {

            // NetworkName and Location are cast directly, while CidrBlock goes through
            // HeaderUtil.getSafeValue.
            String networkName = (String) metadata.get("NetworkName");
            String location = (String) metadata.get("Location");
            String cidrBlock = HeaderUtil.getSafeValue(metadata, "CidrBlock");
            if (fLogger.isDebugEnabled())
                fLogger.debug("Listing Network from openstack");

            OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metadata);
            openStackUtil.init();
            Map networkMap = openStackUtil.createNetwork(networkName, true);
            // The CIDR on the returned DTO is the requested one, copied from the metadata rather
            // than read from the create response.
            Network network = populateNetworkObject(location, cidrBlock, networkMap);
            if (fLogger.isInfoEnabled())
                fLogger.info("Created Network Details '" + network + "'");
            return network;
        } catch (Exception e) {
            fLogger.error("Could not create network in openstack. Error Details - " + e);
            throw new Exception("Could not list hardware types from openstack. Error : " + e.getMessage());
        }
    }

    /**
     * Deletes a network by NetworkID. It returns null when the ID is blank, in which case no call
     * is made, or when the util reports failure. On success it returns a DTO holding only the ID
     * and the Terminated state.
     */
    @Override
    public Network deleteNetwork(Map<String, Object> metadata) throws Exception {

        String networkId = HeaderUtil.getSafeValue(metadata, "NetworkID");
        try {
            // The double negative is equivalent to isBlank, so null, "" and whitespace-only IDs
            // all count as missing.
            if (!StringUtils.isNotBlank(networkId)) {
                if (fLogger.isInfoEnabled())
                    fLogger.info("Region and NetworkID must be specified");
                return null;
            }
            if (fLogger.isInfoEnabled())
                fLogger.info("Deleting the network '" + networkId + "'");
            OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metadata);
            openStackUtil.init();
            boolean result = openStackUtil.deleteNetwork(networkId);
            if (!result)
                return null;
            else {
                Network network = new Network();
                network.setNetworkId(networkId);
                network.setState(String.valueOf(NetworkState.Terminated));
                return network;
            }
        } catch (Exception e) {
            // Unlike the listing methods, the message includes e.toString(), that is, the
            // exception class name as well as its message.
            throw new Exception("Could not delete network '" + networkId + "'. Error Details - " + e);
        }
    }

    /**
     * Creates a subnet in NetworkID from the given CIDR, gateway and DHCP flag, then adds the IPAM
     * fields, which are not sent to OpenStack.
     */
    @Override
    public Subnet createSubnet(Map<String, Object> metadata) throws Exception {
        try {
            String networkId = HeaderUtil.getSafeValue(metadata, "NetworkID");
            String cidrBlock = HeaderUtil.getSafeValue(metadata, "SubnetCidrBlock");
            // The gateway address passed to createSubnet is read from the GatewayMask key.
            String gatewayIP = HeaderUtil.getSafeValue(metadata, "GatewayMask");
            // Boolean.valueOf yields true only for "true" in any letter case. A missing, empty or
            // other value disables DHCP.
            Boolean dhcpEnabled = Boolean
                    .valueOf(HeaderUtil.getSafeValue(metadata, "DHCPEnabled"));
            String subnetName = HeaderUtil.getSafeValue(metadata, "SubnetName");
            String ipamProvider = HeaderUtil.getSafeValue(metadata, "IPAMProvider");
            String ipAssignMode = HeaderUtil.getSafeValue(metadata, "IPAssignMode");

            if (StringUtils.isBlank(subnetName))
                subnetName = cidrBlock;
            if (fLogger.isDebugEnabled())
                fLogger.debug("Creating subnet with cidr '" + cidrBlock + "' and name '" + subnetName + "'");
            OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metadata);
            openStackUtil.init();

            Map subnetMap = openStackUtil.createSubnet(networkId, subnetName, cidrBlock, gatewayIP, dhcpEnabled);

            Subnet subnet = populateSubnetObject(subnetMap);
            // Blank or missing values become "" on the DTO, never null.
            subnet.setIpamProvider(StringUtils.isBlank(ipamProvider) ? "" : ipamProvider);
            subnet.setIpAssignMode(StringUtils.isBlank(ipAssignMode) ? "" : ipAssignMode);
            if (fLogger.isInfoEnabled())
                fLogger.info("Created Subnet Details '" + subnet + "'");
            return subnet;
        } catch (Exception e) {
            fLogger.error("Could not create subnet in openstack. Error Details - " + e.getMessage());
            throw new Exception("Could not create subnet in openstack. Error : " + e.getMessage());
        }
    }

    /**
     * Deletes a subnet by SubnetID. On success it returns a DTO with the request's SubnetID and
     * NetworkID and the Terminated state. The network ID is echoed from the request, not looked
     * up.
     */
    @Override
    public Subnet deleteSubnet(Map<String, Object> metadata) throws Exception {

        String subnetId = HeaderUtil.getSafeValue(metadata, "SubnetID");
        String networkId = HeaderUtil.getSafeValue(metadata, "NetworkID");
        try {
            if (!StringUtils.isNotBlank(subnetId)) {
                if (fLogger.isInfoEnabled())
                    fLogger.info("Region and SubnetId must be specified");
            } else {
                if (fLogger.isInfoEnabled())
                    fLogger.info("Deleting the subnet with UUID '" + subnetId + "'");
                OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metadata);
                openStackUtil.init();
                boolean result = openStackUtil.deleteSubnet(subnetId);
                if (result) {
                    Subnet subnet = new Subnet();
                    subnet.setNetworkId(networkId);
                    subnet.setSubnetId(subnetId);
                    subnet.setState(String.valueOf(NetworkState.Terminated));
                    return subnet;
                }
            }
        } catch (Exception e) {
            throw new Exception("Could not delete the subnet. Error - " + e.getMessage());

        }
        throw new Exception("Operation not yet supported for openstack");
    }

    /**
     * No OpenStack call is made. The ID is synthesised from the network, so NetworkID "abc" gives
     * "igw-abc", and the state is always Available.
     */
    @Override
    public InternetGateway createInternetGateway(Map<String, Object> metadata) throws Exception {
        String networkId = HeaderUtil.getSafeValue(metadata, "NetworkID");
        InternetGateway gateway = new InternetGateway();
        gateway.setInternetGatewayId("igw-" + networkId);
        gateway.setNetworkId(networkId);
        gateway.setState(String.valueOf(NetworkState.Available));
        return gateway;
    }

    /**
     * Purely local: it echoes the requested ID with the Terminated state and does not contact
     * OpenStack.
     */
    @Override
    public InternetGateway deleteInternetGateway(Map<String, Object> metadata) throws Exception {
        String gatewayId = HeaderUtil.getSafeValue(metadata, "InternetGatewayID");
        InternetGateway gateway = new InternetGateway();
        gateway.setInternetGatewayId(gatewayId);
        gateway.setState(String.valueOf(NetworkState.Terminated));
        return gateway;
    }

    /**
     * Sets the router's gateway to ExternalNetworkID through attachGateway. The InternetGatewayID
     * is only echoed back. The single attachment takes its external network and state from the
     * router that attachGateway returns.
     */
    @Override
    public InternetGateway associateInternetGateway(Map<String, Object> metadata) throws Exception {
        String internetGatewayId = HeaderUtil.getSafeValue(metadata, "InternetGatewayID");
        String networkId = HeaderUtil.getSafeValue(metadata, "NetworkID");
        String externalNetworkId = HeaderUtil.getSafeValue(metadata, "ExternalNetworkID");
        String routerId = HeaderUtil.getSafeValue(metadata, "RouterID");
        OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metadata);
        Router router = openStackUtil.attachGateway(routerId, externalNetworkId);
        InternetGateway gateway = new InternetGateway();
        gateway.setInternetGatewayId(internetGatewayId);
        List<InternetGatewayAttachment> attachments = new ArrayList<>();
        InternetGatewayAttachment attachment = new InternetGatewayAttachment();
        attachment.setNetworkId(networkId);
        // If attachGateway returns null, these accessors throw a NullPointerException. There is no
        // catch, so it reaches the caller.
        attachment.setExternalNetworkId(router.getNetworkId());
        attachment.setState(router.getStatus());
        attachments.add(attachment);
        gateway.setAttachments(attachments);
        return gateway;

    }

    @Override
    public InternetGateway disassociateInternetGateway(Map<String, Object> metadata) throws Exception {
        return null;
    }

    /**
     * Creates a router attached to NetworkID and returns a Router DTO. The ID, admin state, tenant
     * and status come from the response map; the name, network and SNAT flag come from the
     * request.
     */
    @Override
    public Router createRouter(Map<String, Object> metadata) throws Exception {

        String networkId = HeaderUtil.getSafeValue(metadata, "NetworkID");
        String routerName = HeaderUtil.getSafeValue(metadata, "RouterName");
        Boolean enableSnat = Boolean.valueOf(HeaderUtil.getSafeValue(metadata, "AdminState"));

        OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metadata);
        Map routerMap = openStackUtil.createRouter(routerName, true, networkId, enableSnat);

        Router router = new Router();
        // id and tenant_id are cast to String, so a non-string value throws ClassCastException.
        // admin_state_up goes through String.valueOf, so a missing value becomes "null".
        router.setId((String) routerMap.get("id"));
        router.setAdminState(String.valueOf(routerMap.get("admin_state_up")));
        router.setNetworkId(networkId);
        router.setName(routerName);
        router.setEnableSnat(String.valueOf(enableSnat));
        router.setTenantId((String) routerMap.get("tenant_id"));
        // The raw status text is normalised through NetworkState.fromValue, and its String form is
        // stored.
        router.setStatus(String.valueOf(NetworkState.fromValue(String.valueOf(routerMap.get("status")))));

        return router;
    }

    /**
     * Deletes a router by RouterID. It returns a DTO with the ID and the Terminated state only
     * when the util reports success, and null otherwise.
     */
    @Override
    public Router deleteRouter(Map<String, Object> metadata) throws Exception {
        String routerId = HeaderUtil.getSafeValue(metadata, "RouterID");
        OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metadata);
        if (fLogger.isDebugEnabled())
            fLogger.debug("Openstack Router is being deleted with UUID '" + routerId + "'");
        boolean status = openStackUtil.deleteRouter(routerId);
        Router router = new Router();
        if (status) {
            router.setId(routerId);
            router.setStatus(String.valueOf(NetworkState.Terminated));
            return router;
        } else {
            return null;

        }
    }

    /**
     * The NetworkID here is the external network that becomes the router's gateway. The attachment
     * is always marked external, and its router ID, network ID and state come from the router
     * returned, not from the request.
     */
    @Override
    public RouterAttachment associateRouterToNetwork(Map<String, Object> metadata) throws Exception {
        String externalNetworkId = HeaderUtil.getSafeValue(metadata, "NetworkID");
        String routerId = HeaderUtil.getSafeValue(metadata, "RouterID");
        OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metadata);
        Router router = openStackUtil.attachGateway(routerId, externalNetworkId);
        RouterAttachment attachment = new RouterAttachment();
        attachment.setRouterId(router.getId());
        attachment.setNetworkId(router.getNetworkId());
        attachment.setIsExternal("true");
        attachment.setState(router.getStatus());
        return attachment;
    }

    /**
     * Mirrors associateRouterToNetwork, using detachGateway. The state reported is whatever status
     * the returned router has after the detach.
     */
    @Override
    public RouterAttachment disassociateRouterFromNetwork(Map<String, Object> metadata) throws Exception {
        String externalNetworkId = HeaderUtil.getSafeValue(metadata, "NetworkID");
        String routerId = HeaderUtil.getSafeValue(metadata, "RouterID");
        OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metadata);
        Router router = openStackUtil.detachGateway(routerId, externalNetworkId);
        RouterAttachment attachment = new RouterAttachment();
        attachment.setRouterId(router.getId());
        attachment.setNetworkId(router.getNetworkId());
        attachment.setIsExternal("true");
        attachment.setState(router.getStatus());
        return attachment;
    }

    /**
     * Adds a router interface on a subnet, or on an existing port given by NetworkInterfaceID. The
     * util returns a string map keyed NetworkId, SubnetId, IPAddress, InterfaceId, PortId and
     * Status. A key missing from it leaves that field null.
     */
    @Override
    public RouterAttachment associateRouterToSubnet(Map<String, Object> metadata) throws Exception {
        try {
            String routerId = HeaderUtil.getSafeValue(metadata, "RouterID");
            String subnetId = HeaderUtil.getSafeValue(metadata, "SubnetID");
            String portId = HeaderUtil.getSafeValue(metadata, "NetworkInterfaceID");

            if (fLogger.isDebugEnabled())
                fLogger.debug("createNetworkInterface subnet id '" + subnetId + "', router id '" + routerId + "'");
            OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metadata);
            openStackUtil.init();
            // createNetworkInterface makes the same call but reads the port from the PortID key
            // and maps the result onto a NetworkInterface instead.
            Map<String, String> subnetInterfaceMap = openStackUtil.addRouterInterface(routerId, subnetId, portId);
            RouterAttachment attachment = new RouterAttachment();
            attachment.setRouterId(routerId);
            attachment.setNetworkId(subnetInterfaceMap.get("NetworkId"));
            attachment.setSubnetId(subnetInterfaceMap.get("SubnetId"));
            attachment.setIpAddress(subnetInterfaceMap.get("IPAddress"));
            attachment.setAttachmentId(subnetInterfaceMap.get("InterfaceId"));
            attachment.setPortId(subnetInterfaceMap.get("PortId"));
            attachment.setState(subnetInterfaceMap.get("Status"));
            if (fLogger.isInfoEnabled())
                fLogger.info("Created router interface details '" + attachment + "'");
            return attachment;
        } catch (Exception e) {
            fLogger.error("Could not add router interface in openstack. Error Details -" + e.getMessage());
            throw new Exception("Could not add router interface in openstack. Error : " + e.getMessage());
        }
    }

    /**
     * Removes a router interface. Only RouterID is checked; SubnetID and NetworkInterfaceID are
     * passed on as given, even if blank. A blank router ID returns null without any call.
     */
    @Override
    public RouterAttachment disassociateRouterFromSubnet(Map<String, Object> metadata) throws Exception {
        try {
            String routerId = HeaderUtil.getSafeValue(metadata, "RouterID");
            String portId = HeaderUtil.getSafeValue(metadata, "NetworkInterfaceID");
            String subnetId = HeaderUtil.getSafeValue(metadata, "SubnetID");
            if (fLogger.isInfoEnabled())
                fLogger.info(
                        "Deleting network interface from router id '" + routerId + "' and subnet id '" + subnetId + "'");

            if (StringUtils.isNotBlank(routerId)) {
                if (fLogger.isInfoEnabled())
                    fLogger.info("Deleting the network interface from router '" + routerId + "'");
                OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metadata);
                openStackUtil.init();
                // Only NetworkId and SubnetId are read from the returned map. The Terminated state
                // is set locally rather than taken from the response.
                Map<String, String> routerInterfaceInfo = openStackUtil.deleteRouterInterface(routerId, subnetId,
                        portId);
                RouterAttachment routerAttachment = new RouterAttachment();
                routerAttachment.setNetworkId(routerInterfaceInfo.get("NetworkId"));
                routerAttachment.setSubnetId(routerInterfaceInfo.get("SubnetId"));
                routerAttachment.setRouterId(routerId);
                routerAttachment.setState(String.valueOf(NetworkState.Terminated));
                return routerAttachment;

            } else {
                if (fLogger.isInfoEnabled())
                    fLogger.info("Region, routerId, subnet or port id must be specified");
            }
            return null;
        } catch (Exception e) {
            throw new Exception("Could not delete the network interface. Error Details - " + e.getMessage());
        }
    }

    @Override
    public List<Route> createRoute(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for openstack");
    }

    @Override
    public void deleteRoute(Map<String, Object> metadata) throws Exception {

    }

    @Override
    public RouteTable createRouteTable(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for openstack");
    }

    @Override
    public RouteTable deleteRouteTable(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for openstack");
    }

    @Override
    public RouteTableAssociation associateRouteTable(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for openstack");
    }

    @Override
    public void disassociateRouteTable(Map<String, Object> metadata) throws Exception {

    }

    @Override
    public Address allocateIPAddress(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for openstack");
    }

    @Override
    public void assignPrivateIPAddresses(Map<String, Object> metadata) throws Exception {

    }

    /**
     * Builds a NetworkInterface from the same addRouterInterface result that
     * associateRouterToSubnet uses. The port ID serves as both the interface ID and the port ID,
     * and DeviceId becomes the owner.
     */
    @Override
    public NetworkInterface createNetworkInterface(Map<String, Object> metadata) throws Exception {
        try {
            String routerId = HeaderUtil.getSafeValue(metadata, "RouterID");
            String portId = HeaderUtil.getSafeValue(metadata, "PortID");
            String subnetId = HeaderUtil.getSafeValue(metadata, "SubnetID");
            if (fLogger.isDebugEnabled())
                fLogger.debug("createNetworkInterface subnet id '" + subnetId + "', router id '" + routerId + "'");
            OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metadata);
            openStackUtil.init();
            Map<String, String> networkInterfaceMap = openStackUtil.addRouterInterface(routerId, subnetId, portId);
            NetworkInterface networkInterface = new NetworkInterface();
            networkInterface.setNetworkInterfaceId(networkInterfaceMap.get("PortId"));
            networkInterface.setName(networkInterfaceMap.get("PortName"));
            networkInterface.setNetworkId(networkInterfaceMap.get("NetworkId"));
            networkInterface.setSubnetId(networkInterfaceMap.get("SubnetId"));
            networkInterface.setPortId(networkInterfaceMap.get("PortId"));
            List<String> addresses = new ArrayList<>();
            // The list always holds exactly one entry. If the map has no IPAddress, that entry is
            // null.
            addresses.add(networkInterfaceMap.get("IPAddress"));
            networkInterface.setPrivateIPAddresses(addresses);
            networkInterface.setStatus(networkInterfaceMap.get("Status"));
            networkInterface.setOwnerId(networkInterfaceMap.get("DeviceId"));
            if (fLogger.isInfoEnabled())
                fLogger.info("Created network interface details '" + networkInterface + "'");
            return networkInterface;
        } catch (Exception e) {
            fLogger.error("Could not create network interface in openstack. Error Details -" + e.getMessage());
            throw new Exception("Could not create network interface in openstack. Error : " + e.getMessage());
        }
    }

    /**
     * Same removal as disassociateRouterFromSubnet, but it returns a NetworkInterface only when
     * the util's result map has at least one entry. An empty map or a blank RouterID gives null.
     */
    @Override
    public NetworkInterface deleteNetworkInterface(Map<String, Object> metadata) throws Exception {
        try {
            String routerId = HeaderUtil.getSafeValue(metadata, "RouterID");
            String portId = HeaderUtil.getSafeValue(metadata, "NetworkInterfaceID");
            String subnetId = HeaderUtil.getSafeValue(metadata, "SubnetID");
            if (fLogger.isInfoEnabled())
                fLogger.info(
                        "Deleting network interface from router id '" + routerId + "' and subnet id '" + subnetId + "'");

            if (StringUtils.isNotBlank(routerId)) {
                if (fLogger.isInfoEnabled())
                    fLogger.info("Deleting the network interface from router '" + routerId + "'");
                OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metadata);
                openStackUtil.init();
                Map<String, String> nicInfo = openStackUtil.deleteRouterInterface(routerId, subnetId, portId);

                // A null map from the util throws a NullPointerException here, which the catch
                // rewraps with the generic delete message.
                if (nicInfo.size() > 0) {
                    NetworkInterface networkInterface = new NetworkInterface();
                    networkInterface.setNetworkInterfaceId(nicInfo.get("PortId"));
                    networkInterface.setSubnetId(nicInfo.get("SubnetId"));
                    networkInterface.setNetworkId(nicInfo.get("NetworkId"));
                    networkInterface.setStatus(String.valueOf(NetworkState.Terminated));
                    return networkInterface;
                }

            } else {
                if (fLogger.isInfoEnabled())
                    fLogger.info("Region, routerId, subnet or port id must be specified");
            }
            return null;
        } catch (Exception e) {
            throw new Exception("Could not delete the network interface. Error Details - " + e.getMessage());

        }
    }

    @Override
    public NetworkInterface associateNetworkInterface(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for openstack");
    }

    @Override
    public void disassociateNetworkInterface(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for openstack");
    }

    /**
     * Turns the Profile JSON into an OpenStack firewall. It first creates one firewall rule per
     * template rule, then a policy over those rule IDs, then a firewall from the policy. That
     * order is required because each step needs the IDs from the step before. The firewall ID is
     * returned as the ACL ID.
     */
    @Override
    public NetworkACL createNetworkACL(Map<String, Object> metadata) throws Exception {
        String location = HeaderUtil.getSafeValue(metadata, "Location");
        String networkId = HeaderUtil.getSafeValue(metadata, "NetworkID");
        String securityGroupProfile = HeaderUtil.getSafeValue(metadata, "Profile");
        OpenStackUtil util = OpenStackUtil.getOpenStackUtil(metadata);
        if (fLogger.isInfoEnabled())
            fLogger.info("Creating Openstack Firewall with profile '" + securityGroupProfile + "'");
        if (StringUtils.isNotBlank(securityGroupProfile)) {
            // Only the first FirewallRulesTemplate entry is read. Its RuleID value is turned into
            // text and parsed by Jackson below as a JSON list of rule objects.
            String ruleInformation = String
                    .valueOf((Object) JsonPath.read(securityGroupProfile, "$.FirewallRulesTemplate[0].RuleID"));

            if (fLogger.isDebugEnabled())
                fLogger.debug("Fetched Rule from profile, Profile '" + securityGroupProfile + "',Rules '"
                        + ruleInformation + "'");
            ObjectMapper mapper = new ObjectMapper();
            List list = mapper.readValue(ruleInformation, List.class);
            List<String> firewallRuleIds = new ArrayList<>();
            for (Object o : list) {
                // Each element must be a JSON object. Name, Action, ToPort and Protocol are cast
                // to String, so a numeric ToPort such as 80 instead of "80" throws
                // ClassCastException.
                Map<String, Object> mappedRule = (Map<String, Object>) o;
                String ruleId = util.createFirewallRule((String) mappedRule.get("Name"),
                        (String) mappedRule.get("Action"), (String) mappedRule.get("ToPort"),
                        (String) mappedRule.get("Protocol"));
                firewallRuleIds.add(ruleId);
            }
            // The policy name combines network and location, so network "net1" in location
            // "RegionOne" gives "net1-RegionOne-FwPolicy".
            String firwallPolicyId = util.createFirwallPolicy(firewallRuleIds, networkId + "-" + location + "-FwPolicy");
            String firwallId = util.createFirwall(firwallPolicyId);
            NetworkACL acl = new NetworkACL();
            acl.setNetworkId(networkId);
            acl.setNetworkACLId(firwallId);
            return acl;
        } else {
            throw new Exception("Operation not yet supported for openstack");
        }
    }

    /**
     * Passes NetworkACLID straight to deleteFirewall. Nothing is returned, and any failure
     * propagates unwrapped.
     */
    @Override
    public void deleteNetworkACL(Map<String, Object> metadata) throws Exception {
        String networkAclId = HeaderUtil.getSafeValue(metadata, "NetworkACLID");
        OpenStackUtil util = OpenStackUtil.getOpenStackUtil(metadata);
        if (fLogger.isInfoEnabled())
            fLogger.info("Deleting Openstack Firewall '" + networkAclId + "'");

        util.deleteFirewall(networkAclId);
    }

    @Override
    public void createNetworkACLEntry(Map<String, Object> metadata) throws Exception {

    }

    @Override
    public void deleteNetworkACLEntry(Map<String, Object> metadata) throws Exception {

    }

    /**
     * No OpenStack call is made. The DTO just echoes the IDs from the request, as
     * disassociateNetworkACLFromSubnet does below.
     */
    @Override
    public NetworkACL associateNetworkACLToSubnet(Map<String, Object> metadata) throws Exception {
        String networkACLId = HeaderUtil.getSafeValue(metadata, "NetworkACLID");
        String subnetId = HeaderUtil.getSafeValue(metadata, "SubnetID");
        NetworkACL networkACL = new NetworkACL();
        networkACL.setNetworkId(subnetId);
        networkACL.setNetworkACLId(networkACLId);
        return networkACL;
    }

    @Override
    public NetworkACL disassociateNetworkACLFromSubnet(Map<String, Object> metadata) throws Exception {
        String networkACLId = HeaderUtil.getSafeValue(metadata, "NetworkACLID");
        String subnetId = HeaderUtil.getSafeValue(metadata, "SubnetID");
        NetworkACL networkACL = new NetworkACL();
        networkACL.setNetworkId(subnetId);
        networkACL.setNetworkACLId(networkACLId);
        return networkACL;
    }

    @Override
    public CustomerGateway createCustomerGateway(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for openstack");
    }

    @Override
    public void deleteCustomerGateway(Map<String, Object> metadata) throws Exception {

    }

    @Override
    public VPNConnection createVPNConnection(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for openstack");
    }

    @Override
    public void deleteVPNConnection(Map<String, Object> metadata) throws Exception {

    }

    @Override
    public VPNGateway createVPNGateway(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for openstack");
    }

    @Override
    public VPNGateway associateVPNGateway(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for openstack");
    }

    @Override
    public void disassociateVPNGateway(Map<String, Object> metadata) throws Exception {

    }

    @Override
    public void deleteVPNGateway(Map<String, Object> metadata) throws Exception {

    }

    /**
     * Passes the NodeID and IPAddress from the metadata to releaseIPFromInstance. Nothing is
     * returned, and any failure propagates unwrapped.
     */
    @Override
    public void releaseIPAddress(Map<String, Object> metadata) throws Exception {
        String serverID = HeaderUtil.getSafeValue(metadata, "NodeID");
        String ipAddress = HeaderUtil.getSafeValue(metadata, "IPAddress");
        OpenStackUtil util = OpenStackUtil.getOpenStackUtil(metadata);
        util.releaseIPFromInstance("", serverID, ipAddress);
    }

    @Override
    public void unassignPrivateIPAddresses(Map<String, Object> metadata) throws Exception {

    }

    @Override
    public void tagNetwork(Map<String, Object> metadata) throws Exception {

    }

    @Override
    public void tagSubnet(Map<String, Object> metadata) throws Exception {

    }

    /**
     * Creates a security group and then, if a FirewallProfile is given, adds one ingress rule per
     * inbound template rule. The returned Firewall is the one from createSecurityGroup, so rule
     * creation does not change what the caller gets back.
     */
    @Override
    public Firewall createSecurityGroup(Map<String, Object> metadata) throws Exception {

        String groupName = HeaderUtil.getSafeValue(metadata, "FirewallName");
        String securityGroupProfile = HeaderUtil.getSafeValue(metadata, "FirewallProfile");
        String leadingPrefix = HeaderUtil.getSafeValue(metadata, "NamePrefix");
        String description = HeaderUtil.getSafeValue(metadata, "Description");

        if (fLogger.isInfoEnabled()) {
            fLogger.info(
                    "Creating firewall with firewall profile '" + securityGroupProfile + "' and name '" + groupName);
        }
        String customGroupName = null;
        // With a prefix, the combined name is lower-cased, so "Dev-" and "Web" give "dev-web".
        // Without a prefix, the name keeps its case.
        if (StringUtils.isNotBlank(leadingPrefix))
            customGroupName = StringUtils.lowerCase(leadingPrefix + groupName);
        else
            customGroupName = groupName;

        // A blank description defaults to the final group name.
        if (StringUtils.isBlank(description))
            description = customGroupName;

        OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metadata);
        // The group is created first because every rule needs its ID. If a rule fails later, the
        // group already exists and the method throws without returning it.
        Firewall firewall = openStackUtil.createSecurityGroup(customGroupName, description);

        if (StringUtils.isNotBlank(securityGroupProfile)) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                Map<String, Object> mappedFirewallProfile;
                mappedFirewallProfile = mapper.readValue(securityGroupProfile,
                        new TypeReference<Map<String, Object>>() {
                        });

                // The profile must contain a FirewallRulesTemplate list. If it is missing, isEmpty
                // throws a NullPointerException, which the catch rewraps.
                List<Map<String, String>> mappedRules = (List<Map<String, String>>) mappedFirewallProfile
                        .get("FirewallRulesTemplate");
                if (!mappedRules.isEmpty()) {
                    for (Map<String, String> mappedRule : mappedRules) {
                        // Each rule needs an is_outbound value, compared as the text "0". A
                        // missing key throws a NullPointerException, and rules with any other
                        // value are skipped.
                        String defaultRange = "0.0.0.0/0";
                        // only inbound rules are created
                        if (mappedRule.get("is_outbound").equals(String.valueOf(0))) {
                            if (StringUtils.isNotBlank(mappedRule.get("cidr_range")))
                                defaultRange = mappedRule.get("cidr_range");
                            // String.valueOf turns a missing protocol into the text "null", which
                            // is passed on as is.
                            String ipProtocol = String.valueOf(mappedRule.get("ip_protocol"));
                            Integer fromPort = null;
                            Integer toPort = null;
                            // Ports are optional. A missing port is passed as null, while a
                            // present one must parse as an integer.
                            if (mappedRule.get("from_port") != null)
                                fromPort = Integer.parseInt(String.valueOf(mappedRule.get("from_port")));
                            if (mappedRule.get("to_port") != null)
                                toPort = Integer.parseInt(String.valueOf(mappedRule.get("to_port")));
                            openStackUtil.createSecurityGroupRule("ingress", firewall.getFirewallId(), fromPort, toPort,
                                    ipProtocol, defaultRange);
                        }
                    }
                }
            } catch (Exception e) {
                throw new Exception("Could not create a security group rule. Error Details " + e);
            }

        }
        return firewall;
    }

    /**
     * Returns an existing group whose name equals firewallName, looked up in the util's map from
     * group ID to name. The returned Firewall then carries only the ID. If no group matches, or
     * the map is null, it creates a new group. A null firewallName throws on the first comparison.
     */
    private Firewall createSecurityGroupIfNeeded(String firewallName, String description, Map<String, Object> metadata)
            throws Exception {

        OpenStackUtil util = OpenStackUtil.getOpenStackUtil(metadata);
        Firewall firewall = null;
        Map<String, String> listSecurityGroups = util.listSecurityGroups();
        if (listSecurityGroups != null) {
            for (String key : listSecurityGroups.keySet()) {
                if (firewallName.equals(listSecurityGroups.get(key))) {
                    firewall = new Firewall();
                    firewall.setFirewallId(key);
                    return firewall;
                }
            }
        }
        return util.createSecurityGroup(firewallName, description);
    }

    /**
     * Deletes a security group by GroupId. It returns a Firewall holding only that ID, or null
     * when the ID is blank. Any failure is replaced by a fixed message, and the cause is not kept.
     */
    @Override
    public Firewall deleteSecurityGroup(Map<String, Object> metadata) throws Exception {
        String firewallId = HeaderUtil.getSafeValue(metadata, "GroupId");
        Firewall firewall = new Firewall();
        try {
            if (StringUtils.isNotBlank(firewallId)) {
                if (fLogger.isInfoEnabled())
                    fLogger.info("Deleting the security group '" + firewallId + "'");
                OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metadata);
                openStackUtil.init();
                openStackUtil.deleteSecurityGroup(firewallId);
                firewall.setFirewallId(firewallId);
                return firewall;
            } else {
                if (fLogger.isInfoEnabled())
                    fLogger.info("Region and Security Group must be specified");
            }
            return null;
        } catch (Exception e) {
            throw new Exception("Could not delete the security group");
        }
    }

    /**
     * Populates the openstack network map into cmp network object
     *
     * @param location
     * @param cidrBlock
     * @param networkMap
     * @return CMp Network object
     */
    private Network populateNetworkObject(String location, String cidrBlock, Map networkMap) {
        Network network = new Network();
        // String.valueOf turns missing id or name entries into the text "null".
        network.setNetworkId(String.valueOf(networkMap.get("id")));
        network.setLocation(location);
        network.setNetworkName(String.valueOf(networkMap.get("name")));
        // Missing flags become "null", which parseBoolean reads as false. A Boolean true or the
        // string "true" both give true.
        network.setAdminStateUp(Boolean.parseBoolean(String.valueOf(networkMap.get("admin_state_up"))));
        network.setExternal(Boolean.parseBoolean(String.valueOf(networkMap.get("router:external"))));
        network.setShared(Boolean.parseBoolean(String.valueOf(networkMap.get("shared"))));
        // The OpenStack status text is normalised through NetworkState.fromValue, as createRouter
        // does.
        network.setState(String.valueOf(NetworkState.fromValue(String.valueOf(networkMap.get("status")))));
        network.setCidrBlock(cidrBlock);
        return network;
    }

    /**
     * Populates the subnet information into CMP Subnet object
     *
     * @param subnetMap
     * @return Subnet object
     */
    private Subnet populateSubnetObject(Map subnetMap) {
        Subnet subnet = new Subnet();
        subnet.setSubnetId(String.valueOf(subnetMap.get("id")));
        // id, name, cidr, network_id and gateway_ip go through String.valueOf, so missing values
        // become the text "null".
        subnet.setSubnetName(String.valueOf(subnetMap.get("name")));
        subnet.setCidrBlock(String.valueOf(subnetMap.get("cidr")));
        subnet.setNetworkId(String.valueOf(subnetMap.get("network_id")));
        subnet.setGatewayIP(String.valueOf(subnetMap.get("gateway_ip")));
        // enable_dhcp is stored as text ("true", "false" or "null"), not as a boolean.
        subnet.setDhcpEnable(String.valueOf(subnetMap.get("enable_dhcp")));
        // The unchecked cast assumes dns_nameservers is a list of strings. A missing entry leaves
        // the field null.
        subnet.setDnsNameServers((List<String>) subnetMap.get("dns_nameservers"));
        List<AllocationPool> allocationPools = new ArrayList<>();
        // allocation_pools must be present as a list. A missing entry throws a
        // NullPointerException, while an empty list gives no pools.
        for (Object allocPool : (List) subnetMap.get("allocation_pools")) {
            Map<String, String> pool = (Map<String, String>) allocPool;
            AllocationPool allocationPool = new AllocationPool();
            allocationPool.setStartIP(pool.get("start"));
            allocationPool.setEndIP(pool.get("end"));
            allocationPools.add(allocationPool);
        }
        subnet.setAllocationPools(allocationPools);
        // The state is always Available, whatever status the OpenStack map reports.
        subnet.setState(String.valueOf(NetworkState.Available));
        return subnet;
    }

}
