/*
 * Maps the connector's generic compute operations onto EC2 and Auto Scaling calls. Public methods
 * read their inputs from the metadata map, obtain a client from ComputeServiceUtil, issue
 * requests, and convert AWS model objects to connector DTOs, mostly through buildCloudCompute.
 * Long operations poll with waitForInstanceState, waitForVolumeState and
 * waitForInstanceStatusCheck, which share one interval and one retry limit. createNode is the
 * longest path: key import, request building, launch, tagging, waiting, address association, and
 * then optional SSH work on Linux guests. Apart from the shared helper and constants, the class
 * keeps no state between calls.
 */
package com.draritra.cmp.connector.cloud.compute.provider.impl;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.autoscaling.model.DescribeLaunchConfigurationsRequest;
import com.amazonaws.services.autoscaling.model.DescribeLaunchConfigurationsResult;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.AssociateAddressRequest;
import com.amazonaws.services.ec2.model.AttachVolumeRequest;
import com.amazonaws.services.ec2.model.AuthorizeSecurityGroupEgressRequest;
import com.amazonaws.services.ec2.model.AuthorizeSecurityGroupIngressRequest;
import com.amazonaws.services.ec2.model.AvailabilityZone;
import com.amazonaws.services.ec2.model.CreateImageRequest;
import com.amazonaws.services.ec2.model.CreateSecurityGroupRequest;
import com.amazonaws.services.ec2.model.CreateSnapshotRequest;
import com.amazonaws.services.ec2.model.CreateVolumeRequest;
import com.amazonaws.services.ec2.model.DeleteSecurityGroupRequest;
import com.amazonaws.services.ec2.model.DescribeImagesRequest;
import com.amazonaws.services.ec2.model.DescribeInstanceTypesRequest;
import com.amazonaws.services.ec2.model.DescribeInstanceTypesResult;
import com.amazonaws.services.ec2.model.DescribeInstancesRequest;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.DescribeKeyPairsRequest;
import com.amazonaws.services.ec2.model.DescribeSecurityGroupsRequest;
import com.amazonaws.services.ec2.model.DescribeSnapshotsRequest;
import com.amazonaws.services.ec2.model.DescribeSnapshotsResult;
import com.amazonaws.services.ec2.model.DescribeVolumesRequest;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.GroupIdentifier;
import com.amazonaws.services.ec2.model.ImportKeyPairRequest;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceBlockDeviceMapping;
import com.amazonaws.services.ec2.model.InstanceNetworkInterface;
import com.amazonaws.services.ec2.model.InstancePrivateIpAddress;
import com.amazonaws.services.ec2.model.InstanceTypeInfo;
import com.amazonaws.services.ec2.model.IpPermission;
import com.amazonaws.services.ec2.model.ModifyInstanceAttributeRequest;
import com.amazonaws.services.ec2.model.Placement;
import com.amazonaws.services.ec2.model.RebootInstancesRequest;
import com.amazonaws.services.ec2.model.Region;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.RunInstancesRequest;
import com.amazonaws.services.ec2.model.SecurityGroup;
import com.amazonaws.services.ec2.model.StartInstancesRequest;
import com.amazonaws.services.ec2.model.StopInstancesRequest;
import com.amazonaws.services.ec2.model.TerminateInstancesRequest;
import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.draritra.cmp.connector.cloud.compute.CloudConstants;
import com.draritra.cmp.connector.cloud.compute.component.CloudComputeException;
import com.draritra.cmp.connector.cloud.compute.provider.AbstractComputeProvider;
import com.draritra.cmp.connector.cloud.compute.provider.ComputeProvider;
import com.draritra.cmp.connector.cloud.ssh.provider.SecureShellHelper;
import com.draritra.cmp.connector.dto.Address;
import com.draritra.cmp.connector.dto.CloudCompute;
import com.draritra.cmp.connector.dto.CustomizationSpec;
import com.draritra.cmp.connector.dto.Firewall;
import com.draritra.cmp.connector.dto.Folder;
import com.draritra.cmp.connector.dto.Hardware;
import com.draritra.cmp.connector.dto.Image;
import com.draritra.cmp.connector.dto.KeyPair;
import com.draritra.cmp.connector.dto.LaunchConfiguration;
import com.draritra.cmp.connector.dto.Location;
import com.draritra.cmp.connector.dto.NetworkInterface;
import com.draritra.cmp.connector.dto.Snapshot;
import com.draritra.cmp.connector.dto.Tag;
import com.draritra.cmp.connector.util.ComputeServiceUtil;
import com.draritra.cmp.connector.util.HeaderUtil;
import com.draritra.cmp.connector.util.MiscUtil;
import com.draritra.cmp.connector.util.ProfileUtil;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.service_now.mid.script.MIDScript;
import com.service_now.mid.script.MIDScriptIncludes;
import com.service_now.mid.script.MIDScriptType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * AWS EC2 implementation of ComputeProvider. Each call builds its clients from the request
 * metadata through ComputeServiceUtil. Node ids may come as "region/i-...", and are cleansed
 * before use. Operations that only vSphere offers throw RuntimeException("Not supported").
 */
public class AWSComputeProvider extends AbstractComputeProvider implements ComputeProvider {
	private static final Logger fLogger = LoggerFactory.getLogger(AWSComputeProvider.class);
	/**
	 * Stamped as cloud type and provider on the hardware, image, location and node DTOs built
	 * here.
	 */
	private final String CLOUD_TYPE = "AWS";
	// EC2 is polled every 15 seconds for up to 15 minutes.
	private final int WAIT_SECONDS = 15;
	/**
	 * Used by every wait loop in this class together with WAIT_SECONDS; see waitForInstanceState
	 * for how the count maps to sleeps.
	 */
	private final int WAIT_RETRIES = 60;
	/**
	 * A single helper instance is shared by all calls; it supplies clients, tags, node id
	 * cleansing, discovery filters and security group naming.
	 */
	private ComputeServiceUtil fComputeServiceUtil = new ComputeServiceUtil();

	public AWSComputeProvider() {
		super();
	}

