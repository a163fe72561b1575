/*
 * Implements compute operations for OpenStack. Each public method takes a request metadata map,
 * builds its own OpenStackUtil from that map, and turns the returned JSON maps into connector
 * DTOs. createNode follows the longest path: it parses JSON profile strings, imports a key pair,
 * builds a ServerRequest and creates the server. It then settles the server's addresses through
 * sanitizeAddresses, may wait for SSH to infuse keys or set the host name, may resize, and finally
 * fills a CloudCompute. Most listing methods call init on the util first and wrap failures in
 * CloudComputeException, while the lifecycle methods log the original exception and rethrow it.
 * The only instance state is the node-id cleanser and a constant cloud type, so calls share no
 * cloud session.
 */
package com.draritra.cmp.connector.cloud.compute.provider.impl;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.jayway.jsonpath.JsonPath;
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
import com.draritra.cmp.connector.dto.InstanceState;
import com.draritra.cmp.connector.dto.KeyPair;
import com.draritra.cmp.connector.dto.LaunchConfiguration;
import com.draritra.cmp.connector.dto.Location;
import com.draritra.cmp.connector.dto.NetworkInterface;
import com.draritra.cmp.connector.dto.SecGroupContainer;
import com.draritra.cmp.connector.dto.Snapshot;
import com.draritra.cmp.connector.util.ComputeServiceUtil;
import com.draritra.cmp.connector.util.HeaderUtil;
import com.draritra.cmp.connector.util.MiscUtil;
import com.draritra.cmp.connector.util.OpenStackUtil;
import com.draritra.cmp.connector.util.ServerRequest;
import com.draritra.cmp.connector.util.ServerResponse;
import com.draritra.cmp.connector.util.TagUtil;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * blockForSSH, infusePublicKey and updateHostName are not declared here but come from the parent
 * type; createNode uses them for its SSH steps after the server exists.
 */
public class OpenStackComputeProvider extends AbstractComputeProvider implements ComputeProvider {
	private static final Logger fLogger = LoggerFactory.getLogger(OpenStackComputeProvider.class);
	/**
	 * Stamped as the cloud type on every Hardware and Image that listHardware and listImages
	 * return.
	 */
	private final String CLOUD_TYPE = "OpenStack";
	/**
	 * Used only to cleanse the incoming NodeID before it reaches OpenStackUtil, in start, stop,
	 * destroy, snapshot, reboot and restart; DTOs and result maps still carry the uncleansed id.
	 */
	private ComputeServiceUtil fComputeServiceUtil = new ComputeServiceUtil();

	public OpenStackComputeProvider() {
		super();
	}

