/*
 * Carries out the NetworkProvider operations against Amazon EC2, mapping SDK model objects to and
 * from the connector's own DTOs. Most public methods read their inputs from the metadata map
 * through HeaderUtil.getSafeValue, get an AmazonEC2 client from the shared fComputeServiceUtil,
 * send one or more EC2 requests and copy the results field by field. listNetworks, listSubnets and
 * listSecurityGroups narrow their describe request by a discovery filter derived from the ObjectID
 * value. Several create methods create, tag, then describe again so the result carries the stored
 * tags. Several delete methods remove dependents first and treat a NotFound error code as already
 * deleted.
 */
package com.draritra.cmp.connector.cloud.network.provider.impl;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.AllocateAddressRequest;
import com.amazonaws.services.ec2.model.AllocateAddressResult;
import com.amazonaws.services.ec2.model.AssociateRouteTableRequest;
import com.amazonaws.services.ec2.model.AttachInternetGatewayRequest;
import com.amazonaws.services.ec2.model.AttachNetworkInterfaceRequest;
import com.amazonaws.services.ec2.model.AttachNetworkInterfaceResult;
import com.amazonaws.services.ec2.model.AttachVpnGatewayRequest;
import com.amazonaws.services.ec2.model.AttachVpnGatewayResult;
import com.amazonaws.services.ec2.model.AuthorizeSecurityGroupEgressRequest;
import com.amazonaws.services.ec2.model.AuthorizeSecurityGroupIngressRequest;
import com.amazonaws.services.ec2.model.CreateInternetGatewayResult;
import com.amazonaws.services.ec2.model.CreateNetworkAclEntryRequest;
import com.amazonaws.services.ec2.model.CreateNetworkAclRequest;
import com.amazonaws.services.ec2.model.CreateNetworkAclResult;
import com.amazonaws.services.ec2.model.CreateRouteRequest;
import com.amazonaws.services.ec2.model.CreateRouteTableRequest;
import com.amazonaws.services.ec2.model.CreateRouteTableResult;
import com.amazonaws.services.ec2.model.CreateSecurityGroupRequest;
import com.amazonaws.services.ec2.model.CreateSecurityGroupResult;
import com.amazonaws.services.ec2.model.CreateSubnetRequest;
import com.amazonaws.services.ec2.model.CreateSubnetResult;
import com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.amazonaws.services.ec2.model.CreateVpcRequest;
import com.amazonaws.services.ec2.model.CreateVpcResult;
import com.amazonaws.services.ec2.model.CreateVpnGatewayRequest;
import com.amazonaws.services.ec2.model.CreateVpnGatewayResult;
import com.amazonaws.services.ec2.model.DeleteInternetGatewayRequest;
import com.amazonaws.services.ec2.model.DeleteNetworkAclRequest;
import com.amazonaws.services.ec2.model.DeleteRouteRequest;
import com.amazonaws.services.ec2.model.DeleteRouteTableRequest;
import com.amazonaws.services.ec2.model.DeleteSecurityGroupRequest;
import com.amazonaws.services.ec2.model.DeleteSubnetRequest;
import com.amazonaws.services.ec2.model.DeleteVpcRequest;
import com.amazonaws.services.ec2.model.DeleteVpnGatewayRequest;
import com.amazonaws.services.ec2.model.DescribeCustomerGatewaysResult;
import com.amazonaws.services.ec2.model.DescribeInternetGatewaysRequest;
import com.amazonaws.services.ec2.model.DescribeInternetGatewaysResult;
import com.amazonaws.services.ec2.model.DescribeNetworkAclsRequest;
import com.amazonaws.services.ec2.model.DescribeNetworkAclsResult;
import com.amazonaws.services.ec2.model.DescribeRouteTablesRequest;
import com.amazonaws.services.ec2.model.DescribeRouteTablesResult;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsRequest;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsResult;
import com.amazonaws.services.ec2.model.DescribeSubnetsRequest;
import com.amazonaws.services.ec2.model.DescribeSubnetsResult;
import com.amazonaws.services.ec2.model.DescribeVpcsRequest;
import com.amazonaws.services.ec2.model.DescribeVpcsResult;
import com.amazonaws.services.ec2.model.DescribeVpnGatewaysRequest;
import com.amazonaws.services.ec2.model.DescribeVpnGatewaysResult;
import com.amazonaws.services.ec2.model.DetachInternetGatewayRequest;
import com.amazonaws.services.ec2.model.DetachNetworkInterfaceRequest;
import com.amazonaws.services.ec2.model.DetachVpnGatewayRequest;
import com.amazonaws.services.ec2.model.DisassociateRouteTableRequest;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.InternetGateway;
import com.amazonaws.services.ec2.model.InternetGatewayAttachment;
import com.amazonaws.services.ec2.model.IpPermission;
import com.amazonaws.services.ec2.model.NetworkAcl;
import com.amazonaws.services.ec2.model.NetworkAclAssociation;
import com.amazonaws.services.ec2.model.NetworkAclEntry;
import com.amazonaws.services.ec2.model.PropagatingVgw;
import com.amazonaws.services.ec2.model.ReleaseAddressRequest;
import com.amazonaws.services.ec2.model.ReplaceNetworkAclAssociationRequest;
import com.amazonaws.services.ec2.model.RevokeSecurityGroupIngressRequest;
import com.amazonaws.services.ec2.model.Route;
import com.amazonaws.services.ec2.model.RouteTable;
import com.amazonaws.services.ec2.model.RouteTableAssociation;
import com.amazonaws.services.ec2.model.SecurityGroup;
import com.amazonaws.services.ec2.model.Subnet;
import com.amazonaws.services.ec2.model.UserIdGroupPair;
import com.amazonaws.services.ec2.model.Vpc;
import com.amazonaws.services.ec2.model.VpcAttachment;
import com.amazonaws.services.ec2.model.VpnConnection;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jayway.jsonpath.JsonPath;
import com.draritra.cmp.connector.cloud.network.provider.NetworkProvider;
import com.draritra.cmp.connector.dto.Address;
import com.draritra.cmp.connector.dto.CustomerGateway;
import com.draritra.cmp.connector.dto.Firewall;
import com.draritra.cmp.connector.dto.IcmpTypeCode;
import com.draritra.cmp.connector.dto.NCAttachment;
import com.draritra.cmp.connector.dto.Network;
import com.draritra.cmp.connector.dto.NetworkACL;
import com.draritra.cmp.connector.dto.NetworkACLEntry;
import com.draritra.cmp.connector.dto.NetworkInterface;
import com.draritra.cmp.connector.dto.NetworkInterfaceAttachment;
import com.draritra.cmp.connector.dto.NetworkState;
import com.draritra.cmp.connector.dto.PortRange;
import com.draritra.cmp.connector.dto.Router;
import com.draritra.cmp.connector.dto.RouterAttachment;
import com.draritra.cmp.connector.dto.Tag;
import com.draritra.cmp.connector.dto.VPNConnection;
import com.draritra.cmp.connector.dto.VPNConnectionOptions;
import com.draritra.cmp.connector.dto.VPNGateway;
import com.draritra.cmp.connector.util.ComputeServiceUtil;
import com.draritra.cmp.connector.util.HeaderUtil;
import com.draritra.cmp.connector.util.ProfileUtil;
import com.draritra.cmp.connector.util.ProtocolNumberLookup;
import com.draritra.cmp.connector.util.TagUtil;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.type.TypeReference;

/**
 * Keeps no per-call data in its own fields: every operation gets what it needs from its metadata
 * map. Any order that calls must follow comes from the cloud resources themselves, such as
 * detaching before deleting, not from this object.
 */
public class AWSNetworkProvider implements NetworkProvider {

    /**
     * Debug and info messages are built only inside isDebugEnabled or isInfoEnabled guards
     * throughout the class, so the string concatenation is skipped when those levels are off.
     */
    private static final Logger fLogger = LoggerFactory.getLogger(AWSNetworkProvider.class);

    /**
     * One helper instance serves all methods here. It supplies the EC2 client for a metadata map,
     * the discovery filters, tag creation, security group naming and the listing conversion for
     * security groups. Every cloud call in this class goes through a client obtained from it,
     * including the private helpers, which receive that client as a parameter.
     */
    private ComputeServiceUtil fComputeServiceUtil = new ComputeServiceUtil();

    /**
     * Returns all networks when no object is selected for discovery,
     * otherwise only the selected networks.
     */
    @Override
    public List<Network> listNetworks(Map<String, Object> metadata) throws Exception {

		// The same ObjectID value drives both the describe filter built below and, when blank, the
		// extra entry appended after the loop, so both depend on a single input.
		String objectId = HeaderUtil.getSafeValue(metadata, "ObjectID");

        DescribeVpcsRequest describeVpcsRequest = new DescribeVpcsRequest();

		// filterDiscoveryObjects returns a map whose FilterType says how to narrow the request.
		// FilterByObjectIDs puts a List<String> of VPC ids under Filter, and FilterByObjectNames
		// puts a single EC2 Filter there. Any other FilterType leaves the request without filters,
		// so every VPC visible to the client is described.
		Map<String, Object> filters = fComputeServiceUtil.filterDiscoveryObjects(objectId);
		if ("FilterByObjectIDs".equals(filters.get("FilterType"))) {
			describeVpcsRequest.withVpcIds((List<String>) filters.get("Filter"));
		} else if ("FilterByObjectNames".equals(filters.get("FilterType"))) {
			describeVpcsRequest.withFilters((Filter) filters.get("Filter"));
		}

	    // One client serves the VPC describe and all four lookups made for each VPC: subnets,
	    // route tables, internet gateways and VPN gateways. The call count is 1 + 4N for N VPCs,
	    // so three VPCs cost 13 EC2 calls.
	    AmazonEC2  amazonEC2 = fComputeServiceUtil.getEC2Connection(metadata);

        List<Vpc> vpcList = (amazonEC2.describeVpcs(describeVpcsRequest)).getVpcs();

        List<Network> networks = new ArrayList<>(vpcList.size());

        for(Vpc vpc : vpcList) {
            if(fLogger.isDebugEnabled()) {
                fLogger.debug(vpc.getVpcId() + '\t' + vpc.getState());
            }

            Network network = new Network();
            network.setNetworkId(vpc.getVpcId());
            // The raw state is stored first, so a blank state stays as EC2 reported it. Only a
            // non-blank state is replaced by its title-cased form below.
            network.setState(vpc.getState());

            network.setCidrBlock(vpc.getCidrBlock());

            String state = vpc.getState();
            // Convert the state to Title Case, e.g. "available" becomes "Available"
            if (StringUtils.isNotBlank(state)) {
                network.setState(state.substring(0, 1).toUpperCase() + state.substring(1));
            }

            String networkName = findNameTag(vpc.getTags());
            network.setNetworkName(StringUtils.isNotBlank(networkName) ?
		            (networkName+'['+vpc.getVpcId()+']') : (vpc.getCidrBlock()+'['+vpc.getVpcId()+']'));

            // Fetching Subnet Details
            DescribeSubnetsRequest describeSubnetsRequest = new DescribeSubnetsRequest();
            // Subnets are fetched per VPC with a vpc-id filter, so each Network lists only its own
            // subnets. These entries carry id, VPC, CIDR, state and free address count. They have
            // no name, availability zone or tags; listSubnets fills those.
            describeSubnetsRequest.withFilters(new Filter().withName("vpc-id").withValues(vpc.getVpcId()));
            DescribeSubnetsResult describeSubnetsResult = amazonEC2.describeSubnets(describeSubnetsRequest);
            List<Subnet> awsSubnetList = describeSubnetsResult.getSubnets();

            // When the VPC has no subnets, setSubnets is never called and the Network keeps
            // whatever its constructor gave that field.
            if(awsSubnetList.size() != 0) {
                List<com.draritra.cmp.connector.dto.Subnet> subnetList = new ArrayList<>(awsSubnetList.size());

                for(Subnet awsSubnet : awsSubnetList) {
                    com.draritra.cmp.connector.dto.Subnet subnet = new com.draritra.cmp.connector.dto.Subnet();
                    subnet.setSubnetId(awsSubnet.getSubnetId());
                    subnet.setNetworkId(awsSubnet.getVpcId());
                    subnet.setCidrBlock(awsSubnet.getCidrBlock());
                    subnet.setState(awsSubnet.getState());
                    subnet.setAvailableIpAddressCount(awsSubnet.getAvailableIpAddressCount());

                    subnetList.add(subnet);
                    if (fLogger.isDebugEnabled()) {
                        // These debug lines run once per subnet inside the loop, so the count
                        // grows 1, 2, 3 as the list fills, and the whole list so far is printed
                        // each time.
                        fLogger.debug("Discovery Found \'%s\' cloud subnets in network \'%s\'", subnetList.size(), awsSubnet.getVpcId());
                        fLogger.debug("Subnet Details \'%s\'", subnetList);
                    }
                }
	            network.setSubnets(subnetList);
            }

            // Fetching Route Table Details
            DescribeRouteTablesRequest describeRouteTablesRequest = new DescribeRouteTablesRequest();
            // Only the id and VPC of each route table are copied here. Routes, associations, tags
            // and propagating gateways are left out; listRouteTables and getRouteTables give the
            // full picture.
            describeRouteTablesRequest.withFilters(new Filter().withName("vpc-id").withValues(vpc.getVpcId()));
            DescribeRouteTablesResult describeRouteTablesResult = amazonEC2.describeRouteTables(describeRouteTablesRequest);
            List<RouteTable> awsRouteTablesList = describeRouteTablesResult.getRouteTables();

            if(awsRouteTablesList.size() != 0) {
                List<com.draritra.cmp.connector.dto.RouteTable> routeTableList = new ArrayList<>(awsRouteTablesList.size());

                for(RouteTable awsRouteTable : awsRouteTablesList) {
                    com.draritra.cmp.connector.dto.RouteTable routeTable = new com.draritra.cmp.connector.dto.RouteTable();
                    routeTable.setRouteTableId(awsRouteTable.getRouteTableId());
                    routeTable.setNetworkId(awsRouteTable.getVpcId());

                    routeTableList.add(routeTable);
                }
                network.setRouteTables(routeTableList);
            }

            // Fetching Internet Gateway Details
            DescribeInternetGatewaysResult describeInternetGatewaysResult = amazonEC2.describeInternetGateways(
                    new DescribeInternetGatewaysRequest().withFilters(new Filter().withName("attachment.vpc-id").withValues(vpc.getVpcId())));
            // The attachment.vpc-id filter matches internet gateways attached to this VPC. Only
            // the first one's id is kept, and the field stays unset when none is attached.
            if(!describeInternetGatewaysResult.getInternetGateways().isEmpty()){
                network.setInternetGateway(describeInternetGatewaysResult.getInternetGateways().get(0).getInternetGatewayId());
            }

            // Fetching VPN Gateway Details
            DescribeVpnGatewaysResult describeVpnGatewaysResult = amazonEC2.describeVpnGateways(
                    new DescribeVpnGatewaysRequest().withFilters(new Filter().withName("attachment.vpc-id").withValues(vpc.getVpcId())));
            // The same pattern applies to virtual private gateways: the first match by
            // attachment.vpc-id wins, and nothing is set when the list is empty.
            if(!describeVpnGatewaysResult.getVpnGateways().isEmpty()){
                network.setVirtualPrivateGateway(describeVpnGatewaysResult.getVpnGateways().get(0).getVpnGatewayId());
            }

            // Every VPC returned by describeVpcs is marked as not external, and so is the
            // ec2-classic entry's counterpart for real networks only, since that entry never gets
            // this flag set.
            network.setExternal(false);

	        List<Tag> createdTags = new ArrayList<>();
	        // Tags are copied one to one, key and value, into connector Tag objects. The Name tag
	        // is copied as well, even though it already fed the display name.
	        vpc.getTags().stream().forEach(
			        tag -> createdTags.add( new Tag(tag.getKey(),
					        tag.getValue())));
			network.setTags(createdTags);

            networks.add(network);
        }

        /*
         * Adding a dummy network for ec2-classic platform.
         * Only when request is for all networks.
         */
        if(StringUtils.isBlank(objectId)){
            // The extra entry has only its name and id set, both the text ec2-classic. It has no
            // state, CIDR, subnets or tags, and it is appended after all real VPCs without any
            // cloud call.
            Network dummyNetwork = new Network();
            dummyNetwork.setNetworkName("ec2-classic");
            dummyNetwork.setNetworkId("ec2-classic");
            networks.add(dummyNetwork);
        }

        if(fLogger.isDebugEnabled()) {
            fLogger.debug("Discovery Found \'%s\' cloud networks. Networks Found \'%s\'", networks.size(), networks);
        }
        return networks;
    }