	/**
	 * Runs one instance from the JSON profiles in metadata. A missing instance type is thrown;
	 * any failure after that is returned as a CloudCompute that carries only a signal error.
	 */
	@Override
	public CloudCompute createNode(Map<String, Object> metadata) throws Exception {

		// All four profiles are parsed before the try block, so a parse failure propagates to the
		// caller instead of becoming a signal error.
		Map<String, Object> mappedHardware = MiscUtil.parseMapObject(
				HeaderUtil.getSafeValue(metadata, "ComputeProfile"), "Compute Profile");
		Map<String, Object> mappedOS = MiscUtil.parseMapObject(
				HeaderUtil.getSafeValue(metadata, "OsProfile"), "OS Profile");
		Map<String, Object> mappedKeyInfo = MiscUtil.parseMapObject(
				HeaderUtil.getSafeValue(metadata, "KeyInfo"), "Key Info");
		Map<String, Object> mappedNetworkProfile = MiscUtil.parseMapObject(
				HeaderUtil.getSafeValue(metadata, "NetworkProfile"), "Network Profile");

		// The instance type is the compute profile's "name", or else its "HardwareId".
		String instanceType = HeaderUtil.getSafeValue(mappedHardware, "name");
		if (StringUtils.isBlank(instanceType)) {
			instanceType = HeaderUtil.getSafeValue(mappedHardware, "HardwareId");
		}
		if (StringUtils.isBlank(instanceType)) {
			throw new CloudComputeException("Instance type not specified for provision");
		}

		// Key data covers the user key, the management key pair used later for SSH, and the
		// image's login user and password.
		String keyName = HeaderUtil.getSafeValue(mappedKeyInfo, "KeyName");
		String publicKey = HeaderUtil.getSafeValue(mappedKeyInfo, "PublicKey");
		String mgmtKeyName = HeaderUtil.getSafeValue(mappedKeyInfo, "MgmtKeyName");
		String mgmtPubKey = HeaderUtil.getSafeValue(mappedKeyInfo, "MgmtPublicKey");
		String mgmtPrivateKey = HeaderUtil.getSafeValue(mappedKeyInfo, "MgmtPrivateKey");
		String remoteUser = HeaderUtil.getSafeValue(mappedKeyInfo, "ImageUser");
		String password = HeaderUtil.getSafeValue(mappedKeyInfo, "ImagePassword");

		String guestOS = HeaderUtil.getSafeValue(mappedOS, "GuestOS");
		String imageId = HeaderUtil.getSafeValue(mappedOS, "ImageId");
		String osName = HeaderUtil.getSafeValue(mappedOS, "name");
		// Only the exact string "1" enables these flags, as for OpenStack.
		boolean infuseKeys = StringUtils.equalsIgnoreCase(HeaderUtil.getSafeValue(mappedOS, "infuse_key"), "1");
		boolean updateHostName = StringUtils.equalsIgnoreCase(HeaderUtil.getSafeValue(mappedOS, "update_host_name"), "1");

		// Top-level settings come straight from metadata, while the VPC and subnet come from the
		// network profile map.
		String instanceName = HeaderUtil.getSafeValue(metadata, "NodeName");
		String location = HeaderUtil.getSafeValue(metadata, "Location");
		String availabilityZone = HeaderUtil.getSafeValue(metadata, "AvailabilityZone");
		String keyPreference = HeaderUtil.getSafeValue(metadata, "KeyPreference");
		String postInitScript = HeaderUtil.getSafeValue(metadata, "PostInitScript");
		String ipConfig = HeaderUtil.getSafeValue(metadata, "IPInfo");
		String computeFirewallName = HeaderUtil.getSafeValue(metadata, "ComputeFirewallName");
		String allocationId = HeaderUtil.getSafeValue(metadata, "AllocationId");
		String discoverAndAttachIP = HeaderUtil.getSafeValue(metadata, "DiscoverAndAttachIP");
		String natInstance = HeaderUtil.getSafeValue(metadata, "NATInstance");
		String vpcId = HeaderUtil.getSafeValue(mappedNetworkProfile, "Network");
		String subnetId = HeaderUtil.getSafeValue(mappedNetworkProfile, "SubnetId");
		// Unchecked cast; the map is only passed on to the SSH helpers and is null when metadata
		// has no proxy entry.
		Map<String, String> proxyInfo = (Map<String, String>) metadata.get("mid.capi.proxyInfo");

		CloudCompute computeNode;

		try {
			AmazonEC2 ec2 = fComputeServiceUtil.getEC2Connection(metadata);

			// The user key is imported only when it is preferred and a public key was given.
			// Otherwise the management key pair is imported.
			boolean userKeyPreferred = StringUtils.equalsIgnoreCase(keyPreference, "user");
			// Example: KeyPreference "User" with a PublicKey launches with KeyName. KeyPreference
			// "mgmt", or "user" with a blank PublicKey, keeps MgmtKeyName.
			String instanceKeyName = mgmtKeyName;
			if (userKeyPreferred && StringUtils.isNotBlank(publicKey)) {
				instanceKeyName = keyName;
				importKeyPairIfNeeded(ec2, keyName, publicKey);
			} else {
				importKeyPairIfNeeded(ec2, mgmtKeyName, mgmtPubKey);
			}

			// Exactly one instance is requested, which is why element 0 of the reservation is
			// taken after launch.
			RunInstancesRequest runInstancesRequest = new RunInstancesRequest()
					.withImageId(imageId)
					.withInstanceType(instanceType)
					.withMinCount(1)
					.withMaxCount(1);

			// When no key name is set, EC2 launches the instance without any key pair.
			if (StringUtils.isNotBlank(instanceKeyName)) {
				runInstancesRequest.setKeyName(instanceKeyName);
			}

			if (StringUtils.isNotBlank(subnetId)) {
				runInstancesRequest.setSubnetId(subnetId);
			}

			if (StringUtils.isNotBlank(availabilityZone)) {
				runInstancesRequest.setPlacement(new Placement(availabilityZone));
			}

			if (StringUtils.isNotBlank(ipConfig)) {
				Map<String, String> attributes = Splitter.on(';').trimResults()
						.withKeyValueSeparator("=").split(ipConfig);
				if (StringUtils.isNotBlank(attributes.get("IPAddress"))) {
					runInstancesRequest.setPrivateIpAddress(attributes.get("IPAddress"));
				}
			}

			// The security group is looked up by name, within the VPC when one is given. With no
			// match the instance gets the default group.
			if (StringUtils.isNotBlank(computeFirewallName)) {
				List<Filter> groupFilters = new ArrayList<>(2);
				groupFilters.add(new Filter("group-name").withValues(computeFirewallName));
				if (StringUtils.isNotBlank(vpcId)) {
					groupFilters.add(new Filter("vpc-id").withValues(vpcId));
				}
				List<SecurityGroup> groups = ec2.describeSecurityGroups(
						new DescribeSecurityGroupsRequest().withFilters(groupFilters)).getSecurityGroups();
				// If several groups share the name, only the first returned group's id is used.
				if (!groups.isEmpty()) {
					runInstancesRequest.setSecurityGroupIds(Collections.singletonList(groups.get(0).getGroupId()));
				} else {
					fLogger.debug("Could not find security group '" + computeFirewallName + "'");
				}
			}

			// Only one user-data payload is sent: a post-init script replaces the cloud-config
			// that sets the host name, user and management key on Linux.
			boolean hostNameUpdated = false;
			if (StringUtils.isNotBlank(postInitScript)) {
				runInstancesRequest.setUserData(Base64.encodeBase64String(postInitScript.getBytes(Charsets.UTF_8)));
			} else if (MiscUtil.isLinuxFamily(guestOS)) {
				// The template is loaded from the classpath and its three placeholders are
				// replaced by plain text substitution; StringUtils.replace leaves a placeholder
				// untouched when its value is null.
				String cloudConfig = IOUtils.resourceToString("com/draritra/cmp/connector/cloud/compute/cloud_config.cfg", Charsets.UTF_8, AWSComputeProvider.class.getClassLoader());
				cloudConfig = StringUtils.replace(cloudConfig, "#HOST_NAME#", instanceName);
				cloudConfig = StringUtils.replace(cloudConfig, "#USER_NAME#", remoteUser);
				cloudConfig = StringUtils.replace(cloudConfig, "#SNC_MGMT_PUB_KEY#", mgmtPubKey);
				runInstancesRequest.setUserData(Base64.encodeBase64String(cloudConfig.getBytes(Charsets.UTF_8)));
				// Recorded so the SSH step below does not rename the host a second time.
				hostNameUpdated = true;
			}

			if (fLogger.isInfoEnabled()) {
				fLogger.info("Creating VM with NodeName '" + instanceName + "'");
			}

			// Only the id is kept from the launch response; the instance is described again once
			// it runs.
			Instance instance = ec2.runInstances(runInstancesRequest).getReservation().getInstances().get(0);
			String instanceId = instance.getInstanceId();

			// Name plus the custom tags
			Map<String, String> nameTag = new HashMap<>();
			if (StringUtils.isNotBlank(instanceName)) {
				nameTag.put("Name", instanceName);
			}
			fComputeServiceUtil.createTags(metadata, Collections.singletonList(instanceId), nameTag);

			// The node waits for the running state first, then for the status check, which is
			// skipped unless the agent property enables it, because force is false.
			instance = waitForInstanceState(ec2, instanceId, "running");
			waitForInstanceStatusCheck(ec2, instanceId, false);

			// An explicit AllocationId wins; DiscoverAndAttachIP "true", in any case, is only
			// tried without one.
			if (StringUtils.isNotBlank(allocationId)) {
				ec2.associateAddress(new AssociateAddressRequest().withInstanceId(instanceId)
						.withAllocationId(allocationId));
			} else if (StringUtils.equalsIgnoreCase(discoverAndAttachIP, "true")) {
				// The first address that no instance or interface holds is attached.
				for (com.amazonaws.services.ec2.model.Address address : ec2.describeAddresses().getAddresses()) {
					// Any address with an association or an instance id counts as taken. A free
					// address with an allocation id is attached by that id, otherwise by its
					// public IP.
					if (StringUtils.isBlank(address.getAssociationId()) && StringUtils.isBlank(address.getInstanceId())) {
						AssociateAddressRequest associateAddressRequest = new AssociateAddressRequest().withInstanceId(instanceId);
						if (StringUtils.isNotBlank(address.getAllocationId())) {
							associateAddressRequest.setAllocationId(address.getAllocationId());
						} else {
							associateAddressRequest.setPublicIp(address.getPublicIp());
						}
						ec2.associateAddress(associateAddressRequest);
						break;
					}
				}
			}

			// Disabling the source/destination check lets the instance forward traffic it is not
			// the endpoint of, as a NAT host must.
			if (StringUtils.equalsIgnoreCase(natInstance, "true")) {
				ec2.modifyInstanceAttribute(new ModifyInstanceAttributeRequest()
						.withInstanceId(instanceId).withSourceDestCheck(false));
			}

			// Described again so that public addresses attached just above appear in the returned
			// node.
			instance = describeInstance(ec2, instanceId);
			computeNode = buildCloudCompute(instance, location);

			// Key infusion and host name update over SSH, as for OpenStack
			if ((infuseKeys || updateHostName) && MiscUtil.isLinuxFamily(guestOS)) {
				// Public and then private address sets are passed to the ping search. A blank
				// result is only logged, and the steps below still run with it.
				String nodeAddress = MiscUtil.findFirstPingableAddress(computeNode.getPublicIps(), computeNode.getPrivateIps());
				if (StringUtils.isBlank(nodeAddress)) {
					fLogger.warn("Could not find a reachable IP address in the VM '" + instanceId + "'");
				}

				try {
					// Pushes the management public key using the image password. Any failure is
					// logged and does not stop node creation.
					if (infuseKeys && StringUtils.isNotBlank(password)) {
						infusePublicKey(nodeAddress, mgmtPubKey, remoteUser, password, null, proxyInfo);
					}
				} catch (Exception e) {
					fLogger.warn("An image with password was specified. Could not infuse the management key. Error Details -", e);
				}

				// blockForSSH authenticates with the management private key; if it returns false,
				// both the host name update and the user key infusion are skipped.
				if (blockForSSH(new SecureShellHelper(), nodeAddress, remoteUser, null, mgmtPrivateKey, proxyInfo)) {
					if (updateHostName && !hostNameUpdated) {
						updateHostName(nodeAddress, instanceName, remoteUser, null, mgmtPrivateKey, proxyInfo);
					}
					// The user public key is infused only when KeyPreference is not "user"; with
					// that preference and a public key, it was already the launch key pair.
					if (infuseKeys && !userKeyPreferred) {
						infusePublicKey(nodeAddress, publicKey, remoteUser, null, mgmtPrivateKey, proxyInfo);
					}
				}
			}

			// Overrides the EC2 platform value that buildCloudCompute set with the profile's
			// GuestOS, and records the image user as both user id and user name.
			computeNode.setGuestOS(guestOS);
			computeNode.setOsName(osName);
			computeNode.setUserId(remoteUser);
			computeNode.setUserName(remoteUser);
		} catch (Exception e) {
			computeNode = new CloudCompute();
			// An exception with no message yields the signal error text "Exception ".
			computeNode.setSignalError(StringUtils.isBlank(e.getMessage()) ? "Exception " : e.getMessage());

			if (fLogger.isWarnEnabled()) {
				fLogger.warn("Error creating node '" + instanceName + "' Error Details '" + e + "'");
			}
		}

		return computeNode;
	}

