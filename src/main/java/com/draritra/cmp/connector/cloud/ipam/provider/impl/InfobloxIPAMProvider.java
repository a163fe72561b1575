/*
 * Translates the generic map-based IPAM calls into calls on InfobloxHelper. Each method reads its
 * inputs from suppliedMetadata by fixed key and parses the ProviderAttributes text through
 * ProfileUtil into a map. It then chooses a view: NetworkView, falling back to "default", for
 * network operations and getNextIP, or DnsView, with no fallback, for record operations and
 * getNextIPByIndex. Next it builds a new InfobloxHelper from the server, API version and
 * credential keys and delegates to it. No state is kept between calls besides the logger, and the
 * two batch methods loop over single-record helper calls.
 */
package com.draritra.cmp.connector.cloud.ipam.provider.impl;

import com.google.common.base.Splitter;
import com.draritra.cmp.connector.cloud.ipam.InfobloxHelper;
import com.draritra.cmp.connector.cloud.ipam.provider.IPAMProvider;
import com.draritra.cmp.connector.dto.Network;
import com.draritra.cmp.connector.util.ProfileUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfobloxIPAMProvider implements IPAMProvider {
	
	/**
	 * Logs under the interface's name rather than this class's, so logging configuration must
	 * target IPAMProvider to control these debug messages.
	 */
	private final Logger	fLogger				= LoggerFactory.getLogger( IPAMProvider.class );
	
	/**
	 * Values are read with String.valueOf, so a missing key becomes the text "null" rather than
	 * null; for example, an absent Container reaches the helper as "null". Unlike the delete path,
	 * the whole parsed attribute map is handed on along with the container.
	 */
	@Override
	public Network createNetworkContainer(Map<String, Object> suppliedMetadata) throws Exception {
		
		String container = String.valueOf(suppliedMetadata.get("Container"));
		String networkView = null;
		String providerAttributes = String.valueOf(suppliedMetadata.get("ProviderAttributes"));
		
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Parsing provider attributes from '" + providerAttributes + "'");
		}
		
		Map<String, String> parsedProviderAttribs = ProfileUtil.parseProviderAttribs(providerAttributes);
		
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Parsed provider attributes as '" + parsedProviderAttribs + "'");
		}
		
		networkView = parsedProviderAttribs.get("NetworkView");
		
		// isBlank covers null, empty and whitespace-only values, so an absent attribute and one
		// set to "  " both fall back to "default".
		if (StringUtils.isBlank(networkView)) {
			networkView = "default";
		}

		InfobloxHelper infobloxHelper = getInfobloxHelper(suppliedMetadata);
		
	 	return infobloxHelper.createNetworkContainer(container, networkView, parsedProviderAttribs);

	}

	/**
	 * Same lookup as createNetworkContainer, but only the container and view reach the helper; the
	 * provider attributes are parsed here only to obtain the view.
	 */
	@Override
	public Map<String, String> deleteNetworkContainer(Map<String, Object> suppliedMetadata) throws Exception {
		
		String container = String.valueOf(suppliedMetadata.get("Container"));
		String networkView = null;
		String providerAttributes = String.valueOf(suppliedMetadata.get("ProviderAttributes"));
		
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Parsing provider attributes from '" + providerAttributes + "'");
		}
		
		Map<String, String> parsedProviderAttribs = ProfileUtil.parseProviderAttribs(providerAttributes);
		
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Parsed provider attributes as '" + parsedProviderAttribs + "'");
		}
		
		networkView = parsedProviderAttribs.get("NetworkView");
		
		if (StringUtils.isBlank(networkView)) {
			networkView = "default";
		}

		InfobloxHelper infobloxHelper = getInfobloxHelper(suppliedMetadata);

	 	return infobloxHelper.deleteNetworkContainer(container, networkView);
		
	}

	/**
	 * CidrSuffix is passed on as text, such as "24", and no numeric check is made on it here.
	 */
	@Override
	public Network createNextAvailableNetwork(Map<String, Object> suppliedMetadata) throws Exception {
		
		String container = String.valueOf(suppliedMetadata.get("Container"));
		String cidrSuffix = String.valueOf(suppliedMetadata.get("CidrSuffix"));
		String networkView = null;
		String providerAttributes = String.valueOf(suppliedMetadata.get("ProviderAttributes"));
		
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Parsing provider attributes from '" + providerAttributes + "'");
		}
		
		Map<String, String> parsedProviderAttribs = ProfileUtil.parseProviderAttribs(providerAttributes);
		
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Parsed provider attributes as '" + parsedProviderAttribs + "'");
		}
		
		networkView = parsedProviderAttribs.get("NetworkView");
		
		if (StringUtils.isBlank(networkView)) {
			networkView = "default";
		}

		InfobloxHelper infobloxHelper = getInfobloxHelper(suppliedMetadata);

	 	return infobloxHelper.createNextAvailableNetwork(container, cidrSuffix, networkView);
		
	}

	/**
	 * Identifies the network by its container plus CidrBlock within the chosen network view, and
	 * returns the helper's result as is.
	 */
	@Override
	public Map<String, String> deleteNetwork(Map<String, Object> suppliedMetadata) throws Exception {
		
		String container = String.valueOf(suppliedMetadata.get("Container"));
		String cidr = String.valueOf(suppliedMetadata.get("CidrBlock"));
		String networkView = null;
		String providerAttributes = String.valueOf(suppliedMetadata.get("ProviderAttributes"));
		
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Parsing provider attributes from '" + providerAttributes + "'");
		}
		
		Map<String, String> parsedProviderAttribs = ProfileUtil.parseProviderAttribs(providerAttributes);
		
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Parsed provider attributes as '" + parsedProviderAttribs + "'");
		}
		
		networkView = parsedProviderAttribs.get("NetworkView");
		
		if (StringUtils.isBlank(networkView)) {
			networkView = "default";
		}

		InfobloxHelper infobloxHelper = getInfobloxHelper(suppliedMetadata);

	 	return infobloxHelper.deleteNetwork(container, cidr, networkView);
		
	}

	/**
	 * Only IPAddress is mapped to an empty string when absent, so the helper sees "" rather than
	 * "null" for it; the name, suffix and CIDR still become "null" if missing. DnsView is taken
	 * from the parsed attributes as is, with no default.
	 */
	@Override
	public Map<String, String> createHostRecord(Map<String, Object> suppliedMetadata) throws Exception {
		
		String nodeName = String.valueOf(suppliedMetadata.get("NodeName"));
		String dnsSuffix = String.valueOf(suppliedMetadata.get("DNSSuffix"));
		String address = suppliedMetadata.get("IPAddress") == null ? "" : String.valueOf(suppliedMetadata.get("IPAddress"));
		String cidr = String.valueOf(suppliedMetadata.get("CidrBlock"));
		String dnsView = null;
		String failIfFound = String.valueOf(suppliedMetadata.get("FailIfFound"));
		boolean failFast = false;
		String providerAttributes = String.valueOf(suppliedMetadata.get("ProviderAttributes"));
		
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Parsing provider attributes from '" + providerAttributes + "'");
		}
		
		Map<String, String> parsedProviderAttribs = ProfileUtil.parseProviderAttribs(providerAttributes);
		
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Parsed provider attributes as '" + parsedProviderAttribs + "'");
		}
		
		dnsView = parsedProviderAttribs.get("DnsView");
		
		// A missing FailIfFound arrives as "null", which is not blank, and
		// Boolean.parseBoolean("null") is false; only a case-insensitive "true" turns failFast on,
		// so "yes" or "1" leaves it false.
		if (!StringUtils.isBlank(failIfFound)) {
			failFast = Boolean.parseBoolean(failIfFound);
		}

		InfobloxHelper infobloxHelper = getInfobloxHelper(suppliedMetadata);

	 	return infobloxHelper.createHostRecord(nodeName, dnsSuffix, dnsView, cidr, address, failFast, parsedProviderAttribs);

	}
	
	/**
	 * Creates several host records in one call and collects each helper result in a list.
	 * NodeNames and NodeInfo are both mapped to "" when absent, so the blank checks below decide
	 * which branch runs.
	 */
	@Override
	public List<Map<String, String>> createHostRecords(Map<String, Object> suppliedMetadata) throws Exception {

		String nodeNames = suppliedMetadata.get("NodeNames") == null ? "" : String.valueOf(suppliedMetadata.get("NodeNames"));
		String nodeInfo = suppliedMetadata.get("NodeInfo") == null ? "" : String.valueOf(suppliedMetadata.get("NodeInfo"));
		String dnsSuffix = String.valueOf(suppliedMetadata.get("DNSSuffix"));
		String address = suppliedMetadata.get("IPAddress") == null ? "" : String.valueOf(suppliedMetadata.get("IPAddress"));
		String cidr = String.valueOf(suppliedMetadata.get("CidrBlock"));
		String dnsView = null;
		String failIfFound = String.valueOf(suppliedMetadata.get("FailIfFound"));
		boolean failFast = false;
		String providerAttributes = String.valueOf(suppliedMetadata.get("ProviderAttributes"));
		
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Parsing provider attributes from '" + providerAttributes + "'");
		}
		
		Map<String, String> parsedProviderAttribs = ProfileUtil.parseProviderAttribs(providerAttributes);
		
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Parsed provider attributes as '" + parsedProviderAttribs + "'");
		}

		dnsView = parsedProviderAttribs.get("DnsView");

		if (!StringUtils.isBlank(failIfFound)) {
			failFast = Boolean.parseBoolean(failIfFound);
		}


		InfobloxHelper infobloxHelper = getInfobloxHelper(suppliedMetadata);

		List<Map<String, String>> hostRecords = new ArrayList<>();

		Map<String, String> hostRecord = null;

		// NodeNames takes precedence. NodeInfo is read only when NodeNames is absent or blank.
		if (StringUtils.isNotBlank(nodeNames)) {

			// Splits on commas, trims each piece and drops empty ones, so "web1, ,web2 ," yields
			// web1 and web2.
			Iterable<String> nodes = Splitter.on(",")
					.trimResults()
					.omitEmptyStrings()
					.split(nodeNames);

			// Every node is given the same IPAddress value. A failing helper call propagates at
			// once, so records created earlier in the loop exist but no list is returned.
			for (String nodeName : nodes) {
				hostRecord = infobloxHelper.createHostRecord(nodeName, dnsSuffix, dnsView, cidr, address, failFast, parsedProviderAttribs);
				hostRecords.add(hostRecord);
			}

		}
		else if (StringUtils.isNotBlank(nodeInfo)) {

			// NodeInfo is a JSON object mapping each node name to its IP address
			ObjectMapper mapper = new ObjectMapper();
			// Parsed into an untyped map; each value is handed to the helper as that node's
			// address in place of the shared IPAddress key.
			Map<String, String> parsedNodeInfo = mapper.readValue(nodeInfo, Map.class);

			for (String node : parsedNodeInfo.keySet()) {
				hostRecord = infobloxHelper.createHostRecord(node, dnsSuffix, dnsView, cidr, parsedNodeInfo.get(node), failFast, parsedProviderAttribs);
				hostRecords.add(hostRecord);
			}

		}

	 	// Empty when NodeNames and NodeInfo are both blank.
	 	return hostRecords;

	}

	/**
	 * Deletes by node name and DNS suffix within DnsView; no CIDR, address or FailIfFound value is
	 * read.
	 */
	@Override
	public Map<String, String> deleteHostRecord(Map<String, Object> suppliedMetadata) throws Exception {
		
		String nodeName = String.valueOf(suppliedMetadata.get("NodeName"));
		String dnsSuffix = String.valueOf(suppliedMetadata.get("DNSSuffix"));
		String dnsView = null;
		String providerAttributes = String.valueOf(suppliedMetadata.get("ProviderAttributes"));
		
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Parsing provider attributes from '" + providerAttributes + "'");
		}
		
		Map<String, String> parsedProviderAttribs = ProfileUtil.parseProviderAttribs(providerAttributes);
		
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Parsed provider attributes as '" + parsedProviderAttribs + "'");
		}
		
		dnsView = parsedProviderAttribs.get("DnsView");

		InfobloxHelper infobloxHelper = getInfobloxHelper(suppliedMetadata);

	 	return infobloxHelper.deleteHostRecord(nodeName, dnsSuffix, dnsView);

	}

	/**
	 * Here NodeInfo is a JSON array of objects, each carrying a NodeName key, not the
	 * name-to-address object that createHostRecords reads; for example, [{"NodeName":"web1"}]
	 * deletes web1. Helper results are discarded, and a blank NodeInfo does nothing after the
	 * helper is built.
	 */
	@Override
	public void deleteHostRecords(Map<String, Object> suppliedMetadata) throws Exception {

		String nodeInfo = suppliedMetadata.get("NodeInfo") == null ? "" : String.valueOf(suppliedMetadata.get("NodeInfo"));
		String dnsSuffix = String.valueOf(suppliedMetadata.get("DNSSuffix"));
		String dnsView = null;
		String providerAttributes = String.valueOf(suppliedMetadata.get("ProviderAttributes"));

		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Parsing provider attributes from '" + providerAttributes + "'");
		}

		Map<String, String> parsedProviderAttribs = ProfileUtil.parseProviderAttribs(providerAttributes);

		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Parsed provider attributes as '" + parsedProviderAttribs + "'");
		}

		dnsView = parsedProviderAttribs.get("DnsView");


		InfobloxHelper infobloxHelper = getInfobloxHelper(suppliedMetadata);

		if (StringUtils.isNotBlank(nodeInfo)) {

			ObjectMapper mapper = new ObjectMapper();
			List<Map<String, String>> hostRecords = mapper.readValue(nodeInfo, List.class);

			for (Map<String, String> hostRecord : hostRecords) {
				// An entry without NodeName passes a null name, and the first exception stops the
				// remaining deletions.
				infobloxHelper.deleteHostRecord(hostRecord.get("NodeName"), dnsSuffix, dnsView);
			}

		}
	}
	
	/**
	 * Passes NodeName, DNSSuffix and the Canonical target to the helper within DnsView. Nothing is
	 * returned, so a failure surfaces only as an exception.
	 */
	@Override
	public void createCNameRecord(Map<String, Object> suppliedMetadata)
			throws Exception {
		
		String nodeName = String.valueOf(suppliedMetadata.get("NodeName"));
		String dnsSuffix = String.valueOf(suppliedMetadata.get("DNSSuffix"));
		String canonical = String.valueOf(suppliedMetadata.get("Canonical"));
		String dnsView = null;
		String providerAttributes = String.valueOf(suppliedMetadata.get("ProviderAttributes"));
		
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Parsing provider attributes from '" + providerAttributes + "'");
		}
		
		Map<String, String> parsedProviderAttribs = ProfileUtil.parseProviderAttribs(providerAttributes);
		
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Parsed provider attributes as '" + parsedProviderAttribs + "'");
		}
		
		dnsView = parsedProviderAttribs.get("DnsView");

		InfobloxHelper infobloxHelper = getInfobloxHelper(suppliedMetadata);

	 	infobloxHelper.createCNameRecord(nodeName, dnsSuffix, canonical, dnsView);
		
	}
	
	/**
	 * Only name, suffix and DnsView are passed to remove the alias, and the helper's map is
	 * returned.
	 */
	@Override
	public Map<String, String> deleteCNameRecord(Map<String, Object> suppliedMetadata)
			throws Exception {
		
		String nodeName = String.valueOf(suppliedMetadata.get("NodeName"));
		String dnsSuffix = String.valueOf(suppliedMetadata.get("DNSSuffix"));
		String dnsView = null;
		String providerAttributes = String.valueOf(suppliedMetadata.get("ProviderAttributes"));
		
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Parsing provider attributes from '" + providerAttributes + "'");
		}
		
		Map<String, String> parsedProviderAttribs = ProfileUtil.parseProviderAttribs(providerAttributes);
		
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Parsed provider attributes as '" + parsedProviderAttribs + "'");
		}
		
		dnsView = parsedProviderAttribs.get("DnsView");

		InfobloxHelper infobloxHelper = getInfobloxHelper(suppliedMetadata);

	 	return infobloxHelper.deleteCNameRecord(nodeName, dnsSuffix, dnsView);
		
	}

	/**
	 * Looks up the next free address in CidrBlock under NetworkView, which defaults to "default"
	 * when blank.
	 */
	@Override
	public Map<String, String> getNextIP(Map<String, Object> suppliedMetadata) throws Exception {
		
		String cidr = String.valueOf(suppliedMetadata.get("CidrBlock"));
		String networkView = null;
		String providerAttributes = String.valueOf(suppliedMetadata.get("ProviderAttributes"));
		
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Parsing provider attributes from '" + providerAttributes + "'");
		}
		
		Map<String, String> parsedProviderAttribs = ProfileUtil.parseProviderAttribs(providerAttributes);
		
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Parsed provider attributes as '" + parsedProviderAttribs + "'");
		}
		
		networkView = parsedProviderAttribs.get("NetworkView");
		
		if (StringUtils.isBlank(networkView)) {
			networkView = "default";
		}

		InfobloxHelper infobloxHelper = getInfobloxHelper(suppliedMetadata);

	 	return infobloxHelper.getNextIP(cidr, networkView);
		
	}
	
	/**
	 * Unlike getNextIP, this variant works in DnsView, not NetworkView, and also passes the node
	 * name, DNS suffix, failFast and attribute map. Index stays text, so an absent key reaches the
	 * helper as "null".
	 */
	@Override
	public Map<String, String> getNextIPByIndex(Map<String, Object> suppliedMetadata) throws Exception {
		
		String cidr = String.valueOf(suppliedMetadata.get("CidrBlock"));
		String nodeName = String.valueOf(suppliedMetadata.get("NodeName"));
		String dnsSuffix = String.valueOf(suppliedMetadata.get("DNSSuffix"));
		String dnsView = null;
		String failIfFound = String.valueOf(suppliedMetadata.get("FailIfFound"));
		boolean failFast = false;
		String providerAttributes = String.valueOf(suppliedMetadata.get("ProviderAttributes"));
		String index = String.valueOf(suppliedMetadata.get("Index"));
		
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Parsing provider attributes from '" + providerAttributes + "'");
		}
		
		Map<String, String> parsedProviderAttribs = ProfileUtil.parseProviderAttribs(providerAttributes);
		
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Parsed provider attributes as '" + parsedProviderAttribs + "'");
		}
		
		dnsView = parsedProviderAttribs.get("DnsView");
		
		if (!StringUtils.isBlank(failIfFound)) {
			failFast = Boolean.parseBoolean(failIfFound);
		}

		InfobloxHelper infobloxHelper = getInfobloxHelper(suppliedMetadata);

	 	return infobloxHelper.getNextIpByIndex(cidr, index, nodeName, dnsSuffix, dnsView, failFast, parsedProviderAttribs);

	}

	/**
	 * Builds a fresh helper on every call from IBAServer, APIVersion, identity as user name and
	 * credentials as password. Nothing is cached, so each operation carries its own connection
	 * settings, and a missing key again becomes the text "null".
	 */
	private InfobloxHelper getInfobloxHelper(Map suppliedMetadata) {

		String server = String.valueOf(suppliedMetadata.get("IBAServer"));
		String wapiVersion = String.valueOf(suppliedMetadata.get("APIVersion"));
		String username = String.valueOf(suppliedMetadata.get("identity"));
		String password = String.valueOf(suppliedMetadata.get("credentials"));

		return new InfobloxHelper(server, wapiVersion, username, password);

	}

}