    /**
     * Returns the value of the first tag whose key equals Name ignoring case, so name or NAME also
     * match. With no such tag it returns the empty string, which callers test with isNotBlank to
     * pick a fallback. The tag list is iterated directly, so callers pass the SDK's tag list as
     * returned.
     */
    private String findNameTag(List<com.amazonaws.services.ec2.model.Tag> tags) {
	    String name = "";
	    for (com.amazonaws.services.ec2.model.Tag tag : tags) {
		    if (StringUtils.equalsIgnoreCase(tag.getKey(), "Name")) {
			    name = tag.getValue();
			    break;
		    }
	    }
	    return name;
    }

	/**
     * Returns all subnets when no object is selected for discovery,
     * otherwise only the selected subnets.
     */
    @Override
    public List<com.draritra.cmp.connector.dto.Subnet> listSubnets(Map<String, Object> metadata) throws Exception {

	    // Filtering follows listNetworks, except that the ID filter type hands subnet ids to
	    // withSubnetIds.
	    String objectId = HeaderUtil.getSafeValue(metadata, "ObjectID");

        DescribeSubnetsRequest describeSubnetsRequest = new DescribeSubnetsRequest();

	    Map<String, Object> filters = fComputeServiceUtil.filterDiscoveryObjects(objectId);
	    if ("FilterByObjectIDs".equals(filters.get("FilterType"))) {
		    describeSubnetsRequest.withSubnetIds((List<String>) filters.get("Filter"));
	    } else if ("FilterByObjectNames".equals(filters.get("FilterType"))) {
		    describeSubnetsRequest.withFilters((Filter) filters.get("Filter"));
	    }

	    // Unlike listNetworks, this is one describe call for all matching subnets. Each subnet
	    // becomes one DTO, in the order EC2 returns them.
	    List<Subnet> awsSubNetList = fComputeServiceUtil.getEC2Connection(metadata)
			    .describeSubnets(describeSubnetsRequest).getSubnets();
        List<com.draritra.cmp.connector.dto.Subnet> subnetList = new ArrayList<>(awsSubNetList.size());

        if(fLogger.isDebugEnabled()){
            fLogger.debug("SubnetID\tVpcID\tCIDR\tState");
        }

        for(Subnet awsSubnet : awsSubNetList) {
            com.draritra.cmp.connector.dto.Subnet subnet = new com.draritra.cmp.connector.dto.Subnet();

            subnet.setSubnetId(awsSubnet.getSubnetId());

	        String subnetName = findNameTag(awsSubnet.getTags());
	        subnet.setSubnetName(StringUtils.isNotBlank(subnetName) ?
			        subnetName : awsSubnet.getCidrBlock());

            subnet.setNetworkId(awsSubnet.getVpcId());
            subnet.setCidrBlock(awsSubnet.getCidrBlock());
            subnet.setState(awsSubnet.getState());
            subnet.setAvailableIpAddressCount(awsSubnet.getAvailableIpAddressCount());
            subnet.setAvailabilityZone(awsSubnet.getAvailabilityZone());
	        List<Tag> createdTags = new ArrayList<>();
	        awsSubnet.getTags().stream().forEach(
			        tag -> createdTags.add( new Tag(tag.getKey(),
					        tag.getValue())));
	        subnet.setTags(createdTags);

            subnetList.add(subnet);
            if(fLogger.isDebugEnabled()){
                fLogger.debug(subnet.getSubnetId() + '\t'
		                + subnet.getNetworkId() + '\t'
		                + subnet.getCidrBlock() +'\t'
		                + subnet.getState());
            }
        }
        return subnetList;
    }

    /**
     *
     * Lists all the internet gateways available
     */
    @Override
    public List<com.draritra.cmp.connector.dto.InternetGateway> listInternetGateways(Map<String, Object> metadata) throws Exception {
        // No discovery filter applies here, so every internet gateway visible to the client is
        // returned.
        List<InternetGateway> awsInternetGatewayList = fComputeServiceUtil.getEC2Connection(metadata)
		        .describeInternetGateways().getInternetGateways();
        List<com.draritra.cmp.connector.dto.InternetGateway> internetGatewayList = new ArrayList<>(awsInternetGatewayList.size());

        for(InternetGateway awsInternetGateway : awsInternetGatewayList) {
            com.draritra.cmp.connector.dto.InternetGateway internetGateway = new com.draritra.cmp.connector.dto.InternetGateway();
            internetGateway.setInternetGatewayId(awsInternetGateway.getInternetGatewayId());
            for(InternetGatewayAttachment awsInternetGatewayAttachment : awsInternetGateway.getAttachments()) {
                com.draritra.cmp.connector.dto.InternetGatewayAttachment internetGatewayAttachment = new com.draritra.cmp.connector.dto.InternetGatewayAttachment();
                internetGatewayAttachment.setNetworkId(awsInternetGatewayAttachment.getVpcId());
                // The attachment state is inferred from the VPC id, not read from EC2's own
                // attachment state. A non-blank VPC id counts as attached; anything else counts as
                // detached.
                internetGatewayAttachment.setState(StringUtils.isNotBlank(awsInternetGatewayAttachment.getVpcId()) ?
                        "attached" : "detached");
                internetGateway.getAttachments().add(internetGatewayAttachment);
            }
            // The gateway-level network id and state mirror only the first attachment. A gateway
            // with no attachments is reported as detached and has no network id.
            if(!awsInternetGateway.getAttachments().isEmpty()){
                internetGateway.setNetworkId(awsInternetGateway.getAttachments().get(0).getVpcId());
                internetGateway.setState(StringUtils.isNotBlank(awsInternetGateway.getAttachments().get(0).getVpcId()) ?
                        "attached" : "detached");
            }else{
                internetGateway.setState("detached");
            }

            for(com.amazonaws.services.ec2.model.Tag awsTag : awsInternetGateway.getTags()) {
                Tag tag = new Tag();
                tag.setKey(awsTag.getKey());
                tag.setValue(awsTag.getValue());
                internetGateway.getTags().add(tag);
            }

            if(fLogger.isDebugEnabled()) {
                fLogger.debug("InternetGateway ID '" + internetGateway.getInternetGatewayId() + "'");
            }
            internetGatewayList.add(internetGateway);
        }
        return internetGatewayList;
    }

    /**
     *
     * Lists all the routers (not supported for AWS)
     */
    @Override
    public void listRouters(Map<String, Object> metadata) throws Exception {

    }

    /**
     *
     * Lists all the route tables.
     */
    @Override
    public List<com.draritra.cmp.connector.dto.RouteTable> listRouteTables(Map<String, Object> metadata) throws Exception {

        // The describe call is unfiltered, so route tables of every VPC are returned. The
        // conversion below matches getRouteTables field for field; getRouteTables applies a vpc-id
        // filter instead.
        List<RouteTable> awsRouteTableList = fComputeServiceUtil.getEC2Connection(metadata)
		        .describeRouteTables().getRouteTables();
        List<com.draritra.cmp.connector.dto.RouteTable> routeTableList = new ArrayList<>(awsRouteTableList.size());

        for(RouteTable awsRouteTable : awsRouteTableList) {
            com.draritra.cmp.connector.dto.RouteTable routeTable = new com.draritra.cmp.connector.dto.RouteTable();
            routeTable.setRouteTableId(awsRouteTable.getRouteTableId());
            routeTable.setNetworkId(awsRouteTable.getVpcId());

            for(Route awsRoute: awsRouteTable.getRoutes()) {
                com.draritra.cmp.connector.dto.Route route = new com.draritra.cmp.connector.dto.Route();
                route.setInstanceId(awsRoute.getInstanceId());
                route.setNetworkInterfaceId(awsRoute.getNetworkInterfaceId());
                route.setInstanceOwnerId(awsRoute.getInstanceOwnerId());
                route.setDestinationCidrBlock(awsRoute.getDestinationCidrBlock());
                route.setGatewayId(awsRoute.getGatewayId());
                route.setState(awsRoute.getState());
                routeTable.getRoutes().add(route);
            }

            for(RouteTableAssociation awsRouteTableAssociation: awsRouteTable.getAssociations()) {
                com.draritra.cmp.connector.dto.RouteTableAssociation routeTableAssociation = new com.draritra.cmp.connector.dto.RouteTableAssociation();

                routeTableAssociation.setRouteTableId(awsRouteTableAssociation.getRouteTableId());
                routeTableAssociation.setRouteTableAssociationId(awsRouteTableAssociation.getRouteTableAssociationId());

                routeTableAssociation.setSubnetId(awsRouteTableAssociation.getSubnetId());
                // isMain is copied so callers can tell the VPC's main route table association
                // apart from explicit subnet associations.
                routeTableAssociation.setMain(awsRouteTableAssociation.isMain());

                routeTable.getAssociations().add(routeTableAssociation);
            }

            for(com.amazonaws.services.ec2.model.Tag awsTag: awsRouteTable.getTags()) {
                Tag tag = new Tag();
                tag.setValue(awsTag.getValue());
                tag.setKey(awsTag.getKey());
                routeTable.getTags().add(tag);
            }

            // Propagating VGWs are the virtual private gateways whose routes are propagated into
            // this table. Only their gateway ids are kept.
            for(PropagatingVgw awsPropagatingVgw: awsRouteTable.getPropagatingVgws()) {
                com.draritra.cmp.connector.dto.PropagatingVgw propagatingVgw = new com.draritra.cmp.connector.dto.PropagatingVgw();
                propagatingVgw.setGatewayId(awsPropagatingVgw.getGatewayId());
                routeTable.getPropagatingVgws().add(propagatingVgw);
            }



            routeTableList.add(routeTable);
        }

        return routeTableList;
    }

    /**
     *
     * Lists all IP addresses
     */
    @Override
    public List<Address> listIPAddresses(Map<String, Object> metadata) throws Exception {

        // Every Elastic IP address visible to the client is returned. The EC2 instance id is
        // stored as the node id, so callers see addresses in the connector's node terms.
        List<com.amazonaws.services.ec2.model.Address> awsAddressList = fComputeServiceUtil.getEC2Connection(metadata)
		        .describeAddresses().getAddresses();
        List<com.draritra.cmp.connector.dto.Address> addressList = new ArrayList<>(awsAddressList.size());

        for(com.amazonaws.services.ec2.model.Address awsAddress : awsAddressList) {
            com.draritra.cmp.connector.dto.Address address = new com.draritra.cmp.connector.dto.Address();
            address.setAllocationId(awsAddress.getAllocationId());
            address.setPublicIp(awsAddress.getPublicIp());
            address.setNetworkInterfaceId(awsAddress.getNetworkInterfaceId());
            address.setNetworkInterfaceOwnerId(awsAddress.getNetworkInterfaceOwnerId());
            address.setPrivateIpAddress(awsAddress.getPrivateIpAddress());
            address.setNodeId(awsAddress.getInstanceId());
            address.setAssociationId(awsAddress.getAssociationId());
            address.setDomain(awsAddress.getDomain());

            if(fLogger.isDebugEnabled()){
                fLogger.debug(address.getAllocationId() + '\t'
		                + address.getAssociationId() + '\t'
		                + address.getPublicIp() + '\t'
		                + address.getNodeId());
            }
            addressList.add(address);
        }
        return addressList;
    }

    /**
     *
     * Lists all available network interfaces
     */
    @Override
    public List<NetworkInterface> listNetworkInterfaces(Map<String, Object> metadata) throws Exception {

        List<com.amazonaws.services.ec2.model.NetworkInterface> awsNetworkInterfaceList = fComputeServiceUtil.getEC2Connection(metadata)
		        .describeNetworkInterfaces().getNetworkInterfaces();
        List<com.draritra.cmp.connector.dto.NetworkInterface> networkInterfaceList = new ArrayList<>(awsNetworkInterfaceList.size());

        for(com.amazonaws.services.ec2.model.NetworkInterface awsNetworkInterface : awsNetworkInterfaceList) {
            com.draritra.cmp.connector.dto.NetworkInterface networkInterface = new com.draritra.cmp.connector.dto.NetworkInterface();
            networkInterface.setNetworkInterfaceId(awsNetworkInterface.getNetworkInterfaceId());
            networkInterface.setNetworkId(awsNetworkInterface.getVpcId());
            networkInterface.setSubnetId(awsNetworkInterface.getSubnetId());

            networkInterface.setDescription(awsNetworkInterface.getDescription());
            networkInterface.setOwnerId(awsNetworkInterface.getOwnerId());
            networkInterface.setRequesterManaged(awsNetworkInterface.getRequesterManaged());
            networkInterface.setStatus(awsNetworkInterface.getStatus());
            networkInterface.setMacAddress(awsNetworkInterface.getMacAddress());

            // Only the address string of each private IP is kept. Primary flags and any public IP
            // associated with a private address are not carried over.
            List<String> privateIPs = new ArrayList<>();
            awsNetworkInterface.getPrivateIpAddresses()
                    .forEach(privateIP -> privateIPs.add(privateIP.getPrivateIpAddress()));

            networkInterface.setPrivateIPAddresses(privateIPs);
            networkInterface.setSourceDestCheck(awsNetworkInterface.getSourceDestCheck());
            // Only the first security group id is stored, so an interface in several groups
            // reports just one of them. With no groups the field is left unset.
            if(!awsNetworkInterface.getGroups().isEmpty()) {
                networkInterface.setSecurityGroups(awsNetworkInterface.getGroups().get(0).getGroupId());
            }
            networkInterface.setAvailabilityZone(awsNetworkInterface.getAvailabilityZone());

            if(fLogger.isDebugEnabled()){
                fLogger.debug(networkInterface.getNetworkInterfaceId() + '\t'
		                + networkInterface.getSubnetId() + '\t'
		                + networkInterface.getPrivateIPAddresses() + '\t'
		                + networkInterface.getMacAddress());
            }
            networkInterfaceList.add(networkInterface);
        }
        return networkInterfaceList;
    }