	@Override
	public CloudCompute startNode(Map<String, Object> metadata) throws Exception {
		String nodeId = fComputeServiceUtil.cleanseNodeId(HeaderUtil.getSafeValue(metadata, "NodeID"));
		AmazonEC2 ec2 = fComputeServiceUtil.getEC2Connection(metadata);

		// The start request returns at once; the method then polls for running, optionally waits
		// on the status check, and builds the node from the last described state.
		ec2.startInstances(new StartInstancesRequest().withInstanceIds(nodeId));
		Instance instance = waitForInstanceState(ec2, nodeId, "running");
		waitForInstanceStatusCheck(ec2, nodeId, false);

		return buildCloudCompute(instance, HeaderUtil.getSafeValue(metadata, "Location"));
	}

	@Override
	public Map<String, Object> stopNode(Map<String, Object> metadata) throws Exception {
		Map<String, Object> result = new HashMap<>();
		String nodeId = fComputeServiceUtil.cleanseNodeId(HeaderUtil.getSafeValue(metadata, "NodeID"));
		AmazonEC2 ec2 = fComputeServiceUtil.getEC2Connection(metadata);

		// Blocks until the instance reports stopped; a timeout throws CloudComputeException
		// instead of returning a result map.
		ec2.stopInstances(new StopInstancesRequest().withInstanceIds(nodeId));
		waitForInstanceState(ec2, nodeId, "stopped");

		result.put(CloudConstants.TASK_RESULT, CloudConstants.SUCCESS);
		result.put("nodeId", nodeId);
		result.put("objectId", nodeId);
		return result;
	}

	@Override
	public Map<String, Object> destroyNode(Map<String, Object> metadata) throws Exception {
		Map<String, Object> result = new HashMap<>();
		String nodeId = fComputeServiceUtil.cleanseNodeId(HeaderUtil.getSafeValue(metadata, "NodeID"));
		AmazonEC2 ec2 = fComputeServiceUtil.getEC2Connection(metadata);

		ec2.terminateInstances(new TerminateInstancesRequest().withInstanceIds(nodeId));
		// The poll depends on describeInstance still finding the terminated instance; if it is no
		// longer listed, CloudComputeException is thrown instead.
		waitForInstanceState(ec2, nodeId, "terminated");

		result.put(CloudConstants.TASK_RESULT, CloudConstants.SUCCESS);
		result.put("nodeId", nodeId);
		return result;
	}

