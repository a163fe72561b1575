/*
 * Translates Camel exchanges into vSphere compute operations. Each public method builds a new
 * vSphereComputeProvider from the exchange's credential headers through getComputeProvider, passes
 * the inbound header map to the matching provider call, and stores the result as the out message
 * body. createNode does the most work. It parses the profile headers into maps and merges their
 * non-blank values into one provider-data map. After the node is created, it resizes the node when
 * its CPU or RAM differs from the compute profile, then fills the returned CloudCompute with key,
 * user, image and tag details.
 */
package com.draritra.cmp.connector.cloud.compute.customizer.impl;

import com.google.common.base.Splitter;
import com.draritra.cmp.connector.cloud.compute.customizer.ComputeCustomizer;
import com.draritra.cmp.connector.cloud.compute.provider.impl.vSphereComputeProvider;
import com.draritra.cmp.connector.dto.Address;
import com.draritra.cmp.connector.dto.CloudCompute;
import com.draritra.cmp.connector.dto.CustomizationSpec;
import com.draritra.cmp.connector.dto.Firewall;
import com.draritra.cmp.connector.dto.Folder;
import com.draritra.cmp.connector.dto.Hardware;
import com.draritra.cmp.connector.dto.Image;
import com.draritra.cmp.connector.dto.Location;
import com.draritra.cmp.connector.dto.Snapshot;
import com.draritra.cmp.connector.dto.Tag;
import com.draritra.cmp.connector.util.HeaderUtil;
import com.draritra.cmp.connector.util.MiscUtil;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.vmware.vim25.NoPermission;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.apache.camel.Exchange;
import org.apache.commons.lang.StringUtils;

/**
 * Has no instance fields, so everything a call uses comes from the exchange passed to it.
 */
public class vSphereComputeCustomizer implements ComputeCustomizer {

	/**
	 * Debug and info messages are wrapped in isDebugEnabled or isInfoEnabled checks, so their
	 * strings are only built when the level is on.
	 */
	private static final Logger fLogger = LoggerFactory.getLogger(vSphereComputeCustomizer.class);