    /**
     *
     * Lists all NACL
     */
    @Override
    public List<NetworkACL> listNetworkACLs(Map<String, Object> metadata) throws Exception {
        // An empty request describes every network ACL. Each ACL is converted with all of its
        // entries, inbound and outbound alike, because the egress flag is copied per entry.
        DescribeNetworkAclsRequest request = new DescribeNetworkAclsRequest();
        DescribeNetworkAclsResult describeNetworkAclsResult = fComputeServiceUtil.getEC2Connection(metadata)
                .describeNetworkAcls(request);
        List<NetworkACL> result = new ArrayList<>();
        for(NetworkAcl acl : describeNetworkAclsResult.getNetworkAcls()) {
            NetworkACL nacl = new NetworkACL();
            nacl.setNetworkId(acl.getVpcId());
            nacl.setNetworkACLId(acl.getNetworkAclId());
            nacl.setIsDefault(acl.getIsDefault());
            List<NetworkACLEntry> entries = new ArrayList<>(acl.getEntries().size());
            for(NetworkAclEntry entry : acl.getEntries()) {
                NetworkACLEntry nentry = new NetworkACLEntry();
                nentry.setCidrBlock(entry.getCidrBlock());
                nentry.setEgress(entry.getEgress());
                nentry.setProtocol(entry.getProtocol());
                nentry.setRuleNumber(entry.getRuleNumber());
                nentry.setRuleAction(entry.getRuleAction());
                // Port ranges and ICMP type/code are present only for some protocols, so each is
                // copied only when EC2 returned it; otherwise the DTO field stays unset.
                if(entry.getPortRange() != null) {
                    PortRange range = new PortRange();
                    range.setFrom(entry.getPortRange().getFrom());
                    range.setTo(entry.getPortRange().getTo());
                    nentry.setPortRange(range);
                }
                if(entry.getIcmpTypeCode() != null) {
                    IcmpTypeCode icmpTypeCode = new IcmpTypeCode();
                    icmpTypeCode.setCode(entry.getIcmpTypeCode().getCode());
                    icmpTypeCode.setType(entry.getIcmpTypeCode().getType());
                    nentry.setIcmpTypeCode(icmpTypeCode);
                }
                entries.add(nentry);
            }
            nacl.setEntries(entries);
            result.add(nacl);
        }
        return result;
    }

    /**
     *
     * Lists all available customer gateways
     */
    @Override
    public List<CustomerGateway> listCustomerGateways(Map<String, Object> metadata) throws Exception {
        // Customer gateways are listed without a filter and copied field by field. The BGP ASN
        // goes through the fluent withBgpAsn setter rather than a plain setter.
        DescribeCustomerGatewaysResult customerGatewaysResult = fComputeServiceUtil.getEC2Connection(metadata)
		        .describeCustomerGateways();
        List<com.amazonaws.services.ec2.model.CustomerGateway> customerGateways = customerGatewaysResult.getCustomerGateways();
        List<com.draritra.cmp.connector.dto.CustomerGateway> customerGatewayList = new ArrayList<>(customerGateways.size());

        for(com.amazonaws.services.ec2.model.CustomerGateway customerGateway : customerGateways) {
            com.draritra.cmp.connector.dto.CustomerGateway customerGatewayObj = new com.draritra.cmp.connector.dto.CustomerGateway();
            customerGatewayObj.setCustomerGatewayId(customerGateway.getCustomerGatewayId());
            customerGatewayObj.setState(customerGateway.getState());
            customerGatewayObj.setType(customerGateway.getType());
            customerGatewayObj.withBgpAsn(customerGateway.getBgpAsn());
            customerGatewayObj.setIpAddress(customerGateway.getIpAddress());

            customerGatewayList.add(customerGatewayObj);
        }

        return customerGatewayList;
    }

    /**
     *
     * Lists all available VPN connections
     */
    @Override
    public List<VPNConnection> listVPNConnections(Map<String, Object> metadata) throws Exception {
        List<VpnConnection> vpnConnections = fComputeServiceUtil.getEC2Connection(metadata)
		        .describeVpnConnections().getVpnConnections();
        List<com.draritra.cmp.connector.dto.VPNConnection> vpnConnectionList = new ArrayList<>(vpnConnections.size());

        for(VpnConnection vpnConnection : vpnConnections) {
            com.draritra.cmp.connector.dto.VPNConnection vpnConnectionObj = new com.draritra.cmp.connector.dto.VPNConnection();
            vpnConnectionObj.setVPNConnectionId(vpnConnection.getVpnConnectionId());
            vpnConnectionObj.setCustomerGatewayId(vpnConnection.getCustomerGatewayId());
            vpnConnectionObj.setVPNGatewayId(vpnConnection.getVpnGatewayId());
            vpnConnectionObj.setCustomerGatewayConfiguration(vpnConnection.getCustomerGatewayConfiguration());
            // The state is upper-cased, so available becomes AVAILABLE. This differs from the
            // title case that listNetworks and createNetwork use.
            vpnConnectionObj.setState(vpnConnection.getState().toUpperCase());
            // Only the static-routes-only flag of the options is carried over. When EC2 returns no
            // options, the DTO has none.
            if (vpnConnection.getOptions() != null) {
	            vpnConnectionObj.setOptions(new VPNConnectionOptions().withStaticRoutesOnly(vpnConnection.getOptions().getStaticRoutesOnly()));
            }

            vpnConnectionList.add(vpnConnectionObj);
        }
        return vpnConnectionList;
    }

    /**
     *
     * Lists all available VPN gateways
     */
    @Override
    public List<VPNGateway> listVPNGateways(Map<String, Object> metadata) throws Exception {
        // Every VPC attachment is copied with its own state, while the gateway-level network id
        // comes from the first attachment only.
        DescribeVpnGatewaysResult describeVpnGatewaysResult = fComputeServiceUtil.getEC2Connection(metadata)
		        .describeVpnGateways();
        List<com.amazonaws.services.ec2.model.VpnGateway> vpnGatewayList = describeVpnGatewaysResult.getVpnGateways();
        List<com.draritra.cmp.connector.dto.VPNGateway> vpnGateways = new ArrayList<>(vpnGatewayList.size());

        for(com.amazonaws.services.ec2.model.VpnGateway vpnGateway : vpnGatewayList) {
            com.draritra.cmp.connector.dto.VPNGateway vpnGatewayObj = new com.draritra.cmp.connector.dto.VPNGateway();
            vpnGatewayObj.setVPNGatewayId(vpnGateway.getVpnGatewayId());
            vpnGatewayObj.setType(vpnGateway.getType());
            vpnGatewayObj.setState(vpnGateway.getState());
            vpnGatewayObj.setAvailabilityZone(vpnGateway.getAvailabilityZone());

            List<NCAttachment> networkContainerAttachments = new ArrayList<>(vpnGateway.getVpcAttachments().size());
            for(VpcAttachment vpcAttachment : vpnGateway.getVpcAttachments()) {
                NCAttachment ncAttachment = new NCAttachment();
                ncAttachment.setNetworkId(vpcAttachment.getVpcId());
                ncAttachment.setState(vpcAttachment.getState());
                networkContainerAttachments.add(ncAttachment);
            }
            vpnGatewayObj.setNCAttachments(networkContainerAttachments);
            if(!vpnGateway.getVpcAttachments().isEmpty()){
                vpnGatewayObj.setNetworkId(vpnGateway.getVpcAttachments().get(0).getVpcId());
            }
            vpnGateways.add(vpnGatewayObj);
        }

        return vpnGateways;
    }

    /**
     * Lists all the available Security Groups.
     * The API will fetch the security groups with their ingress and egress rules
     * This is similar to the functionality offered by a firewall rule
     *
     * @param metadata
     * @throws Exception
     */
    @Override
    public List<Firewall> listSecurityGroups(Map<String, Object> metadata) throws Exception {
        // Location appears only in the debug message below and does not shape the describe
        // request.
        String location = HeaderUtil.getSafeValue(metadata, "Location");
	    String objectId = HeaderUtil.getSafeValue(metadata, "ObjectID");

        List<Firewall> firewallList = new ArrayList<>();
        if(fLogger.isDebugEnabled()) {
            fLogger.debug("Listing Security Groups in location \'" + location + "\'");
        }

	    DescribeSecurityGroupsRequest describeSecurityGroupsRequest = new DescribeSecurityGroupsRequest();

	    // Filtering follows the other list methods, with ids going to withGroupIds and a name
	    // filter going to withFilters.
	    Map<String, Object> filters = fComputeServiceUtil.filterDiscoveryObjects(objectId);
	    if ("FilterByObjectIDs".equals(filters.get("FilterType"))) {
		    describeSecurityGroupsRequest.withGroupIds((List<String>) filters.get("Filter"));
	    } else if ("FilterByObjectNames".equals(filters.get("FilterType"))) {
		    describeSecurityGroupsRequest.withFilters((Filter) filters.get("Filter"));
	    }

	    AmazonEC2  amazonEC2 = fComputeServiceUtil.getEC2Connection(metadata);
        List<SecurityGroup> securityGroups = amazonEC2.describeSecurityGroups(describeSecurityGroupsRequest).getSecurityGroups();

        for(SecurityGroup securityGroup : securityGroups) {
            // The conversion from SDK group to Firewall lives in ComputeServiceUtil for listing,
            // whereas createSecurityGroup builds its Firewall inline.
            Firewall firewall = fComputeServiceUtil.populateSecurityGroupObject(securityGroup);
            firewallList.add(firewall);
        }
        return firewallList;
    }

    /**
     * Create a new VPC network
     *
     * @param metadata
     * @throws Exception
     */
    @Override
    public Network createNetwork(Map<String, Object> metadata) throws Exception {
	    String cidrBlock = HeaderUtil.getSafeValue(metadata, "CidrBlock");
	    String name = HeaderUtil.getSafeValue(metadata, "NetworkName");

        String defaultCidrBlock = "10.0.0.0/27";
        if(StringUtils.isNotBlank(cidrBlock))
            defaultCidrBlock = cidrBlock;

        CreateVpcRequest request = new CreateVpcRequest();
        request.setCidrBlock(defaultCidrBlock);

        // Tagging needs the new VPC id, so the VPC is created first and tagged in a separate call.
        // If createTags throws, the exception propagates while the VPC already exists.
        CreateVpcResult result = fComputeServiceUtil.getEC2Connection(metadata).createVpc(request);

	    List<com.amazonaws.services.ec2.model.Tag> vpcTags = new ArrayList<>();
	    List<String> resources = new ArrayList<>(1);

	    resources.add(result.getVpc().getVpcId());

	    // generateTags fills the list from metadata first. Name and CidrBlock are appended after
	    // it, so one CreateTagsRequest carries both sets.
	    TagUtil.generateTags(metadata,vpcTags);

	    vpcTags.add(new com.amazonaws.services.ec2.model.Tag("Name", name));
	    vpcTags.add(new com.amazonaws.services.ec2.model.Tag("CidrBlock", defaultCidrBlock));

	    CreateTagsRequest tagsRequest = new CreateTagsRequest();
	    tagsRequest.setResources(resources);
	    tagsRequest.setTags(vpcTags);

	    fComputeServiceUtil.getEC2Connection(metadata).createTags(tagsRequest);

	    // The VPC is described again so the returned tags are the ones EC2 actually stored, not
	    // the list just sent. If the describe comes back empty, the tag list stays empty.
	    DescribeVpcsResult describeVpcsResult = fComputeServiceUtil.getEC2Connection(metadata).describeVpcs(new DescribeVpcsRequest().withVpcIds(result.getVpc().getVpcId()));

	    List<Tag> createdTags = new ArrayList<>();
	    if(describeVpcsResult.getVpcs().size() > 0) {
		    describeVpcsResult.getVpcs().get(0).getTags().stream().forEach(
				    tag -> createdTags.add( new Tag(tag.getKey(),
						    tag.getValue())));
	    }

        Network network = new Network();
        network.setNetworkId(result.getVpc().getVpcId());

        /*
         * The network name combines the given network name
         * and the VPC id.
         */
        network.setNetworkId(result.getVpc().getVpcId());
        // With NetworkName prod and a new VPC vpc-1, the name is prod[vpc-1]. There is no CIDR
        // fallback here, unlike in listNetworks.
        network.setNetworkName(name+'['+result.getVpc().getVpcId()+']');

        network.setCidrBlock(result.getVpc().getCidrBlock());
        network.setTags(createdTags);

        // The state comes from the create result, not from the later describe, so it reflects the
        // VPC as EC2 first returned it.
        String state = result.getVpc().getState();
        if (StringUtils.isNotBlank(state)) {
            network.setState(state.substring(0, 1).toUpperCase() + state.substring(1));
        }

        if(fLogger.isDebugEnabled()) {
            fLogger.debug("ID\tStatus");
            fLogger.debug(network.getNetworkId() + '\t' + network.getState());
        }

        if(fLogger.isInfoEnabled()) {
            fLogger.info("Created network \'" + network.getNetworkId() + "\'");
        }
        // Open the default security group of the new VPC to all ingress traffic
        // and revoke its self-referencing ingress rule
        List<Filter> filterList  = new ArrayList<Filter>(2);
        // Both filters must match: the group named default inside this new VPC, which EC2 creates
        // along with every VPC.
        filterList.add(new Filter().withName("vpc-id").withValues(network.getNetworkId()));
        filterList.add(new Filter().withName("group-name").withValues("default"));

        DescribeSecurityGroupsResult describeSecurityGroupsResult = fComputeServiceUtil.getEC2Connection(metadata)
		        .describeSecurityGroups(new DescribeSecurityGroupsRequest().withFilters(filterList));
        if(!describeSecurityGroupsResult.getSecurityGroups().isEmpty()){

            List<IpPermission> ipPermissions = new ArrayList<>(1);
            List<String> ranges = new ArrayList<String>(1);
            ranges.add("0.0.0.0/0");

            ipPermissions.add(new IpPermission().withIpProtocol("-1").withFromPort(0).withToPort(65535).withIpRanges(ranges));

            AuthorizeSecurityGroupIngressRequest authorizeSecurityGroupIngressRequest = new AuthorizeSecurityGroupIngressRequest();
            authorizeSecurityGroupIngressRequest.setGroupId(describeSecurityGroupsResult.getSecurityGroups().get(0).getGroupId());
            authorizeSecurityGroupIngressRequest.setIpPermissions(ipPermissions);

            fComputeServiceUtil.getEC2Connection(metadata).authorizeSecurityGroupIngress(authorizeSecurityGroupIngressRequest);

            // Revoking the self-referencing ingress rule of the default security group
            UserIdGroupPair userIdGroupPair = new UserIdGroupPair();
            userIdGroupPair.setGroupId(describeSecurityGroupsResult.getSecurityGroups().get(0).getGroupId());
            // The same list object is cleared and reused for the revoke, so it holds exactly one
            // permission: the all-traffic rule whose source is the group itself.
            ipPermissions.clear();

            ipPermissions.add(new IpPermission().withIpProtocol("-1").withFromPort(0).withToPort(65535).withUserIdGroupPairs(userIdGroupPair));

            RevokeSecurityGroupIngressRequest revokeSecurityGroupIngressRequest = new RevokeSecurityGroupIngressRequest();
            revokeSecurityGroupIngressRequest.setGroupId(describeSecurityGroupsResult.getSecurityGroups().get(0).getGroupId());
            revokeSecurityGroupIngressRequest.setIpPermissions(ipPermissions);

            try {
                fComputeServiceUtil.getEC2Connection(metadata).revokeSecurityGroupIngress(revokeSecurityGroupIngressRequest);
            } catch (AmazonServiceException ase) {
                // A default group made without that rule (the AWS stand-in) has nothing to revoke
                if (!StringUtils.equalsIgnoreCase(ase.getErrorCode(), "InvalidPermission.NotFound"))
                    throw ase;
            }
        }

        return network;
    }