	@Override
	public List<Hardware> listHardware(Map<String, Object> metadata) throws Exception {
		AmazonEC2 ec2 = fComputeServiceUtil.getEC2Connection(metadata);
		List<Hardware> hardwares = new ArrayList<>();
		DescribeInstanceTypesRequest request = new DescribeInstanceTypesRequest();
		String nextToken = null;

		// Pages through the instance types: the first call sends a null token, and the loop ends
		// when EC2 returns a blank next token.
		do {
			request.setNextToken(nextToken);
			DescribeInstanceTypesResult result = ec2.describeInstanceTypes(request);
			nextToken = result.getNextToken();

			for (InstanceTypeInfo type : result.getInstanceTypes()) {
				// Missing storage, vCPU or memory info becomes 0. For example, 8192 MiB gives
				// memory 8.0, and a type without instance storage gets storage 0.
				long storage = type.getInstanceStorageInfo() != null && type.getInstanceStorageInfo().getTotalSizeInGB() != null
						? type.getInstanceStorageInfo().getTotalSizeInGB() : 0L;
				int cores = type.getVCpuInfo() != null && type.getVCpuInfo().getDefaultVCpus() != null
						? type.getVCpuInfo().getDefaultVCpus() : 0;
				double memory = type.getMemoryInfo() != null && type.getMemoryInfo().getSizeInMiB() != null
						? type.getMemoryInfo().getSizeInMiB() / 1024.0 : 0;
				// The type name fills both id and name, and the default vCPU count fills two
				// constructor arguments.
				hardwares.add(new Hardware(type.getInstanceType(), type.getInstanceType(), storage, cores, cores, memory,
						CLOUD_TYPE, "AWS Hardware"));
			}
		} while (StringUtils.isNotBlank(nextToken));

		if (fLogger.isInfoEnabled()) {
			fLogger.info("Discovery Found '" + hardwares.size() + "' hardware types");
		}
		return hardwares;
	}

	/**
	 * Lists the account's own images, or the images that ObjectID names (by id, or by name).
	 */
	@Override
	public List<Image> listImages(Map<String, Object> metadata) throws Exception {
		String location = HeaderUtil.getSafeValue(metadata, "Location");
		Map<String, Object> filters = fComputeServiceUtil.filterDiscoveryObjects(HeaderUtil.getSafeValue(metadata, "ObjectID"));
		DescribeImagesRequest request = new DescribeImagesRequest();

		// ObjectID is turned into either an id list, a name list or no filter. With no filter,
		// only images owned by the account are listed.
		if ("FilterByObjectIDs".equals(filters.get("FilterType"))) {
			request.setImageIds((List<String>) filters.get("Filter"));
		} else if ("FilterByObjectNames".equals(filters.get("FilterType"))) {
			// Name filtering here uses the ObjectNames list, while listNodes, listSecurityGroups
			// and listSnapshots use the prebuilt Filter stored under Filter.
			request.withFilters(new Filter("name", (List<String>) filters.get("ObjectNames")));
		} else {
			request.withOwners("self");
		}

		List<Image> images = new ArrayList<>();
		// A single describeImages call with no paging; every returned image is converted.
		for (com.amazonaws.services.ec2.model.Image awsImage : fComputeServiceUtil.getEC2Connection(metadata)
				.describeImages(request).getImages()) {
			Image image = new Image();
			image.setImageId(awsImage.getImageId());
			image.setImageName(awsImage.getName());
			image.setLocation(location);
			image.setArchitecture(awsImage.getArchitecture());
			image.setPlatform(awsImage.getPlatform());
			// EC2 sets platform only for Windows images, so a blank platform is reported as os
			// family "linux".
			image.setOsFamily(StringUtils.isNotBlank(awsImage.getPlatform()) ? awsImage.getPlatform() : "linux");
			image.setImageType(awsImage.getImageType());
			image.setImageState(awsImage.getState());
			image.setCloudType(CLOUD_TYPE);
			images.add(image);
		}

		if (fLogger.isInfoEnabled()) {
			fLogger.info("Discovery Found '" + images.size() + "' images");
		}
		return images;
	}

	@Override
	public List<CloudCompute> listNodes(Map<String, Object> metadata) throws Exception {
		String location = HeaderUtil.getSafeValue(metadata, "Location");
		Map<String, Object> filters = fComputeServiceUtil.filterDiscoveryObjects(HeaderUtil.getSafeValue(metadata, "ObjectID"));
		DescribeInstancesRequest request = new DescribeInstancesRequest();

		// With no filter, every instance the client can see is listed, across all reservations.
		if ("FilterByObjectIDs".equals(filters.get("FilterType"))) {
			request.setInstanceIds((List<String>) filters.get("Filter"));
		} else if ("FilterByObjectNames".equals(filters.get("FilterType"))) {
			request.withFilters((Filter) filters.get("Filter"));
		}

		AmazonEC2 ec2 = fComputeServiceUtil.getEC2Connection(metadata);
		List<CloudCompute> nodes = new ArrayList<>();
		String nextToken = null;

		// Paged like listHardware; each instance in each reservation becomes one CloudCompute
		// built from its current state.
		do {
			request.setNextToken(nextToken);
			DescribeInstancesResult result = ec2.describeInstances(request);
			nextToken = result.getNextToken();
			for (Reservation reservation : result.getReservations()) {
				for (Instance instance : reservation.getInstances()) {
					nodes.add(buildCloudCompute(instance, location));
				}
			}
		} while (StringUtils.isNotBlank(nextToken));

		if (fLogger.isInfoEnabled()) {
			fLogger.info("Discovery Found '" + nodes.size() + "' nodes");
		}
		return nodes;
	}

	@Override
	public List<Location> listAvailabilityZones(Map<String, Object> metadata) throws Exception {
		String location = HeaderUtil.getSafeValue(metadata, "Location");
		List<Location> zones = new ArrayList<>();

		for (AvailabilityZone zone : fComputeServiceUtil.getEC2Connection(metadata)
				.describeAvailabilityZones().getAvailabilityZones()) {
			// Each zone is paired with the metadata Location, and carries its own zone name and
			// state.
			zones.add(new Location(location, zone.getZoneName(), zone.getState()));
		}
		return zones;
	}

	@Override
	public List<Firewall> listSecurityGroups(Map<String, Object> metadata) throws Exception {
		// The key here is "vpcId", unlike "Network" in createSecurityGroup.
		String vpcId = HeaderUtil.getSafeValue(metadata, "vpcId");
		Map<String, Object> filters = fComputeServiceUtil.filterDiscoveryObjects(HeaderUtil.getSafeValue(metadata, "ObjectID"));
		DescribeSecurityGroupsRequest request = new DescribeSecurityGroupsRequest();

		if ("FilterByObjectIDs".equals(filters.get("FilterType"))) {
			request.setGroupIds((List<String>) filters.get("Filter"));
		} else if ("FilterByObjectNames".equals(filters.get("FilterType"))) {
			request.withFilters((Filter) filters.get("Filter"));
		}
		// withFilters appends, so the vpc-id filter applies together with any name filter or id
		// list; EC2 returns only groups matching both.
		if (StringUtils.isNotBlank(vpcId)) {
			request.withFilters(new Filter("vpc-id").withValues(vpcId));
		}

		List<Firewall> firewalls = new ArrayList<>();
		for (SecurityGroup securityGroup : fComputeServiceUtil.getEC2Connection(metadata)
				.describeSecurityGroups(request).getSecurityGroups()) {
			firewalls.add(fComputeServiceUtil.populateSecurityGroupObject(securityGroup));
		}
		return firewalls;
	}

	/**
	 * Associates the elastic IP named by AllocationId, or else by IPAddress, to the node.
	 */
	@Override
	public void associateIPToNode(Map<String, Object> metadata) throws Exception {
		String nodeId = fComputeServiceUtil.cleanseNodeId(HeaderUtil.getSafeValue(metadata, "NodeID"));
		String allocationId = HeaderUtil.getSafeValue(metadata, "AllocationId");
		// Exactly one of allocation id or public IP is set on the request, with the allocation id
		// preferred.
		AssociateAddressRequest request = new AssociateAddressRequest().withInstanceId(nodeId);

		if (StringUtils.isNotBlank(allocationId)) {
			request.setAllocationId(allocationId);
		} else {
			request.setPublicIp(HeaderUtil.getSafeValue(metadata, "IPAddress"));
		}
		fComputeServiceUtil.getEC2Connection(metadata).associateAddress(request);
	}

