/*
 * Wraps the Infoblox WAPI REST interface to create and delete network containers, networks, DNS
 * host, A and CNAME records, and to get the next free network or IP address. Each public operation
 * builds its own HTTPS client, finds an object's reference with a GET query, then POSTs or DELETEs
 * against that reference, and closes the client before returning. Every request goes to port 443
 * of the configured server under the fixed base path plus the configured version, with preemptive
 * basic authentication built from the stored identity and credentials. Failures surface as
 * IPAMException, and successful deletes report a TASK_RESULT entry of success.
 */
package com.draritra.cmp.connector.cloud.ipam;

import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.io.CharStreams;
import com.google.common.io.Closeables;
import com.google.common.net.InetAddresses;
import com.draritra.cmp.connector.cloud.ipam.component.IPAMException;
import com.draritra.cmp.connector.dto.Network;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URLEncodedUtils;

import org.apache.http.conn.ssl.SSLContextBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;
import org.apache.http.message.BasicNameValuePair;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds four connection settings fixed at construction that no method reassigns; each call builds
 * its own client and authentication context, so no HTTP state is kept between calls.
 */
public class InfobloxHelper {

	private final transient Logger fLogger = LoggerFactory.getLogger(InfobloxHelper.class);

	/**
	 * Host name only; every request pairs it with port 443 and the https scheme.
	 */
	private String infobloxServer;

	/**
	 * Appended to WAPI_BASE_URL with no separator, so every path reads as the base, this value, a
	 * slash, then the object or reference.
	 */
	private String wapiVersion;

	/**
	 * User name for basic authentication, registered in getClientContext against this server and
	 * port 443.
	 */
	private String identity;

	/**
	 * Password paired with identity in getClientContext.
	 */
	private String credentials;

	/**
	 * Prefix of every request path; the version string completes it.
	 */
	private static final String WAPI_BASE_URL = "/wapi/v";



	/**
	 * Values are stored unchecked; a bad server or version shows up only when a method builds or
	 * sends a request.
	 */
	public InfobloxHelper(String infobloxServer,String wapiVersion,String identity, String credentials) {
		this.infobloxServer = infobloxServer;
		this.wapiVersion = wapiVersion;
		this.identity = identity;
		this.credentials = credentials;
	}

	/**
	 * Posts a JSON body with network, network_view and optional extattrs to create a container,
	 * then reads the new object back to fill a Network. A blank container name throws before any
	 * connection is made. attributes must be non-null, since getExtensibleAttributeMap reads it.
	 * Only status 201 with a body counts as success.
	 */
	public Network createNetworkContainer(String container, String networkView,  Map<String,String> attributes)
			throws Exception {
		Network network = new Network ();
		if (StringUtils.isNotBlank(container)) {
			if(fLogger.isInfoEnabled()) {
				fLogger.info("Creating NetworkContainer '"+container+"'");
			}
			CloseableHttpClient httpClient = initializeSecureConnection();

			HttpHost targetHost = new HttpHost(infobloxServer, 443, "https");

			String hostRecordUrl = WAPI_BASE_URL + wapiVersion + "/networkcontainer";
			Map<String, Object> payload = new HashMap<>();
			payload.put("network", container);
			payload.put("network_view", networkView);
			// For example an ExtensibleAttributes value of Site=East|Owner=Ops becomes
			// {Site:{value:East},Owner:{value:Ops}}; with none set the extattrs key is left out of
			// the payload.
			Map<String,Map<String,String>> extensibleAttributeMap = getExtensibleAttributeMap(attributes);
			if(!extensibleAttributeMap.isEmpty()) {
				payload.put("extattrs", extensibleAttributeMap);
			}

			if(fLogger.isDebugEnabled()) {
				fLogger.debug("Creating NetworkContainer record with payload '"+payload+"'");
			}

			ObjectMapper mapper = new ObjectMapper();
			StringWriter stringWriter = new StringWriter();
			mapper.writeValue(stringWriter, payload);

			StringEntity postContent = new StringEntity(stringWriter.toString(), Charsets.UTF_8);
			postContent.setContentType("application/json");

			HttpPost httpPost = new HttpPost(hostRecordUrl);
			httpPost.setEntity(postContent);

			// Listing httpClient as a resource closes it after the response, on success and on
			// IPAMException alike.
			try (httpClient; CloseableHttpResponse response = httpClient.execute(targetHost, httpPost, getClientContext(targetHost)))
			{
				HttpEntity entity = response.getEntity();
				// Any code but 201, or a missing body, is a failure; the body, when present,
				// becomes the reason text.
				if (response.getStatusLine().getStatusCode() != 201 || entity == null) {
					String reason = entity != null ? convertToString(entity.getContent()) : "";
					fLogger.warn("Failed to create network container '" + container + "' with code '"
							+ response.getStatusLine().getStatusCode() + "' and reason '"
							+ reason + "'");
					throw new IPAMException("Couldn't create a network container: "
							+ reason);
				}
				String createdNetworkRef = convertToString(entity.getContent());
				// The body is a JSON string, so its first and last characters are quotes; a body
				// of "ref" including its quotes becomes ref.
				createdNetworkRef = createdNetworkRef.substring(1,createdNetworkRef.length() - 1);
				Map<String,String> networkAttributes  = getAttributesByRef("container",createdNetworkRef,new String[] {"extattrs"});
				populateNetworkObject(networkAttributes,network);
				if(fLogger.isDebugEnabled()) {
					fLogger.debug("Got response from infoblox with reference '"+createdNetworkRef+"'");
				}
				
			}

		} else {
			throw new IPAMException("Container name should not be blank. Provide valid container.");
		}
		return network;
	}