	/**
	 * Errors raised before the try block below, such as bad profile JSON, a blank instance type or
	 * a failed network listing, propagate to the caller. Errors raised later are caught and return
	 * an empty CloudCompute carrying a signal error, so callers must check that field rather than
	 * rely on an exception.
	 */
	@Override
	public CloudCompute createNode(Map<String, Object> metadata) throws Exception {

		// Extract parameters from the metadata
		String resourceProfile = HeaderUtil.getSafeValue(metadata, "ComputeProfile");
		String imageProfile = HeaderUtil.getSafeValue(metadata, "OsProfile");
		String keyInfo = HeaderUtil.getSafeValue(metadata, "KeyInfo");
		String networkProfile = HeaderUtil.getSafeValue(metadata, "NetworkProfile");
		String customTags = HeaderUtil.getSafeValue(metadata, "CustomTags");

		// Convert specified JSON blobs into respective Map's
		Map<String, Object> mappedHardware = MiscUtil
				.parseMapObject(resourceProfile, "Compute Profile");
		Map<String, Object> mappedOS = MiscUtil.parseMapObject(imageProfile,
				"OS Profile");
		Map<String, Object> mappedKeyInfo = MiscUtil.parseMapObject(keyInfo,
				"Key Info");
		Map<String, Object> mappedNetworkProfile = MiscUtil.parseMapObject(
				networkProfile, "Network Profile");
		Map<String, Object> mappedCustomTags = MiscUtil.parseMapObject(
				customTags, "Custom Tags");

		// Extract hardware info
		String hardwareId = HeaderUtil.getSafeValue(mappedHardware,
				StringUtils.lowerCase("Name"));
		// Two different hardware values are read here. The lowercase "name" key is required and
		// later drives the resize check, while "HardwareId" is what the create request sends as
		// the flavor reference.
		String mappedHardwareId = HeaderUtil.getSafeValue(mappedHardware, "HardwareId");

		// The instance type is checked before any cloud call and outside the try, so a missing one
		// surfaces as a thrown CloudComputeException.
		if (StringUtils.isBlank(hardwareId)) {
			throw new CloudComputeException(
					"Instance type not specified for provision");
		}

		// Extract key pair info
		String keyName = HeaderUtil.getSafeValue(mappedKeyInfo, "KeyName");
		String publicKey = HeaderUtil.getSafeValue(mappedKeyInfo, "PublicKey");
		// The management key pair is the fallback login identity: its public key goes into
		// cloud-init and the key import, and its private key is used for every SSH step after
		// creation.
		String mgmtKeyName = HeaderUtil.getSafeValue(mappedKeyInfo, "MgmtKeyName");
		String mgmtPubKey = HeaderUtil.getSafeValue(mappedKeyInfo, "MgmtPublicKey");
		String mgmtPrivateKey = HeaderUtil.getSafeValue(mappedKeyInfo, "MgmtPrivateKey");
		String remoteUser = HeaderUtil.getSafeValue(mappedKeyInfo, "ImageUser");
		String password = HeaderUtil.getSafeValue(mappedKeyInfo, "ImagePassword");

		// Extract compute param info
		String guestOS = HeaderUtil.getSafeValue(mappedOS, "GuestOS");
		String imageId = HeaderUtil.getSafeValue(mappedOS, "ImageId");
		String infuseKeyStr = HeaderUtil.getSafeValue(mappedOS, "infuse_key");
		String updateHostNameStr = HeaderUtil.getSafeValue(mappedOS, "update_host_name");
		String osName = HeaderUtil.getSafeValue(mappedOS, StringUtils.lowerCase("Name"));

		// Only the exact text "1" turns either flag on, so values such as "true" or "yes" leave
		// them false.
		boolean updateHostName = StringUtils.equalsIgnoreCase(updateHostNameStr, "1");
		boolean infuseKeys = StringUtils.equalsIgnoreCase(infuseKeyStr, "1");

		// Extract compute operational info
		String instanceName = HeaderUtil.getSafeValue(metadata, "NodeName");
		String location = HeaderUtil.getSafeValue(metadata, "Location");
		String availabilityZone = HeaderUtil.getSafeValue(metadata, "AvailabilityZone");
		String keyPreference = HeaderUtil.getSafeValue(metadata, "KeyPreference");
		String postInitScript = HeaderUtil.getSafeValue(metadata, "PostInitScript");
		String ipConfig = HeaderUtil.getSafeValue(metadata, "IPInfo");
		String computeFirewallName = HeaderUtil.getSafeValue(metadata,
				"ComputeFirewallName");
		String networkName = HeaderUtil.getSafeValue(mappedNetworkProfile, "Network");
		String externalNetwork = HeaderUtil.getSafeValue(mappedNetworkProfile, "ExternalNetwork");
		String subnetId = HeaderUtil.getSafeValue(mappedNetworkProfile, "SubnetId");
		// The cast is unchecked and the value is null when the key is absent; it is only passed
		// through to the SSH helpers.
		Map<String, String> proxyInfo = (Map<String, String>) metadata.get("mid.capi.proxyInfo");

		if (fLogger.isDebugEnabled()) {
			fLogger.debug("starting createNode");
		}

		// Creating OpenStackUtil so that we can perform operations in the target cloud
		OpenStackUtil openStackUtil = OpenStackUtil
				.getOpenStackUtil(metadata);

		// The image id may be of the form <region_id>/...
		// Derive the location from it only if the 'Location' is not provided
		if (StringUtils.isNotBlank(imageId) && StringUtils.isBlank(location)
				&& imageId.contains("/")) {
			// Worked case: ImageId "RegionOne/abc" with no Location gives location "RegionOne".
			// The ImageId itself is still sent unchanged as the image reference.
			location = imageId.substring(0, imageId.indexOf("/"));
		}

		// The profile's "Network" value is compared, ignoring case, against each network's id and
		// not its name, and the last match wins. When nothing matches, only a debug line is logged
		// and the request goes out with an empty network id.
		String networkId = "";
		List<Map> networks = openStackUtil.getNetworks();
		for (Map networkMap : networks) {
			if (StringUtils.equalsIgnoreCase((String) networkMap.get("id"),
					networkName)) {
				networkId = (String) networkMap.get("id");
			}
		}

		if (StringUtils.isBlank(networkId)) {
			fLogger.debug("Could not find specified network '" + networkName + "'");
		}

		CloudCompute computeNode;

		// From here on any exception is turned into the signal-error result at the end of the
		// method instead of being thrown.
		try {
			// Import keys to connector management hierarchy if needed
			boolean userKeyPreferred = StringUtils.equalsIgnoreCase(
					keyPreference, "user");

			// The user's key is imported only when the preference is "user" and a public key is
			// given; every other case imports the management key.
			if (userKeyPreferred && StringUtils.isNotBlank(publicKey)) {
				openStackUtil.importKeyPairIfNeeded(keyName, publicKey);
			} else {
				openStackUtil.importKeyPairIfNeeded(mgmtKeyName, mgmtPubKey);
			}

			boolean ipSet = false;
			// The generated tags are set first, then "name" is set to the node name, and the
			// custom tags go last. A custom tag therefore overrides either of them, and a custom
			// tag with a null value makes toString throw, which ends in the signal-error result.
			Map<String, String> tagsMap = TagUtil.generateTags(metadata);
			tagsMap.put("name", instanceName);
			(mappedCustomTags.keySet().stream()).forEach(tagKey -> {
				String previousValue = tagsMap.put(tagKey, mappedCustomTags.get(tagKey).toString());
			});

			ServerRequest serverRequest = new ServerRequest();
			serverRequest.setName(instanceName);
			serverRequest.setFlavorRef(mappedHardwareId);
			serverRequest.setImageRef(imageId);

			//Prepare the IP details
			if (StringUtils.isNotBlank(ipConfig)) {
				Map<String, String> attributes = Splitter.on(';')
						.trimResults()
						.withKeyValueSeparator("=")
						.split(ipConfig);
				String fixedIp = attributes.get("IPAddress");
				if (StringUtils.isNotBlank(fixedIp)) {
					// On the fixed-IP path the network is added together with its address, and the
					// profile's SubnetId is not applied.
					ipSet = true;
					serverRequest.addNetworkWithFixedIp(networkId, fixedIp);
					serverRequest.setNetworkId(networkId);
					serverRequest.setFixedIp(fixedIp);
				}
			}

			// Without a fixed IP the network is added on its own, and only this path sets the
			// subnet on the request.
			if (!ipSet) {
				serverRequest.addNetwork(networkId);
				serverRequest.setNetworkId(networkId);

				//Add in the subnet ID to the request
				if (StringUtils.isNotBlank(subnetId)) {
					if (fLogger.isInfoEnabled()) {
						fLogger.info("No fixed IP found to be set, setting network id only '" + networkId + "'");
					}

					serverRequest.setSubnetId(subnetId);
				}
			}

			//Add the availability zone if provided
			if (StringUtils.isNotBlank(availabilityZone)) {
				serverRequest.setAvailabilityZone(availabilityZone);
			}

			//Add postInitScript
			boolean hostNameUpdated = false;
			// A post-init script wins over the generated cloud-config, so hostNameUpdated stays
			// false and the SSH host name update further down may still run.
			if (StringUtils.isNotBlank(postInitScript)) {
				if (fLogger.isDebugEnabled()) {
					fLogger.debug("Inserting Post init script to VM.");
				}

				serverRequest.setUserData(
						Base64.encodeBase64String(postInitScript.getBytes(Charsets.UTF_8)));
			} else {
				//Add cloud-init for the host name, user and management key
				boolean isLinux = MiscUtil.isLinuxFamily(guestOS);
				// Non-Linux guests get no user data at all. For Linux guests the template comes
				// from the classpath; a missing resource throws and ends in the signal-error
				// result, and a null replacement value leaves its placeholder unchanged.
				if (isLinux) {
					String cloudConfig = IOUtils.resourceToString("com/draritra/cmp/connector/cloud/compute/cloud_config.cfg", Charsets.UTF_8, OpenStackComputeProvider.class.getClassLoader());
					cloudConfig = StringUtils.replace(cloudConfig, "#HOST_NAME#", instanceName);
					cloudConfig = StringUtils.replace(cloudConfig, "#USER_NAME#", remoteUser);
					cloudConfig = StringUtils.replace(cloudConfig, "#SNC_MGMT_PUB_KEY#", mgmtPubKey);

					//Add cloud config data
					serverRequest.setUserData(
							Base64.encodeBase64String(cloudConfig.getBytes(Charsets.UTF_8)));
					// Marks the host name as set through cloud-init, which later skips the SSH
					// host name update.
					hostNameUpdated = true;
				}
			}

			//Add all metaData to the request
			for (String key : tagsMap.keySet()) {
				serverRequest.addMetaData(key, tagsMap.get(key));
			}

			//Add the key name
			if (userKeyPreferred) {
				serverRequest.setKeyName(keyName);
			} else {
				serverRequest.setKeyName(mgmtKeyName);
			}

			//Provide the security group and rules
			String group = openStackUtil.readSecurityGroup(computeFirewallName);

			if (StringUtils.isNotBlank(group)) {
				serverRequest.addSecurityGroup(group);
			} else {
				//Fall back to default security group
				serverRequest.addSecurityGroup("default");
			}

			if (fLogger.isInfoEnabled()) {
				fLogger.info("Creating VM with NodeName '" + instanceName + "'");
			}

			// The create response gives the id used for every later call; the full server JSON is
			// fetched separately because the address and hardware details are parsed from it.
			ServerResponse serverInfo = openStackUtil.createNode(serverRequest);

			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Created server info '{}'", serverInfo);
			}

			//Get the hardware details now
			String responseJSON = openStackUtil.readServerInfoJSON(serverInfo.getId());
			Map<String, Set<String>> networkInfoMap = openStackUtil.getNetworkInfoFromJSON(responseJSON);

			// With no external network in the profile this returns serverInfo unchanged, so its IP
			// lists are whatever the create response held.
			serverInfo = sanitizeAddresses(false, externalNetwork, openStackUtil, serverInfo, networkInfoMap);
			int retries = 0;

			//For key infusion or hostname update, wait until the VM has a reachable address
			if (infuseKeys || updateHostName) {
				// Polls up to 50 times and sleeps 5 seconds after each miss, so a node that never
				// answers costs about 250 seconds. The IP lists are not re-read between attempts;
				// only their reachability can change.
				String nodeAddress;
				do {
					nodeAddress = MiscUtil.findFirstPingableAddress(
							serverInfo.getPublicIPs(), serverInfo.getPrivateIPs());

					if (StringUtils.isBlank(nodeAddress)) {
						Thread.sleep(TimeUnit.MILLISECONDS.convert(5, TimeUnit.SECONDS));
					}

					retries += 1;
				} while (StringUtils.isBlank(nodeAddress) && retries < 50);

				// For non-Linux guests the wait above still happens, but no SSH step runs.
				if (MiscUtil.isLinuxFamily(guestOS)) {
					if (StringUtils.isBlank(nodeAddress)) {
						fLogger.warn("Could not find a reachable IP address in the VM '" + serverInfo.getName() + "'");
					}

					SecureShellHelper secureShellHelper = new SecureShellHelper();

					try {
						// With an image password, the management key is pushed by password login
						// so the key-based steps below can work. A failure here is only logged,
						// and the attempt is made even when no address was found.
						if (infuseKeys && StringUtils.isNotBlank(password)) {
							infusePublicKey(nodeAddress, mgmtPubKey, remoteUser, password, null, proxyInfo);
						}
					} catch (Exception e) {
						fLogger.warn("An image with password was specified. Could not infuse the management key. Error Details -", e);
					}

					// Host name and user-key steps run only once SSH with the management private
					// key succeeds.
					if (blockForSSH(secureShellHelper, nodeAddress, remoteUser, null, mgmtPrivateKey, proxyInfo)) {
						//Need to update host name as this is not set
						if (updateHostName && !hostNameUpdated) {
							updateHostName(nodeAddress, instanceName, remoteUser, null, mgmtPrivateKey, proxyInfo);
						}

						//Now infuse the user's public key, logging in with the management key
						if (infuseKeys && !userKeyPreferred) {
							infusePublicKey(nodeAddress, publicKey, remoteUser, null, mgmtPrivateKey, proxyInfo);
						}
					}
				}
			}

			// Resize if needed.
			if (StringUtils.isNotBlank(hardwareId) &&
					!StringUtils.equalsIgnoreCase(hardwareId, serverInfo.getFlavor().getId())) {

				if (fLogger.isDebugEnabled()) {
					fLogger.debug("Resizing instance '" + serverInfo.getId() + "' as requested in order form");
				}

				try {
					String nodeId = serverInfo.getId();
					ServerResponse serverResponse = openStackUtil.readServerInformation(nodeId);

					try {
						String hardwareTypeId = openStackUtil.readHardwareTypeID(hardwareId);

						if (StringUtils.equals(hardwareTypeId, serverResponse.getFlavor().getId())) {
							fLogger.warn("The current and the desired hardware sizes are the same. Hence not doing the resize.");
						} else {
							if (fLogger.isDebugEnabled()) {
								fLogger.debug("Going to resize node : '" + nodeId + "'");
							}

							openStackUtil.resize(nodeId, hardwareTypeId);

							if (fLogger.isDebugEnabled()) {
								fLogger.debug("Done resizing node : '" + nodeId + "'");
								fLogger.debug("Going to confirm resize for node '" + nodeId + "'");
							}

							boolean stillInitialState = true;
							retries = 0;

							// Polls up to 20 times, 3 seconds apart (about 60 seconds), for
							// VERIFY_RESIZE. The confirm below is sent whether or not that state
							// was seen.
							while (stillInitialState && retries < 20) {
								if (fLogger.isDebugEnabled()) {
									fLogger.debug("Going to check the node state. Expected state is 'VERIFY_RESIZE'. Retry is '" + retries + "'");
								}

								String status = JsonPath.read(openStackUtil.getVMDetails(nodeId), "$.server.status");

								if (status.equalsIgnoreCase("VERIFY_RESIZE")) {
									stillInitialState = false;

									if (fLogger.isDebugEnabled()) {
										fLogger.debug("Node state 'VERIFY_RESIZE' reached.");
									}
								} else {
									if (fLogger.isDebugEnabled()) {
										fLogger.debug("Node state is not VERIFY_RESIZE. Going to retry again in 3 seconds.");
									}

									Thread.sleep(TimeUnit.MILLISECONDS.convert(3, TimeUnit.SECONDS));
								}

								retries++;
							}

							if (fLogger.isDebugEnabled()) {
								fLogger.debug("Trying to check the status of the VM. Retry is '" + retries + "'");
							}

							if (fLogger.isDebugEnabled()) {
								fLogger.debug("Going to confirm the resize of VM '" + nodeId + "'");
							}

							openStackUtil.confirm(nodeId);

							if (fLogger.isDebugEnabled()) {
								fLogger.debug("Done confirming the resize of VM '" + nodeId + "'");
							}

							retries = 0;
							stillInitialState = true;

							// Polls the same way, up to about 60 seconds, for the active state
							// after confirming; running out of polls is not treated as an error.
							while (stillInitialState && retries < 20) {
								if (fLogger.isDebugEnabled()) {
									fLogger.debug("Going to check the status of the VM. Expected state is 'active'. Retry is '" + retries + "'");
								}

								String status = JsonPath.read(openStackUtil.getVMDetails(nodeId), "$.server.status");

								if (status.equalsIgnoreCase("active")) {
									stillInitialState = false;

									if (fLogger.isDebugEnabled()) {
										fLogger.debug("Node reached 'ACTIVE' state");
									}
								} else {
									if (fLogger.isDebugEnabled()) {
										fLogger.debug("Node state is not ACTIVE. Going to retry again in 3 seconds.");
									}

									Thread.sleep(TimeUnit.MILLISECONDS.convert(3, TimeUnit.SECONDS));
								}
								retries++;
							}

							if (fLogger.isDebugEnabled()) {
								fLogger.debug("Done confirm resize for node '" + nodeId + "'");
							}
							// the hardware figures below are the new flavor's
							responseJSON = openStackUtil.readServerInfoJSON(nodeId);
						}
					} catch (Exception resizeException) {
						// A failure inside the resize is logged, followed by a 2-second pause. The
						// outer catch covers a failed server read; either way creation continues
						// with the JSON read before the resize.
						fLogger.warn("Exception when resizing node '" + nodeId + "'. Can be ignored '", new Object[] { resizeException + "'." });
						Thread.sleep(TimeUnit.MILLISECONDS.convert(2, TimeUnit.SECONDS));
					}
				} catch (Exception e) {
					if (fLogger.isWarnEnabled()) {
						fLogger.warn("Could not resize node '" + serverInfo.getId() + "'. Error Details '" + e + "'");
					}
				}
			}

			// responseJSON is the post-resize JSON only when a resize ran to the end, but
			// serverInfo is never re-read, so status, name and addresses come from the earlier
			// response.
			Map<String,String> hdInfo = openStackUtil.getHardwareInfoFromJSON(responseJSON);
			// Worked case: "active" in any case becomes "RUNNING", "BUILD" stays "BUILD", and a
			// null status becomes the text "null".
			String computeNodeStatus = "RUNNING";
			if (!StringUtils.equalsIgnoreCase("ACTIVE",
					String.valueOf(serverInfo.getStatus()))) {
				computeNodeStatus = String.valueOf(serverInfo.getStatus());
			}
			computeNode = new CloudCompute(serverInfo.getId(),
					serverInfo.getName(), imageId, group,
					computeNodeStatus,
					String.valueOf("Location Scope"), serverInfo.getHostName(), serverInfo.getLocationId(),
					hardwareId, hdInfo.get("Ram"),
					hdInfo.get("Processor"), null);
			computeNode.setObjectId(serverInfo.getId());
			computeNode.setHardwareProvider(hdInfo.get("ProviderId"));
			computeNode.setGuestOS(guestOS);
			// The reported key name is always the user's key name, whichever key pair the request
			// actually used.
			computeNode.setSshKeyName(keyName);

			// The requested zone is reported as given; otherwise the zone the cloud placed the
			// node in is read back.
			if (StringUtils.isNotBlank(availabilityZone)) {
				computeNode.setAvailabilityZone(availabilityZone);
			} else {
				String availabilityZoneForNode = openStackUtil.getAvailabilityZoneForNode(serverInfo.getId());
				computeNode.setAvailabilityZone(availabilityZoneForNode);
			}

			//Extract details of OS
			Map<String, String> osInfo = openStackUtil.getOSInfoFromJSON(responseJSON);
			// The OS name comes from the OS profile, while version and vendor are parsed from the
			// server JSON.
			computeNode.setOsName(osName);
			computeNode.setOsVersion(osInfo.get("Version"));
			computeNode.setOsVendor(osInfo.get("Family"));
			computeNode.setUserId(remoteUser);
			computeNode.setUserName(remoteUser);
			computeNode.setSubnetId(subnetId);
			computeNode.setPublicIps(serverInfo.getPublicIPs());
			computeNode.setPrivateIps(serverInfo.getPrivateIPs());
			computeNode.setPortId(serverInfo.getPortId());
			computeNode.setLocation(location);

			//Populate the network interface
			populateNetworkInterfaceObject(serverInfo, computeNode, openStackUtil);
		} catch (Exception e) {
			// The returned object holds only the error text; a blank exception message is replaced
			// by "Exception ".
			computeNode = new CloudCompute();
			computeNode.setSignalError(StringUtils.isBlank(e.getMessage()) ? "Exception " : e.getMessage());

			if (fLogger.isWarnEnabled()) {
				fLogger.warn("Error creating node '" + instanceName + "' Error Details '" + e + "'");
			}
		}