    /**
     * Delete a VPC
     *
     * @param metadata
     * @throws Exception
     */
    @Override
    public Network deleteNetwork(Map<String, Object> metadata) throws Exception {
	    // Null is returned when NetworkID is blank, and also when EC2 reports
	    // InvalidVpcID.NotFound. Any other service error propagates to the caller.
	    String networkId = HeaderUtil.getSafeValue(metadata, "NetworkID");
        DeleteVpcRequest request = new DeleteVpcRequest();

        if(StringUtils.isNotBlank(networkId)) {
            request.withVpcId(networkId);
            try {
                fComputeServiceUtil.getEC2Connection(metadata).deleteVpc(request);
                Network network = new Network();
                network.setNetworkId(networkId);
                // A successful delete returns a Network carrying only the id and the Terminated
                // state. deleteVpc removes the VPC alone; subnets, gateways and route tables have
                // their own delete methods here.
                network.setState(NetworkState.Terminated.toString());
                return network;
            } catch (AmazonServiceException ase) {
                if (StringUtils.equalsIgnoreCase(ase.getErrorCode(),"InvalidVpcID.NotFound")) {
                    return null;
                }
                throw ase;
            }
        }
        return null;
    }

    /**
     *
     * Creates a Subnet in a VPC
     *
     * @param metadata
     * @throws Exception
     */
    @Override
    public com.draritra.cmp.connector.dto.Subnet createSubnet(Map<String, Object> metadata) throws Exception {
        String networkId = HeaderUtil.getSafeValue(metadata, "NetworkID");
        String cidrBlock  = HeaderUtil.getSafeValue(metadata, "SubnetCidrBlock");
        // GatewayMask is stored on the returned subnet as its gateway IP but is never sent to EC2.
        // IPAMProvider and IPAssignMode are likewise only echoed back, with blank values turned
        // into empty strings.
        String gatewayIP = HeaderUtil.getSafeValue(metadata, "GatewayMask");
        String subnetName = HeaderUtil.getSafeValue(metadata, "SubnetName");
        String ipamProvider = HeaderUtil.getSafeValue(metadata, "IPAMProvider");
        String ipAssignMode = HeaderUtil.getSafeValue(metadata, "IPAssignMode");

        String defaultCidrBlock = "10.0.0.0/28";
        if(null != cidrBlock)
            defaultCidrBlock = cidrBlock;

        // If SubnetName came in blank or empty, default to use the subnet's
	    // cidrBlock
        if(StringUtils.isBlank(subnetName))
	        subnetName = defaultCidrBlock;

        CreateSubnetRequest request = new CreateSubnetRequest();
        request.withCidrBlock(defaultCidrBlock);
        request.withVpcId(networkId);

        // The DTO is filled from the create result, so state and free address count are those at
        // creation time. Only the tags come from the later describe.
        CreateSubnetResult result = fComputeServiceUtil.getEC2Connection(metadata).createSubnet(request);
	    //setting the created subnet values.
	    com.amazonaws.services.ec2.model.Subnet awsSubnet = result.getSubnet();
	    com.draritra.cmp.connector.dto.Subnet subnet = new com.draritra.cmp.connector.dto.Subnet();
	    subnet.setSubnetId(awsSubnet.getSubnetId());
	    subnet.setNetworkId(awsSubnet.getVpcId());
	    subnet.setCidrBlock(awsSubnet.getCidrBlock());
	    subnet.setState(awsSubnet.getState());
	    subnet.setAvailableIpAddressCount(awsSubnet.getAvailableIpAddressCount());
        subnet.setGatewayIP(gatewayIP);
        subnet.setIpamProvider(StringUtils.isBlank(ipamProvider) ? "" : ipamProvider);
        subnet.setIpAssignMode(StringUtils.isBlank(ipAssignMode) ? "" : ipAssignMode);

	    List<com.amazonaws.services.ec2.model.Tag> subnetTags = new ArrayList<>();
	    List<String> resources = new ArrayList<>(1);

	    resources.add(result.getSubnet().getSubnetId());

	    TagUtil.generateTags(metadata, subnetTags);
	    subnetTags.add(new com.amazonaws.services.ec2.model.Tag("Name", subnetName));
	    subnetTags.add(new com.amazonaws.services.ec2.model.Tag("Network", networkId));
	    subnetTags.add(new com.amazonaws.services.ec2.model.Tag("CidrBlock", defaultCidrBlock));

	    CreateTagsRequest tagsRequest = new CreateTagsRequest();
	    tagsRequest.setResources(resources);
	    tagsRequest.setTags(subnetTags);
	    fComputeServiceUtil.getEC2Connection(metadata).createTags(tagsRequest);

	    // The subnet is described again so the returned tags are those EC2 stored. If no subnet
	    // comes back, the tag list stays empty.
	    DescribeSubnetsResult describeSubnetsResult = fComputeServiceUtil.getEC2Connection(metadata).describeSubnets(
	    		new DescribeSubnetsRequest().withSubnetIds(result.getSubnet().getSubnetId()));

	    List<Tag> createdTags = new ArrayList<>();
	    if(describeSubnetsResult.getSubnets().size() > 0) {
		    describeSubnetsResult.getSubnets().get(0).getTags().stream().forEach(
				    tag -> createdTags.add( new Tag(tag.getKey(),
						    tag.getValue())));
	    }

	    /*
         * The Subnet Name that came as a parameter will be the
         * final name for the created one.
         */
        subnet.setSubnetName(subnetName);
        subnet.setTags(createdTags);
        if(fLogger.isDebugEnabled()) {
            fLogger.debug("SubnetID\tVpcID\tCIDR\tState");
            fLogger.debug(subnet.getSubnetId() + '\t'
		            + subnet.getNetworkId() + '\t'
		            + subnet.getCidrBlock() + '\t'
		            + subnet.getState());
        }
        return subnet;
    }

    /**
     * Delete the subnet from the VPC.
     *
     * @param metadata
     * @throws Exception
     */
    @Override
    public com.draritra.cmp.connector.dto.Subnet deleteSubnet(Map<String, Object> metadata) throws Exception {
        // A blank SubnetID skips every cloud call and returns an empty Subnet DTO.
        String subnetId = HeaderUtil.getSafeValue(metadata, "SubnetID");
	    String networkId = HeaderUtil.getSafeValue(metadata, "NetworkID");

        com.draritra.cmp.connector.dto.Subnet subnet = new com.draritra.cmp.connector.dto.Subnet();
        DeleteSubnetRequest request = new DeleteSubnetRequest();
        request.withSubnetId(subnetId);
        if(StringUtils.isNotBlank(subnetId)) {
            try {
                // The subnet is looked up first so its CIDR can be returned after deletion, when
                // EC2 can no longer report it. If the lookup finds nothing, a plain Exception is
                // raised, and the AmazonServiceException handler below does not catch it.
                DescribeSubnetsResult describeSubnetsResult = fComputeServiceUtil.getEC2Connection(metadata)
		                .describeSubnets(new DescribeSubnetsRequest()
		                .withFilters(new Filter().withName("subnet-id").withValues(subnetId)));

                // verify the presence of the subnet in cloud
	            if(describeSubnetsResult.getSubnets().size() > 0) {
		            com.amazonaws.services.ec2.model.Subnet subnetResult = describeSubnetsResult.getSubnets().get(0);
		            // set the CIDR value in the result
		            if(subnetResult!=null)
			            subnet.setCidrBlock(subnetResult.getCidrBlock());
		            if(fLogger.isDebugEnabled()){
                        fLogger.debug("Deleting the subnet \'" + subnetId + "\'");
                    }
		            fComputeServiceUtil.getEC2Connection(metadata).deleteSubnet(request);
		            subnet.setSubnetId(subnetId);
		            subnet.setNetworkId(networkId);
		            subnet.setState(NetworkState.Terminated.toString());
	            } else {
		            String errorMsg = "Subnet: "+subnetId+" does not exist.";
		            fLogger.error(errorMsg);
		            throw new Exception(errorMsg);
	            }
            } catch (AmazonServiceException ase) {
                // endsWith accepts any error code ending in SubnetID.NotFound, such as
                // InvalidSubnetID.NotFound, as already deleted. In that case the returned DTO
                // lacks the id and the Terminated state, because those are set only after
                // deleteSubnet succeeds.
                if(!StringUtils.endsWithIgnoreCase(ase.getErrorCode(), "SubnetID.NotFound"))
	                throw ase;
            }
        }
        return subnet;
    }

    /**
     *
     * Creates an Internet Gateway
     *
     * @param metadata
     * @throws Exception
     */
    @Override
    public com.draritra.cmp.connector.dto.InternetGateway createInternetGateway(Map<String, Object> metadata) throws Exception {

        // An internet gateway needs no input to create, so no request object is passed. The new
        // gateway starts out unattached.
        CreateInternetGatewayResult result = fComputeServiceUtil.getEC2Connection(metadata)
		        .createInternetGateway();

        com.draritra.cmp.connector.dto.InternetGateway iGateWay = new com.draritra.cmp.connector.dto.InternetGateway();
        InternetGateway internetGateway = result.getInternetGateway();
        iGateWay.setInternetGatewayId(internetGateway.getInternetGatewayId());

        List<String> resources = new ArrayList<>(1);
        resources.add(internetGateway.getInternetGatewayId());
        // Tagging goes through fComputeServiceUtil.createTags with no additional tags.
        // createNetwork and createSubnet instead build the CreateTagsRequest themselves.
        fComputeServiceUtil.createTags(metadata,resources,null);

	    DescribeInternetGatewaysResult describeInternetGatewaysResult =
			    fComputeServiceUtil.getEC2Connection(metadata).describeInternetGateways(
	    		new DescribeInternetGatewaysRequest().withInternetGatewayIds(internetGateway.getInternetGatewayId()));

	    List<Tag> createdTags = new ArrayList<>();
	    if(describeInternetGatewaysResult.getInternetGateways().size() > 0) {
		    describeInternetGatewaysResult.getInternetGateways().get(0).getTags().stream().forEach(
				    tag -> createdTags.add( new Tag(tag.getKey(),
						    tag.getValue())));
	    }

	    iGateWay.setTags(createdTags);

        // Attachment data is read from the create result rather than from the describe below. The
        // state is set to detached only when that result has no attachments.
        for(InternetGatewayAttachment awsInternetGatewayAttachment : internetGateway.getAttachments()) {
            com.draritra.cmp.connector.dto.InternetGatewayAttachment internetGatewayAttachment = new com.draritra.cmp.connector.dto.InternetGatewayAttachment();
            internetGatewayAttachment.setNetworkId(awsInternetGatewayAttachment.getVpcId());
            internetGatewayAttachment.setState(StringUtils.isNotBlank(awsInternetGatewayAttachment.getVpcId()) ?
                    "attached" : "detached");
            iGateWay.getAttachments().add(internetGatewayAttachment);
        }
        if(internetGateway.getAttachments().isEmpty()){
            iGateWay.setState("detached");
        }
        if(fLogger.isDebugEnabled()) {
            fLogger.debug("Internet Gateway ID \'" + iGateWay.getInternetGatewayId() + "\'");
        }
        return iGateWay;
    }

    /**
     * Deletes the internet gateway
     *
     * @param metadata
     * @throws Exception
     */
    @Override
    public com.draritra.cmp.connector.dto.InternetGateway deleteInternetGateway(Map<String, Object> metadata) throws Exception {
	    // The NetworkID value decides whether a detach is attempted before the delete. A blank
	    // InternetGatewayID returns an empty DTO without any call.
	    String internetGatewayId = HeaderUtil.getSafeValue(metadata, "InternetGatewayID");
	    String networkId = HeaderUtil.getSafeValue(metadata, "NetworkID");

        com.draritra.cmp.connector.dto.InternetGateway internetGateway = new com.draritra.cmp.connector.dto.InternetGateway();

        if(StringUtils.isNotBlank(internetGatewayId)) {
            try {
	            // Verify if the attachment is attached to the passed in network. If so detach it first
	            DescribeInternetGatewaysResult describeInternetGatewaysResult = fComputeServiceUtil.getEC2Connection(metadata)
			            .describeInternetGateways(new DescribeInternetGatewaysRequest()
			            .withInternetGatewayIds(internetGatewayId));
	            if(describeInternetGatewaysResult!=null && !describeInternetGatewaysResult.getInternetGateways().isEmpty()) {
		            List<InternetGatewayAttachment> attachmentList = describeInternetGatewaysResult
				            .getInternetGateways().get(0).getAttachments();
                    // Only the first attachment is compared, and only an exact match with
                    // NetworkID triggers the detach. EC2 refuses to delete a gateway that is still
                    // attached, so the detach has to come before deleteInternetGateway.
                    if (!attachmentList.isEmpty() && attachmentList.get(0).getVpcId().equals(networkId)) {
                        if (fLogger.isDebugEnabled()) {
                            fLogger.debug("Detaching Internet Gateway \'" + internetGatewayId + "\'"
                                    + "from VPC \'" + networkId);
                        }
			            this.detachInternetGateway(fComputeServiceUtil.getEC2Connection(
					            metadata), networkId, internetGatewayId);
		            }
                }

                DeleteInternetGatewayRequest request = new DeleteInternetGatewayRequest();
                request.withInternetGatewayId(internetGatewayId);

                fComputeServiceUtil.getEC2Connection(metadata).deleteInternetGateway(request);
            } catch (AmazonServiceException ase) {
                // A gateway that is already gone counts as success. The id is set on the result in
                // that case too; any other error propagates before the id is set.
                if (!StringUtils.equalsIgnoreCase(ase.getErrorCode(),"InvalidInternetGatewayID.NotFound"))
	                throw ase;
            }
            internetGateway.setInternetGatewayId(internetGatewayId);
        }
        return internetGateway;
    }

    /*
    * detachInternetGateway detaches and Internet Gateway
    * internetGatewayId - the internet gateway id which needs to be detached
    * networkId - the VPC id from which to be detached
    */
    private void detachInternetGateway(AmazonEC2 ec2, String networkId, String internetGatewayId) throws Exception{
        // Detaching needs both ids because EC2 detaches a gateway from one named VPC.
        DetachInternetGatewayRequest request = new DetachInternetGatewayRequest();
        request.withInternetGatewayId(internetGatewayId);
        request.withVpcId(networkId);

        ec2.detachInternetGateway(request);
    }