	/**
	 * Looks up the container by network and view, deletes it by reference and returns TASK_RESULT
	 * success. A blank container throws from getObjectReference, no match throws IPAMException,
	 * and only status 200 counts as deleted.
	 */
	public Map<String,String> deleteNetworkContainer(String container, String networkView) throws Exception {

		CloseableHttpClient httpClient = initializeSecureConnection();

		HttpHost targetHost = new HttpHost(infobloxServer, 443, "https");
		Map<String,String> result = new HashMap<>();
		try {
		// Query values are joined in as given, with no URL encoding of the container or view text.
		String url = WAPI_BASE_URL + wapiVersion + "/networkcontainer?network=" + container + "&network_view="
				+ networkView;
		// getObjectReference throws for a blank container and returns an empty string when nothing
		// matches, which leads to the else branch.
		String deleteNetworkContainerRef = getObjectReference("NetworkContainer", container, httpClient, targetHost,
				url);
		if (StringUtils.isNotBlank(deleteNetworkContainerRef)) {
			// The reference from the lookup becomes the object path after the base and version.
			url = WAPI_BASE_URL + wapiVersion + "/" + deleteNetworkContainerRef;
			HttpDelete httpDelete = new HttpDelete(url);
			try(CloseableHttpResponse deleteResponse = httpClient.execute(targetHost, httpDelete,
					getClientContext(targetHost))) {

				// Only exactly 200 is treated as success here, unlike the 2xx range accepted by
				// isSuccessStatus.
				if (deleteResponse.getStatusLine().getStatusCode() != 200) {
					String reason = convertToString(deleteResponse.getEntity().getContent());
					fLogger.warn("Failed to delete network container'{}', Reason - {}, Code - {}", container,
							reason,
							deleteResponse.getStatusLine().getStatusCode());
					throw new IPAMException("Couldn't delete network container: " + container + ". Reason : "
							+ reason);
				} else {
					result.put("TASK_RESULT", "success");
				}
				if (fLogger.isInfoEnabled()) {
					fLogger.info("Deleted network container '" + deleteNetworkContainerRef + "'");
				}

			}

		} else {
			fLogger.warn("No matching networkcontainer '" + container + "'found");
			throw new IPAMException("No matching networkcontainer " + container + " found");
		}
		} finally {
			// Closing in finally releases the client on every path, including the IPAMException
			// branches.
			httpClient.close();
		}
		return result;
	}

	public Network createNextAvailableNetwork(String container, String cidrSuffix, String networkView)
			throws Exception {
		if (fLogger.isInfoEnabled()) {
			fLogger.info(
					"Locating next available network in container '" + container + "' with cidr prefix '" + cidrSuffix
							+ "'");
		}

		CloseableHttpClient httpClient = initializeSecureConnection();

		HttpHost targetHost = new HttpHost(infobloxServer, 443, "https");

		try {
		String url = WAPI_BASE_URL + wapiVersion + "/networkcontainer?network=" + container + "&network_view="
				+ networkView;
		String networkDetailLink = getObjectReference("NetworkContainer", container, httpClient, targetHost, url);

		if (StringUtils.isNotBlank(networkDetailLink)) {
			String netDetailUrl = WAPI_BASE_URL + wapiVersion + "/" + networkDetailLink
					+ "?_function=next_available_network&cidr=" + cidrSuffix + "&num=1";
			HttpPost httpPost = new HttpPost(netDetailUrl);
			// Declared outside the try so the parsed list outlives the response, which is closed
			// before createNetwork runs.
			List availableNetworkInfo;
			try (CloseableHttpResponse response = httpClient.execute(targetHost, httpPost,
					getClientContext(targetHost))) {
				HttpEntity entity = response.getEntity();
				// Status must be exactly 200 and a body must be present.
				if (entity == null || response.getStatusLine().getStatusCode() != 200) {
					String reason = entity != null ? convertToString(entity.getContent()) : "";
					fLogger.warn(
							"Failed to retrieve next network from container with cidr - {}. code - {} and reason - {}",
							container, response.getStatusLine().getStatusCode(),
							reason);
					throw new IPAMException("Failed to retrieve next network from container with cidr " + container
							+ " .Reason - " + reason);
				}
				String availableNetwork = convertToString(entity.getContent());
				ObjectMapper mapper = new ObjectMapper();
				// The reply is a JSON object whose networks key holds the candidate list; a
				// missing key leaves availableNetworkInfo null, which falls through to the
				// no-network exception.
				Map networkInfo = (Map<String, Object>) mapper.readValue(availableNetwork, Map.class);
				availableNetworkInfo = (List) networkInfo.get("networks");
			}
			if (availableNetworkInfo != null && !availableNetworkInfo.isEmpty()) {
				if(fLogger.isDebugEnabled()) {
					fLogger.debug("The next available network cidr is '"+availableNetworkInfo.get(0)+"'");
				}
				// createNetwork opens and closes its own client, so this method's client stays
				// open alongside it until the finally below.
				Network network = createNetwork((String) availableNetworkInfo.get(0), networkView);
				network.setContainer(container);
				if (fLogger.isInfoEnabled()) {
					fLogger.info("Returning next available network '" + network + "'");
				}
				return network;
			} else {
				throw new IPAMException("No network available in container " + container);
			}
		} else {
			throw new IPAMException("Couldn't create next available network in container. " + container
					+ " The given container doesn't exist in Infoblox.");
		}
		} finally {
			httpClient.close();
		}
	}

	/**
	 * Creates a network by POSTing with network and network_view as query parameters and no body,
	 * then fetches it back with netmask added to the returned fields. After filling networkObj it
	 * derives the gateway and reserves it with a single-address DHCP range. A blank CIDR throws,
	 * and a status other than 201 or a missing body throws.
	 */
	private Network createNetwork(String networkCidr, String networkView) throws Exception {
		Network networkObj = new Network();
		if (StringUtils.isNotBlank(networkCidr)) {
			CloseableHttpClient httpClient = initializeSecureConnection();
			HttpHost targetHost = new HttpHost(infobloxServer, 443, "https");

			if (fLogger.isInfoEnabled()) {
				fLogger.info("Creating network with network cidr '" + networkCidr + "'");
			}
			String url = WAPI_BASE_URL + wapiVersion + "/network?network=" + networkCidr + "&network_view="
					+ networkView;
			HttpPost httpPost = new HttpPost(url);
			try (httpClient; CloseableHttpResponse response = httpClient.execute(targetHost, httpPost,
					getClientContext(targetHost))) {
				HttpEntity entity = response.getEntity();
				if (response.getStatusLine().getStatusCode() != 201 || entity == null) {
					String reason = entity != null ? convertToString(entity.getContent()) : "";
					fLogger.warn("Failed to create network with cidr '" + networkCidr + "' with code '"
							+ response.getStatusLine().getStatusCode() + "' and reason '"
							+ reason + "'");
					throw new IPAMException("Couldn't create network with network cidr " + networkCidr
							+ " .Reason - " + reason);
				}
				String networkRef = convertToString(entity.getContent());
				// Strips the quotes around the returned JSON string reference before using it as a
				// path.
				networkRef = networkRef.substring(1, networkRef.length() - 1);
				Map<String, String> networkAttributes = getAttributesByRef("network", networkRef,
						new String[] { "netmask" });

				populateNetworkObject(networkAttributes, networkObj);
				// The gateway is the network's first address, which the reserved range keeps out of use.
				networkObj.setGateway(InetAddresses.toAddrString(InetAddresses.increment(
						InetAddresses.forString(StringUtils.substringBefore(networkObj.getCidrBlock(), "/")))));

				createDHCPReservedRange(networkObj.getGateway(), networkObj.getGateway());
			}
			if (fLogger.isInfoEnabled()) {
				fLogger.info("Created network with cidr '" + networkObj.getCidrBlock() + "'");
			}
		} else {
			throw new IPAMException("Network cidr should not be empty. Please input proper cidr.");
		}

		return networkObj;
	}

