/*
 * Implements the network provider contract for vSphere through the vim25 managed-object API.
 * Listing networks logs in with the credentials stored at construction, finds the named
 * datacenter, fetches every network's properties in one bulk call and turns each into a Network
 * DTO. Uplink port groups are skipped, and distributed port groups get their switch name appended.
 * Creating and deleting port groups and network adapters is handed to VMUtils, with connection
 * parameters read from the request metadata rather than the stored fields. Subnet create and
 * delete only build DTOs from the metadata and make no server call.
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
import com.draritra.cmp.connector.util.VMUtils;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.vmware.vim25.Description;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.Tag;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.DistributedVirtualSwitch;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.util.MorUtil;
import com.vmware.vim25.mo.util.PropertyCollectorUtil;

import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class vSphereNetworkProvider implements NetworkProvider {

    /**
     * Used only by the subnet operations, to log at info level.
     */
    private static final Logger fLogger = LoggerFactory.getLogger(vSphereNetworkProvider.class);

    /**
     * SDK endpoint read by login(); turning it into a java.net.URL there means a null or malformed
     * value fails with MalformedURLException before any connection is made.
     */
    private String fUrl;

    private String fUserName;

    private String fPassword;


    /**
     * Leaves the credential fields null, so listNetworks, the only caller of login(), fails on an
     * instance built this way.
     */
    public vSphereNetworkProvider() {
        super();
    }

    /**
     * Keeps the endpoint and credentials that login() uses to open a session for each listNetworks
     * call.
     */
    public vSphereNetworkProvider(String url, String userName, String password, String locationId) throws Exception {
        this.fUrl = url;
        this.fUserName = userName;
        this.fPassword = password;
    }

    /**
     * Opens a new session on every call; the false flag keeps certificate checking on, so the
     * server certificate must be trusted by the JVM.
     */
    private ServiceInstance login() throws Exception {
        return new ServiceInstance(new URL(fUrl), fUserName, fPassword, false);
    }

    /**
     * Null-safe so the finally block in listNetworks can call it even when login() itself threw
     * and no session exists.
     */
    private void logout(ServiceInstance si) {
        if (si != null) {
            si.getServerConnection().logout();
        }
    }


    /**
     * String.valueOf turns a missing Location key into the literal text "null", which is then used
     * as the datacenter name to search for. The session opened here is always closed in the
     * finally block, including when the lookup or property retrieval throws.
     */
    @Override
    public List<Network> listNetworks(Map<String, Object> metadata) throws Exception {
        String location = String.valueOf(metadata.get("Location"));
        String objectId = HeaderUtil.getSafeValue(metadata, "ObjectID");

        List<Network> networks = new ArrayList<Network>();
        ServiceInstance si = null;

        try {
            si = login();
            // Searches the whole inventory from the root folder for a Datacenter with exactly this
            // name and takes the first match.
            Datacenter dc = (Datacenter) new InventoryNavigator(si.getRootFolder()).searchManagedEntity("Datacenter", location);
            // Collect the needed properties of all networks of the datacenter in one call;
            // when an object id is given, only that network is returned

            Hashtable[] dtos = PropertyCollectorUtil.
                    retrieveProperties(dc.getNetworks(), "Network",  new String[] { "host", "name", "summary.network", "vm" });
            // A null result from the property collector is skipped, so the caller gets an empty
            // list instead of null.
            if (dtos != null) {
                for (Hashtable dto : dtos) {
                    // summary.network holds the network's own reference; its value is both the id
                    // matched against ObjectID and the networkId stored on the DTO.
                    ManagedObjectReference networkMor = (ManagedObjectReference) dto.get("summary.network");
                    // With ObjectID "dvportgroup-42" only the matching entry is converted and the
                    // loop stops; with a blank ObjectID every entry is converted; a non-matching
                    // ObjectID, or a match that turns out to be an uplink port group, leaves the
                    // list empty.
                    if (StringUtils.isNotBlank(objectId) && objectId.equals(networkMor.getVal())) {
                    	populateNetworkObject(networkMor, si, dc, networks, dto);
                    	break;
                    } else if (StringUtils.isBlank(objectId)) {
                    	populateNetworkObject(networkMor, si, dc, networks, dto);
                    }
                }
              }
        } finally {
            logout(si);
        }
        return networks;
    }

    /**
     * Converts one property row into a Network and appends it to the shared list, unless it is a
     * distributed uplink port group. It needs the live session because distributed port groups
     * cost two extra server lookups, one for tags and one for the owning switch.
     */
    private void populateNetworkObject(ManagedObjectReference networkMor, ServiceInstance si, Datacenter dc, List<Network> networks, Hashtable dto) {
    	boolean isUplink = false;
        boolean isDvs = false;
        String dvsName = "";
        
    	// The comparison ignores case because the managed object type is spelled with a lower-case
    	// g ("DistributedVirtualPortgroup"); a standard vSwitch network has another type and skips
    	// both lookups.
    	if (networkMor.getType().equalsIgnoreCase("DistributedVirtualPortGroup")) {
            isDvs = true;
            // Builds the typed wrapper so the port group's tags and configuration can be read from
            // the server.
            DistributedVirtualPortgroup dvp = (DistributedVirtualPortgroup) MorUtil.
                    createExactManagedEntity(si.getServerConnection(), networkMor);
            // Uplink port groups carry the SYSTEM/DVS.UPLINKPG tag
            Tag[] tags = dvp.getTag();
            // No tags, or an empty tag array, means the group is treated as a normal port group
            // and is reported.
            if (tags != null && tags.length > 0) {
                for (Tag tag : tags) {
                    if (StringUtils.equalsIgnoreCase(tag.getKey(), "SYSTEM/DVS.UPLINKPG")) {
                        isUplink = true;
                        break;
                    }
                }
            }
            // Picking up the dvSwitch name
            DistributedVirtualSwitch dvs = (DistributedVirtualSwitch) MorUtil.createExactManagedEntity(
                    si.getServerConnection(), dvp.getConfig().getDistributedVirtualSwitch());
            // Resolves the switch reference held in the port group's configuration to read its
            // display name.
            dvsName = dvs.getName();
        }
        // Uplink port groups are not reported
        if (!isUplink) {
            // A standard network such as "VM Network" keeps its name; a port group "Prod-PG" on
            // switch "DSwitch1" becomes "Prod-PG (DSwitch1)", so same-named groups on different
            // switches stay distinguishable.
            String networkName = dto.get("name").toString();
            if (isDvs) {
                networkName = networkName + " (" + dvsName + ")";
            }
            int hostCount = 0, vmCount = 0;
            // When the host property is absent the value is null, the instanceof test fails and
            // the count stays 0; otherwise the count is the array length.
            if (dto.get("host") instanceof ManagedObjectReference[]) {
                ManagedObjectReference[] mob = (ManagedObjectReference[]) dto.get("host");
                if (mob != null) {
                    hostCount = mob.length;
                }
            }
            // Same rule as for hosts: a network with no attached VMs reports "0".
            if (dto.get("vm") instanceof ManagedObjectReference[]) {
                ManagedObjectReference[] mob = (ManagedObjectReference[]) dto.get("vm");
                if (mob != null) {
                    vmCount = mob.length;
                }
            }
            // Counts are stored as strings, every listed network is marked internal and
            // "Available", and the location is the datacenter's own name rather than the requested
            // text.
            Network network = new Network();
            network.setNetworkName(networkName);
            network.setNetworkId(networkMor.getVal());
            network.setLocation(dc.getName());
            network.setExternal(false);
            network.setVmCount(String.valueOf(vmCount));
            network.setHostCount(String.valueOf(hostCount));
            network.setState("Available");

            networks.add(network);
        }

    }

    @Override
    public List<Subnet> listSubnets(Map<String, Object> metadata) throws Exception {
        return null;
    }

    @Override
    public List<InternetGateway> listInternetGateways(Map<String, Object> metadata) throws Exception {
        return null;
    }

    @Override
    public void listRouters(Map<String, Object> metadata) throws Exception {

    }

    @Override
    public List<RouteTable> listRouteTables(Map<String, Object> metadata) throws Exception {
        return null;
    }

    @Override
    public List<Address> listIPAddresses(Map<String, Object> metadata) throws Exception {
        return null;
    }

    @Override
    public List<NetworkInterface> listNetworkInterfaces(Map<String, Object> metadata) throws Exception {
        return null;
    }

    @Override
    public List<NetworkACL> listNetworkACLs(Map<String, Object> metadata) throws Exception {
        return null;
    }

    @Override
    public List<CustomerGateway> listCustomerGateways(Map<String, Object> metadata) throws Exception {
        return null;
    }

    @Override
    public List<VPNConnection> listVPNConnections(Map<String, Object> metadata) throws Exception {
        return null;
    }

    @Override
    public List<VPNGateway> listVPNGateways(Map<String, Object> metadata) throws Exception {
        return null;
    }

    @Override
    public List<Firewall> listSecurityGroups(Map<String, Object> metadata) throws Exception {
        return null;
    }

    /**
     * NetworkName is cast, so a non-String value throws ClassCastException, while Location and
     * CidrBlock go through String.valueOf and become "null" when missing. All three are handed to
     * VMUtils.createPortGroup.
     */
    @Override
    public Network createNetwork(Map<String, Object> metadata) throws Exception {
        String datacenterName = String.valueOf(metadata.get("Location"));
        String networkName = (String) metadata.get("NetworkName");
        String cidrBlock = String.valueOf(metadata.get("CidrBlock"));

        // Create the port group in the datacenter
        VMUtils vmutils = new VMUtils();
        com.vmware.vim25.mo.Network portGroup = vmutils.createPortGroup(VMUtils.getConnectionParams(metadata), datacenterName, cidrBlock, networkName);

        Network network = new Network();
        network.setNetworkName(networkName);
        // The new port group's managed-object value becomes the network id, the same form
        // listNetworks reports and deleteNetwork expects.
        network.setNetworkId(portGroup.getMOR().getVal());
        network.setNetworkId(portGroup.getMOR().getVal());
        network.setState("Available");
        return network;
    }

    /**
     * NetworkID should be the port group's managed-object value, as returned by listNetworks or
     * createNetwork.
     */
    @Override
    public Network deleteNetwork(Map<String, Object> metadata) throws Exception {
        String datacenterName = String.valueOf(metadata.get("Location"));
        String networkId = String.valueOf(metadata.get("NetworkID"));

        VMUtils vmutils = new VMUtils();
        boolean status = vmutils.deletePortGroup(VMUtils.getConnectionParams(metadata), datacenterName, networkId);
        Network network = new Network();
        // When VMUtils reports failure the returned Network is blank, with no id and no state, so
        // callers must check the state instead of waiting for an exception.
        if (status) {
            network.setNetworkId(networkId);
            network.setState(String.valueOf(NetworkState.Terminated));
        }

        return network;
    }

    /**
     * Nothing is created on the server; the subnet exists only as this DTO. A fresh random UUID is
     * the id, so two calls with the same input give different ids.
     */
    @Override
    public Subnet createSubnet(Map<String, Object> metadata) throws Exception {

        String networkId = String.valueOf(metadata.get("NetworkID"));
        String cidrBlock = String.valueOf(metadata.get("SubnetCidrBlock"));
        // The GatewayMask key supplies the gateway IP field.
        String gatewayIP = String.valueOf(metadata.get("GatewayMask"));
        // Only the text "true", in any case, gives true; a missing key becomes "null" and so
        // false.
        Boolean dhcpEnabled = Boolean.valueOf(String.valueOf(metadata.get("DHCPEnabled")));
        String subnetName = String.valueOf(metadata.get("SubnetName"));
        // Objects.toString keeps a missing value as null, and isBlank below then stores "" for it,
        // so the DTO never holds null for these two fields.
        String ipamProvider = Objects.toString(metadata.get("IPAMProvider"), null);
        String ipAssignMode = Objects.toString(metadata.get("IPAssignMode"), null);
        // Cast rather than String.valueOf, so a missing Location is stored as null rather than
        // "null".
        String location = (String) metadata.get("Location");

        Subnet itappSubnet = new Subnet();
        itappSubnet.setCidrBlock(cidrBlock);
        itappSubnet.setNetworkId(networkId);
        itappSubnet.setSubnetId(UUID.randomUUID().toString());
        itappSubnet.setDhcpEnable(String.valueOf(dhcpEnabled));
        itappSubnet.setGatewayIP(gatewayIP);
        itappSubnet.setAvailabilityZone(location);
        itappSubnet.setSubnetName(subnetName);
        itappSubnet.setIpamProvider(StringUtils.isBlank(ipamProvider) ? "" : ipamProvider);
        itappSubnet.setIpAssignMode(StringUtils.isBlank(ipAssignMode) ? "" : ipAssignMode);

        // The check avoids building the message string when info logging is off.
        if (fLogger.isInfoEnabled()) {
            fLogger.info("VSphere Subnet '" + subnetName + "' successfully created");
        }
        return itappSubnet;

    }

    /**
     * Makes no server call; it echoes the SubnetID back on an otherwise empty Subnet.
     */
    @Override
    public Subnet deleteSubnet(Map<String, Object> metadata) throws Exception {
        String subnetId = String.valueOf(metadata.get("SubnetID"));
        Subnet itappSubnet = new Subnet();
        itappSubnet.setSubnetId(subnetId);

        if (fLogger.isInfoEnabled()) {
            fLogger.info("VSphere Subnet '" + subnetId + "' successfully deleted ", subnetId);
        }
        return itappSubnet;
    }

    @Override
    public InternetGateway createInternetGateway(Map<String, Object> metadata) throws Exception {
        return null;
    }

    @Override
    public InternetGateway deleteInternetGateway(Map<String, Object> metadata) throws Exception {
        return null;
    }

    @Override
    public InternetGateway associateInternetGateway(Map<String, Object> metadata) throws Exception {
        return null;
    }

    @Override
    public InternetGateway disassociateInternetGateway(Map<String, Object> metadata) throws Exception {
        return null;
    }

    @Override
    public Router createRouter(Map<String, Object> metadata) throws Exception {
        return null;
    }

    @Override
    public Router deleteRouter(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for amazon");
    }

    @Override
    public List<Route> createRoute(Map<String, Object> metadata) throws Exception {
        return null;
    }

    @Override
    public void deleteRoute(Map<String, Object> metadata) throws Exception {

    }

    @Override
    public RouteTable createRouteTable(Map<String, Object> metadata) throws Exception {
        return null;
    }

    @Override
    public RouteTable deleteRouteTable(Map<String, Object> metadata) throws Exception {
        return null;
    }

    @Override
    public RouteTableAssociation associateRouteTable(Map<String, Object> metadata) throws Exception {
        return null;
    }

    @Override
    public void disassociateRouteTable(Map<String, Object> metadata) throws Exception {

    }

    @Override
    public Address allocateIPAddress(Map<String, Object> metadata) throws Exception {
        return null;
    }

    @Override
    public void assignPrivateIPAddresses(Map<String, Object> metadata) throws Exception {

    }

    /**
     * VMUtils adds a network adapter to the VM named by NodeID in the given datacenter. The label
     * of the returned device description becomes the interface id, and the VM id becomes the
     * owner.
     */
    @Override
    public NetworkInterface createNetworkInterface(Map<String, Object> metadata) throws Exception {
    	String node = String.valueOf(metadata.get("NodeID"));
    	String datacenter = String.valueOf(metadata.get("Location"));
        VMUtils vmutils = new VMUtils();
        Description desc = vmutils.createNetworkAdapter(VMUtils.getConnectionParams(metadata), node, datacenter);
        
        NetworkInterface networkInterface = new NetworkInterface();
        networkInterface.setOwnerId(node);
        networkInterface.setNetworkInterfaceId(desc.getLabel());
        networkInterface.setLocation(datacenter);
        return networkInterface;
    }

    @Override
    public NetworkInterface deleteNetworkInterface(Map<String, Object> metadata) throws Exception {
    	// The adapter to remove comes from the NetworkID key; NodeID and Location pick the VM and
    	// datacenter as in createNetworkInterface.
    	String node = String.valueOf(metadata.get("NodeID"));
    	String datacenter = String.valueOf(metadata.get("Location"));
    	String nic = String.valueOf(metadata.get("NetworkID"));
        VMUtils vmutils = new VMUtils();
        vmutils.deleteNetworkAdapter(VMUtils.getConnectionParams(metadata), node, datacenter, nic);
        
        return null;
    }

    @Override
    public NetworkInterface associateNetworkInterface(Map<String, Object> metadata) throws Exception {
        return null;
    }

    @Override
    public void disassociateNetworkInterface(Map<String, Object> metadata) throws Exception {

    }

    @Override
    public NetworkACL createNetworkACL(Map<String, Object> metadata) throws Exception {
        return null;
    }

    @Override
    public void deleteNetworkACL(Map<String, Object> metadata) throws Exception {

    }

    @Override
    public void createNetworkACLEntry(Map<String, Object> metadata) throws Exception {

    }

    @Override
    public void deleteNetworkACLEntry(Map<String, Object> metadata) throws Exception {

    }

    @Override
    public NetworkACL associateNetworkACLToSubnet(Map<String, Object> metadata) throws Exception {
        return null;
    }

    @Override
    public NetworkACL disassociateNetworkACLFromSubnet(Map<String, Object> metadata) throws Exception {
        return null;
    }

    @Override
    public CustomerGateway createCustomerGateway(Map<String, Object> metadata) throws Exception {
        return null;
    }

    @Override
    public void deleteCustomerGateway(Map<String, Object> metadata) throws Exception {

    }

    @Override
    public VPNConnection createVPNConnection(Map<String, Object> metadata) throws Exception {
        return null;
    }

    @Override
    public void deleteVPNConnection(Map<String, Object> metadata) throws Exception {

    }

    @Override
    public VPNGateway createVPNGateway(Map<String, Object> metadata) throws Exception {
        return null;
    }

    @Override
    public VPNGateway associateVPNGateway(Map<String, Object> metadata) throws Exception {
        return null;
    }

    @Override
    public void disassociateVPNGateway(Map<String, Object> metadata) throws Exception {

    }

    @Override
    public void deleteVPNGateway(Map<String, Object> metadata) throws Exception {

    }

    @Override
    public void releaseIPAddress(Map<String, Object> metadata) throws Exception {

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

    @Override
    public Firewall createSecurityGroup(Map<String, Object> metadata) throws Exception {
        return null;
    }
    
    @Override
    public Firewall deleteSecurityGroup(Map<String, Object> metadata) throws Exception {
        return null;
    }

	@Override
	public RouterAttachment associateRouterToNetwork(Map<String, Object> metadata) throws Exception {
		return null;
	}

	@Override
	public RouterAttachment disassociateRouterFromNetwork(Map<String, Object> metadata) throws Exception {
		return null;
	}

	@Override
	public RouterAttachment associateRouterToSubnet(Map<String, Object> metadata) throws Exception {
		return null;
	}

	@Override
	public RouterAttachment disassociateRouterFromSubnet(Map<String, Object> metadata) throws Exception {
		return null;
	}

}