    /**
     *
     * Attach Internet Gateway to a VPC
     * @param metadata
     * @throws Exception
     */
    @Override
    public com.draritra.cmp.connector.dto.InternetGateway associateInternetGateway(Map<String, Object> metadata) throws Exception {
	    String internetGatewayId = HeaderUtil.getSafeValue(metadata, "InternetGatewayID");
	    String networkId = HeaderUtil.getSafeValue(metadata, "NetworkID");

        // The attach is followed by a describe so the returned attachment reflects EC2's view. The
        // code reads the first gateway and its first attachment directly, so the describe has to
        // return at least one of each.
        AttachInternetGatewayRequest request = new AttachInternetGatewayRequest();
        request.withInternetGatewayId(internetGatewayId);
        request.withVpcId(networkId);
        fComputeServiceUtil.getEC2Connection(metadata).attachInternetGateway(request);

        DescribeInternetGatewaysResult describeInternetGatewaysResult = fComputeServiceUtil.getEC2Connection(metadata).describeInternetGateways(new DescribeInternetGatewaysRequest().withInternetGatewayIds(internetGatewayId));

        com.draritra.cmp.connector.dto.InternetGateway attachInternetGateway = new com.draritra.cmp.connector.dto.InternetGateway();
        // The id is taken from the describe result, so it is EC2's form of the gateway id rather
        // than the input value.
        attachInternetGateway.setInternetGatewayId(describeInternetGatewaysResult.getInternetGateways().get(0).getInternetGatewayId());

        com.draritra.cmp.connector.dto.InternetGatewayAttachment internetGatewayAttachment = new com.draritra.cmp.connector.dto.InternetGatewayAttachment();
        String vpcId = describeInternetGatewaysResult.getInternetGateways().get(0).getAttachments().get(0).getVpcId();
        internetGatewayAttachment.setNetworkId(vpcId);
        internetGatewayAttachment.setState(StringUtils.isNotBlank(vpcId) ? "attached" : "detached");
        attachInternetGateway.getAttachments().add(internetGatewayAttachment);

        return attachInternetGateway;
    }

    /**
     *
     * Detach Internet Gateway From a VPC
     *
     */
    @Override
    public com.draritra.cmp.connector.dto.InternetGateway disassociateInternetGateway(Map<String, Object> metadata) throws Exception {
	    // Returns null unless the gateway exists and its first attachment is to NetworkID. In that
	    // case it detaches and returns a DTO holding both ids. A missing-gateway error is
	    // swallowed and also yields null.
	    String internetGatewayId = HeaderUtil.getSafeValue(metadata, "InternetGatewayID");
	    String networkId = HeaderUtil.getSafeValue(metadata, "NetworkID");
        com.draritra.cmp.connector.dto.InternetGateway internetGateway = null;

        try {
            DescribeInternetGatewaysResult describeInternetGatewaysResult = fComputeServiceUtil.getEC2Connection(metadata)
		            .describeInternetGateways(new DescribeInternetGatewaysRequest()
		            .withInternetGatewayIds(internetGatewayId));
            if(describeInternetGatewaysResult != null && !describeInternetGatewaysResult.getInternetGateways().isEmpty()) {
                List<InternetGatewayAttachment> attachmentList = describeInternetGatewaysResult.getInternetGateways().get(0).getAttachments();
                if (!attachmentList.isEmpty() && attachmentList.get(0).getVpcId().equals(networkId)) {
                    if(fLogger.isDebugEnabled()) {
                        fLogger.debug("Internet Gateway \'" + internetGatewayId + "\' is detaching from VPC \'" + networkId + "'");
                    }
                    this.detachInternetGateway(fComputeServiceUtil.getEC2Connection(
		                    metadata), networkId, internetGatewayId);
                    internetGateway = new com.draritra.cmp.connector.dto.InternetGateway();
                    internetGateway.setInternetGatewayId(internetGatewayId);
                    internetGateway.setNetworkId(networkId);
                }
            }
        } catch (AmazonServiceException ase) {
            if(!StringUtils.equalsIgnoreCase(ase.getErrorCode(), "InvalidInternetGatewayID.NotFound"))
            	throw ase;
        }
        return internetGateway;
    }

    /**
     *
     * Builds a Router for the VPC from its route tables
     * @param metadata
     * @throws Exception
     */
    @Override
    public Router createRouter(Map<String, Object> metadata) throws Exception {
	    // No router exists in EC2, so nothing is created. The Router is assembled from the VPC's
	    // current route tables, and calling it twice gives the same result as long as those tables
	    // do not change.
	    String networkId = HeaderUtil.getSafeValue(metadata, "NetworkID");

        Router router = new Router();
        router.setNetworkId(networkId);
        router.setRouteTables(getRouteTables(fComputeServiceUtil.getEC2Connection(metadata), networkId));

        return router;
    }

    /**
     * Converts every route table whose vpc-id equals networkId into DTOs with routes,
     * associations, tags and propagating VGWs. An unknown or blank id yields an empty list rather
     * than an error, because a filter that matches nothing returns no tables.
     */
    private List<com.draritra.cmp.connector.dto.RouteTable> getRouteTables(AmazonEC2 ec2, String networkId) {
        DescribeRouteTablesRequest describeRouteTablesRequest = new DescribeRouteTablesRequest();
        describeRouteTablesRequest.withFilters(new Filter().withName("vpc-id").withValues(networkId));

        DescribeRouteTablesResult describeRouteTablesResult = ec2.describeRouteTables(describeRouteTablesRequest);
        List<RouteTable> awsRouteTablesList = describeRouteTablesResult.getRouteTables();
        List<com.draritra.cmp.connector.dto.RouteTable> routeTableList = new ArrayList<>(awsRouteTablesList.size());

        for(RouteTable awsRouteTable : awsRouteTablesList) {
            com.draritra.cmp.connector.dto.RouteTable routeTable = new com.draritra.cmp.connector.dto.RouteTable();
            routeTable.setRouteTableId(awsRouteTable.getRouteTableId());
            routeTable.setNetworkId(awsRouteTable.getVpcId());

            for(Route awsRoute: awsRouteTable.getRoutes()) {
                com.draritra.cmp.connector.dto.Route route = new com.draritra.cmp.connector.dto.Route();
	            route.setGatewayId(awsRoute.getGatewayId());
                route.setInstanceId(awsRoute.getInstanceId());
                route.setInstanceOwnerId(awsRoute.getInstanceOwnerId());
                route.setNetworkInterfaceId(awsRoute.getNetworkInterfaceId());
                route.setDestinationCidrBlock(awsRoute.getDestinationCidrBlock());

	            route.setState(awsRoute.getState());
                routeTable.getRoutes().add(route);
            }

            for(RouteTableAssociation awsRouteTableAssociation: awsRouteTable.getAssociations()) {
                com.draritra.cmp.connector.dto.RouteTableAssociation routeTableAssociation = new com.draritra.cmp.connector.dto.RouteTableAssociation();
                routeTableAssociation.setRouteTableAssociationId(awsRouteTableAssociation.getRouteTableAssociationId());
                routeTableAssociation.setSubnetId(awsRouteTableAssociation.getSubnetId());
                routeTableAssociation.setRouteTableId(awsRouteTableAssociation.getRouteTableId());
                routeTableAssociation.setMain(awsRouteTableAssociation.isMain());

                routeTable.getAssociations().add(routeTableAssociation);
            }

	        for(com.amazonaws.services.ec2.model.Tag awsTag: awsRouteTable.getTags()) {
		        Tag tag = new Tag();
		        tag.setKey(awsTag.getKey());
		        tag.setValue(awsTag.getValue());
		        routeTable.getTags().add(tag);
	        }

            for(PropagatingVgw awsPropagatingVgw: awsRouteTable.getPropagatingVgws()) {
                com.draritra.cmp.connector.dto.PropagatingVgw propagatingVgw = new com.draritra.cmp.connector.dto.PropagatingVgw();
                propagatingVgw.setGatewayId(awsPropagatingVgw.getGatewayId());
                routeTable.getPropagatingVgws().add(propagatingVgw);
            }

            routeTableList.add(routeTable);
        }
        return routeTableList;
    }

    /**
     *
     * Returns a Router carrying the given router id; nothing is deleted in the cloud
     * @param metadata
     * @throws Exception
     */
    @Override
    public Router deleteRouter(Map<String, Object> metadata) throws Exception {
	    String routerId = HeaderUtil.getSafeValue(metadata, "RouterID");
        Router router = new Router();
        router.setId(routerId);

        return router;
    }

    /**
     *
     * Create a Route
     * @param metadata
     * @throws Exception
     */
    @Override
    public List<com.draritra.cmp.connector.dto.Route> createRoute(Map<String, Object> metadata) throws Exception {
	    String location = HeaderUtil.getSafeValue(metadata, "Location");
	    String destinationCidrBlock = HeaderUtil.getSafeValue(metadata, "DestinationCidrBlock");
	    String routeTableId = HeaderUtil.getSafeValue(metadata, "RouteTableID");
	    String targetGatewayOrInstanceId = HeaderUtil.getSafeValue(metadata, "TargetGatewayOrInstanceID");

        String defaultDestinationCidrBlock = "0.0.0.0/0";

        CreateRouteRequest request = new CreateRouteRequest();
        request.setRouteTableId(routeTableId);
        request.setDestinationCidrBlock(StringUtils.isNotBlank(destinationCidrBlock)?
                destinationCidrBlock : defaultDestinationCidrBlock);
        // A target containing the Location value is taken as an instance reference and cut after
        // its first slash; anything else is a gateway id. With Location us-east-1 and target
        // us-east-1/i-0abc, the instance id becomes i-0abc. A target of igw-123 goes to
        // setGatewayId unchanged.
        if(targetGatewayOrInstanceId.contains(location)){
            request.setInstanceId(targetGatewayOrInstanceId.substring(targetGatewayOrInstanceId.indexOf("/")+1));
        }else{
            request.setGatewayId(targetGatewayOrInstanceId);
        }

        fComputeServiceUtil.getEC2Connection(metadata).createRoute(request);

        // After the create, the whole table is read again and every route in it is returned, not
        // only the new one. Each route carries the table id and VPC id.
        DescribeRouteTablesResult describeRouteTablesResult = fComputeServiceUtil.getEC2Connection(metadata)
		        .describeRouteTables(new DescribeRouteTablesRequest()
		        .withFilters(new Filter().withName("route-table-id").withValues(routeTableId)));

        List<RouteTable> awsRouteTablesList = describeRouteTablesResult.getRouteTables();
        List<com.draritra.cmp.connector.dto.Route> routeList = new ArrayList<>();

        if(!awsRouteTablesList.isEmpty()) {
            for (Route vpcRoute : awsRouteTablesList.get(0).getRoutes()) {
                com.draritra.cmp.connector.dto.Route route = new com.draritra.cmp.connector.dto.Route();
                route.setRouteTableId(awsRouteTablesList.get(0).getRouteTableId());
                route.setNetworkId(awsRouteTablesList.get(0).getVpcId());

                route.setDestinationCidrBlock(vpcRoute.getDestinationCidrBlock());
                route.setGatewayId(vpcRoute.getGatewayId());
                route.setInstanceId(vpcRoute.getInstanceId());
                route.setState(vpcRoute.getState());

                routeList.add(route);
            }
        }

        return routeList;
    }

    /**
     *
     * Delete Route
     * @param metadata
     * @throws Exception
     */
    @Override
    public void deleteRoute(Map<String, Object> metadata) throws Exception {
	    String destinationCidrBlock = HeaderUtil.getSafeValue(metadata, "DestinationCidrBlock");
	    String routeTableId = HeaderUtil.getSafeValue(metadata, "RouteTableID");

        String defaultDestinationCidrBlock = "0.0.0.0/0";

        DeleteRouteRequest request = new DeleteRouteRequest();
        request.setRouteTableId(routeTableId);
        request.setDestinationCidrBlock(StringUtils.isNotBlank(destinationCidrBlock)?
                destinationCidrBlock : defaultDestinationCidrBlock);
        fComputeServiceUtil.getEC2Connection(metadata).deleteRoute(request);
    }

    /**
     *
     * Create Route Table
     * @param metadata
     * @throws Exception
     */
    @Override
    public com.draritra.cmp.connector.dto.RouteTable createRouteTable(Map<String, Object> metadata) throws Exception {
	    String networkId = HeaderUtil.getSafeValue(metadata, "NetworkID");
	    String name = HeaderUtil.getSafeValue(metadata, "RouteTableName");

        CreateRouteTableRequest request = new CreateRouteTableRequest();
        request.setVpcId(networkId);

        CreateRouteTableResult result = fComputeServiceUtil.getEC2Connection(metadata).createRouteTable(request);
        RouteTable awsRouteTable = result.getRouteTable();

        List<String> resources = new ArrayList<>(1);
        resources.add(awsRouteTable.getRouteTableId());
        Map<String, String> additionalTags = new HashMap<>();
        // Name is passed as an additional tag only when RouteTableName is non-null. A null value
        // adds nothing to the map.
        if(name!=null)
            additionalTags.put("Name", name);
        fComputeServiceUtil.createTags(metadata,resources,additionalTags);

	    DescribeRouteTablesResult routeTablesResult = fComputeServiceUtil.getEC2Connection(metadata)
			    .describeRouteTables(new DescribeRouteTablesRequest()
			    .withRouteTableIds(awsRouteTable.getRouteTableId()));

	    List<Tag> createdTags = new ArrayList<>();
	    if(routeTablesResult.getRouteTables().size() > 0) {
		    routeTablesResult.getRouteTables().get(0).getTags().stream().forEach(
				    tag -> createdTags.add( new Tag(tag.getKey(),
						    tag.getValue())));
	    }

	    // Only the tags come from the re-described table. Routes, associations and propagating
	    // VGWs are copied from the create result.
	    com.draritra.cmp.connector.dto.RouteTable routeTable = new com.draritra.cmp.connector.dto.RouteTable();
        routeTable.setRouteTableId(awsRouteTable.getRouteTableId());
        routeTable.setNetworkId(awsRouteTable.getVpcId());
	    routeTable.setTags(createdTags);

        for(Route awsRoute: awsRouteTable.getRoutes()) {
            com.draritra.cmp.connector.dto.Route route = new com.draritra.cmp.connector.dto.Route();
            route.setInstanceId(awsRoute.getInstanceId());
            route.setState(awsRoute.getState());
            route.setInstanceOwnerId(awsRoute.getInstanceOwnerId());
            route.setNetworkInterfaceId(awsRoute.getNetworkInterfaceId());
            route.setDestinationCidrBlock(awsRoute.getDestinationCidrBlock());
            route.setGatewayId(awsRoute.getGatewayId());
            routeTable.getRoutes().add(route);
        }

        for(RouteTableAssociation awsRouteTableAssociation: awsRouteTable.getAssociations()) {
            com.draritra.cmp.connector.dto.RouteTableAssociation routeTableAssociation = new com.draritra.cmp.connector.dto.RouteTableAssociation();
            routeTableAssociation.setRouteTableAssociationId(awsRouteTableAssociation.getRouteTableAssociationId());
            routeTableAssociation.setRouteTableId(awsRouteTableAssociation.getRouteTableId());
            routeTableAssociation.setSubnetId(awsRouteTableAssociation.getSubnetId());
            routeTableAssociation.setMain(awsRouteTableAssociation.isMain());
            routeTable.getAssociations().add(routeTableAssociation);
        }

        for(PropagatingVgw awsPropagatingVgw: awsRouteTable.getPropagatingVgws()) {
            com.draritra.cmp.connector.dto.PropagatingVgw propagatingVgw = new com.draritra.cmp.connector.dto.PropagatingVgw();
            propagatingVgw.setGatewayId(awsPropagatingVgw.getGatewayId());
            routeTable.getPropagatingVgws().add(propagatingVgw);
        }

        return routeTable;
    }