	/**
	 * Finds the network by CIDR and view, deletes it and returns TASK_RESULT success; container
	 * appears only in log and error text. A blank CIDR or no match throws IPAMException, and only
	 * status 200 counts as deleted.
	 */
	public Map<String, String> deleteNetwork(String container, String networkCidr, String networkView) throws Exception {
		Map<String, String> result = new HashMap<>();
		if (fLogger.isInfoEnabled()) {
			fLogger.info("Deleting network segment '" + networkCidr + "' created inside the network container '"
					+ container + "'");
		}
		CloseableHttpClient httpClient = initializeSecureConnection();

		HttpHost targetHost = new HttpHost(infobloxServer, 443, "https");

		try {
		String url = WAPI_BASE_URL + wapiVersion + "/network?network=" + networkCidr + "&network_view=" + networkView;
		String deleteNetworkRef = getObjectReference("Network", networkCidr, httpClient, targetHost, url);
		if (StringUtils.isNotBlank(deleteNetworkRef)) {
			url = WAPI_BASE_URL + wapiVersion + "/" + deleteNetworkRef;
			HttpDelete httpDelete = new HttpDelete(url);
			// The response is closed in the inner finally and the client in the outer one, so both
			// are released even when the delete throws.
			CloseableHttpResponse deleteResponse = null;
			try {
				deleteResponse = httpClient.execute(targetHost, httpDelete, getClientContext(targetHost));
				if (deleteResponse.getStatusLine().getStatusCode() != 200) {
					String reason = convertToString(deleteResponse.getEntity().getContent());
					fLogger.warn("Failed to delete network with cidr - {} with code - {} and reason - {}",
							networkCidr, deleteResponse.getStatusLine().getStatusCode(),
							reason);
					throw new IPAMException("Couldn't delete network with network cidr " + networkCidr
							+ " .Reason - " + reason);
				} else {
					result.put("TASK_RESULT", "success");
				}
				if (fLogger.isInfoEnabled()) {
					fLogger.info("Deleted network '" + deleteNetworkRef + "'");
				}
			} finally {
				if (deleteResponse != null) {
					deleteResponse.close();
				}
			}
		} else {
			fLogger.warn("No network found matching with '" + networkCidr + "' in container '" + container + "'");
			throw new IPAMException("No matching network " + networkCidr + " found in container " + container);
		}
		} finally {
			httpClient.close();
		}
		return result;
	}

	/**
	 * Asks Infoblox for one free address in the network found by CIDR and view and returns it
	 * under ALLOCATED_ADDRESS. No match, a failed request or a blank address each throw
	 * IPAMException.
	 */
	public Map<String, String> getNextIP(String networkCidr, String networkView) throws Exception {

		String reservedAddress = null;
		Map<String, String> addressMap = new HashMap<>();
		if (fLogger.isInfoEnabled()) {
			fLogger.info("Locating next available IP in '" + networkCidr + "'");
		}
		CloseableHttpClient httpClient = initializeSecureConnection();

		HttpHost targetHost = new HttpHost(infobloxServer, 443, "https");

		try {
		String url = WAPI_BASE_URL + wapiVersion + "/network?network=" + networkCidr + "&network_view=" + networkView;
		String networkDetailLink = getObjectReference("Network", networkCidr, httpClient, targetHost, url);

		if (StringUtils.isNotBlank(networkDetailLink)) {
			String netDetailUrl = WAPI_BASE_URL + wapiVersion + "/" + networkDetailLink
					+ "?_function=next_available_ip&num=1";
			HttpPost httpPost = new HttpPost(netDetailUrl);
			try (CloseableHttpResponse response = httpClient.execute(targetHost, httpPost,
					getClientContext(targetHost))) {
				HttpEntity entity = response.getEntity();
				if (entity == null || response.getStatusLine().getStatusCode() != 200) {
					String reason = entity != null ? convertToString(entity.getContent()) : "";
					fLogger.warn(
							"Failed to retrieve next ipaddress from network with cidr - {}. code - {} and reason - {}",
							networkCidr, response.getStatusLine().getStatusCode(),
							reason);
					throw new IPAMException("Failed to retrieve next ipaddress from network with cidr " + networkCidr
							+ " .Reason - " + reason);
				}
				// parseJsonMap throws when the reply carries a text field, turning an Infoblox
				// error object into an exception; otherwise the first element of ips is taken.
				Map<String, Object> allocatedIp = parseJsonMap(convertToString(entity.getContent()));
				reservedAddress = (String) (((List) allocatedIp.get("ips")).get(0));
			}

			if (StringUtils.isNotBlank(reservedAddress)) {
				addressMap.put("ALLOCATED_ADDRESS", reservedAddress);
				if (fLogger.isInfoEnabled()) {
					fLogger.info("Returning next available ip '" + addressMap + "'");
				}
			} else {
				throw new IPAMException("No IPAddresses available in network with cidr " + networkCidr);
			}
		} else {
			fLogger.warn("No network found matching with cidr '" + networkCidr + "'");
			throw new IPAMException("No matching network " + networkCidr + " found");
		}
		} finally {
			httpClient.close();
		}

		return addressMap;
	}

	/**
	 * Always throws RuntimeException; none of its parameters are read.
	 */
	public Map getNextIpByIndex(String networkCidr, String index, String nodeName, String dnsSuffix, String dnsView,
			boolean failFast, Map<String, String> attributes) throws Exception {
		throw new RuntimeException("Unsupported operation");
	}