	/**
	 * The account's own EBS snapshots, keyed by the volume they were taken from.
	 */
	@Override
	public Map<String, List<Snapshot>> listSnapshots(Map<String, Object> metadata) throws Exception {
		Map<String, Object> filters = fComputeServiceUtil.filterDiscoveryObjects(HeaderUtil.getSafeValue(metadata, "ObjectID"));
		// Owner "self" is kept in every case, so filtered ids that belong to other accounts are
		// not returned.
		DescribeSnapshotsRequest request = new DescribeSnapshotsRequest().withOwnerIds("self");

		if ("FilterByObjectIDs".equals(filters.get("FilterType"))) {
			request.setSnapshotIds((List<String>) filters.get("Filter"));
		} else if ("FilterByObjectNames".equals(filters.get("FilterType"))) {
			request.withFilters((Filter) filters.get("Filter"));
		}

		AmazonEC2 ec2 = fComputeServiceUtil.getEC2Connection(metadata);
		Map<String, List<Snapshot>> snapshots = new HashMap<>();
		String nextToken = null;

		do {
			request.setNextToken(nextToken);
			DescribeSnapshotsResult result = ec2.describeSnapshots(request);
			nextToken = result.getNextToken();
			for (com.amazonaws.services.ec2.model.Snapshot awsSnapshot : result.getSnapshots()) {
				Snapshot snapshot = new Snapshot();
				snapshot.setSnapshotId(awsSnapshot.getSnapshotId());
				// The snapshot's name is its Name tag, or null when it has none.
				snapshot.setSnapshotName(findNameTag(awsSnapshot.getTags()));
				snapshot.setVolumeId(awsSnapshot.getVolumeId());
				snapshot.setState(awsSnapshot.getState());
				// Volume size in GiB as text; e.g. 8 becomes "8", and a missing size becomes
				// "null".
				snapshot.setSize(String.valueOf(awsSnapshot.getVolumeSize()));
				snapshot.setDescription(awsSnapshot.getDescription());
				snapshot.setCreateTime(awsSnapshot.getStartTime());
				// Grouped by source volume; two snapshots of vol-a and one of vol-b give two keys,
				// holding lists of 2 and 1.
				snapshots.computeIfAbsent(awsSnapshot.getVolumeId(), key -> new ArrayList<>()).add(snapshot);
			}
		} while (StringUtils.isNotBlank(nextToken));

		return snapshots;
	}

	@Override
	public List<Address> listIPAddresses(Map<String, Object> metadata) throws Exception {
		List<Address> addressList = new ArrayList<>();

		// One Address per elastic IP; an address not attached anywhere carries no node or
		// association id.
		for (com.amazonaws.services.ec2.model.Address awsAddress : fComputeServiceUtil.getEC2Connection(metadata)
				.describeAddresses().getAddresses()) {
			Address address = new Address();
			address.setAllocationId(awsAddress.getAllocationId());
			address.setPublicIp(awsAddress.getPublicIp());
			address.setNetworkInterfaceId(awsAddress.getNetworkInterfaceId());
			address.setNetworkInterfaceOwnerId(awsAddress.getNetworkInterfaceOwnerId());
			address.setPrivateIpAddress(awsAddress.getPrivateIpAddress());
			address.setNodeId(awsAddress.getInstanceId());
			address.setAssociationId(awsAddress.getAssociationId());
			address.setDomain(awsAddress.getDomain());
			addressList.add(address);
		}
		return addressList;
	}

	@Override
	public List<Folder> listFolders(Map<String, Object> metadata) throws Exception {
		throw new RuntimeException("Not supported");
	}

	@Override
	public List<CustomizationSpec> listCustomizationSpecs(Map<String, Object> metadata) throws Exception {
		throw new RuntimeException("Not supported");
	}

	@Override
	public Set<?> listKeyPairs(Map<String, Object> metadata) throws Exception {
		Set<KeyPair> keyPairs = new HashSet<>();

		for (com.amazonaws.services.ec2.model.KeyPairInfo keyPairInfo : fComputeServiceUtil.getEC2Connection(metadata)
				.describeKeyPairs().getKeyPairs()) {
			KeyPair keyPair = new KeyPair();
			keyPair.setKeyName(keyPairInfo.getKeyName());
			keyPair.setKeyPairType(keyPairInfo.getKeyType());
			// The key fingerprint is stored in the signature field.
			keyPair.setSignature(keyPairInfo.getKeyFingerprint());
			keyPairs.add(keyPair);
		}
		return keyPairs;
	}

	@Override
	public List<Location> listDatacenters(Map<String, Object> metadata) throws Exception {
		List<Location> locations = new ArrayList<>();

		// The region name fills both id and name, and the endpoint comes from EC2's region list.
		for (Region region : fComputeServiceUtil.getEC2Connection(metadata).describeRegions().getRegions()) {
			Location location = new Location();
			location.setLocationId(region.getRegionName());
			location.setLocationName(region.getRegionName());
			location.setEndpoint(region.getEndpoint());
			location.setProvider(CLOUD_TYPE);
			locations.add(location);
		}
		return locations;
	}

	@Override
	public Set<?> listClusterDatastores(Map<String, Object> metadata) throws Exception {
		throw new RuntimeException("Not supported");
	}

	/**
	 * Creates the security group named by Group (or the profile's Name) in the VPC named by
	 * Network, unless it exists there, and adds the rules of the profile's FirewallRulesTemplate
	 * (ip_protocol, from_port, to_port, cidr_range, is_outbound "0" for ingress).
	 */
	@Override
	public Firewall createSecurityGroup(Map<String, Object> metadata) throws Exception {
		String securityGroupProfile = HeaderUtil.getSafeValue(metadata, "SecurityGroupProfile");
		String leadingPrefix = HeaderUtil.getSafeValue(metadata, "NamePrefix");
		String groupName = HeaderUtil.getSafeValue(metadata, "Group");
		String vpcId = HeaderUtil.getSafeValue(metadata, "Network");
		String description = HeaderUtil.getSafeValue(metadata, "Description");

		// The profile is required. Group and Description from metadata take priority over the
		// profile's Name and Description.
		if (StringUtils.isBlank(securityGroupProfile)) {
			throw new CloudComputeException("Could not find a firewall profile");
		}

		Map<String, Object> profile = MiscUtil.parseMapObject(securityGroupProfile, "Security Group Profile");
		if (StringUtils.isBlank(groupName)) {
			groupName = HeaderUtil.getSafeValue(profile, "Name");
		}
		if (StringUtils.isBlank(description)) {
			description = HeaderUtil.getSafeValue(profile, "Description");
		}

		AmazonEC2 ec2 = fComputeServiceUtil.getEC2Connection(metadata);
		// Returns the id of the existing group with the derived name, or of a newly created one;
		// the rules below are added in either case.
		String groupId = createSecurityGroupIfNeeded(ec2, vpcId, groupName, description, leadingPrefix);

		List<Map<String, Object>> mappedRules = (List<Map<String, Object>>) profile.get("FirewallRulesTemplate");
		if (mappedRules != null && !mappedRules.isEmpty()) {
			List<IpPermission> ingressRules = new ArrayList<>();
			List<IpPermission> egressRules = new ArrayList<>();

			for (Map<String, Object> mappedRule : mappedRules) {
				Map<String, String> rule = new HashMap<>();
				// Values are turned into text with String.valueOf so the validator and parseInt
				// work on strings; null stays null.
				mappedRule.forEach((key, value) -> rule.put(key, value == null ? null : String.valueOf(value)));

				List<String> fieldErrors = ProfileUtil.validateMappedFirewallRule(rule);
				if (!fieldErrors.isEmpty()) {
					throw new CloudComputeException("Missing properties in: " + rule + ". Missing Properties: "
							+ fieldErrors.stream().collect(Collectors.joining(",")));
				}

				IpPermission ipPermission = new IpPermission()
						.withIpProtocol(StringUtils.lowerCase(rule.get("ip_protocol")))
						.withFromPort(Integer.parseInt(rule.get("from_port")))
						.withToPort(Integer.parseInt(rule.get("to_port")))
						.withIpRanges(StringUtils.isNotBlank(rule.get("cidr_range")) ? rule.get("cidr_range") : "0.0.0.0/0");

				// Only the exact text "0" means ingress; "1", "false" or a missing value all
				// produce an egress rule.
				if ("0".equals(rule.get("is_outbound"))) {
					ingressRules.add(ipPermission);
				} else {
					egressRules.add(ipPermission);
				}
			}

			// All rules go in one request per direction, so a rule EC2 rejects stops the whole
			// batch for that direction.
			if (!ingressRules.isEmpty()) {
				ec2.authorizeSecurityGroupIngress(new AuthorizeSecurityGroupIngressRequest()
						.withGroupId(groupId).withIpPermissions(ingressRules));
			}
			if (!egressRules.isEmpty()) {
				ec2.authorizeSecurityGroupEgress(new AuthorizeSecurityGroupEgressRequest()
						.withGroupId(groupId).withIpPermissions(egressRules));
			}
		}

		// The Name tag gets groupName as read from metadata or the profile, with whitespace kept,
		// not the name derived in createSecurityGroupIfNeeded.
		Map<String, String> nameTag = new HashMap<>();
		nameTag.put("Name", groupName);
		fComputeServiceUtil.createTags(metadata, Collections.singletonList(groupId), nameTag);

		// Described again so the returned Firewall includes the rules just added.
		return fComputeServiceUtil.populateSecurityGroupObject(ec2.describeSecurityGroups(
				new DescribeSecurityGroupsRequest().withGroupIds(groupId)).getSecurityGroups().get(0));
	}