	/**
	 * Reads every input before the try block and assembles the provider-data map. It creates the
	 * node, then resizes it if needed, and decorates the result. Any failure inside the try block
	 * is logged with the node name and rethrown.
	 */
	@Override
	public void createNode(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		// ComputeProfile is looked up directly in the raw header map with getSafeValue, while the
		// other headers go through getHeaderValue on the exchange.
		Map<String, Object> metadata = exchange.getIn().getHeaders();
		//headers
		String computeProfile = HeaderUtil.getSafeValue(metadata, "ComputeProfile");
		String osProfile = HeaderUtil.getHeaderValue(exchange, "OsProfile");
		String keyInfo = HeaderUtil.getHeaderValue(exchange, "KeyInfo");
		String networkProfile = HeaderUtil.getHeaderValue(exchange, "NetworkProfile");
		String additionalParameters = HeaderUtil.getHeaderValue(exchange, "AdditionalParameters");
		String customTags = HeaderUtil.getHeaderValue(exchange, "CustomTags");
		// Each profile header is parsed into its own map. Individual fields are later pulled from
		// these maps with getSafeValue by fixed key names.
		Map<String, Object> mappedHardware = MiscUtil.parseMapObject(computeProfile, "Compute Profile");
		Map<String, Object> mappedOS = MiscUtil.parseMapObject(osProfile, "OS Profile");
		Map<String, Object> mappedKeyInfo = MiscUtil.parseMapObject(keyInfo, "Key Info");
		Map<String, Object> mappedNetworkProfile = MiscUtil.parseMapObject(networkProfile, "Network Profile");
		Map<String, Object> mappedAdditionalParams = MiscUtil.parseMapObject(additionalParameters, "Additional Parameters");
		Map<String, Object> mappedCustomTags = MiscUtil.parseMapObject(customTags, "Custom Tags");	
		//hardware
		String memory = HeaderUtil.getSafeValue(mappedHardware, "Memory");
		String cpuCount = HeaderUtil.getSafeValue(mappedHardware, "CPU");
		String diskSize = HeaderUtil.getSafeValue(mappedHardware, "LocalStorage");
		String hardwareId = HeaderUtil.getSafeValue(mappedHardware, "HardwareId");
		//os
		String imageId = HeaderUtil.getSafeValue(mappedOS, "name");
		String imageMorId = HeaderUtil.getSafeValue(mappedOS, "ImageId");
		String guestOS = HeaderUtil.getSafeValue(mappedOS, "GuestOS");
		String infuseKeys = HeaderUtil.getSafeValue(mappedOS, "infuse_key");
		String updateHostName = HeaderUtil.getSafeValue(mappedOS, "update_host_name");
		//keyinfo
		String keyName = HeaderUtil.getSafeValue(mappedKeyInfo, "KeyName");
		String publicKey = HeaderUtil.getSafeValue(mappedKeyInfo, "PublicKey");
		String mgmtPubKey = HeaderUtil.getSafeValue(mappedKeyInfo, "MgmtPublicKey");
		String remoteUser = HeaderUtil.getSafeValue(mappedKeyInfo, "ImageUser");
		String password = HeaderUtil.getSafeValue(mappedKeyInfo, "ImagePassword");
		//others
		String instanceName = HeaderUtil.getHeaderValue(exchange, "NodeName");
		String postInitScript = HeaderUtil.getHeaderValue(exchange, "PostInitScript");
		// The generic cast is unchecked, so nothing is verified here. The map is forwarded only
		// when it is non-null and non-empty.
		Map<String, String> proxyInfo = (Map<String, String>)metadata.get("mid.capi.proxyInfo");
		//Build the compute node object
		if(fLogger.isDebugEnabled()) {
			fLogger.debug("Starting createNode");
		}
		try {
			Map<String,Object> metadataTemplate = new HashMap<>();
			Map<String,String> tagsMap = new HashMap<>();
			// Tag values are turned into strings with toString. A null value would throw a
			// NullPointerException, which the catch below logs and rethrows.
			mappedCustomTags.keySet().stream().forEach(tagKey -> {
				String s = tagsMap.put(tagKey, mappedCustomTags.get(tagKey).toString());
			});
			// tags and templateId are always put, even when the image name is missing and
			// templateId is null.
			metadataTemplate.put("tags", tagsMap);
			metadataTemplate.put("templateId", imageId);
			
			String vmFolderName = HeaderUtil.getHeaderValue(exchange, "VMFolder");
			String ipConfig = HeaderUtil.getHeaderValue(exchange, "IPInfo");
			String clusterDS = HeaderUtil.getSafeValue(mappedAdditionalParams, "ClusterDatastore");
			String datastoreName = HeaderUtil.getSafeValue(mappedAdditionalParams, "Datastore");
			String customizationSpecName = HeaderUtil.getSafeValue(mappedAdditionalParams, "CustomSpecName");
			String hostName = HeaderUtil.getSafeValue(mappedAdditionalParams, "HostName");
			String clusterName = HeaderUtil.getSafeValue(mappedAdditionalParams, "ClusterName");
			String resourcePoolId = HeaderUtil.getSafeValue(mappedAdditionalParams, "ResourcePoolName");
			String subnetId = HeaderUtil.getSafeValue(mappedNetworkProfile, "SubnetId");
			String networkName = HeaderUtil.getSafeValue(mappedNetworkProfile, "Network");
			
			// The optional settings below are added only when non-blank, so the provider sees an
			// absent key instead of an empty one.
			if(StringUtils.isNotBlank(remoteUser)) {
				metadataTemplate.put("User", remoteUser);
			}
			if(StringUtils.isNotBlank(password)) {
				metadataTemplate.put("Password", password);
			}
			if(StringUtils.isNotBlank(hostName)) {
				metadataTemplate.put("HostName", hostName);
			}
			if(StringUtils.isNotBlank(clusterName)) {
				metadataTemplate.put("ClusterName", clusterName);
			}
			if(StringUtils.isNotBlank(datastoreName)) {
				metadataTemplate.put("Datastore", datastoreName);
			}
			if(StringUtils.isNotBlank(networkName)) {
				metadataTemplate.put("Network", networkName);
			}
			if(StringUtils.isNotBlank(resourcePoolId)) {
				metadataTemplate.put("ResourcePoolId", resourcePoolId);
			}
			if(StringUtils.isNotBlank(ipConfig)) {
				// This split drops empty entries, so every other ';'-separated chunk must be a
				// key=value pair. Guava's MapSplitter throws IllegalArgumentException on a
				// non-empty chunk without '=' or on a repeated key. That exception is
				// handled by the catch below.
				Map<String, String> attributes = Splitter.on(';').omitEmptyStrings().trimResults().withKeyValueSeparator("=")
						.split(ipConfig);
				// IPConfig is kept only if all three addressing fields are present. For example,
				// "IPAddress=a;Netmask=b;Gateway=c" qualifies, while "IPAssignMode=x" alone adds
				// only IPAssignMode.
				if (StringUtils.isNotBlank(attributes.get("IPAddress")) 
					&& StringUtils.isNotBlank(attributes.get("Netmask")) 
					&& StringUtils.isNotBlank(attributes.get("Gateway"))) {
					metadataTemplate.put("IPConfig", ipConfig);
				}
				// IPAssignMode is taken from the same split on its own, whether or not the address
				// fields are present.
				if (StringUtils.isNotBlank(attributes.get("IPAssignMode"))) {
					metadataTemplate.put("IPAssignMode", attributes.get("IPAssignMode"));
				}
			}	
			if(StringUtils.isNotBlank(clusterDS)) {
				metadataTemplate.put("ClusterDatastore", clusterDS);
			}
			if(StringUtils.isNotBlank(customizationSpecName)) {
				metadataTemplate.put("CustomizationSpecName", customizationSpecName);
			}
			
			if (StringUtils.isNotBlank(postInitScript)) {
				if (fLogger.isDebugEnabled()) {
					fLogger.debug("Post init script to be run on VM is '" + postInitScript + "'");
				}
				metadataTemplate.put("PostInitScript", postInitScript);
			}
			if (StringUtils.isNotBlank(updateHostName)) {
				metadataTemplate.put("update_host_name", updateHostName);
			}
			if (StringUtils.isNotBlank(infuseKeys)) {
				metadataTemplate.put("infuse_key", infuseKeys);
			}
			if (StringUtils.isNotBlank(subnetId)) {
				metadataTemplate.put("SubnetId", subnetId);
			}
			if (StringUtils.isNotBlank(vmFolderName)) {
				metadataTemplate.put("VMFolder", vmFolderName);
			}
			// These three keys are put unconditionally, so a missing key-info or OS field reaches
			// the provider as a null value.
			metadataTemplate.put("PublicKey", publicKey);
			metadataTemplate.put("MgmtPublicKey", mgmtPubKey);
			metadataTemplate.put("OSFamily", guestOS);
			
			if(fLogger.isInfoEnabled()) {
				fLogger.info("Creating VM with Instance Name - '" + instanceName + "'");
			}
			
			// This map is what the provider receives. It is built from metadataTemplate plus the
			// IP, MAC, node-name and proxy entries added below.
			Map<String, Object> providerData = new HashMap<>();

			// Copy everything except IPConfig; the raw IP info is passed on separately below
			metadataTemplate.keySet().stream().filter(key -> !StringUtils.equalsIgnoreCase(key, "IPConfig"))
					.forEach(key -> providerData.put(key, metadataTemplate.get(key)));
			String dnsSuffix = null;
			// The provider receives the raw ipConfig string whenever it is non-blank, whether or
			// not the three-field check above matched.
			if (StringUtils.isNotBlank(ipConfig)) {
				// Like the earlier split, this one drops empty chunks before pairing keys and
				// values.
				Map<String, String> ipConfigMap = Splitter.on(";").omitEmptyStrings().trimResults().withKeyValueSeparator("=").split(ipConfig);
				// MacAddress is forwarded only through this second parse. metadataTemplate never
				// holds it.
				if (StringUtils.isNotBlank(ipConfigMap.get("MacAddress"))) {
					providerData.put("MacAddress", ipConfigMap.get("MacAddress"));
				}
				providerData.put("IPConfig", ipConfig);
			}
			
			// NodeName is always put, so a missing NodeName header reaches the provider as null.
			providerData.put("NodeName", instanceName);
			if (proxyInfo != null && !proxyInfo.isEmpty()) {
				providerData.put("proxyInfo", proxyInfo);
			}

			// The provider is constructed only after all header parsing and map building, so
			// malformed profile or IP input fails before any provider call.
			vSphereComputeProvider vSphereComputeProvider = getComputeProvider(exchange);

			CloudCompute computeNode = vSphereComputeProvider.createNode(providerData);
			// A zero means the value was blank or failed to parse. A zero disables that dimension
			// in the resize check below.
			int profileCpu = 0, profileMem = 0, profileDisk = 0;
			if (StringUtils.isNotBlank(cpuCount)) {
				try {
					profileCpu = Integer.parseInt(cpuCount);
				} catch (NumberFormatException nfe) {
					fLogger.warn("Invalid CPU specified - " + cpuCount);
				}
			}
			if (StringUtils.isNotBlank(memory)) {
				try {
					// Memory is parsed as a double and truncated, so "2048.0" gives 2048 and
					// "1536.7" gives 1536.
					profileMem = (Double.valueOf(memory)).intValue();
				} catch (NumberFormatException nfe) {
					fLogger.warn("Invalid memory size specified - " + memory);
				}
			}
			if (StringUtils.isNotBlank(diskSize)) {
				try {
					// Disk size must be an integer string. For example, "20.5" only logs a warning
					// and leaves profileDisk at 0.
					profileDisk = Integer.valueOf(diskSize);
				} catch (NumberFormatException nfe) {
					fLogger.warn("Invalid disk size specified - " + diskSize);
				}
			}
			// A resize happens only when CPU or RAM differs from the created node; a disk
			// difference alone never triggers one. The node's values go through parseInt, so a
			// non-numeric value throws NumberFormatException into the catch. Example: profile CPU
			// 4 on a 2-CPU node resizes with CPU "4".
			if ((profileCpu != 0 && Integer.parseInt(computeNode.getProcessors()) != profileCpu) || (profileMem != 0 && Integer.parseInt(computeNode.getRam()) != profileMem)) {
				Map<String, String> resizeInfo = new HashMap<>();
				// Each entry is included only when its parsed value is positive. The disk size
				// therefore rides along only when CPU or RAM already triggered the resize.
				if (profileCpu > 0) {
					resizeInfo.put("CPU", cpuCount);
				}
				if (profileMem > 0) {
					// RAM is sent as the truncated integer: a profile of "2048.0" sends "2048".
					resizeInfo.put("RAM", String.valueOf(profileMem));
				}
				if (profileDisk > 0) {
					resizeInfo.put("DiskSize", String.valueOf(profileDisk));
				}
				vSphereComputeProvider.resizeNode(computeNode.getNodeId(), resizeInfo);
				// The node is not re-read after the resize. Its fields are overwritten with the
				// raw profile strings, so "2048.0" is stored as the RAM value.
				computeNode.setRam(memory);
				computeNode.setProcessors(cpuCount);
			}
			// These fields come from the request headers rather than the provider, so they reflect
			// what was asked for.
			computeNode.setSshKeyName(keyName);
			computeNode.setUserName(remoteUser);
			computeNode.setUserId(remoteUser);
			computeNode.setPassword(password);
			computeNode.setImageId(imageMorId);
			computeNode.setNodeGroup(vmFolderName);
			computeNode.setOsVendor(guestOS);
			computeNode.setHardwareId(hardwareId);
			if (StringUtils.isNotBlank(dnsSuffix)) {
				computeNode.setDnsSuffix(dnsSuffix);
			}
			List<Tag> createdTags = new ArrayList<>();
			// The returned tags are rebuilt from the same custom-tag map used for the provider's
			// tags entry, with the same toString conversion.
			mappedCustomTags.keySet().forEach(tagKey -> createdTags.add(new Tag(tagKey, mappedCustomTags.get(tagKey).toString())));
			computeNode.setTags(createdTags);
			// The enriched CloudCompute is the route's result.
			exchange.getOut().setBody(computeNode);
		}
		catch(Exception e) {
			// The log line uses the exception's toString, not its stack trace.
			fLogger.warn("Error creating node with name : '" + instanceName + "'. Error Details - " + e);
			// A vSphere NoPermission fault is wrapped in a RuntimeException with a user-facing
			// message, and the fault is kept as the cause. Every other exception is rethrown
			// unchanged.
			if((Object) e instanceof NoPermission) {
				throw new RuntimeException("Could not complete operation because of invalid permissions. Pls check that you have permissions to provision a VM in the folders that are available", e);
			}
			else {
				throw e;
			}
		}
	}