	/**
	 * Looks up a host record by lowercased full name and returns its first IPv4 address with the
	 * name and suffix, or an empty map when the name is blank, the reply has no body or no entry
	 * matches. The response status is not checked; a reply that is not a JSON array fails parsing
	 * and becomes an IPAMException carrying the raw body.
	 */
	private Map<String, String> searchHostRecord(String nodeName, String dnsSuffix) throws Exception {
		Map<String, String> addressMap = new HashMap<>();
		String completeNodeName = getCompletedNodeName(nodeName, dnsSuffix);
		if (StringUtils.isNotBlank(completeNodeName)) {
			completeNodeName = StringUtils.lowerCase(completeNodeName);

			if (fLogger.isInfoEnabled()) {
				fLogger.info("Searching for host record '" + completeNodeName + "'");
			}
			CloseableHttpClient httpClient = initializeSecureConnection();

			HttpHost targetHost = new HttpHost(infobloxServer, 443, "https");

			String url = WAPI_BASE_URL + wapiVersion + "/record:host?name=" + completeNodeName;
			HttpGet httpGet = new HttpGet(url);

			try (httpClient; CloseableHttpResponse response = httpClient.execute(targetHost, httpGet,
					getClientContext(targetHost))) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					Map networkInfo = null;
					String networkResponse = convertToString(entity.getContent());
					try {
						List networkList = parseJsonList(networkResponse);
						// Only the first entry of the result list is examined.
						if (networkList.size() > 0) {
							networkInfo = (Map<String, Object>) networkList.get(0);
						}
					} catch (Exception e) {
						fLogger.warn("Failed to parse infoblox search response. Error Details - " + e.getMessage());
						throw new IPAMException(
								"Failed to parse infoblox search response. Reason - " + networkResponse);
					}
					if (networkInfo != null) {
						String existingHost = (String) networkInfo.get("name");
						// The name check ignores case, so a record stored with other casing still
						// counts as found.
						if (StringUtils.equalsIgnoreCase(existingHost, completeNodeName)) {
							// Only the first ipv4addrs entry is read; a host with several
							// addresses reports just that one.
							String infobloxIp = (String) ((Map<String, Object>) ((List) networkInfo.get("ipv4addrs"))
									.get(0)).get("ipv4addr");
							if (StringUtils.isNotBlank(infobloxIp)) {
								addressMap.put("ALLOCATED_ADDRESS", infobloxIp);
								// NodeName here is the lowercased full name, whereas
								// createHostRecord stores the caller's nodeName as given.
								addressMap.put("NodeName", completeNodeName);
								addressMap.put("DNSSuffix", dnsSuffix);
								if (fLogger.isInfoEnabled()) {
									fLogger.info("Found host record '" + addressMap + "'");
								}
							}
						}
					}
				}
			}
		}
		return addressMap;
	}

	/**
	 * Trims node name and suffix, removes every space in them and joins them with a dot; for
	 * example " web 01 " and "lab.local" give web01.lab.local, and a blank suffix gives just
	 * web01. A null node name becomes empty, giving an empty result with a blank suffix or
	 * .lab.local with that suffix. Case is kept here, and callers lowercase.
	 */
	private String getCompletedNodeName(String nodeName, String dnsSuffix) {
		String completeNodeName = StringUtils.replace(StringUtils.trimToEmpty(nodeName), " ", "");
		if (StringUtils.isNotBlank(dnsSuffix)) {
			completeNodeName = completeNodeName + "."
					+ StringUtils.replace(StringUtils.trimToEmpty(dnsSuffix), " ", "");
		}
		return completeNodeName;
	}

	/**
	 * Creates a host record unless one with the same full name already exists. Found with
	 * failIfFound throws; found without it returns the search result and writes nothing.
	 * attributes must be non-null because createPayloadMap and the ConfigureForDNS check read it.
	 */
	public Map<String, String> createHostRecord(String nodeName, String dnsSuffix, String dnsView, String networkCidr,
			String address, boolean failIfFound, Map<String, String> attributes) throws Exception {
		String reservedAddress = null;
		String completeNodeName = getCompletedNodeName(nodeName, dnsSuffix);
		// The search lowercases internally, so a name differing only in case is treated as already
		// present.
		Map<String, String> addressMap = searchHostRecord(nodeName, dnsSuffix);
		if (StringUtils.isNotBlank(addressMap.get("ALLOCATED_ADDRESS")) && failIfFound) {
			throw new IPAMException("FQDN already exists in Infoblox. Cannot proceed");
		} else if(StringUtils.isBlank(addressMap.get("ALLOCATED_ADDRESS"))) {

			if (fLogger.isInfoEnabled()) {
				if (StringUtils.isNotBlank(address)) {
					fLogger.info("Creating host record for '" + completeNodeName + "' with address '" + address
							+ "' and cidr '" + networkCidr + "'");
				} else {
					fLogger.info("Creating host record for '" + completeNodeName + "' with cidr '" + networkCidr + "'");
				}
			}
			// A blank full name skips creation and returns the empty map from the search.
			if (StringUtils.isNotBlank(completeNodeName)) {
				CloseableHttpClient httpClient = initializeSecureConnection();

				HttpHost targetHost = new HttpHost(infobloxServer, 443, "https");

				try {
				// _return_fields=ipv4addrs makes the reply an object holding the assigned
				// addresses, which is where the allocated IP is read from.
				String hostRecordUrl = WAPI_BASE_URL + wapiVersion + "/record:host?_return_fields=ipv4addrs";

				String nodeAddress = null;
				if (StringUtils.isNotBlank(networkCidr)
						&& (StringUtils.isBlank(address) || (StringUtils.isNotBlank(address)
								&& StringUtils.equalsIgnoreCase(address, ";")))) {
					nodeAddress = "func:nextavailableip:" + networkCidr;
				} else if (StringUtils.isNotBlank(address)) {
					List<String> splitAddress = Splitter.on(';')
							.omitEmptyStrings().trimResults().splitToList(address);
					if (splitAddress.size() > 0) {
						nodeAddress = splitAddress.get(0);
					}
				}
				
				Map<String, Object> payload = createPayloadMap(dnsView, completeNodeName, nodeAddress, attributes);

				if(fLogger.isDebugEnabled()) {
					fLogger.debug("Creating host record with payload '"+payload+"'");
				}
				
				ObjectMapper mapper = new ObjectMapper();
				StringWriter stringWriter = new StringWriter();
				mapper.writeValue(stringWriter, payload);

				StringEntity postContent = new StringEntity(stringWriter.toString(), Charsets.UTF_8);
				postContent.setContentType("application/json");

				HttpPost httpPost = new HttpPost(hostRecordUrl);
				httpPost.setEntity(postContent);
				try (CloseableHttpResponse response = httpClient.execute(targetHost, httpPost,
						getClientContext(targetHost))) {
					HttpEntity entity = response.getEntity();
					int statusCode = response.getStatusLine().getStatusCode();
					// Any status from 200 through 206 with a body is accepted; the reason is
					// logged only when a body exists.
					if (entity == null || statusCode < 200 || statusCode > 206) {
						String responseString = "";
						if (entity != null) {
							responseString = convertToString(entity.getContent());
							fLogger.warn("Failed to create host record. code '"
									+ response.getStatusLine().getStatusCode() + "' and reason '" + responseString
									+ "'");
						}
						throw new IPAMException("Failed to create host record. Reason - " + responseString);
					}
					String responseString = convertToString(entity.getContent());
					if (fLogger.isDebugEnabled()) {
						fLogger.debug("Got response from infoblox '" + responseString + "'");
					}
					Map<String, Object> allocatedIp = parseJsonMap(responseString);
					// The first element of ipv4addrs carries the address Infoblox assigned, which
					// is the only way to learn it when the function string was sent.
					String infobloxIp = (String) ((Map<String, Object>) ((List) allocatedIp.get("ipv4addrs")).get(0))
							.get("ipv4addr");
					if (StringUtils.isNotBlank(infobloxIp)) {
						reservedAddress = infobloxIp;
					}
				}

				// When DNS is switched off on the host record, a separate A record is made for the
				// same name and address on the still-open client.
				if (StringUtils.equalsIgnoreCase(attributes.get("ConfigureForDNS"), "false")) {
					createARecord(reservedAddress, completeNodeName, httpClient, targetHost, mapper);
				}

				if (StringUtils.isNotBlank(reservedAddress)) {
					addressMap.put("ALLOCATED_ADDRESS", reservedAddress);
				}
				// NodeName and DNSSuffix are the caller's values as given, not the lowercased full
				// name.
				addressMap.put("NodeName", nodeName);
				addressMap.put("DNSSuffix", dnsSuffix);
				if (fLogger.isInfoEnabled()) {
					fLogger.info("Created host record using '" + addressMap + "'");
				}
				} finally {
					// The client is closed here, after both the host request and any A record
					// request.
					httpClient.close();
				}
			}
		}
		
		return addressMap;
	}

	private Map<String, Object> createPayloadMap(String dnsView, String completeNodeName, String nodeAddress,
			Map<String, String> attributes) {
		Map<String, Object> hostRecordMap = new HashMap<>();
		hostRecordMap.put("configure_for_dhcp", Boolean.FALSE); // static assignment for IP

		hostRecordMap.put("ipv4addr", nodeAddress);

		List<Map<String, Object>> container = new ArrayList<>();
		container.add(hostRecordMap);
		Map<String, Object> payload = new HashMap<>();
		payload.put("name", StringUtils.lowerCase(completeNodeName));
		payload.put("ipv4addrs", container);
		if (StringUtils.isNotBlank(dnsView)) {
			payload.put("view", dnsView);
		}
		// Only the text false, in any case, adds the key; any other value or none leaves it out of
		// the body.
		String configureForDNS = attributes.get("ConfigureForDNS");
		// Set configure_for_dns for value false.
		if (StringUtils.equalsIgnoreCase(configureForDNS, "false")) {
			payload.put("configure_for_dns", Boolean.FALSE);
		}
		Map<String,Map<String,String>> extensibleAttributeMap = getExtensibleAttributeMap(attributes);
		if(!extensibleAttributeMap.isEmpty()) {
			payload.put("extattrs", extensibleAttributeMap);
		}
		return payload;
	}

	/**
	 * Posts a record:a body with the lowercased name and the given address on the caller's client,
	 * which it leaves open for the caller to close. A non-2xx status or missing body throws
	 * IPAMException.
	 */
	private void createARecord(String reservedAddress, String completeNodeName, CloseableHttpClient httpClient,
			HttpHost targetHost, ObjectMapper mapper) throws Exception {
		Map<String, String> aRecord = new HashMap<>();
		aRecord.put("name", StringUtils.lowerCase(completeNodeName));
		aRecord.put("ipv4addr", reservedAddress);
		StringWriter stringWriter = new StringWriter();
		mapper.writeValue(stringWriter, aRecord);

		StringEntity postContent = new StringEntity(stringWriter.toString(), Charsets.UTF_8);
		postContent.setContentType("application/json");

		HttpPost httpPost = new HttpPost(WAPI_BASE_URL + wapiVersion + "/record:a");
		httpPost.setEntity(postContent);
		try (CloseableHttpResponse response = httpClient.execute(targetHost, httpPost, getClientContext(targetHost))) {
			HttpEntity entity = response.getEntity();
			if (entity == null || !isSuccessStatus(response)) {
				String reason = entity != null ? convertToString(entity.getContent()) : "";
				fLogger.warn("Failed to create a record. code - '" + response.getStatusLine().getStatusCode()
						+ "', reason - {}" + reason);
				throw new IPAMException(
						"Failed to create a record. Reason - " + reason);
			}
			String responseString = convertToString(entity.getContent());
			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Got response from infoblox '" + responseString + "'");
			}
		}
	}

	/**
	 * Builds the lowercased full name and runs both record deletes through deleteInfobloxRecord,
	 * merging their results into one map.
	 */
	public Map<String, String> deleteHostRecord(String nodeName, String dnsSuffix, String dnsView) throws Exception {
		String completeNodeName = getCompletedNodeName(nodeName, dnsSuffix);
		completeNodeName = StringUtils.lowerCase(completeNodeName);

		if (fLogger.isInfoEnabled()) {
			fLogger.info("Deleting host record for '" + completeNodeName + "'");
		}
		// The host record is removed before the A record. Either delete gives TASK_RESULT success,
		// so a host record without an A record still reports its deletion. A failed host
		// delete throws before the A record is tried.
		Map<String, String> result = deleteInfobloxRecord("host", completeNodeName, dnsView);
		result.putAll(deleteInfobloxRecord("a", completeNodeName, dnsView));

		return result;
	}

	/**
	 * Finds one record of the given type by name, and by view when one is given, then deletes it
	 * by reference. No match leaves the map empty instead of throwing. Any 2xx status counts as
	 * deleted; anything else throws with the response body as reason.
	 */
	private Map<String, String> deleteInfobloxRecord(String recordType, String completeNodeName, String dnsView)
			throws Exception {
		Map<String, String> result = new HashMap<>();
		if (fLogger.isInfoEnabled()) {
			fLogger.info("Deleting '" + recordType + "' record for '" + completeNodeName + "'");
		}
		CloseableHttpClient httpClient = initializeSecureConnection();

		HttpHost targetHost = new HttpHost(infobloxServer, 443, "https");

		try {
		// For type cname, name web01.lab.local and view internal this gives
		// record:cname?name=web01.lab.local&view=internal after the base path.
		String url = WAPI_BASE_URL + wapiVersion + "/record:" + recordType + "?name=" + completeNodeName;
		if (StringUtils.isNotBlank(dnsView)) {
			url = url + "&view=" + dnsView;
		}
		String hostDetailLink = null;
		try {
			hostDetailLink = findReferenceLink(httpClient, targetHost, url);

			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Found hostDetailLink '" + hostDetailLink + "'");
			}
		} catch (Exception e) {
			// A missing record gives a blank link, so any exception here is a lookup failure.
			throw new IPAMException("Failed to look up recordtype " + recordType + " with recordname "
					+ completeNodeName + ". Reason - " + e.getMessage());
			
		}

		if (StringUtils.isNotBlank(hostDetailLink)) {
			String hostDeleteUrl = WAPI_BASE_URL + wapiVersion + "/" + hostDetailLink;
			HttpDelete httpDelete = new HttpDelete(hostDeleteUrl);
			try (CloseableHttpResponse response = httpClient.execute(targetHost, httpDelete,
					getClientContext(targetHost));) {
				if (!isSuccessStatus(response)) {
					fLogger.warn("Could not delete " + recordType + " record for '" + completeNodeName + "'");
					throw new IPAMException(
							"Failed to delete recordtype " + recordType + " with recordname " + completeNodeName
									+ ". Reason - " + convertToString(response.getEntity().getContent()));
				} else {
					result.put("TASK_RESULT", "success");
				}
				if (fLogger.isInfoEnabled()) {
					fLogger.info("Deleted record '" + completeNodeName + "' with recordtype '" + recordType + "'");
				}
			}
		}
		} finally {
			httpClient.close();
		}
		return result;
	}
	
	
	/**
	 * Creates a CNAME from the full host name to the lowercased canonical unless searchCNameRecord
	 * reports one for that name, in which case it returns without writing or comparing the
	 * existing target. A blank name or canonical throws IPAMException, as do a non-2xx reply or a
	 * missing body.
	 */
	public void createCNameRecord(final String hostName, final String dnsSuffix, final String canonical, final String dnsView) throws Exception {

		String fqdn = getCompletedNodeName(hostName, dnsSuffix);

		// The search fills NodeName only when an existing record has a non-blank canonical.
		Map<String, String> addressMap = searchCNameRecord(hostName, dnsSuffix, dnsView);
		if (StringUtils.isBlank(addressMap.get("NodeName"))) {

			if (fLogger.isInfoEnabled()) {
				fLogger.info("Creating CNAME record for '" + fqdn + "' with canonical '" + canonical + "'");
			}
			if (StringUtils.isNotBlank(fqdn) && StringUtils.isNotBlank(canonical)) {
				CloseableHttpClient httpClient = initializeSecureConnection();

				HttpHost targetHost = new HttpHost(infobloxServer, 443, "https");

				// _return_fields=name keeps the reply small; the reply is read only for debug
				// logging.
				String hostRecordUrl = WAPI_BASE_URL + wapiVersion + "/record:cname?_return_fields=name";

				Map<String, Object> payload = new HashMap<>();
				payload.put("name", StringUtils.lowerCase(fqdn));
				payload.put("canonical", StringUtils.lowerCase(canonical));
				if (StringUtils.isNotBlank(dnsView)) {
					payload.put("view", dnsView);
				}

				if(fLogger.isDebugEnabled()) {
					fLogger.debug("Creating CNAME record with payload '"+payload+"'");
				}
				
				ObjectMapper mapper = new ObjectMapper();
				StringWriter stringWriter = new StringWriter();
				mapper.writeValue(stringWriter, payload);

				StringEntity postContent = new StringEntity(stringWriter.toString(), Charsets.UTF_8);
				postContent.setContentType("application/json");

				HttpPost httpPost = new HttpPost(hostRecordUrl);
				httpPost.setEntity(postContent);
				// Both the client and the response close when this block ends.
				try (httpClient; CloseableHttpResponse response = httpClient.execute(targetHost, httpPost,
						getClientContext(targetHost))) {
					HttpEntity entity = response.getEntity();
					if (entity == null || !isSuccessStatus(response)) {
						fLogger.warn("Could not create canonical name '" + canonical + "' for nodename '" + fqdn + "'");
						throw new IPAMException("Could not create canonical name " + canonical + " for nodename "
								+ fqdn + ". Reason - " + (entity != null ? convertToString(entity.getContent()) : ""));
					}
					String responseString = convertToString(entity.getContent());
					if (fLogger.isDebugEnabled()) {
						fLogger.debug("Got response from infoblox '" + responseString + "'");
					}
				}
			} else {
				throw new IPAMException("FQDN and canonical name should not be empty. Please input proper values.");
			}
		}
	}

	/**
	 * Lowercases the full name and reuses deleteInfobloxRecord, so a missing CNAME yields an empty
	 * map instead of an exception.
	 */
	public Map<String, String> deleteCNameRecord(String nodeName, String dnsSuffix, String dnsView) throws Exception {
		String fqdn = getCompletedNodeName(nodeName, dnsSuffix);
		fqdn = StringUtils.lowerCase(fqdn);
		return deleteInfobloxRecord("cname", fqdn, dnsView);
	}

	/**
	 * Builds the full name the same way getCompletedNodeName does, queries record:cname and
	 * returns Canonical, NodeName and DNSSuffix for a name match that ignores case. A status other
	 * than 200 or a missing body throws IPAMException, while an empty result list counts as not
	 * found.
	 */
	private Map<String, String> searchCNameRecord(String nodeName, String dnsSuffix, String dnsView) throws Exception {
		String completeNodeName = StringUtils.replace(StringUtils.trimToEmpty(nodeName), " ", "");
		Map<String, String> addressMap = new HashMap<>();
		if (StringUtils.isNotBlank(dnsSuffix)) {
			completeNodeName = completeNodeName + "."
					+ StringUtils.replace(StringUtils.trimToEmpty(dnsSuffix), " ", "");
		}
		if (StringUtils.isNotBlank(completeNodeName)) {
			completeNodeName = StringUtils.lowerCase(completeNodeName);

			if (fLogger.isInfoEnabled()) {
				fLogger.info("Searching for CNAME record '" + completeNodeName + "'");
			}
			CloseableHttpClient httpClient = initializeSecureConnection();

			HttpHost targetHost = new HttpHost(infobloxServer, 443, "https");

			String url = WAPI_BASE_URL + wapiVersion + "/record:cname?name=" + completeNodeName;
			if (StringUtils.isNotBlank(dnsView)) {
				url = url + "&view=" + dnsView;
			}
			HttpGet httpGet = new HttpGet(url);
			try (httpClient; CloseableHttpResponse response = httpClient.execute(targetHost, httpGet,
					getClientContext(targetHost))) {
				HttpEntity entity = response.getEntity();
				if (entity == null || response.getStatusLine().getStatusCode() != 200) {
					String reason = entity != null ? convertToString(entity.getContent()) : "";
					fLogger.warn("Could not create cname record. Reason '"
							+ reason + "'");
					throw new IPAMException(
							"Could not create cname record. Reason - " + reason);
				}
				Map networkInfo = null;
				// An empty array makes get(0) throw; the catch turns that, and any parse error,
				// into a warning and leaves networkInfo null, so no match is reported.
				try {
					networkInfo = (Map<String, Object>) parseJsonList(convertToString(entity.getContent()))
							.get(0);
				} catch (Exception e) {
					fLogger.warn("Failed to parse infoblox search response. Error Details - " + e.getMessage());
				}
				if (networkInfo != null) {
					String existingHost = (String) networkInfo.get("name");
					if (StringUtils.equalsIgnoreCase(existingHost, completeNodeName)) {
						String canonical = (String) networkInfo.get("canonical");
						if (StringUtils.isNotBlank(canonical)) {
							addressMap.put("Canonical", canonical);
							addressMap.put("NodeName", completeNodeName);
							addressMap.put("DNSSuffix", dnsSuffix);
						}
						if (fLogger.isDebugEnabled()) {
							fLogger.debug("Found existing CNAME record '" + addressMap + "'");
						}
					}
				}
			}
		}
		return addressMap;
	}

	/**
	 * Posts a range whose start and end are the given addresses. A status other than 201 is only
	 * logged, so callers carry on when the range was not created; an exception from the request
	 * itself still propagates.
	 */
	private void createDHCPReservedRange(String startIP, String endIP) throws Exception {

		if (fLogger.isInfoEnabled()) {
			fLogger.info("Creating DHCP Reserved range for  '" + startIP + "' - '" + endIP + "'");
		}
		CloseableHttpClient httpClient = initializeSecureConnection();
		HttpHost targetHost = new HttpHost(infobloxServer, 443, "https");

		String url = WAPI_BASE_URL + wapiVersion + "/range";
		Map<String, String> rangeMap = new HashMap<>();
		rangeMap.put("start_addr", startIP);
		rangeMap.put("end_addr", endIP);
		StringWriter writer = new StringWriter();
		new ObjectMapper().writeValue(writer, rangeMap);
		StringEntity postContent = new StringEntity(writer.toString(), Charsets.UTF_8);
		postContent.setContentType("application/json");

		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(postContent);
		try (httpClient; CloseableHttpResponse response = httpClient.execute(targetHost, httpPost, getClientContext(targetHost))) {
			if (response.getStatusLine().getStatusCode() != 201) {
				fLogger.warn("Could not create a DHCP Reserved Range.");
			}
		}

	}

	/**
	 * GETs an object by reference with the listed fields added to the default set through
	 * _return_fields+. For fields {netmask} the query is _return_fields%2B=netmask, since
	 * URLEncodedUtils encodes the plus sign and would encode the commas between several fields.
	 * Returns null when the reply has no body; obj is used only in logs.
	 */
	private Map<String, String> getAttributesByRef(final String obj, String ref, final String[] fields) throws Exception {
		Map networkInfo = null;
		if (fLogger.isInfoEnabled()) {
			fLogger.info("Get '" + obj + "' with ref '" + ref + "'");
		}
		CloseableHttpClient httpClient = initializeSecureConnection();

		HttpHost targetHost = new HttpHost(infobloxServer, 443, "https");
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair("_return_fields+", StringUtils.join(fields, ',')));
		String paramString = URLEncodedUtils.format(nameValuePairs, Charsets.UTF_8);
		HttpGet httpGet = new HttpGet(WAPI_BASE_URL + wapiVersion + "/" + ref + "?" + paramString);
		try (httpClient; CloseableHttpResponse response = httpClient.execute(targetHost, httpGet, getClientContext(targetHost))) {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				networkInfo = parseJsonToMap(convertToString(entity.getContent()));
				if (fLogger.isInfoEnabled()) {
					fLogger.info("Returning '" + obj + "' attributes '" + networkInfo.toString() + "'");
				}
			}
		}
		return networkInfo;

	}

	/**
	 * Builds a fresh client per call with a TLS context that loads no custom key or trust
	 * material, so JVM defaults apply. LaxRedirectStrategy lets redirects be followed for POST and
	 * DELETE as well as GET and HEAD. Callers own the returned client and must close it.
	 */
	private CloseableHttpClient initializeSecureConnection() throws Exception {
		SSLContextBuilder sslContextBuilder = new SSLContextBuilder();
		sslContextBuilder.useTLS();

		HttpClientBuilder httpClientBuilder = HttpClientBuilder.create();

		httpClientBuilder.setSslcontext(sslContextBuilder.build());
		httpClientBuilder.setRedirectStrategy(new LaxRedirectStrategy());

		return httpClientBuilder.build();
	}


	/**
	 * True only for a non-null response with a status line whose code lies from 200 to 299.
	 */
	private boolean isSuccessStatus(CloseableHttpResponse response) throws Exception {
		boolean isSuccessStatus = false;
		if(response != null && response.getStatusLine() != null) {
			if(response.getStatusLine().getStatusCode() >= 200 && response.getStatusLine().getStatusCode() < 300) {
				isSuccessStatus = true;
			}
		}
		return isSuccessStatus;
	}
	
	/**
	 * Builds a new context per request holding the credentials for this host and port and a
	 * BasicScheme in the auth cache, so the Authorization header goes out on the first request
	 * instead of after a 401 challenge.
	 */
	private HttpClientContext getClientContext(HttpHost targetHost) throws Exception {
		CredentialsProvider credentialsProvider = new BasicCredentialsProvider();

		credentialsProvider.setCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()),
				new UsernamePasswordCredentials(identity, credentials));

		AuthCache authCache = new BasicAuthCache();
		BasicScheme basicAuth = new BasicScheme();
		authCache.put(targetHost, basicAuth);
		HttpClientContext context = HttpClientContext.create();

		context.setCredentialsProvider(credentialsProvider);
		context.setAuthCache(authCache);

		return context;
	}

	/**
	 * Reads the whole stream as UTF-8 and closes it on every path; an IOException from closing is
	 * swallowed by Closeables so it cannot replace the read result or a read error.
	 */
	private String convertToString(InputStream inputStream) throws Exception {
		try {
			return CharStreams.toString(new InputStreamReader(inputStream, Charsets.UTF_8));
		} finally {
			Closeables.close(inputStream, true);
		}
	}

	/**
	 * Returns an empty map for a blank body. A parsed object with a non-blank text field is thrown
	 * as a plain Exception with that text, which is how error replies reach callers of getNextIP
	 * and createHostRecord.
	 */
	private Map parseJsonMap(String json) throws Exception {
		Map parsedInfo = new HashMap();
		if (StringUtils.isNotBlank(json)) {
			ObjectMapper mapper = new ObjectMapper();
			parsedInfo = (Map<String, Object>) mapper.readValue(json, Map.class);
		}
		if (parsedInfo != null) {
			// text must be a JSON string; another type makes the cast throw ClassCastException.
			String errorMesg = parsedInfo.get("text") != null ? (String) parsedInfo.get("text") : "";
			if (StringUtils.isNotBlank(errorMesg)) {
				throw new Exception(errorMesg);
			}
		}
		return parsedInfo;
	}

	/**
	 * Logs the raw body at debug level and returns an empty list for a blank body; JSON that is
	 * not an array makes Jackson throw.
	 */
	private List parseJsonList(String json) throws Exception {
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("IB Response '" + json + "'");
		}
		List parsedInfo = new ArrayList();
		if (StringUtils.isNotBlank(json)) {
			ObjectMapper mapper = new ObjectMapper();
			parsedInfo = mapper.readValue(json, List.class);
		}
		return parsedInfo;
	}

	/**
	 * Parses like parseJsonMap but with a typed result and no text-field check, so an error object
	 * comes back as ordinary data.
	 */
	private Map<String, Object> parseJsonToMap(String json) throws IOException {
		Map<String, Object> parsedInfo = new HashMap<>();
		if (StringUtils.isNotBlank(json)) {
			ObjectMapper mapper = new ObjectMapper();
			parsedInfo = (Map<String, Object>) mapper.readValue(json, new TypeReference<Map<String, Object>>() {
			});
		}
		return parsedInfo;
	}

	/**
	 * Runs the GET on the caller's client and returns the _ref of the first element, or an empty
	 * string when there is no body, the list is empty or _ref is absent. Status is not checked; an
	 * error reply that is a JSON object fails in parseJsonList and the exception propagates.
	 */
	private String findReferenceLink(CloseableHttpClient httpClient, HttpHost targetHost, String url)
			throws Exception {
		String refLink = "";
		HttpGet httpGet = new HttpGet(url);
		try (CloseableHttpResponse response = httpClient.execute(targetHost, httpGet, getClientContext(targetHost))) {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				String responseContent = convertToString(entity.getContent());
				if (fLogger.isDebugEnabled()) {
					fLogger.debug("Raw IBA response '" + responseContent + "'");
				}
				@SuppressWarnings({ "unchecked" })
				List<Map<String, Object>> jsonList = parseJsonList(responseContent);
				if (jsonList != null && !jsonList.isEmpty()) {
					Map networkInfo = jsonList.get(0);
					refLink = networkInfo.get("_ref") != null ? (String) networkInfo.get("_ref") : "";
				}
			}
		}

		return refLink;
	}

	/**
	 * attributes must be non-null. Splits ExtensibleAttributes on | into trimmed name=value
	 * entries and wraps each value in a map under value, the nested shape sent as extattrs. An
	 * entry without exactly one = or a repeated name makes Guava throw IllegalArgumentException; a
	 * blank or missing string gives an empty map.
	 */
	private Map<String, Map<String, String>> getExtensibleAttributeMap(Map<String, String> attributes) {
		String extAttributes = attributes.get("ExtensibleAttributes");
		Map<String, Map<String, String>> attributePayload = new HashMap<>();
		
		if (StringUtils.isNotBlank(extAttributes)) {
			Map<String, String> extensibleAttributes = Splitter.on("|")
						.trimResults().omitEmptyStrings().withKeyValueSeparator("=")
						.split(extAttributes);
			for(String attributeName : extensibleAttributes.keySet()) {
				Map<String,String> internalMap = new HashMap<>();
				internalMap.put("value", extensibleAttributes.get(attributeName));
				attributePayload.put(attributeName,internalMap);
			}
		}
		return attributePayload;
	}
	
	private void populateNetworkObject(Map<String,String> networkAttributes,Network network) {
		network.setNetworkName(networkAttributes.get("network"));
		network.setCidrBlock(networkAttributes.get("network"));
		network.setNetworkId(networkAttributes.get("network"));
	}
	
	/**
	 * A blank objectValue throws IPAMException before any request; otherwise it returns
	 * findReferenceLink's result, which is empty when nothing matches. objectName appears only in
	 * the log line, and the caller supplies the full query URL.
	 */
	private String getObjectReference(String objectName,String objectValue,CloseableHttpClient httpClient, HttpHost targetHost,String url) throws Exception {
		if(StringUtils.isNotBlank(objectValue)) {
			if(fLogger.isInfoEnabled()) {
				fLogger.info("Retrieving '"+objectName+"' with value '"+objectValue+"'");
			}
			String objectRef = findReferenceLink(httpClient, targetHost, url);
			return objectRef;
		}
		throw new IPAMException("ObjectName should not be blank. Provide valid Object");
	}	
		
}