		return computeNode;
	}

	/**
	 * Returns the uncleansed NodeID with state Running only when the start call reports true; a
	 * false result gives an empty DTO and no error. The util is used without init.
	 */
	@Override
	public CloudCompute startNode(Map<String, Object> metadata)
			throws Exception {
		CloudCompute computeDTO = new CloudCompute();
		String nodeId = HeaderUtil.getSafeValue(metadata, "NodeID");
		String cleansedNodeId = fComputeServiceUtil.cleanseNodeId(nodeId);
		OpenStackUtil openStackUtil = OpenStackUtil
				.getOpenStackUtil(metadata);
		try {
			boolean status = openStackUtil.start(cleansedNodeId);
			if (status) {
				computeDTO.setNodeId(nodeId);
				computeDTO.setState(String.valueOf(InstanceState.Running));
			}
		} catch (Exception ex) {
			fLogger.error("Error occured while resuming node '" + nodeId + ". Error Details - " + ex);
			throw ex;

		}
		return computeDTO;
	}

	/**
	 * Stops by suspending the server. On success the map holds TASK_RESULT "success" and the
	 * uncleansed NodeID; a false result returns an empty map.
	 */
	@Override
	public Map<String, Object> stopNode(Map<String, Object> metadata)
			throws Exception {

		Map<String, Object> result = new HashMap<>();
		String nodeId = HeaderUtil.getSafeValue(metadata, "NodeID");
		String cleansedNodeId = fComputeServiceUtil.cleanseNodeId(nodeId);
		OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(
				metadata);
		try {

			boolean status = openStackUtil.suspend(cleansedNodeId);
			if (status) {
				result.put("TASK_RESULT", "success");
				result.put("nodeId", nodeId);
			}
		} catch (Exception ex) {
			fLogger.error("Error occurred while suspending node '" + nodeId
					+ "' Error Details -" + ex);
			throw ex;
		}

		return result;
	}

	/**
	 * Same result shape as stopNode: TASK_RESULT and nodeId on success, an empty map when the
	 * delete reports false, and any exception logged and rethrown.
	 */
	@Override
	public Map<String, Object> destroyNode(Map<String, Object> metadata)
			throws Exception {
		Map<String, Object> result = new HashMap<>();
		String nodeId = HeaderUtil.getSafeValue(metadata, "NodeID");
		String cleansedNodeId = fComputeServiceUtil.cleanseNodeId(nodeId);
		OpenStackUtil openStackUtil = OpenStackUtil
				.getOpenStackUtil(metadata);
		try {

			boolean status = openStackUtil.destroyNode(cleansedNodeId);
			if (status) {
				result.put("TASK_RESULT", "success");
				result.put("nodeId", nodeId);
			}
		} catch (Exception ex) {
			fLogger.error("Error occurred while suspending node. Error Details - '" + ex + "'");
			throw ex;
		}
		return result;
	}

	/**
	 * Worked case: a flavor with vcpus 2, disk 20 and ram 2048 gives vcpu 2 (passed twice),
	 * storage 20 and memory 2048.0, with no unit conversion. One flavor with a missing or
	 * non-numeric value makes the whole listing fail.
	 */
	@Override
	public List<Hardware> listHardware(Map<String, Object> metadata) throws Exception {
		try {
			List<Hardware> hardwares = new ArrayList<Hardware>();
			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Listing Hardware Types from openstack");
			}

			//Create OpenStack util and start listing
			OpenStackUtil openStackUtil = OpenStackUtil
					.getOpenStackUtil(metadata);
			openStackUtil.init();

			List<Map> flavors = openStackUtil.listFlavors();

			for (Map flavor : flavors) {
				String flavorId = String.valueOf(flavor.get("id"));
				String flavorName = String.valueOf(flavor.get("name"));
				int vcpu = Integer.parseInt(String.valueOf(flavor.get("vcpus")));
				long storage = Long.parseLong(String.valueOf(flavor.get("disk")));
				double memory = Double.parseDouble(String.valueOf(flavor.get("ram")));

				//Create hardware info object and add to list
				hardwares.add(new Hardware(flavorId, flavorName, storage, vcpu, vcpu, memory, CLOUD_TYPE, "OpenStack Hardware"));
			}

			if (fLogger.isInfoEnabled()) {
				fLogger.info("Discovery Found '" + hardwares.size() + "' hardware types");
			}

			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Discovery Found Hardware types '" + hardwares + "'");
			}

			return hardwares;
		} catch (Exception e) {
			fLogger.error("Could not list hardware type from openstack. Error Details - '" + e);
			throw new CloudComputeException("Could not list hardware types from openstack. Error : " + e.getMessage());
		}
	}

	/**
	 * Every image gets the Location from the request, not a value read from the image; a missing
	 * id or name becomes the text "null".
	 */
	@Override
	public List<Image> listImages(Map<String, Object> metadata) throws Exception {
		String location = HeaderUtil.getSafeValue(metadata, "Location");
		List<Image> images = new ArrayList<Image>();

		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Listing images from location '" + location + "'");
		}

		try {
			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Listing Images from openstack");
			}

			//Create OpenStack util and start listing
			OpenStackUtil openStackUtil = OpenStackUtil
					.getOpenStackUtil(metadata);
			openStackUtil.init();
			List<Map> imageList = openStackUtil.listImages();

			for (Map imageMap : imageList) {
				Image image = new Image();
				image.setImageId(String.valueOf(imageMap.get("id")));
				image.setImageName(String.valueOf(imageMap.get("name")));
				image.setLocation(location);
				image.setCloudType(CLOUD_TYPE);
				images.add(image);
			}

			if (fLogger.isInfoEnabled()) {
				fLogger.info("Discovery Found '" + images.size() + "' images");
			}

			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Discovery Found images '" + images + "'");
			}

			return images;
		} catch (Exception e) {
			fLogger.error("Could not list images from openstack. Error Details - " + e);
			throw new CloudComputeException("Could not list images from openstack. Error : " + e.getMessage());
		}
	}
	
	/**
	 * Returns the same node object, changed in place. With skipCheck false and no external network
	 * it returns the node untouched. Otherwise it copies private IPs from the JSON and, unless
	 * both private and public sets are non-empty, tries to give the node one routable public
	 * address.
	 */
	private ServerResponse sanitizeAddresses(boolean skipCheck, String externalNetwork, OpenStackUtil openStackUtil, ServerResponse node, Map<String, Set<String>> nwInfoMap) throws Exception {
		//If we do not have an external network, just return
		if (StringUtils.isBlank(externalNetwork) && !skipCheck) {
			return node;
		}
		
		//If private ips are present, set them
		if (nwInfoMap.containsKey("PrivateIPs") && nwInfoMap.get("PrivateIPs").size() > 0) {
			node.setPrivateIPs(nwInfoMap.get("PrivateIPs"));
		}
		
		// With at least one address in each set there is nothing to route, so no floating IP is
		// looked up or assigned.
		if (nwInfoMap.containsKey("PrivateIPs") && nwInfoMap.get("PrivateIPs").size() >= 1 && 
				nwInfoMap.containsKey("PublicIPs") && nwInfoMap.get("PublicIPs").size() >= 1) {
			//Nothing to do
			return node;
		}
		
		String nodeId = node.getId();
		
		//Check if Public IP's been set
		if (nwInfoMap.containsKey("PublicIPs") && nwInfoMap.get("PublicIPs").size() > 0) {
			//Assign Floating IP from external network as the return IPList may not always be from external network
			String floatingIp = openStackUtil.assignFloatingIPIfPrivate(nodeId, externalNetwork);
			// Public addresses without private ones still get a floating IP from the external
			// network, because the listed public addresses are not known to come from that
			// network.
			node.addPublicIp(floatingIp);
		} else {
			// With neither set present the node is returned without a public address.
			if (nwInfoMap.containsKey("PrivateIPs") && nwInfoMap.get("PrivateIPs").size() > 0) {
				String floatingIp = "";
				// "First" means first in the set's iteration order; this address becomes the
				// fallback public address.
				String privateIp = Iterables.get(nwInfoMap.get("PrivateIPs"), 0);

				try {
					//Look for an address of type 'floating'
					Map<String, String> addressAndTypeInfo = openStackUtil.extractAddressAndTypeInfo(nodeId);

					// A floating address already attached wins; if several exist, the last one
					// seen in the map is kept.
					for (String address : addressAndTypeInfo.keySet()) {
						if (StringUtils.equalsIgnoreCase(addressAndTypeInfo.get(address), "floating")) {
							floatingIp = address;
						}
					}
					
					//If none can be found, check for hidden floating IP
					if (StringUtils.isBlank(floatingIp)) {
						floatingIp = openStackUtil.detectHidingFloatingIp(nodeId);
					}

					//If hidden floating IP cannot also be found, try to assign it
					if (StringUtils.isBlank(floatingIp)) {
						floatingIp = openStackUtil.assignFloatingIPIfPrivate(nodeId, externalNetwork);
					}
				} catch (Exception e) {
					fLogger.warn("Could not assign floating IP. Will consider private IP '" + privateIp + "' as routable. Error Details -" + e.getMessage());
				}
				
				if (StringUtils.isBlank(floatingIp)) {
					floatingIp = privateIp;
				}
				
				node.addPublicIp(floatingIp);
			}
		}

		return node;
	}
	
	/**
	 * Each server costs several further calls: its details, its flavor, its image's OS, its NIC
	 * and its volumes. Any single failure aborts the whole listing with a CloudComputeException.
	 */
	@Override
	public List<CloudCompute> listNodes(Map<String, Object> metadata)
			throws Exception {
		String location = HeaderUtil.getSafeValue(metadata, "Location");
		List<CloudCompute> nodes = new ArrayList<>();

		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Listing Nodes from location - '" + location + "'");
		}
		try {
			//Create OpenStack util first
			OpenStackUtil openStackUtil = OpenStackUtil
					.getOpenStackUtil(metadata);
			openStackUtil.init();
			List<Map> nodeList = openStackUtil.listNodes();

			//Iterate and get details of individual nodes
			for (Map nodeMap : nodeList) {
				String nodeId = String.valueOf(nodeMap.get("id"));
				String nodeName = String.valueOf(nodeMap.get("name"));
				String serverInfoResponse = openStackUtil.getVMDetails(nodeId);

				String imageId = JsonPath.read(serverInfoResponse, "$.server.image.id");
				String hardwareId = JsonPath.read(serverInfoResponse, "$.server.flavor.id");

				//Read hardware info to get RAM and CPUs
				Map<String, String> flavorInfo = openStackUtil.getFlavorInfoFromFlavorId(hardwareId);
				String ram = flavorInfo.get("Memory");
				String vcpus = flavorInfo.get("vCPU");
				String computeNodeStatus = "RUNNING";
				String serverStatus = JsonPath.read(serverInfoResponse, "$.server.status");

				// Status mapping matches createNode: ACTIVE becomes "RUNNING" and any other value
				// is passed through.
				if (!StringUtils.equalsIgnoreCase("ACTIVE", serverStatus)) {
					computeNodeStatus = serverStatus;
				}

				CloudCompute node = new CloudCompute(nodeId, nodeName,
						imageId, null,
						computeNodeStatus,
						String.valueOf("Location Scope"), null, location,
						null, hardwareId, ram, vcpus,
						String.valueOf(nodeMap.get("key_name")));
				node.setLocation(location);
				Map<String, String> osInfo = openStackUtil.getOSInfoFromImageId(imageId);
				node.setOsName(osInfo.get("Name"));
				node.setOsVersion(osInfo.get("Version"));
				node.setOsVendor(osInfo.get("Family"));
				node.setUserName(String.valueOf(nodeMap.get("user_id")));
				// Read from the list entry; when the attribute is absent the zone becomes the text
				// "null".
				node.setAvailabilityZone(String.valueOf(nodeMap.get("OS-EXT-AZ:availability_zone")));
				Map<String, Set<String>> networkInfo = openStackUtil.getNetworkInfoFromJSON(serverInfoResponse);
				// Either set can be null when the JSON lacks that kind of address; the interface
				// builder below copies only non-null sets.
				node.setPublicIps(networkInfo.get("PublicIPs"));
				node.setPrivateIps(networkInfo.get("PrivateIPs"));
				
				//Populate the network interface
				populateNetworkInterfaceObject(nodeId, node, openStackUtil);
				
				//Read cinder volumes and populate them as storage volumes
				List<Map> volumes = new ArrayList<>();
				List<Map> attachments = openStackUtil.getAttachedVolumesForServer(nodeId);
				// Each attachment is resolved to its volume. Attach time and device are taken only
				// from the volume attachment whose server_id equals this node, and the last match
				// wins.
				for(Map<String, String> attachment : attachments) {
					Map<String,Object> storageVolume = new HashMap<>();

					String volumeId = attachment.get("volumeId");
					Map volume = openStackUtil.getVolumeById(volumeId);
					storageVolume.put("VolumeId", volume.get("id"));
					storageVolume.put("State", volume.get("status"));
					storageVolume.put("MappingType", "cinder");
					
					List<Map> attachInfo = (List<Map>)volume.get("attachments");
					for (Map<String, String> attach : attachInfo) {
						String serverId = attach.get("server_id");
						if(StringUtils.equals(nodeId, serverId)) {
							storageVolume.put("AttachTime", attach.get("attached_at"));
							storageVolume.put("Device", attach.get("device"));
						}
					}

					volumes.add(storageVolume);
				}
			
				node.setVolumes(volumes);
				
				nodes.add(node);
			}

			if (fLogger.isInfoEnabled()) {
				fLogger.info("Discovery Found '" + nodes.size() + "' nodes");
			}

			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Discovery Found Nodes '" + nodes + "'");
			}
		} catch (Exception e) {
			fLogger.error("Could not list nodes from openstack. Error Details - " + e);
			throw new CloudComputeException("Could not list nodes from openstack. Error : " + e.getMessage());
		}
		return nodes;
	}

	/**
	 * The region name on each Location is the request's Location; only the zone name and zoneState
	 * come from the cloud, the latter converted with String.valueOf.
	 */
	@Override
	public List<Location> listAvailabilityZones(Map<String, Object> metadata)
			throws Exception {
		String location = HeaderUtil.getSafeValue(metadata, "Location");

		try {
			List<Location> zones = new ArrayList<>();

			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Listing availability zones in openstack from location '" + location + "'");
			}

			//Create OpenStack util for processing
			OpenStackUtil openStackUtil = OpenStackUtil
					.getOpenStackUtil(metadata);
			openStackUtil.init();
			List<Map> availabilityZones = openStackUtil.listAvailabilityZones();

			for (Map zone : availabilityZones) {
				String zoneName = String.valueOf(zone.get("zoneName"));
				String scope = String.valueOf(zone.get("zoneState"));
				zones.add(new Location(location, zoneName, scope));
			}

			if (fLogger.isInfoEnabled()) {
				fLogger.info("Discovery Found '" + zones.size() + "' Availability Zones");
			}

			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Discovery Found Availability Zones '" + zones + "'");
			}

			return zones;
		} catch (Exception e) {
			fLogger.error("Could not list availability zones from openstack. Error Details - '" + e + "'");
			throw new CloudComputeException("Could not list availability zones from openstack. Error : " + e.getMessage());
		}
	}

	/**
	 * Unlike the other listings, this one neither calls init nor catches errors, so util and
	 * Jackson exceptions reach the caller unwrapped.
	 */
	@Override
	public List<Firewall> listSecurityGroups(Map<String, Object> metadata)
			throws Exception {
		String locationName = HeaderUtil.getSafeValue(metadata, "Location");
		String projectName = HeaderUtil.getSafeValue(metadata, "Project");
		List<Firewall> firewalls = new ArrayList<Firewall>();
		OpenStackUtil openStackUtil = OpenStackUtil
				.getOpenStackUtil(metadata);

		if (fLogger.isDebugEnabled()) {
			fLogger.debug("listing security groups in region '" + locationName + "'");
		}

		String response = openStackUtil.listComputeSecurityGroups();

		//Use Jackson to map it onto object
		ObjectMapper mapper = new ObjectMapper();
		// Unknown JSON properties are ignored so that extra fields in the response do not break
		// mapping into SecGroupContainer.
		mapper.configure(DeserializationFeature.UNWRAP_ROOT_VALUE, false);
		mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		SecGroupContainer container = mapper.readValue(response,
				SecGroupContainer.class);

		if (container != null && container.getFirewalls().size() > 0) {
			firewalls = container.getFirewalls();
			for (Firewall firewall : firewalls) {
				//Append the project name to the firewall name
				String firewallName = firewall.getFirewallName() + " [" + projectName + "]";
				firewall.setFirewallName(firewallName);
			}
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
	 * Does nothing and returns normally, whereas the unsupported operations in this class throw
	 * RuntimeException.
	 */
	@Override
	public void associateIPToNode(Map<String, Object> metadata) throws Exception {
	}

	@Override
	public Map<String, List<Snapshot>> listSnapshots(Map<String, Object> metadata)
			throws Exception {
		throw new RuntimeException("Not supported");
	}

	@Override
	public List<Address> listIPAddresses(Map<String, Object> metadata)
			throws Exception {

		String location = HeaderUtil.getSafeValue(metadata, "Location");
		try {
			List<Address> floatingIPs = new ArrayList<Address>();

			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Listing floating Ips in openstack from location '" + location + "'");
			}

			//Create OpenStack util for processing
			OpenStackUtil openStackUtil = OpenStackUtil
					.getOpenStackUtil(metadata);
			openStackUtil.init();
			List<Map> floatingIPsList = openStackUtil.listFloatingIPs();

			// Unset fields such as an unassociated fixed IP or port become the text "null" through
			// String.valueOf.
			for (Map floatingIP : floatingIPsList) {
				Address address = new Address();
				address.setUuid(String.valueOf(floatingIP.get("id")));
				address.setPublicIp(String.valueOf(floatingIP.get("floating_ip_address")));
				address.setPrivateIpAddress(String.valueOf(floatingIP.get("fixed_ip_address")));
				address.setNetworkId(String.valueOf(floatingIP.get("floating_network_id")));
				address.setNetworkInterfaceId(String.valueOf(floatingIP.get("port_id")));
				address.setState(String.valueOf(floatingIP.get("status")));
				floatingIPs.add(address);
			}

			if (fLogger.isInfoEnabled()) {
				fLogger.info("Discovery Found Floating" + floatingIPs.size() + "' IPaddress Count");
			}

			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Discovery Found Floating IPaddresses '" + floatingIPs + "'");
			}

			return floatingIPs;
		} catch (Exception e) {
			fLogger.error("Could not list floating ips from openstack. Error Details - '" + e + "'");
			throw new CloudComputeException("Could not list floating ips from openstack. Error : " + e.getMessage());
		}
	}

	@Override
	public List<Folder> listFolders(Map<String, Object> metadata) throws Exception {
		throw new RuntimeException("Not supported");
	}

	@Override
	public List<CustomizationSpec> listCustomizationSpecs(
			Map<String, Object> metadata) throws Exception {
		throw new RuntimeException("Not supported");
	}

	/**
	 * Each list entry wraps its data under "keypair". Failures are rethrown with the exception's
	 * full string form rather than only its message.
	 */
	@Override
	public Set<?> listKeyPairs(Map<String, Object> metadata) throws Exception {
		String location = HeaderUtil.getSafeValue(metadata, "Location");

		try {
			Set<KeyPair> keyPairs = new HashSet<KeyPair>();

			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Listing keypairs in openstack from location '" + location + "'");
			}

			//Create OpenStack util for processing
			OpenStackUtil openStackUtil = OpenStackUtil
					.getOpenStackUtil(metadata);
			openStackUtil.init();
			List<Map> keypairsList = openStackUtil.listKeyPairs();

			for (Map keyPairMap : keypairsList) {
				Map<String,Object> innerKeyPair = (Map<String, Object>) keyPairMap.get("keypair");

				KeyPair keyPair = new KeyPair();
				keyPair.setKeyName(String.valueOf(innerKeyPair.get("name")));
				keyPair.setKeyPairType(String.valueOf(innerKeyPair.get("type")));
				keyPair.setPublicKey(String.valueOf(innerKeyPair.get("public_key")));
				keyPair.setSignature(String.valueOf(innerKeyPair.get("fingerprint")));
				keyPairs.add(keyPair);
			}

			if (fLogger.isInfoEnabled()) {
				fLogger.info("Discovery Found '" + keyPairs.size() + "' KeyPairs");
			}

			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Discovery Found KeyPairs '" + keyPairs + "'");
			}

			return keyPairs;
		} catch (Exception e) {
			fLogger.error("Could not list KeyPairs from openstack. Error Details - ", e);
			throw new CloudComputeException("Could not list KeyPairs from openstack. Error : " + e);
		}
	}

	@Override
	public List<Location> listDatacenters(Map<String, Object> metadata)
			throws Exception {

		try {
			String endpoint = HeaderUtil.getSafeValue(metadata, "Endpoint");
			List<Location> locations = new ArrayList<Location>();

			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Listing datacenters from openstack");
			}

			//Create OpenStack util for processing
			OpenStackUtil openStackUtil = OpenStackUtil
					.getOpenStackUtil(metadata);
			openStackUtil.init();
			List<Map> locationList = openStackUtil.listRegions();
			// Each region becomes a Location whose id and name are both the region id, paired with
			// the Endpoint from the request.
			for (Map zone : locationList) {
				Location location = new Location();
				location.setLocationId(String.valueOf(zone.get("id")));
				location.setLocationName(String.valueOf(zone.get("id")));
				location.setEndpoint(endpoint);
				locations.add(location);
			}

			if (fLogger.isInfoEnabled()) {
				fLogger.info("Discovery Found '" + locations.size() + "' locations.");
			}

			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Discovery Found Locations '" + locations + "'");
			}

			return locations;
		} catch (Exception e) {
			fLogger.error("Could not list datacenters from openstack. Error Details - '" + e);
			throw new CloudComputeException("Could not list datacenters from openstack. Error : " + e.getMessage());
		}
	}

	@Override
	public Set<?> listClusterDatastores(Map<String, Object> metadata)
			throws Exception {
		throw new RuntimeException("Not supported");
	}

	/**
	 * Creates a security group from a JSON profile unless one with the derived name already
	 * exists, and returns the group it created. An existing group is left untouched, rules included,
	 * and gives null, as does a call without a profile.
	 */
	@Override
	public Firewall createSecurityGroup(Map<String, Object> metadata)
			throws Exception {

		String securityGroupProfile = HeaderUtil.getSafeValue(metadata, "SecurityGroupProfile");
		String leadingPrefix = HeaderUtil.getSafeValue(metadata, "NamePrefix");
		String securityGroupName = HeaderUtil.getSafeValue(metadata, "Group");

		if (StringUtils.isNotBlank(securityGroupProfile)) {
			try {
				org.codehaus.jackson.map.ObjectMapper mapper = new org.codehaus.jackson.map.ObjectMapper();
				Map firewallProfileMap = mapper.readValue(securityGroupProfile, Map.class);
				// The profile must hold a FirewallRulesTemplate list whose first element has a
				// RuleID list; a missing level throws and is reported as "Could not find a
				// firewall profile".
				List<Map<String, Object>> mappedRules = (List<Map<String, Object>>) (((List<Map>) firewallProfileMap.get("FirewallRulesTemplate")).get(0)).get("RuleID");
				String groupName = (String) firewallProfileMap.get("Name");
				String description = (String) firewallProfileMap.get("Description");
				if (StringUtils.isBlank(description)) {
					description = groupName;
				}
				
				// An explicit Group name is used as given. Otherwise the prefix is joined to the
				// profile name and lowercased: "Prod-" and "Web" give "prod-web".
				String customGroupName = securityGroupName;
				if (StringUtils.isBlank(customGroupName)) {
					customGroupName = StringUtils.lowerCase(leadingPrefix + groupName);
				}
		
				//Limit the security group name to 63 characters
				if (StringUtils.length(customGroupName) > 63) {
					customGroupName = StringUtils.abbreviate(customGroupName, 63);
					if(StringUtils.endsWith(customGroupName, "...")) {
						Random randomizer = new Random();
						DecimalFormat decimalFormat = new DecimalFormat("000");
						customGroupName = StringUtils.replace(customGroupName, "...", decimalFormat.format(randomizer.nextInt(999) + 1));
					}
					
					customGroupName = customGroupName.replaceAll("[^a-zA-Z0-9-_]", "-");
				}

				if (fLogger.isDebugEnabled()) {
					fLogger.debug("Checking existence of security group '" + customGroupName + "'");
				}

				boolean createSecurityGroup = false;

				OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metadata);
				openStackUtil.init();
				// A blank lookup result means no group with this name exists, so the group is
				// created; otherwise nothing is changed and null is returned.
				if (StringUtils.isBlank(openStackUtil.readSecurityGroup(customGroupName))) {
					createSecurityGroup = true;
				}
		
				if (createSecurityGroup) {
					if (fLogger.isInfoEnabled()) {
						fLogger.info("Creating security group '" + customGroupName + "' using profile '{}'" + securityGroupProfile + "'");
					}

					Firewall firewall = openStackUtil.createSecurityGroup(customGroupName, description);
	
					//Add all ingress rules
					if (!mappedRules.isEmpty()) {
						for (Map<String, Object> mappedRule : mappedRules) {
							// Only rules whose IsOutbound equals the Integer 0 become ingress
							// rules. A missing IsOutbound throws after the group already exists.
							if (mappedRule.get("IsOutbound").equals(0)) {
								String protocol = String.valueOf(mappedRule.get("IPProtocol"));
								// A port left null when the rule has no from_port or to_port is
								// passed on as null.
								Integer minPort = null;
								Integer maxPort = null;
								if (mappedRule.get("from_port") != null) {
									minPort = Integer.parseInt(String.valueOf(mappedRule.get("from_port")));
								}
	
								if (mappedRule.get("to_port") != null) {
									maxPort = Integer.parseInt(String.valueOf(mappedRule.get("to_port")));
								}
	
								openStackUtil.createSecurityGroupRule("ingress", firewall.getFirewallId(), minPort, maxPort, protocol, (String) mappedRule.get("cidr_range"));
							}
						}
					}
					return firewall;
				}
	
			} catch (Exception e) {
				// Every failure, including a rule failing after the group was created, is reported
				// with the same message, and the cause is not attached.
				fLogger.error("Error while creating Security Group '" + e + "'");
				throw new CloudComputeException("Could not find a firewall profile");
			}
		}
		return null;
	}

	/**
	 * A blank GroupId returns null without calling the cloud. Otherwise it deletes by id and
	 * returns a Firewall holding only that id; any failure becomes a CloudComputeException without
	 * its cause.
	 */
	@Override
	public Firewall deleteSecurityGroup(Map<String, Object> metadata)
			throws Exception {
		String firewallId = HeaderUtil.getSafeValue(metadata, "GroupId");
		Firewall firewall = new Firewall();

		try {
			if (StringUtils.isNotBlank(firewallId)) {
				if (fLogger.isInfoEnabled()) {
					fLogger.info("Deleting the security group '" + firewallId + "'");
				}

				OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metadata);
				openStackUtil.init();
				openStackUtil.deleteSecurityGroup(firewallId);
				firewall.setFirewallId(firewallId);
			} else {
				if (fLogger.isInfoEnabled()) {
					fLogger.info("Region and Security Group must be specified");
				}

				return null;
			}
		} catch (Exception e) {
			throw new CloudComputeException("Could not delete the security group");
		}
		return firewall;
	}


	/**
	 * Snapshots each attached volume under the snapshot name first, then creates an image of the
	 * server with the same name. Nothing is caught, so a failed volume snapshot stops before the
	 * image step.
	 */
	@Override
	public void createSnapshot(Map<String, Object> metadata) throws Exception {
		String nodeId = HeaderUtil.getSafeValue(metadata, "NodeID");
		String snapshotName = HeaderUtil.getSafeValue(metadata, "SnapshotName");
		nodeId = fComputeServiceUtil.cleanseNodeId(nodeId);

		if (fLogger.isDebugEnabled()) {
			fLogger.debug("creating snapshot for vm '" + nodeId
					+ "' with snapshot name '" + snapshotName + "'");
		}

		//Cinder volumes and Nova ones should be handled
		OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metadata);
		openStackUtil.init();
		List<String> attachedVolumes = openStackUtil.getAttachedVolumes(nodeId);

		//Add Cinder based volumes to image
		for(String attachedVolume : attachedVolumes) {
			openStackUtil.createSnapshotVolume(snapshotName, attachedVolume, "true");
		}

		//Add Nova based volumes to image
		openStackUtil.createImage(snapshotName, nodeId);
	}

	@Override
	public void associateVolumeToNode(Map<String, Object> metadata)
			throws Exception {
		throw new RuntimeException("Not supported");
	}

	@Override
	public void associateNodeToNetwork(Map<String, Object> metadata)
			throws Exception {
		throw new RuntimeException("Not supported");
	}

	@Override
	public void blockUntilReady(Map<String, Object> metadata) throws Exception {
		throw new RuntimeException("Not supported");
	}

	/**
	 * A blank RebootType or "soft" gives a soft reboot, and any other value, such as "hard", gives
	 * a hard one. The returned DTO is always empty.
	 */
	@Override
	public CloudCompute reboot(Map<String, Object> metadata) throws Exception {
		CloudCompute computeDTO = new CloudCompute();
		boolean isSoftReboot = false;
		String nodeId = HeaderUtil.getSafeValue(metadata, "NodeID");
		String rebootType = HeaderUtil.getSafeValue(metadata, "RebootType");
		if (StringUtils.isBlank(rebootType) || StringUtils.equalsIgnoreCase(rebootType, "soft")) {
			isSoftReboot = true;
		}
		nodeId = fComputeServiceUtil.cleanseNodeId(nodeId);
		OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metadata);
		try {
			openStackUtil.rebootServer(nodeId, isSoftReboot);
		} catch (Exception ex) {
			fLogger.error("Error occured while reboot node '" + nodeId + "'. Error Details - " + ex);
			throw ex;
		}
		return computeDTO;
	}

	/**
	 * Behaves like reboot; only the log message on failure differs.
	 */
	@Override
	public CloudCompute restartNode(Map<String, Object> metadata) throws Exception {
		CloudCompute computeDTO = new CloudCompute();
		String nodeId = HeaderUtil.getSafeValue(metadata, "NodeID");
		String rebootType = HeaderUtil.getSafeValue(metadata, "RebootType");
		boolean isSoftReboot = false;
		if (StringUtils.isBlank(rebootType) || StringUtils.equalsIgnoreCase(rebootType,"soft")) {
			isSoftReboot = true;
		}
		nodeId = fComputeServiceUtil.cleanseNodeId(nodeId);
		OpenStackUtil openStackUtil = OpenStackUtil.getOpenStackUtil(metadata);
		try {
			openStackUtil.rebootServer(nodeId, isSoftReboot);
		} catch (Exception ex) {
			fLogger.error("Error occured while restart node '" + nodeId + "'. Error Details - " + ex);
			throw ex;
		}
		return computeDTO;
	}

	/**
	 * Method to populate the network interface object.
	 * 
	 * @param node - Compute Node.
	 * @param computeNode Compute Node dto.
	 * @param openStackUtil Utility class.
	 */
	private void populateNetworkInterfaceObject(ServerResponse node, CloudCompute computeNode, 
			OpenStackUtil openStackUtil) {
		// Builds exactly one NetworkInterface, taking IPs from the ServerResponse after
		// sanitizeAddresses and network, subnet and port ids from the cloud. The node's interface
		// list is replaced, not extended.
		Map<String, String> nicInfo = openStackUtil.getNetworkInterfaceInfoFromNodeId(node.getId());
		
		List<NetworkInterface> networkInterfaces = new ArrayList<>();
		List<String> privateIPs = new ArrayList<>();
		List<String> publicIPs = new ArrayList<>();
		
		// Null address sets are skipped, so the interface gets empty lists rather than nulls.
		if (node.getPrivateIPs() != null) {
			node.getPrivateIPs().forEach(privateIPs::add);
		}
		
		if (node.getPublicIPs() != null) {
			node.getPublicIPs().forEach(publicIPs::add);
		}
		
		NetworkInterface networkInterface = new NetworkInterface();
		networkInterface.setNetworkId(nicInfo.get("NetworkId"));
		networkInterface.setSubnetId(nicInfo.get("SubnetId"));
		networkInterface.setPrivateIPAddresses(privateIPs);
		networkInterface.setPublicIPAddresses(publicIPs);
		networkInterface.setNetworkInterfaceId(nicInfo.get("PortId"));
		networkInterfaces.add(networkInterface);
		computeNode.setNetworkInterfaces(networkInterfaces);
	}
	
	/**
	 * Method to populate the network interface object. 
	 * 
	 * @param nodeId Id of the Node.
	 * @param computeNode Compute Node dto object.
	 * @param openStackUtil Utility class for interaction.
	 *
	 * @throws Exception 
	 */
	private void populateNetworkInterfaceObject(String nodeId, CloudCompute computeNode,
			OpenStackUtil openStackUtil) throws Exception {

		// Network, subnet and port ids come from the cloud, while the IPs are copied from the
		// CloudCompute, so its IP setters must run first.
		Map<String, String> nicInfo = openStackUtil.getNetworkInterfaceInfoFromNodeId(nodeId);

		List<NetworkInterface> networkInterfaces = new ArrayList<>();
		List<String> privateIPs = new ArrayList<>();
		List<String> publicIPs = new ArrayList<>();

		if (computeNode.getPrivateIps() != null) {
			computeNode.getPrivateIps().forEach(privateIPs::add);
		}

		if (computeNode.getPublicIps() != null) {
			computeNode.getPublicIps().forEach(publicIPs::add);
		}

		NetworkInterface networkInterface = new NetworkInterface();
		networkInterface.setNetworkId(nicInfo.get("NetworkId"));
		networkInterface.setSubnetId(nicInfo.get("SubnetId"));
		networkInterface.setPrivateIPAddresses(privateIPs);
		networkInterface.setPublicIPAddresses(publicIPs);
		networkInterface.setNetworkInterfaceId(nicInfo.get("PortId"));
		networkInterfaces.add(networkInterface);
		computeNode.setNetworkInterfaces(networkInterfaces);
	}

	/**
	 * Returns null without calling the cloud; resizing for OpenStack happens only inside
	 * createNode.
	 */
	@Override
	public CloudCompute resizeNode(String nodeId, Map<String, String> resizeInfo) throws Exception {
		return null;
	}

	/**
	 * Returns null rather than an empty list, so callers must handle null.
	 */
	@Override
	public List<LaunchConfiguration> listLaunchConfiguration(Map<String, Object> metadata) throws Exception {
		return null;
	}

}