    /**
     *
     * Delete Route Table
     * @param metadata
     * @throws Exception
     */
    @Override
    public com.draritra.cmp.connector.dto.RouteTable deleteRouteTable(Map<String, Object> metadata) throws Exception {
	    String routeTableId = HeaderUtil.getSafeValue(metadata, "RouteTableID");

        // A blank RouteTableID returns null with no cloud call.
        if(StringUtils.isNotBlank(routeTableId)) {
            com.draritra.cmp.connector.dto.RouteTable routeTable = new com.draritra.cmp.connector.dto.RouteTable();
            DescribeRouteTablesResult describeRouteTablesResult = fComputeServiceUtil.getEC2Connection(metadata)
		            .describeRouteTables(new DescribeRouteTablesRequest()
		            .withFilters(new Filter().withName("route-table-id").withValues(routeTableId)));
            List<RouteTable> awsRouteTablesList = describeRouteTablesResult.getRouteTables();

            if(!awsRouteTablesList.isEmpty()) {
                for (Route vpcRoute : awsRouteTablesList.get(0).getRoutes()) {
                    // The local route is skipped because EC2 does not allow deleting it. Every
                    // other route is removed one destination CIDR at a time through the helper
                    // deleteRoute.
                    if (vpcRoute != null && !"local".equals(vpcRoute.getGatewayId())) {
                        if (fLogger.isDebugEnabled()) {
                            fLogger.debug("Deleting the routes associated with route table \'" + routeTableId + "\'");
                        }
                        this.deleteRoute(fComputeServiceUtil.getEC2Connection(
                                metadata), routeTableId, vpcRoute.getDestinationCidrBlock());
                    }
                }
                // Associations are removed after the routes and before the table, since EC2
                // rejects deleting a route table that still has subnet associations.
                for(RouteTableAssociation routeTableAssociation :  awsRouteTablesList.get(0).getAssociations()) {
                    if (routeTableAssociation != null) {
                        if (fLogger.isDebugEnabled()) {
                            fLogger.debug("Disassociating the subnets attached with route table \'" + routeTableId + "\'");
                        }
                        this.disassociateRouteTable(fComputeServiceUtil.getEC2Connection(
                                metadata), metadata, routeTableAssociation.getRouteTableAssociationId());
                    }
                }
            }
            DeleteRouteTableRequest request = new DeleteRouteTableRequest();
            request.withRouteTableId(routeTableId);
            // A table that disappeared between the describe and the delete counts as deleted. The
            // returned DTO still gets the id, plus the VPC id when the describe found the table.
            try {
                fComputeServiceUtil.getEC2Connection(metadata).deleteRouteTable(request);
            } catch (AmazonServiceException ase) {
                if (!StringUtils.equalsIgnoreCase(ase.getErrorCode(),"InvalidRouteTableID.NotFound"))
                	throw ase;
            }

            routeTable.setRouteTableId(routeTableId);
            if(!awsRouteTablesList.isEmpty()) {
                routeTable.setNetworkId(awsRouteTablesList.get(0).getVpcId());
            }

            return routeTable;
        }
        return null;
    }

    /*
    * deleteRoute deletes the route from a route table
    * routeTableId - the route table id to which the route to be deleted
    * destinationCidrBlock - the dest. cidr to be deleted
    */
    public void deleteRoute(AmazonEC2 ec2, String routeTableId, String destinationCidrBlock) throws Exception{
        // deleteRouteTable calls this once per non-local route, passing that route's destination
        // CIDR. EC2 errors propagate unchanged.
        DeleteRouteRequest request = new DeleteRouteRequest();
        request.setRouteTableId(routeTableId);
        request.setDestinationCidrBlock(destinationCidrBlock);

        ec2.deleteRoute(request);
    }

    /*
     * disassociateRouteTable removes the given route table association
     */
    public void disassociateRouteTable(AmazonEC2 ec2, Map<String, Object> metadata,
		    String associationId) throws Exception{

        // Removes one association by its id. deleteRouteTable calls this for each association of
        // the table being deleted.
        DisassociateRouteTableRequest request = new DisassociateRouteTableRequest();
        request.setAssociationId(associationId);
        ec2.disassociateRouteTable(request);
    }

    /**
     *
     * associateRouteTable - associate subnets to route
     * @param metadata
     * @throws Exception
     */
    @Override
    public com.draritra.cmp.connector.dto.RouteTableAssociation associateRouteTable(Map<String, Object> metadata) throws Exception {
	    String routeTableId = HeaderUtil.getSafeValue(metadata, "RouteTableID");
	    String subnetId = HeaderUtil.getSafeValue(metadata, "SubnetID");

        AssociateRouteTableRequest request = new AssociateRouteTableRequest();
        request.withRouteTableId(routeTableId);
        request.setSubnetId(subnetId);
        // EC2 returns a new association id, which disassociateRouteTable needs later to undo the
        // link. The DTO echoes both input ids along with it.
        String associationId = fComputeServiceUtil.getEC2Connection(metadata).associateRouteTable(request).getAssociationId();

        com.draritra.cmp.connector.dto.RouteTableAssociation routeTableAssociation = new com.draritra.cmp.connector.dto.RouteTableAssociation();
        routeTableAssociation.setRouteTableAssociationId(associationId);
        routeTableAssociation.setRouteTableId(routeTableId);
        routeTableAssociation.setSubnetId(subnetId);
        return routeTableAssociation;
    }

    /**
     *
     * disassociateRouteTable - disassociate subnets to route
     * @param metadata
     * @throws Exception
     */
    @Override
    public void disassociateRouteTable(Map<String, Object> metadata) throws Exception {
	    String routeTableId = HeaderUtil.getSafeValue(metadata, "RouteTableID");
	    String subnetId = HeaderUtil.getSafeValue(metadata, "SubnetID");
	    String associationId = HeaderUtil.getSafeValue(metadata, "AssociationID");

        // There are two modes. When both RouteTableID and SubnetID are non-blank, the association
        // is found by looking the table up. Otherwise a non-blank AssociationID is sent directly.
        // If the first mode finds no matching association, the method returns without calling EC2.
        if(StringUtils.isNotBlank(routeTableId) && StringUtils.isNotBlank(subnetId)) {
            DescribeRouteTablesResult describeRouteTablesResult = fComputeServiceUtil.getEC2Connection(metadata)
		            .describeRouteTables(new DescribeRouteTablesRequest()
		            .withFilters(new Filter().withName("route-table-id").withValues(routeTableId)));
            List<RouteTable> awsRouteTablesList = describeRouteTablesResult.getRouteTables();
            if (!awsRouteTablesList.isEmpty()) {
                for (RouteTable routeTable : awsRouteTablesList) {
                    // endsWithIgnoreCase lets the incoming id carry a prefix: a RouteTableID of
                    // region/rtb-1 matches a table rtb-1, and the same test applies to the subnet
                    // id. Only the first matching table is examined, and the method returns after
                    // it whether or not an association was removed.
                    if (StringUtils.endsWithIgnoreCase(routeTableId, routeTable.getRouteTableId())) {
                        for (RouteTableAssociation routeTableAssociation : routeTable.getAssociations()) {
                            if (routeTableAssociation != null
                                    && StringUtils.endsWithIgnoreCase(subnetId, routeTableAssociation.getSubnetId())
                                    && StringUtils.endsWithIgnoreCase(routeTableId, routeTableAssociation.getRouteTableId())) {
                                if (fLogger.isDebugEnabled()) {
                                    fLogger.debug("Disassociating the subnets attached with route table \'" + routeTableId + "\'");
                                }
				                DisassociateRouteTableRequest request = new DisassociateRouteTableRequest();
				                request.setAssociationId(routeTableAssociation.getRouteTableAssociationId());
				                fComputeServiceUtil.getEC2Connection(metadata).disassociateRouteTable(request);
                                return;
                            }
                        }
                        return;
                    }
                }
            }
        } else if (StringUtils.isNotBlank(associationId)) {
		    DisassociateRouteTableRequest request = new DisassociateRouteTableRequest();
		    request.setAssociationId(associationId);
		    fComputeServiceUtil.getEC2Connection(metadata).disassociateRouteTable(request);
	    }
    }

    /**
     *
     * Allocate a new IP address for use
     * @param metadata
     * @throws Exception
     */
    @Override
    public Address allocateIPAddress(Map<String, Object> metadata) throws Exception {
        String domain = HeaderUtil.getSafeValue(metadata, "Domain");

        // Domain defaults to vpc only when the value is null. EC2 accepts vpc or standard.
        String defaultDomain = "vpc";
        if(null != domain)
            defaultDomain = domain;

        AllocateAddressRequest request = new AllocateAddressRequest();
        request.setDomain(defaultDomain);

        AllocateAddressResult result = fComputeServiceUtil.getEC2Connection(metadata).allocateAddress(request);
        if(fLogger.isDebugEnabled()) {
            fLogger.debug("ID\tPublicIP");
            fLogger.debug(result.getAllocationId() + '\t' + result.getPublicIp());
        }

        Address address = new Address();
        address.setAllocationId(result.getAllocationId());
        address.setPublicIp(result.getPublicIp());
        // The domain is read back from the result rather than copied from the request. No instance
        // or interface is associated with the new address yet.
        address.setDomain(result.getDomain());
        return address;
    }

    /**
     * Assigns Private IP Addresses to a  Network Interface
     *
     * @param metadata
     * @throws Exception
     */
    @Override
    public void assignPrivateIPAddresses(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for amazon");
    }

    /**
     *
     * Creates a NetworkInterface in a VPC
     *
     * @param metadata
     * @throws Exception
     */
    @Override
    public NetworkInterface createNetworkInterface(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for amazon");
    }

    /**
     * Delete a Network INterface
     *
     * @param metadata
     * @throws Exception
     */
    @Override
    public NetworkInterface deleteNetworkInterface(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for amazon");
    }

    /**
     * AssociateNetworkInterface attaches a network interface to an instance
     *
     * @param metadata
     * @throws Exception
     */
    @Override
    public NetworkInterface associateNetworkInterface(Map<String, Object> metadata) throws Exception {
	    // DeviceIndex must parse as an integer. A non-numeric value makes Integer.valueOf throw
	    // NumberFormatException before any EC2 call.
	    int deviceIndex = Integer.valueOf(HeaderUtil.getSafeValue(metadata, "DeviceIndex"));
	    String instanceId = HeaderUtil.getSafeValue(metadata, "NodeID");
	    String networkInterfaceId = HeaderUtil.getSafeValue(metadata, "NetworkInterfaceID");

        AttachNetworkInterfaceRequest request = new AttachNetworkInterfaceRequest();
        request.setDeviceIndex(deviceIndex);
        // The node id is cut after its first slash, so region/i-0abc becomes i-0abc. An id without
        // a slash is kept whole, because indexOf returns -1 and the substring then starts at 0.
        request.setInstanceId(instanceId.substring(instanceId.indexOf("/")+1));
        request.setNetworkInterfaceId(networkInterfaceId);
        AttachNetworkInterfaceResult attachNetworkInterfaceResult = fComputeServiceUtil.getEC2Connection(metadata).attachNetworkInterface(request);

        // The returned interface carries only the new attachment id. Its own id and other fields
        // stay unset.
        NetworkInterface networkInterface = new NetworkInterface();

        NetworkInterfaceAttachment attachment = new NetworkInterfaceAttachment();
        networkInterface.setAttachment(attachment);
        attachment.setAttachmentId(attachNetworkInterfaceResult.getAttachmentId());

        return networkInterface;
    }

    /**
     * disassociateNetworkInterface
     *
     * @param metadata
     * @throws Exception
     */
    @Override
    public void disassociateNetworkInterface(Map<String, Object> metadata) throws Exception {
	    String attachmentId = HeaderUtil.getSafeValue(metadata, "AttachmentID");
	    // Boolean.valueOf returns true only for the text true, in any letter case. A missing or
	    // different value means a non-forced detach.
	    boolean force = Boolean.valueOf(HeaderUtil.getSafeValue(metadata, "Force"));

        DetachNetworkInterfaceRequest request = new DetachNetworkInterfaceRequest();
        request.setAttachmentId(attachmentId);
        request.setForce(force);

        fComputeServiceUtil.getEC2Connection(metadata).detachNetworkInterface(request);
    }

    /**
     *
     * Creates a NetworkACL in a VPC
     *
     * @param metadata
     * @throws Exception
     */
    @Override
    public NetworkACL createNetworkACL(Map<String, Object> metadata) throws Exception {
	    String networkId = HeaderUtil.getSafeValue(metadata, "NetworkID");
	    String profileInfo = HeaderUtil.getSafeValue(metadata, "Profile");

	    CreateNetworkAclRequest request = new CreateNetworkAclRequest();
        request.setVpcId(networkId);

        // The ACL is created in the VPC named by NetworkID. Rules parsed from the Profile value
        // are then sent as numbered entries by addRulesForNetworkACL.
        CreateNetworkAclResult networkAcl = fComputeServiceUtil.getEC2Connection(metadata).createNetworkAcl(request);
        NetworkACL acl = new NetworkACL();
        acl.setNetworkACLId(networkAcl.getNetworkAcl().getNetworkAclId());
        acl.setIsDefault(networkAcl.getNetworkAcl().getIsDefault());
        // A fresh client from the metadata is handed to the rule helper. The helper also stores
        // the parsed profile rule list on acl, so the returned ACL shows the profile rules.
        addRulesForNetworkACL(acl, profileInfo, fComputeServiceUtil.getEC2Connection(metadata));
        return acl;
    }