	/**
	 * Deletes the group named by GroupId (or GroupID, the network component's name). A group that
	 * is already gone counts as deleted.
	 */
	@Override
	public Firewall deleteSecurityGroup(Map<String, Object> metadata) throws Exception {
		String groupId = HeaderUtil.getSafeValue(metadata, "GroupId");
		if (StringUtils.isBlank(groupId)) {
			groupId = HeaderUtil.getSafeValue(metadata, "GroupID");
		}
		// With neither key present, nothing is called and null is returned.
		if (StringUtils.isBlank(groupId)) {
			return null;
		}

		try {
			fComputeServiceUtil.getEC2Connection(metadata).deleteSecurityGroup(
					new DeleteSecurityGroupRequest().withGroupId(groupId));
		} catch (AmazonServiceException ase) {
			// Error codes ending in NotFound, in any case, such as InvalidGroup.NotFound, are
			// swallowed; all others, including a group still in use, are rethrown.
			if (!StringUtils.endsWithIgnoreCase(ase.getErrorCode(), "NotFound"))
				throw ase;
		}

		Firewall firewall = new Firewall();
		firewall.setFirewallId(groupId);
		return firewall;
	}

	/**
	 * As for OpenStack: a snapshot of each EBS volume attached to the node, then an image of the
	 * node, all named SnapshotName.
	 */
	@Override
	public void createSnapshot(Map<String, Object> metadata) throws Exception {
		String nodeId = fComputeServiceUtil.cleanseNodeId(HeaderUtil.getSafeValue(metadata, "NodeID"));
		String snapshotName = HeaderUtil.getSafeValue(metadata, "SnapshotName");
		AmazonEC2 ec2 = fComputeServiceUtil.getEC2Connection(metadata);
		Instance instance = describeInstance(ec2, nodeId);

		List<String> snapshotIds = new ArrayList<>();
		for (InstanceBlockDeviceMapping mapping : instance.getBlockDeviceMappings()) {
			// Instance-store mappings have no EBS part and are skipped.
			if (mapping.getEbs() != null) {
				// The snapshot name is passed as each snapshot's description; its Name tag is
				// added afterwards.
				snapshotIds.add(ec2.createSnapshot(new CreateSnapshotRequest(mapping.getEbs().getVolumeId(), snapshotName))
						.getSnapshot().getSnapshotId());
			}
		}

		Map<String, String> nameTag = new HashMap<>();
		nameTag.put("Name", snapshotName);
		// Tags are only requested when at least one snapshot was made, so the helper never gets an
		// empty id list.
		if (!snapshotIds.isEmpty()) {
			fComputeServiceUtil.createTags(metadata, snapshotIds, nameTag);
		}

		// With no reboot, the image is taken from the running instance; the method does not wait
		// for the image or the snapshots to complete.
		ec2.createImage(new CreateImageRequest(nodeId, snapshotName).withNoReboot(true));
	}

	/**
	 * Creates a volume of SizeGB in the node's zone and attaches it at Device, or at the first
	 * free /dev/sdf../dev/sdp.
	 */
	@Override
	public void associateVolumeToNode(Map<String, Object> metadata) throws Exception {
		String nodeId = fComputeServiceUtil.cleanseNodeId(HeaderUtil.getSafeValue(metadata, "NodeID"));
		String device = HeaderUtil.getSafeValue(metadata, "Device");
		// SizeGB is required; a blank or non-numeric value fails parseInt before any EC2 call.
		int size = Integer.parseInt(HeaderUtil.getSafeValue(metadata, "SizeGB"));
		AmazonEC2 ec2 = fComputeServiceUtil.getEC2Connection(metadata);
		Instance instance = describeInstance(ec2, nodeId);

		if (StringUtils.isBlank(device)) {
			Set<String> used = instance.getBlockDeviceMappings().stream()
					.map(InstanceBlockDeviceMapping::getDeviceName).collect(Collectors.toSet());
			// Both /dev/sdX and /dev/xvdX count as taken, since the same slot may be reported
			// under either name. For example, with /dev/sda1 and /dev/xvdf in use, /dev/sdg is
			// chosen. If f to p are all taken, device stays blank.
			for (char letter = 'f'; letter <= 'p' && StringUtils.isBlank(device); letter++) {
				if (!used.contains("/dev/sd" + letter) && !used.contains("/dev/xvd" + letter)) {
					device = "/dev/sd" + letter;
				}
			}
		}

		// The volume is created in the instance's zone, since an EBS volume can only attach to an
		// instance in the same zone.
		String volumeId = ec2.createVolume(new CreateVolumeRequest(size, instance.getPlacement().getAvailabilityZone()))
				.getVolume().getVolumeId();
		// Attaching requires an available volume; the second wait makes the method return only
		// once the volume is in use.
		waitForVolumeState(ec2, volumeId, "available");
		ec2.attachVolume(new AttachVolumeRequest(volumeId, nodeId, device));
		waitForVolumeState(ec2, volumeId, "in-use");
	}

	@Override
	public void associateNodeToNetwork(Map<String, Object> metadata) throws Exception {
		throw new RuntimeException("Not supported");
	}

	/**
	 * Returns once the node runs and has passed its status checks.
	 */
	@Override
	public void blockUntilReady(Map<String, Object> metadata) throws Exception {
		String nodeId = fComputeServiceUtil.cleanseNodeId(HeaderUtil.getSafeValue(metadata, "NodeID"));
		AmazonEC2 ec2 = fComputeServiceUtil.getEC2Connection(metadata);
		waitForInstanceState(ec2, nodeId, "running");
		// The status check is forced here, unlike createNode and startNode, which only wait when
		// the agent property is set.
		waitForInstanceStatusCheck(ec2, nodeId, true);
	}