	/**
	 * Passes the full header map to the provider, which picks out the node to start. The returned
	 * CloudCompute becomes the body.
	 */
	@Override
	public void startNode(Exchange exchange, ExecutorService executorService) throws Exception {
		vSphereComputeProvider computeImpl = getComputeProvider(exchange);
		CloudCompute cloudComputeDTO = computeImpl.startNode(exchange.getIn().getHeaders());
		exchange.getOut().setBody(cloudComputeDTO);
	}

	/**
	 * The provider returns a map rather than a node, and that map is used as the body unchanged.
	 */
	@Override
	public void stopNode(Exchange exchange, ExecutorService executorService) throws Exception {
		Map<String, Object> stopNodes = getComputeProvider(exchange).stopNode(exchange.getIn().getHeaders());
		exchange.getOut().setBody(stopNodes);
	}

	/**
	 * Same shape as stopNode: the provider's result map becomes the body.
	 */
	@Override
	public void destroyNode(Exchange exchange, ExecutorService executorService) throws Exception {
		Map<String, Object> destroyNodes = getComputeProvider(exchange).destroyNode(exchange.getIn().getHeaders());
		exchange.getOut().setBody(destroyNodes);
	}

	/**
	 * The provider reads its own filters from the header map. The hardware count is logged at info
	 * level and the full list at debug level.
	 */
	@Override
	public void listHardware(Exchange exchange, ExecutorService executorService) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
		vSphereComputeProvider computeImpl = getComputeProvider(exchange);
		List<Hardware> hardware = computeImpl.listHardware(map);
		if (fLogger.isInfoEnabled()) {
			fLogger.info("Discovery Found '" + hardware.size() + "' hardware types");
		}
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Discovery Found hardware types - '" + hardware + "'");
		}
		exchange.getOut().setBody(hardware);
	}

	/**
	 * Mirrors listHardware: the count is logged at info level and the full image list at debug
	 * level.
	 */
	@Override
	public void listImages(Exchange exchange, ExecutorService executorService) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
		List<Image> images = getComputeProvider(exchange).listImages(map);
		if (fLogger.isInfoEnabled()) {
			fLogger.info("Discovery Found '" + images.size() + "' images");
		}
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Discovery Found images - '" + images + "'");
		}
		exchange.getOut().setBody(images);
	}

	/**
	 * Builds a fresh provider for each call from the connection headers. Identity and Credentials
	 * are passed as read and may be null.
	 */
	private vSphereComputeProvider getComputeProvider(Exchange exchange) throws Exception {
		// Populate credentials headers
		String identity = HeaderUtil.getHeaderValue(exchange, "Identity");
		String credentials = HeaderUtil.getHeaderValue(exchange, "Credentials");
		// A missing Endpoint header becomes an empty string rather than null before reaching the
		// provider constructor.
		String endpoint = HeaderUtil.getHeaderValue(exchange, "Endpoint") != null ? HeaderUtil.getHeaderValue(exchange, "Endpoint")
				: "";
		String locationId = HeaderUtil.getHeaderValue(exchange, "Datacenter");
		// Datacenter takes precedence. Location is used only when Datacenter is blank, so
		// Datacenter "dc1" with Location "loc1" gives "dc1".
		if(StringUtils.isBlank(locationId)) {
			locationId = HeaderUtil.getHeaderValue(exchange, "Location");
		}

		return new vSphereComputeProvider(endpoint, identity, credentials, locationId);
	}

	/**
	 * Every listing method below follows the same pattern: build the provider, pass the headers,
	 * and set the returned collection as the body.
	 */
	@Override
	public void listNodes(Exchange exchange, ExecutorService executorService) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
		vSphereComputeProvider computeImpl = getComputeProvider(exchange);
		List<CloudCompute> cloudComputeList = computeImpl.listNodes(map);
		exchange.getOut().setBody(cloudComputeList);

	}

	@Override
	public void listAvailabilityZones(Exchange exchange, ExecutorService executorService) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
		vSphereComputeProvider computeImpl = getComputeProvider(exchange);
		List<Location> locationList = computeImpl.listAvailabilityZones(map);
		exchange.getOut().setBody(locationList);
	}

	@Override
	public void listSecurityGroups(Exchange exchange, ExecutorService executorService) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
		vSphereComputeProvider computeImpl = getComputeProvider(exchange);
		List<Firewall> firewallList = computeImpl.listSecurityGroups(map);
		exchange.getOut().setBody(firewallList);
	}

	/**
	 * Sets no body, so the out message carries only what Camel gives it by default.
	 */
	@Override
	public void associateIPToNode(Exchange exchange, ExecutorService executorService) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
		vSphereComputeProvider computeImpl = getComputeProvider(exchange);
		computeImpl.associateIPToNode(map);
	}

	@Override
	public void listSnapshots(Exchange exchange, ExecutorService executorService) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
		vSphereComputeProvider computeImpl = getComputeProvider(exchange);
		Map<String,List<Snapshot>> snapshotList = computeImpl.listSnapshots(map);
		exchange.getOut().setBody(snapshotList);
	}

	@Override
	public void listIPAddresses(Exchange exchange, ExecutorService executorService) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
		vSphereComputeProvider computeImpl = getComputeProvider(exchange);
		List<Address> addressList = computeImpl.listIPAddresses(map);
		exchange.getOut().setBody(addressList);
	}

	@Override
	public void listFolders(Exchange exchange, ExecutorService executorService) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
		vSphereComputeProvider computeImpl = getComputeProvider(exchange);
		List<Folder> folderList = computeImpl.listFolders(map);
		exchange.getOut().setBody(folderList);
	}

	@Override
	public void listCustomizationSpecs(Exchange exchange, ExecutorService executorService) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
		vSphereComputeProvider computeImpl = getComputeProvider(exchange);
		List<CustomizationSpec> customizationSpecList = computeImpl.listCustomizationSpecs(map);
		exchange.getOut().setBody(customizationSpecList);
	}

	@Override
	public void listKeyPairs(Exchange exchange, ExecutorService executorService) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
		vSphereComputeProvider computeImpl = getComputeProvider(exchange);
		// The provider returns a raw Set, which is passed on without a type check.
		Set keyPairs = computeImpl.listKeyPairs(map);
		exchange.getOut().setBody(keyPairs);
	}

	@Override
	public void listDatacenters(Exchange exchange, ExecutorService executorService) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
		vSphereComputeProvider computeImpl = getComputeProvider(exchange);
		List<Location> locationList = computeImpl.listDatacenters(map);
		exchange.getOut().setBody(locationList);
	}

	@Override
	public void listClusterDatastores(Exchange exchange, ExecutorService executorService) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
		vSphereComputeProvider computeImpl = getComputeProvider(exchange);
		// Also a raw Set, used as the body as returned.
		Set clusterDatastoresList = computeImpl.listClusterDatastores(map);
		exchange.getOut().setBody(clusterDatastoresList);
	}

	/**
	 * The Firewall returned by the provider becomes the body; deleteSecurityGroup below returns
	 * one the same way.
	 */
	@Override
	public void createSecurityGroup(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
		vSphereComputeProvider computeImpl = getComputeProvider(exchange);
		Firewall firewall = computeImpl.createSecurityGroup(map);
		exchange.getOut().setBody(firewall);

	}

	@Override
	public void deleteSecurityGroup(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
		vSphereComputeProvider computeImpl = getComputeProvider(exchange);
		Firewall firewall = computeImpl.deleteSecurityGroup(map);
		exchange.getOut().setBody(firewall);

	}

	/**
	 * Whatever the provider does with the snapshot request, only an empty-string body is set
	 * afterwards.
	 */
	@Override
	public void createSnapshot(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
		vSphereComputeProvider computeImpl = getComputeProvider(exchange);
		computeImpl.createSnapshot(map);
		exchange.getOut().setBody("");

	}

	/**
	 * Like createSnapshot, this ends with an empty-string body once the provider call returns
	 * without throwing.
	 */
	@Override
	public void associateVolumeToNode(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
		vSphereComputeProvider computeImpl = getComputeProvider(exchange);
		computeImpl.associateVolumeToNode(map);
		exchange.getOut().setBody("");

	}

	@Override
	public void associateNodeToNetwork(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
		vSphereComputeProvider computeImpl = getComputeProvider(exchange);
		computeImpl.associateNodeToNetwork(map);
		exchange.getOut().setBody("");

	}

	/**
	 * Returns only after the provider call finishes, then sets an empty-string body.
	 */
	@Override
	public void blockUntilReady(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
		vSphereComputeProvider computeImpl = getComputeProvider(exchange);
		computeImpl.blockUntilReady(map);
		exchange.getOut().setBody("");

	}

	/**
	 * Both reboot and restartNode return the provider's CloudCompute as the body.
	 */
	@Override
	public void reboot(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
		vSphereComputeProvider computeImpl = getComputeProvider(exchange);
		CloudCompute cloudComputeDTO = computeImpl.reboot(map);
		exchange.getOut().setBody(cloudComputeDTO);

	}

	@Override
	public void restartNode(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
		Map<String, Object> map = exchange.getIn().getHeaders();
		vSphereComputeProvider computeImpl = getComputeProvider(exchange);
		CloudCompute cloudComputeDTO = computeImpl.restartNode(map);
		exchange.getOut().setBody(cloudComputeDTO);

	}

	@Override
	public void listLaunchConfiguration(Exchange exchange, ExecutorService nodeCreatorPool) throws Exception {
	}
}