    /*
     * new rules get added from profile.
     * It should be noted that the ACL is a state less rule
     * which means we need to have instruction for both the direction
     */
    private NetworkACL addRulesForNetworkACL(NetworkACL acl, String securityGroupProfile, AmazonEC2 ec2) throws Exception {

        // A blank profile adds no entries and leaves acl unchanged.
        if(StringUtils.isNotBlank(securityGroupProfile)){
	        // JsonPath takes the RuleID of the first FirewallRulesTemplate element, which must
	        // hold the rule list as JSON text. String.valueOf turns whatever was read into a
	        // string, so ObjectMapper can parse it into a List of maps.
	        String ruleInformation = String.valueOf((Object) JsonPath.read(securityGroupProfile, "$.FirewallRulesTemplate[0].RuleID"));
            if(fLogger.isDebugEnabled()) {
                fLogger.debug("Fetched Rule from Profile \'" + securityGroupProfile + "\', Rules \'" + ruleInformation + "\'");
            }
	        ObjectMapper mapper = new ObjectMapper();
	        List list = mapper.readValue(ruleInformation, List.class);
            // Initially setting the Rule Option to 1 and later incrementing it by 10 for every valid Rule.
            int defaultRuleNumber = 1;
            acl.setEntries(list);
            for(Object o : list){
	            Map<String, Object> mappedRule = (Map<String, Object>) o;
                CreateNetworkAclEntryRequest request = new CreateNetworkAclEntryRequest();
                request.setCidrBlock("0.0.0.0/0");

                String cidr = String.valueOf(mappedRule.get("CIDRRange"));
                if(StringUtils.isNotBlank(cidr) && !StringUtils.equalsIgnoreCase("null", cidr)) {
                    request.setCidrBlock(String.valueOf(mappedRule.get("CIDRRange")));
                }

	            com.amazonaws.services.ec2.model.PortRange portRange = new com.amazonaws.services.ec2.model.PortRange();
                // FromPort and ToPort go through String.valueOf and then Integer.valueOf, so both
                // must be present and numeric. A missing key becomes the text null, and parsing it
                // throws NumberFormatException.
                portRange.setFrom(Integer.valueOf(String.valueOf(mappedRule.get("FromPort"))));
                portRange.setTo(Integer.valueOf(String.valueOf(mappedRule.get("ToPort"))));

                request.setPortRange(portRange);

                // Rules whose IPProtocol is not a key of ProtocolNumberLookup.LOOKUP are skipped
                // and logged at info level. The mapped protocol number is sent as text.
                if(ProtocolNumberLookup.LOOKUP.containsKey(mappedRule.get("IPProtocol"))) {
                    request.setProtocol(String.valueOf((Object) ProtocolNumberLookup.LOOKUP.get(mappedRule.get("IPProtocol"))));
                    // IsOutbound is compared with the Integer 0, so only a numeric zero from the
                    // JSON makes an ingress entry. Any other value, including the text 0, makes
                    // the entry egress.
                    if(mappedRule.get("IsOutbound").equals(0)) {
                        request.setEgress(false);
                    } else
                        request.setEgress(true);
                    // For ICMP, both type and code are set to -1, which EC2 reads as all ICMP
                    // types and codes. The comparison is on the text form of the looked-up ICMP
                    // number.
                    if(StringUtils.equals(request.getProtocol(), ProtocolNumberLookup.LOOKUP.get("ICMP")+"")) {
	                    request.setIcmpTypeCode(new com.amazonaws.services.ec2.model.IcmpTypeCode().withCode(-1).withType(-1));
                    }
                    request.setNetworkAclId(acl.getNetworkACLId());
                    // Rule numbers start at 1 and grow by 10 only for rules that are sent, so
                    // three valid rules get 1, 11 and 21. A skipped rule leaves no gap. Ingress
                    // and egress entries share this one sequence.
                    request.setRuleNumber(defaultRuleNumber);
                    defaultRuleNumber = defaultRuleNumber + 10;

                    // Action defaults to allow and is replaced by any non-blank value other than
                    // the text null. The value is passed through as given, so it must be one EC2
                    // accepts, allow or deny.
                    request.setRuleAction("allow");
                    String action = String.valueOf(mappedRule.get("Action"));
                    if(StringUtils.isNotBlank(action) && !StringUtils.equalsIgnoreCase("null", action)) {
                        request.setRuleAction(String.valueOf(mappedRule.get("Action")));
                    }

                    ec2.createNetworkAclEntry(request);
                } else if(fLogger.isInfoEnabled()) {
	                    fLogger.info("Skipping Rule. No match for protocol number \'"+mappedRule+"\'");
                }

            }
        }
        return null;
    }

    /**
     *
     * Deletes a NetworkACL
     *
     * @param metadata
     * @throws Exception
     */
    @Override
    public void deleteNetworkACL(Map<String, Object> metadata) throws Exception {

	    String networkAclId = HeaderUtil.getSafeValue(metadata, "NetworkACLID");
        if(fLogger.isInfoEnabled()) {
            fLogger.info("Deleting Network ACL \'" + networkAclId + "\'");
        }

	    // Unlike several delete methods here, every service error, NotFound included, propagates
	    // to the caller.
	    DeleteNetworkAclRequest request = new DeleteNetworkAclRequest().withNetworkAclId(networkAclId);
	    fComputeServiceUtil.getEC2Connection(metadata).deleteNetworkAcl(request);
    }

    /**
     *
     * Creates a NetworkACLEntry
     *
     * @param metadata
     * @throws Exception
     */
    @Override
    public void createNetworkACLEntry(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for amazon");
    }

    /**
     * Deletes a NetworkEntry
     *
     * @param metadata
     * @throws Exception
     */
    @Override
    public void deleteNetworkACLEntry(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for amazon");
    }

    /**
     * Associates NetworkACl to Subnet
     *
     * @param metadata
     * @throws Exception
     */
    @Override
    public NetworkACL associateNetworkACLToSubnet(Map<String, Object> metadata) throws Exception {
	    String networkACLId = HeaderUtil.getSafeValue(metadata, "NetworkACLID");
	    String subnetId = HeaderUtil.getSafeValue(metadata, "SubnetID");

        if(fLogger.isDebugEnabled()) {
            fLogger.debug("Attaching Subnet \'" + subnetId + "\' to NetworkACL \'" + networkACLId + "\'");
        }

	    // EC2 has no plain associate call for network ACLs: every subnet is always associated with
	    // exactly one ACL. So the existing association is found first and then replaced to point
	    // at the new ACL.
	    DescribeNetworkAclsRequest describeNetworkAclsRequest = new DescribeNetworkAclsRequest();
        Filter filter = new Filter();
        filter.setName("association.subnet-id");
        List<String> subnetIdList = new ArrayList<String>();
        subnetIdList.add(subnetId);
        filter.setValues(subnetIdList);
        List<Filter> filterList = new ArrayList<Filter>();
        filterList.add(filter);
        describeNetworkAclsRequest.setFilters(filterList);
        DescribeNetworkAclsResult describeNetworkAclsResult = fComputeServiceUtil.getEC2Connection(metadata)
		        .describeNetworkAcls(describeNetworkAclsRequest);
        String oldAssociationId = "";
        List<NetworkAcl> networkAcls = describeNetworkAclsResult.getNetworkAcls();
        if(networkAcls != null && networkAcls.size() > 0) {
            // Only the first ACL returned by the association.subnet-id filter is inspected. Within
            // it, the association whose subnet id matches SubnetID, ignoring case, supplies the id
            // to replace.
            NetworkAcl networkAcl = networkAcls.get(0);
            List<NetworkAclAssociation> associations = networkAcl.getAssociations();
            if(associations != null && associations.size() > 0) {
                for (NetworkAclAssociation association : associations) {
                    if(StringUtils.equalsIgnoreCase(subnetId, association.getSubnetId())) {
                        oldAssociationId = association.getNetworkAclAssociationId();
                    }
                }
            }
        }
        // When no association is found, the method throws before any change is made in the cloud.
        if(StringUtils.isBlank(oldAssociationId)) {
            throw new Exception("Could not find association id for subnet - " + networkACLId);
        }

	    ReplaceNetworkAclAssociationRequest request = new ReplaceNetworkAclAssociationRequest();
        request.setAssociationId(oldAssociationId);
        request.setNetworkAclId(networkACLId);
        fComputeServiceUtil.getEC2Connection(metadata).replaceNetworkAclAssociation(request);

        NetworkACL networkACL = new NetworkACL();
        networkACL.setNetworkId(subnetId);
        networkACL.setNetworkACLId(networkACLId);

        return networkACL;
    }

    /**
     * Disassociates the NatworkACL from the subnet
     *
     * @param metadata
     * @throws Exception
     */
    @Override
    public NetworkACL disassociateNetworkACLFromSubnet(Map<String, Object> metadata) throws Exception {
	    String networkACLId = HeaderUtil.getSafeValue(metadata, "NetworkACLID");
	    String subnetId = HeaderUtil.getSafeValue(metadata, "SubnetID");
	    String networkId = HeaderUtil.getSafeValue(metadata, "NetworkID");

        if(fLogger.isDebugEnabled()) {
            fLogger.debug("Detaching NetworkACL \'" + networkACLId + "\' from Subnet \'" + subnetId + "\'");
        }

        // Detaching means moving the subnet back to its VPC's default ACL, since a subnet cannot
        // be left without one. The default ACL is found by describing all ACLs of NetworkID and
        // taking the one flagged default; if there is none, an Exception is thrown before anything
        // changes.
        String defaultVPCNaCLId = null;
	    DescribeNetworkAclsRequest describeNetworkAclsRequest = new DescribeNetworkAclsRequest();
        Filter filter = new Filter();
        filter.setName("vpc-id");
        List<String> vpcIds = new ArrayList<>();
        vpcIds.add(networkId);

        filter.setValues(vpcIds);

        List<Filter> filterList = new ArrayList<Filter>();
        filterList.add(filter);
        describeNetworkAclsRequest.setFilters(filterList);

        DescribeNetworkAclsResult describeNetworkAclsResult = fComputeServiceUtil.getEC2Connection(metadata)
		        .describeNetworkAcls(describeNetworkAclsRequest);
        List<NetworkAcl> networkAcls = describeNetworkAclsResult.getNetworkAcls();
        for(NetworkAcl networkAcl : networkAcls) {
            if(networkAcl.isDefault()) {
                defaultVPCNaCLId = networkAcl.getNetworkAclId();
            }
        }
        if(StringUtils.isBlank(defaultVPCNaCLId)) {
            throw new Exception("Could not find the default Network ACL Id from Network - "+networkId);
        }
        if(fLogger.isDebugEnabled()) {
            fLogger.debug("Going to revert to default Network ACL \'" + defaultVPCNaCLId + "\'");
        }

	    // The second lookup describes the ACL being detached and finds the association whose
	    // subnet id matches SubnetID. That association is then replaced to point at the default
	    // ACL.
	    describeNetworkAclsRequest = new DescribeNetworkAclsRequest();
        describeNetworkAclsRequest.withNetworkAclIds(networkACLId);
        describeNetworkAclsResult = fComputeServiceUtil.getEC2Connection(metadata)
		        .describeNetworkAcls(describeNetworkAclsRequest);
        String oldAssociationId = "";
        networkAcls = describeNetworkAclsResult.getNetworkAcls();
        if(networkAcls != null && networkAcls.size() > 0) {
            NetworkAcl networkAcl = networkAcls.get(0);
            List<NetworkAclAssociation> associations = networkAcl.getAssociations();
            if(associations != null && associations.size() > 0) {
                for (NetworkAclAssociation association : associations) {
                    if(StringUtils.equalsIgnoreCase(subnetId, association.getSubnetId())) {
                        oldAssociationId = association.getNetworkAclAssociationId();
                    }
                }
            }
        }

        if(fLogger.isDebugEnabled()) {
            fLogger.debug("Current Association id for Network ACL \'" + oldAssociationId + "\'");
        }

	    ReplaceNetworkAclAssociationRequest request = new ReplaceNetworkAclAssociationRequest();
        request.setAssociationId(oldAssociationId);
        request.setNetworkAclId(defaultVPCNaCLId);

        fComputeServiceUtil.getEC2Connection(metadata).replaceNetworkAclAssociation(request);

        NetworkACL networkACL = new NetworkACL();
        networkACL.setNetworkId(subnetId);
        networkACL.setNetworkACLId(networkACLId);

        return networkACL;
    }

    /**
     * Creates a CustomerGateway
     *
     * @param metadata
     * @throws Exception
     */
    @Override
    public CustomerGateway createCustomerGateway(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for amazon");
    }

    /**
     * Deletes a CustomerGateway
     *
     * @param metadata
     * @throws Exception
     */
    @Override
    public void deleteCustomerGateway(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for amazon");
    }

    /**
     * Creates a VPNConnection
     *
     * @param metadata
     * @throws Exception
     */
    @Override
    public VPNConnection createVPNConnection(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for amazon");
    }

    /**
     * Deletes a VPNConnection
     *
     * @param metadata
     * @throws Exception
     */
    @Override
    public void deleteVPNConnection(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for amazon");
    }

    /**
     *
     * Creates a VPNGateway
     *
     * @param metadata
     * @throws Exception
     */
    @Override
    public VPNGateway createVPNGateway(Map<String, Object> metadata) throws Exception {

	    // The zone is read from the key availabilityZone, spelled in lower camel case unlike the
	    // other keys. Type is passed through as given, and EC2 expects ipsec.1.
	    String availabilityZone = HeaderUtil.getSafeValue(metadata, "availabilityZone");
	    String type = HeaderUtil.getSafeValue(metadata, "Type");

        CreateVpnGatewayRequest request = new CreateVpnGatewayRequest();
        request.setType(type);
        request.setAvailabilityZone(availabilityZone);
        CreateVpnGatewayResult result = fComputeServiceUtil.getEC2Connection(metadata).createVpnGateway(request);

        VPNGateway vpnGateway = new VPNGateway();
        vpnGateway.setVPNGatewayId(result.getVpnGateway().getVpnGatewayId());

        // Attachments and tags are taken from the create result. Linking the gateway to a VPC is
        // left to associateVPNGateway.
        for(VpcAttachment awsVpcAttachment : result.getVpnGateway().getVpcAttachments()) {
            NCAttachment ncAttachment = new NCAttachment();
            ncAttachment.setNetworkId(awsVpcAttachment.getVpcId());
            ncAttachment.setState(awsVpcAttachment.getState());
            vpnGateway.getNCAttachments().add(ncAttachment);
        }

        for(com.amazonaws.services.ec2.model.Tag awsTag : result.getVpnGateway().getTags()) {
            Tag tag = new Tag();
            tag.setKey(awsTag.getKey());
            tag.setValue(awsTag.getValue());
            vpnGateway.getTags().add(tag);
        }

        if(fLogger.isDebugEnabled()) {
            fLogger.debug("VPN Gateway ID \'" + vpnGateway.getVPNGatewayId() + "\'");
        }
        return vpnGateway;
    }

    /**
     * Associates a VPN Gateway with VPC
     *
     * @param metadata
     * @throws Exception
     */
    @Override
    public VPNGateway associateVPNGateway(Map<String, Object> metadata) throws Exception {
	    String networkId = HeaderUtil.getSafeValue(metadata, "NetworkID");
	    String vpnGatewayId = HeaderUtil.getSafeValue(metadata, "VPNGatewayID");

        AttachVpnGatewayRequest request = new AttachVpnGatewayRequest();
        request.setVpcId(networkId);
        request.setVpnGatewayId(vpnGatewayId);
        // AttachVpnGateway returns a single attachment, and its VPC id and state become the one
        // NCAttachment on the result.
        AttachVpnGatewayResult result = fComputeServiceUtil.getEC2Connection(metadata).attachVpnGateway(request);

        VPNGateway vpnGateway = new VPNGateway();
        vpnGateway.setVPNGatewayId(vpnGatewayId);

        VpcAttachment awsVpcAttachment = result.getVpcAttachment();
        NCAttachment ncAttachment = new NCAttachment();
        ncAttachment.setNetworkId(awsVpcAttachment.getVpcId());
        ncAttachment.setState(awsVpcAttachment.getState());
        vpnGateway.getNCAttachments().add(ncAttachment);

        if(fLogger.isDebugEnabled()) {
            fLogger.debug("VPN Gateway ID \'" + vpnGateway.getVPNGatewayId() + "\'");
        }
        return vpnGateway;
    }

    /**
     * Disassociates the VPNGateway from the associated VPC
     *
     * @param metadata
     * @throws Exception
     */
    @Override
    public void disassociateVPNGateway(Map<String, Object> metadata) throws Exception {
	    String networkId = HeaderUtil.getSafeValue(metadata, "NetworkID");
	    String vpnGatewayId = HeaderUtil.getSafeValue(metadata, "VPNGatewayID");

        // Both ids are sent without a lookup first, so any EC2 error, such as for a gateway not
        // attached to that VPC, propagates unchanged.
        DetachVpnGatewayRequest request = new DetachVpnGatewayRequest();
        request.setVpcId(networkId);
        request.setVpnGatewayId(vpnGatewayId);

        fComputeServiceUtil.getEC2Connection(metadata).detachVpnGateway(request);
    }