	@Override
	public CloudCompute reboot(Map<String, Object> metadata) throws Exception {
		String nodeId = fComputeServiceUtil.cleanseNodeId(HeaderUtil.getSafeValue(metadata, "NodeID"));
		AmazonEC2 ec2 = fComputeServiceUtil.getEC2Connection(metadata);
		// A reboot keeps the instance in the running state, so this wait usually returns at once
		// and does not show that the guest is back up.
		ec2.rebootInstances(new RebootInstancesRequest().withInstanceIds(nodeId));
		return buildCloudCompute(waitForInstanceState(ec2, nodeId, "running"), HeaderUtil.getSafeValue(metadata, "Location"));
	}

	/**
	 * Unlike reboot, a full stop and start of the instance.
	 */
	@Override
	public CloudCompute restartNode(Map<String, Object> metadata) throws Exception {
		String nodeId = fComputeServiceUtil.cleanseNodeId(HeaderUtil.getSafeValue(metadata, "NodeID"));
		AmazonEC2 ec2 = fComputeServiceUtil.getEC2Connection(metadata);
		ec2.stopInstances(new StopInstancesRequest().withInstanceIds(nodeId));
		waitForInstanceState(ec2, nodeId, "stopped");
		// startNode reads the same metadata, so it starts the instance, waits, and builds the
		// returned node.
		return startNode(metadata);
	}

	/**
	 * No operation reaches this; as for OpenStack, nothing is resized.
	 */
	@Override
	public CloudCompute resizeNode(String nodeId, Map<String, String> parameter) throws Exception {
		return null;
	}

	@Override
	public List<LaunchConfiguration> listLaunchConfiguration(Map<String, Object> metadata) throws Exception {
		Map<String, Object> filters = fComputeServiceUtil.filterDiscoveryObjects(HeaderUtil.getSafeValue(metadata, "ObjectID"));
		DescribeLaunchConfigurationsRequest request = new DescribeLaunchConfigurationsRequest();
		// Both filter kinds map to launch configuration names, taken from Filter for ids and from
		// ObjectNames for names.
		if ("FilterByObjectIDs".equals(filters.get("FilterType"))) {
			request.setLaunchConfigurationNames((List<String>) filters.get("Filter"));
		} else if ("FilterByObjectNames".equals(filters.get("FilterType"))) {
			request.setLaunchConfigurationNames((List<String>) filters.get("ObjectNames"));
		}

		List<LaunchConfiguration> launchConfigurations = new ArrayList<>();
		String nextToken = null;
		do {
			request.setNextToken(nextToken);
			// The Auto Scaling client is fetched again for every page.
			DescribeLaunchConfigurationsResult result = fComputeServiceUtil.getAmazonAutoScalingClient(metadata)
					.describeLaunchConfigurations(request);
			nextToken = result.getNextToken();
			for (com.amazonaws.services.autoscaling.model.LaunchConfiguration awsConfiguration : result.getLaunchConfigurations()) {
				LaunchConfiguration launchConfiguration = new LaunchConfiguration();
				launchConfiguration.setLaunchConfigurationName(awsConfiguration.getLaunchConfigurationName());
				launchConfiguration.setImageId(awsConfiguration.getImageId());
				launchConfiguration.setInstanceType(awsConfiguration.getInstanceType());
				launchConfiguration.setKeyName(awsConfiguration.getKeyName());
				launchConfiguration.setSecurityGroups(awsConfiguration.getSecurityGroups());
				launchConfigurations.add(launchConfiguration);
			}
		} while (StringUtils.isNotBlank(nextToken));

		return launchConfigurations;
	}

	private void importKeyPairIfNeeded(AmazonEC2 ec2, String keyName, String publicKey) {
		// A blank name or key skips the import. An existing pair with that name is left alone even
		// if its key material differs.
		if (StringUtils.isBlank(keyName) || StringUtils.isBlank(publicKey)) {
			return;
		}
		List<com.amazonaws.services.ec2.model.KeyPairInfo> keyPairs = ec2.describeKeyPairs(
				new DescribeKeyPairsRequest().withFilters(new Filter("key-name").withValues(keyName))).getKeyPairs();
		if (keyPairs.isEmpty()) {
			// The EC2 API takes the key material base64-encoded.
			ec2.importKeyPair(new ImportKeyPairRequest(keyName,
					Base64.encodeBase64String(publicKey.getBytes(Charsets.UTF_8))));
		}
	}

	/**
	 * AWS security groups may share a name in different VPCs, so the lookup is by both.
	 */
	private String createSecurityGroupIfNeeded(AmazonEC2 ec2, String vpcId, String groupName, String description,
			String leadingPrefix) {
		// Whitespace is stripped first, e.g. "web tier" becomes "webtier", and the stripped name
		// is also the default description.
		groupName = StringUtils.deleteWhitespace(groupName);
		if (StringUtils.isBlank(description)) {
			description = groupName;
		}

		// Both the lookup and the creation use this derived name. Without a VPC, the lookup
		// matches the name in any VPC.
		String customGroupName = fComputeServiceUtil.securityGroupName(groupName, leadingPrefix);

		List<Filter> filterList = new ArrayList<>(2);
		filterList.add(new Filter("group-name").withValues(customGroupName));
		if (StringUtils.isNotBlank(vpcId)) {
			filterList.add(new Filter("vpc-id").withValues(vpcId));
		}
		List<SecurityGroup> groups = ec2.describeSecurityGroups(
				new DescribeSecurityGroupsRequest().withFilters(filterList)).getSecurityGroups();
		if (!groups.isEmpty()) {
			return groups.get(0).getGroupId();
		}

		if (fLogger.isInfoEnabled()) {
			fLogger.info("Creating security group '" + customGroupName + "'");
		}
		CreateSecurityGroupRequest request = new CreateSecurityGroupRequest(customGroupName, description);
		if (StringUtils.isNotBlank(vpcId)) {
			request.setVpcId(vpcId);
		}
		return ec2.createSecurityGroup(request).getGroupId();
	}

	private Instance describeInstance(AmazonEC2 ec2, String instanceId) {
		List<Reservation> reservations = ec2.describeInstances(
				new DescribeInstancesRequest().withInstanceIds(instanceId)).getReservations();
		// An id EC2 does not know may make describeInstances throw its own service exception
		// before this check is reached.
		if (reservations.isEmpty() || reservations.get(0).getInstances().isEmpty()) {
			throw new CloudComputeException("Could not find node '" + instanceId + "'");
		}
		// Only one id is requested, so the first instance of the first reservation is that
		// instance.
		return reservations.get(0).getInstances().get(0);
	}

	private Instance waitForInstanceState(AmazonEC2 ec2, String instanceId, String state) throws InterruptedException {
		Instance instance = describeInstance(ec2, instanceId);
		// Retries are checked before sleeping. A state that is still wrong therefore throws after
		// 61 describes and 60 sleeps of 15 seconds, 15 minutes in all; a matching first describe
		// returns with no sleep.
		for (int retries = 0; !state.equals(instance.getState().getName()); retries++) {
			if (retries >= WAIT_RETRIES) {
				throw new CloudComputeException("Node '" + instanceId + "' did not reach state '" + state
						+ "', it is '" + instance.getState().getName() + "'");
			}
			Thread.sleep(TimeUnit.MILLISECONDS.convert(WAIT_SECONDS, TimeUnit.SECONDS));
			instance = describeInstance(ec2, instanceId);
		}
		return instance;
	}

	private void waitForVolumeState(AmazonEC2 ec2, String volumeId, String state) throws InterruptedException {
		// Same timing as waitForInstanceState, but the volume is described afresh in the loop
		// condition on every check.
		for (int retries = 0; !state.equals(ec2.describeVolumes(new DescribeVolumesRequest().withVolumeIds(volumeId))
				.getVolumes().get(0).getState()); retries++) {
			if (retries >= WAIT_RETRIES) {
				throw new CloudComputeException("Volume '" + volumeId + "' did not reach state '" + state + "'");
			}
			Thread.sleep(TimeUnit.MILLISECONDS.convert(WAIT_SECONDS, TimeUnit.SECONDS));
		}
	}

	/**
	 * Waits until the instance passes its status checks, as the agent's script include
	 * AWSInstanceStatusCheckBase reports them. Unless forced, only when the agent property
	 * mid.cmp.aws_compute.wait_for_instance_status_check is true.
	 */
	private void waitForInstanceStatusCheck(AmazonEC2 ec2, String instanceId, boolean force) throws InterruptedException {
		// The property is read as text and parsed, so only "true", in any case, enables the wait.
		if (!force && !Boolean.parseBoolean(ComputeServiceUtil.getMIDProperty(CloudConstants.INSTANCE_STATUS_CHECK_MID_PROP, "false"))) {
			return;
		}

		String script = new MIDScriptIncludes().getScriptInclude(CloudConstants.INSTANCE_STATUS_CHECK_SCRIPT);
		if (StringUtils.isBlank(script)) {
			throw new CloudComputeException("Script include '" + CloudConstants.INSTANCE_STATUS_CHECK_SCRIPT + "' not found");
		}

		// The script receives the instance id and the live EC2 client through one global named
		// "parameters".
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("InstanceId", instanceId);
		parameters.put("Client", ec2);

		for (int retries = 0; ; retries++) {
			// A new script object is built from the same text each round. An evaluation error is
			// only logged and counts as not passed, so the loop retries.
			MIDScript midScript = new MIDScript(MIDScriptType.AD_HOC, CloudConstants.INSTANCE_STATUS_CHECK_SCRIPT, script);
			midScript.setGlobal("parameters", parameters);
			Object status = midScript.evaluate();
			if (midScript.isEvaluateError()) {
				fLogger.error("Error executing instance status check script : {}", midScript.getLogMessage());
			}
			// Compared as text, so a null result becomes "null" and never matches.
			if (CloudConstants.INSTANCE_STATUS.equals(String.valueOf(status))) {
				return;
			}
			// Checked after the evaluation, so up to 61 evaluations and 60 sleeps happen before
			// the throw.
			if (retries >= WAIT_RETRIES) {
				throw new CloudComputeException("Node '" + instanceId + "' did not pass its status checks, status '" + status + "'");
			}
			Thread.sleep(TimeUnit.MILLISECONDS.convert(WAIT_SECONDS, TimeUnit.SECONDS));
		}
	}

	private CloudCompute buildCloudCompute(Instance instance, String location) {
		// Linked sets keep first-seen order and drop repeats, so the instance-level addresses
		// added below do not appear twice.
		Set<String> publicIps = new LinkedHashSet<>();
		Set<String> privateIps = new LinkedHashSet<>();
		List<NetworkInterface> networkInterfaces = new ArrayList<>();

		for (InstanceNetworkInterface awsInterface : instance.getNetworkInterfaces()) {
			NetworkInterface networkInterface = new NetworkInterface();
			networkInterface.setNetworkInterfaceId(awsInterface.getNetworkInterfaceId());
			networkInterface.setNetworkId(awsInterface.getVpcId());
			networkInterface.setSubnetId(awsInterface.getSubnetId());
			networkInterface.setMacAddress(awsInterface.getMacAddress());
			networkInterface.setStatus(awsInterface.getStatus());
			List<String> interfacePrivateIps = new ArrayList<>();
			List<String> interfacePublicIps = new ArrayList<>();
			for (InstancePrivateIpAddress address : awsInterface.getPrivateIpAddresses()) {
				interfacePrivateIps.add(address.getPrivateIpAddress());
				if (address.getAssociation() != null && StringUtils.isNotBlank(address.getAssociation().getPublicIp())) {
					interfacePublicIps.add(address.getAssociation().getPublicIp());
				}
			}
			networkInterface.setPrivateIPAddresses(interfacePrivateIps);
			networkInterface.setPublicIPAddresses(interfacePublicIps);
			networkInterfaces.add(networkInterface);
			privateIps.addAll(interfacePrivateIps);
			publicIps.addAll(interfacePublicIps);
		}
		// Added after the interfaces; an address already collected from an interface is ignored by
		// the set.
		if (StringUtils.isNotBlank(instance.getPrivateIpAddress())) {
			privateIps.add(instance.getPrivateIpAddress());
		}
		if (StringUtils.isNotBlank(instance.getPublicIpAddress())) {
			publicIps.add(instance.getPublicIpAddress());
		}

		// Only EBS mappings become volume maps; State holds the attachment status, e.g.
		// "attached".
		List<Map> volumes = new ArrayList<>();
		for (InstanceBlockDeviceMapping mapping : instance.getBlockDeviceMappings()) {
			if (mapping.getEbs() != null) {
				Map<String, Object> volume = new HashMap<>();
				volume.put("VolumeId", mapping.getEbs().getVolumeId());
				volume.put("Device", mapping.getDeviceName());
				volume.put("AttachTime", mapping.getEbs().getAttachTime());
				volume.put("State", mapping.getEbs().getStatus());
				volume.put("MappingType", "ebs");
				volumes.add(volume);
			}
		}

		List<Tag> tags = new ArrayList<>();
		instance.getTags().forEach(tag -> tags.add(new Tag(tag.getKey(), tag.getValue())));

		CloudCompute computeNode = new CloudCompute();
		computeNode.setNodeId(instance.getInstanceId());
		computeNode.setObjectId(instance.getInstanceId());
		computeNode.setNodeName(findNameTag(instance.getTags()));
		computeNode.setImageId(instance.getImageId());
		// The state name is upper-cased, e.g. "running" becomes "RUNNING".
		computeNode.setState(StringUtils.upperCase(instance.getState().getName()));
		// Group names are joined by commas, e.g. "default,web"; no groups give an empty string.
		computeNode.setGroup(instance.getSecurityGroups().stream().map(GroupIdentifier::getGroupName)
				.collect(Collectors.joining(",")));
		// The private DNS name serves as the host name.
		computeNode.setHostName(instance.getPrivateDnsName());
		computeNode.setLocation(location);
		computeNode.setAvailabilityZone(instance.getPlacement() != null ? instance.getPlacement().getAvailabilityZone() : null);
		computeNode.setHardwareId(instance.getInstanceType());
		computeNode.setHardwareProvider(CLOUD_TYPE);
		computeNode.setSshKeyName(instance.getKeyName());
		computeNode.setSubnetId(instance.getSubnetId());
		// EC2 sets platform to "windows" for Windows and leaves it empty otherwise; createNode
		// replaces this with the profile's GuestOS.
		computeNode.setGuestOS(instance.getPlatform());
		computeNode.setProvider(CLOUD_TYPE);
		computeNode.setPublicIps(publicIps);
		computeNode.setPrivateIps(privateIps);
		computeNode.setNetworkInterfaces(networkInterfaces);
		computeNode.setVolumes(volumes);
		computeNode.setTags(tags);
		return computeNode;
	}

	/**
	 * Returns the value of the first tag whose key is exactly "Name", with case mattering; null
	 * when there is none.
	 */
	private String findNameTag(List<com.amazonaws.services.ec2.model.Tag> tags) {
		for (com.amazonaws.services.ec2.model.Tag tag : tags) {
			if ("Name".equals(tag.getKey())) {
				return tag.getValue();
			}
		}
		return null;
	}
}