    /**
     * Deletes VPNGateway from VPC
     *
     * @param metadata
     * @throws Exception
     */
    @Override
    public void deleteVPNGateway(Map<String, Object> metadata) throws Exception {
	    String vpnGatewayId = HeaderUtil.getSafeValue(metadata, "VPNGatewayID");

        // A gateway still attached to a VPC should go through disassociateVPNGateway first. Errors
        // from deleteVpnGateway are passed on unchanged.
        DeleteVpnGatewayRequest request = new DeleteVpnGatewayRequest();
        request.setVpnGatewayId(vpnGatewayId);

        fComputeServiceUtil.getEC2Connection(metadata).deleteVpnGateway(request);
    }

    /**
     * Delete the  IP address from the pool
     *
     * @param metadata
     * @throws Exception
     */
    @Override
    public void releaseIPAddress(Map<String, Object> metadata) throws Exception {
	    // The allocation id is read from the key Allocation. Releasing by allocation id is the
	    // form EC2 uses for VPC-domain addresses.
	    String allocationId = HeaderUtil.getSafeValue(metadata, "Allocation");

        ReleaseAddressRequest request = new ReleaseAddressRequest();
        request.withAllocationId(allocationId);

        fComputeServiceUtil.getEC2Connection(metadata).releaseAddress(request);
    }

    /**
     * Unassign Private IP Addresses from a  Network Interface
     *
     * @param metadata
     * @throws Exception
     */
    @Override
    public void unassignPrivateIPAddresses(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for amazon");
    }

    /**
     *
     * Add tags to Network
     *
     * @param metadata
     * @throws Exception
     */
    @Override
    public void tagNetwork(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for amazon");
    }

    /**
     *
     * Add tags to Subnet
     *
     * @param metadata
     * @throws Exception
     */
    @Override
    public void tagSubnet(Map<String, Object> metadata) throws Exception {
        throw new Exception("Operation not yet supported for amazon");
    }

    /**
     * Creates A Security Group with attached Security Rules
     *
     * @param metadata
     * @throws Exception
     */
    @Override
    public Firewall createSecurityGroup(Map<String, Object> metadata) throws Exception {

	    String leadingPrefix = HeaderUtil.getSafeValue(metadata, "NamePrefix");
	    String firewallName = HeaderUtil.getSafeValue(metadata, "FirewallName");
	    String firewallProfile = HeaderUtil.getSafeValue(metadata, "FirewallProfile");
	    String networkId = HeaderUtil.getSafeValue(metadata, "NetworkID");
	    String description = HeaderUtil.getSafeValue(metadata, "Description");

        Firewall securityGroup = new Firewall();

        // With no FirewallProfile, nothing is created and an empty Firewall is returned.
        if(StringUtils.isNotBlank(firewallProfile)) {
            if (fLogger.isInfoEnabled()) {
                fLogger.info("Creating security group \'" + firewallName + "\' using profile \'" + firewallProfile + "\'");
            }

            try {
                org.codehaus.jackson.map.ObjectMapper mapper = new org.codehaus.jackson.map.ObjectMapper();
	            // The codehaus Jackson mapper parses the profile into a map and later also
	            // serializes the permission lists. FirewallRulesTemplate must be a list of maps
	            // with string keys and values.
	            Map<String, Object> mappedFirewallProfile = mapper.readValue(firewallProfile, new TypeReference<Map<String, Object>>() {});

	            List<Map<String, String>> mappedRules = (List<Map<String, String>>) mappedFirewallProfile.get("FirewallRulesTemplate");

                // The group is created, or an existing one reused, before any rule is validated. A
                // rule that fails validation therefore still leaves the group in place.
                String securityGroupId = createSecurityGroupIfNeeded(fComputeServiceUtil.getEC2Connection(
                        metadata), networkId, firewallName, description, leadingPrefix);

                if(mappedRules!=null && !mappedRules.isEmpty()) {
	                List<IpPermission> ingressRules = new ArrayList<>();
	                List<IpPermission> egressRules = new ArrayList<>();

                    for (Map<String, String> mappedRule : mappedRules) {
                        // validateMappedFirewallRule returns the names of missing fields. A
                        // non-empty result aborts the whole call, listing those names joined by
                        // commas, before any permission is sent.
                        List<String> fieldErrors = ProfileUtil.validateMappedFirewallRule(mappedRule);

                        if(!fieldErrors.isEmpty())
		                    throw new Exception("Missing properties in: "
				                    + mappedRule.toString() + ". " + "Missing Properties: "
				                    + fieldErrors.stream().collect(Collectors.joining(",")));

                        String cidrRange = mappedRule.get("cidr_range");
	                    List<String> ranges = new ArrayList<>(1);
	                    ranges.add(StringUtils.isNotBlank(cidrRange) ? cidrRange : "0.0.0.0/0");
	                    IpPermission ipPermission = new IpPermission().withIpProtocol(StringUtils.upperCase(
			                    mappedRule.get("ip_protocol"))).withFromPort(Integer.parseInt(
					                    mappedRule.get("from_port"))).withToPort(Integer.parseInt(mappedRule.get(
									    "to_port"))).withIpRanges(ranges);

                        // is_outbound equal to the text 0 puts the rule into ingress. Every other
                        // value, including 1, makes it egress.
                        if (mappedRule.get("is_outbound").equals("0"))
                            ingressRules.add(ipPermission);
                        else
                            egressRules.add(ipPermission);
                    }

	                // Each direction is serialized to JSON here and parsed back into IpPermission
	                // objects inside the authorize helpers. Each direction is sent as one request,
	                // and an empty direction is skipped.
	                StringWriter writer = new StringWriter();
	                if (!ingressRules.isEmpty()) {
		                mapper.writeValue(writer, ingressRules);
                        this.authorizeFirewallIngress(fComputeServiceUtil.getEC2Connection(metadata), securityGroupId, writer.toString());
                    }
	                if (!egressRules.isEmpty()) {
		                // A fresh writer is needed here, since reusing the first one would append
		                // the egress JSON after the ingress JSON, producing text that does not
		                // parse as a single list.
		                writer = new StringWriter();
		                mapper.writeValue(writer, egressRules);
		                this.authorizeFirewallEgress(fComputeServiceUtil.getEC2Connection(metadata), securityGroupId, writer.toString());
	                }
                }

	            // Name is added before generateTags runs, the reverse of the order in
	            // createNetwork. The tags are written on every call, including when an existing
	            // group was reused.
	            List<com.amazonaws.services.ec2.model.Tag> secGroupTags = new ArrayList<>();
	            secGroupTags.add(new com.amazonaws.services.ec2.model.Tag("Name", firewallName));
	            TagUtil.generateTags(metadata, secGroupTags);
	            List<String> resources = new ArrayList<>(1);
		        resources.add(securityGroupId);
		        CreateTagsRequest tagsRequest = new CreateTagsRequest();
		        tagsRequest.setResources(resources);
		        tagsRequest.setTags(secGroupTags);
		        fComputeServiceUtil.getEC2Connection(metadata).createTags(tagsRequest);

                // The group is read again by group-id to fill the result with the name, VPC,
                // permissions and tags as EC2 now holds them. If the describe returns nothing, the
                // Firewall is returned empty.
                DescribeSecurityGroupsResult describeSecurityGroupsResult = fComputeServiceUtil.getEC2Connection(metadata)
		                .describeSecurityGroups(
				                new DescribeSecurityGroupsRequest().withFilters(new Filter().withName(
				                		"group-id").withValues(securityGroupId)));

	            if (!describeSecurityGroupsResult.getSecurityGroups().isEmpty()) {
		            SecurityGroup vpcSecurityGroup = describeSecurityGroupsResult.getSecurityGroups().get(0);
		            securityGroup.setFirewallId(vpcSecurityGroup.getGroupId());
		            securityGroup.setFirewallName(vpcSecurityGroup.getGroupName());
		            securityGroup.setNetworkId(vpcSecurityGroup.getVpcId());

		            if (StringUtils.isNotBlank(vpcSecurityGroup.getVpcId())) {
			            String vpcName = "";
			            // The VPC name is found by describing every VPC and matching the id
			            // ignoring case. findNameTag supplies the Name tag, and an empty result
			            // leaves the network name unset.
			            for (Vpc vpc : fComputeServiceUtil.getEC2Connection(
					            metadata).describeVpcs().getVpcs()) {
				            if (StringUtils.equalsIgnoreCase(vpc.getVpcId(), vpcSecurityGroup
						            .getVpcId())) {
					            vpcName = findNameTag(vpc.getTags());
                                break;
				            }
			            }
			            if (StringUtils.isNotBlank(vpcName)) {
				            securityGroup.setNetworkName(vpcName);
			            }
		            }

		            List<com.draritra.cmp.connector.dto.IpPermission> ipPermissionList =
				            new ArrayList<>(vpcSecurityGroup.getIpPermissions().size());
		            // getIpPermissions holds the group's inbound rules, which is why each copied
		            // permission is marked with IsOutBound 0.
		            for (IpPermission vpcIpPermission : vpcSecurityGroup.getIpPermissions()) {
		                com.draritra.cmp.connector.dto.IpPermission iPPermission = new com.draritra.cmp.connector.dto.IpPermission();
		                iPPermission.setIpProtocol(vpcIpPermission.getIpProtocol());
		                iPPermission.setFromPort(vpcIpPermission.getFromPort());
		                iPPermission.setToPort(vpcIpPermission.getToPort());
		                iPPermission.setIpRanges(vpcIpPermission.getIpRanges());
		                iPPermission.setIsOutBound(0);
		                ipPermissionList.add(iPPermission);
		            }
		            securityGroup.setIpPermissions(ipPermissionList);

			        List<Tag> createdTags = new ArrayList<>();
			        if(describeSecurityGroupsResult.getSecurityGroups().size() > 0) {
				        describeSecurityGroupsResult.getSecurityGroups().get(0).getTags().stream().forEach(
						        tag -> createdTags.add( new Tag(tag.getKey(),
								        tag.getValue())));
			        }
		            securityGroup.setTags(createdTags);
                }

            } catch (Exception e) {
                // Any failure in the block is logged and rethrown as one Exception prefixed with
                // Invalid Security Group Rules, keeping the original as its cause. This covers
                // service errors, validation errors and JSON errors alike.
                fLogger.error("Error in creating Network Security Group. Error Details - \'" + e + "\'");
                throw new Exception("Invalid Security Group Rules: "+e.getMessage(), e);
            }
        }
        return securityGroup;
    }

    /*
        AWS Security groups can have the same Group Name but they have to be in different
        VPCs
     */
    private String createSecurityGroupIfNeeded(AmazonEC2 ec2, String networkId,
		    String firewallName, String description, String leadingPrefix) {

	    // All whitespace is removed first, so Web Tier becomes WebTier. This stripped name also
	    // becomes the description when none is given.
	    firewallName = firewallName.replaceAll("\\s","");

        if (StringUtils.isBlank(description))
	        description = firewallName;

	    // securityGroupName combines the stripped name with NamePrefix. The lookup and the create
	    // below both use that combined name.
	    String customGroupName = fComputeServiceUtil.securityGroupName(firewallName, leadingPrefix);

	    List<Filter> filterList = new ArrayList<>(2);
	    // Filtering by both vpc-id and group-name makes repeat calls reuse the first matching
	    // group instead of failing on a duplicate name. Only when nothing matches is a new group
	    // created.
	    filterList.add(new Filter().withName("vpc-id").withValues(networkId));
        filterList.add(new Filter().withName("group-name").withValues(customGroupName));
        DescribeSecurityGroupsResult describeSecurityGroupsResult = ec2.describeSecurityGroups(
		        new DescribeSecurityGroupsRequest().withFilters(filterList));

	    String securityGroupId;
        if (describeSecurityGroupsResult.getSecurityGroups().isEmpty()) {
	        CreateSecurityGroupRequest request = new CreateSecurityGroupRequest();
	        request.setDescription(description);
	        request.setVpcId(networkId);
	        request.setGroupName(customGroupName);
	        CreateSecurityGroupResult createSecurityGroupResult = ec2.createSecurityGroup(
			        request);
	        securityGroupId = createSecurityGroupResult.getGroupId();
        } else {
	        securityGroupId = describeSecurityGroupsResult.getSecurityGroups().get(0).getGroupId();
        }
        return securityGroupId;
    }

    /**
     * Parses the JSON rule list written by createSecurityGroup back into SDK IpPermission objects
     * with the fasterxml mapper, then authorizes all of them as outbound rules in one request. A
     * JSON error or an EC2 rejection aborts the whole batch.
     */
    private void authorizeFirewallEgress(AmazonEC2 ec2, String groupId, String ipPermissions) throws Exception{
	    AuthorizeSecurityGroupEgressRequest request = new AuthorizeSecurityGroupEgressRequest();
        request.setGroupId(groupId);

	    ObjectMapper mapper = new ObjectMapper();
	    JavaType type = mapper.getTypeFactory().constructCollectionType(List.class, IpPermission.class);
	    List<IpPermission> result = mapper.readValue(ipPermissions, type);

        request.setIpPermissions(result);

        ec2.authorizeSecurityGroupEgress(request);
    }

    /**
     * Inbound counterpart of authorizeFirewallEgress, with the same JSON round trip. A rule that
     * EC2 already holds makes the whole request fail, and createSecurityGroup wraps that failure
     * in its own Exception.
     */
    private void authorizeFirewallIngress(AmazonEC2 ec2, String groupId, String ipPermissions) throws Exception{
        AuthorizeSecurityGroupIngressRequest request = new AuthorizeSecurityGroupIngressRequest();
        request.setGroupId(groupId);

        ObjectMapper mapper = new ObjectMapper();
	    JavaType type = mapper.getTypeFactory().constructCollectionType(List.class, IpPermission.class);
	    List<IpPermission> result = mapper.readValue(ipPermissions, type);

        request.setIpPermissions(result);

        ec2.authorizeSecurityGroupIngress(request);
    }

    /**
     *
     * Delete a Security Group
     *
     * @param metadata
     * @throws Exception
     */
    @Override
    public Firewall deleteSecurityGroup(Map<String, Object> metadata) throws Exception {
        String groupId  = HeaderUtil.getSafeValue(metadata, "GroupID");
        Firewall securityGroup = new Firewall();
        // A blank GroupID returns an empty Firewall without any cloud call.
        if(StringUtils.isNotBlank(groupId)){

	        DeleteSecurityGroupRequest deleteSecurityGroupRequest = new DeleteSecurityGroupRequest();
	        deleteSecurityGroupRequest.setGroupId(groupId);
            try {
                fComputeServiceUtil.getEC2Connection(metadata).deleteSecurityGroup(deleteSecurityGroupRequest);
            } catch (AmazonServiceException ase) {
	            // Any error code ending in NotFound counts as already deleted, and the id is still
	            // set on the result. Other errors, such as a group that is still in use,
	            // propagate.
	            if (!StringUtils.endsWithIgnoreCase(ase.getErrorCode(), "NotFound"))
		            throw ase;
            }
            securityGroup.setFirewallId(groupId);
        }
        return securityGroup;
    }

	@Override
	public RouterAttachment associateRouterToNetwork(Map<String, Object> metadata)
			throws Exception {
		return null;
	}

	@Override
	public RouterAttachment disassociateRouterFromNetwork(Map<String, Object> metadata)
			throws Exception {
		return null;
	}

	@Override
	public RouterAttachment associateRouterToSubnet(Map<String, Object> metadata)
			throws Exception {
		return null;
	}

	@Override
	public RouterAttachment disassociateRouterFromSubnet(Map<String, Object> metadata)
			throws Exception {
		return null;
	}
}
