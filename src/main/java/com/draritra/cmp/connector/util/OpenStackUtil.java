/*
 * Wraps the OpenStack REST APIs for one tenant: v2-style identity tokens, compute, networking,
 * block storage (volumev2) and object storage. getOpenStackUtil reads credentials from an exchange
 * map, and init obtains an unscoped token, resolves the tenant id, then requests a scoped token
 * together with the public URL of each service type, which it stores in endpointMap. The service
 * methods build URLs from endpointMap, send realToken as X-Auth-Token through RestUtil, and turn
 * the returned JSON into maps, lists or small DTOs using Jackson or JsonPath. Mutating calls judge
 * success by looking up the returned string in successCodes. Instances exist only through
 * getOpenStackUtil, so tokens and endpoints are in place before any service call.
 */
package com.draritra.cmp.connector.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.base.Splitter;
import com.google.common.collect.Iterables;
import com.jayway.jsonpath.JsonPath;
import com.draritra.cmp.connector.dto.Firewall;
import com.draritra.cmp.connector.dto.Router;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONValue;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance holds per-tenant state: tokens, tenantId and endpointMap. init is the only method
 * that writes realToken and endpointMap, so an instance keeps the same scoped token and endpoints
 * until init is called again.
 */
public class OpenStackUtil {
	
    private static final transient Logger fLogger = LoggerFactory.getLogger(OpenStackUtil.class);
    /**
     * The lock is a string literal, and the JVM interns literals, so every OpenStackUtil instance
     * in the process synchronizes on the same object. Floating-IP assignment is therefore
     * serialized across all instances and all clouds, not just within one instance.
     */
    private static final String FLOATING_IP_LOCK = "FLOATING_IP_LOCK";
	
	/**
	 * These serve as URL path segments, as response keys, or as both. FLOATING_IPS, IMAGES,
	 * NETWORKS and SUBNETS name the resource in the URL and are also the key under which its list
	 * is read back, for example in listFloatingIPs and listImages.
	 */
	private static final String OS_SECURITY_GROUPS = "os-security-groups";
	private static final String FLAVORS = "flavors";
	private static final String IMAGES = "images";
	private static final String SERVERS = "servers";
	private static final String OS_KEYPAIRS = "os-keypairs";
	private static final String KEYPAIRS = "keypairs";
	/**
	 * This is a response key, not a URL segment. listAvailabilityZones reads the zone list under
	 * it from the os-availability-zone/detail response.
	 */
	private static final String AVAILABILITY_ZONES = "availabilityZoneInfo";
	private static final String FLOATING_IPS = "floatingips";
	/**
	 * Every service call sends realToken under this header name. The tenant listing and the
	 * scoped-token request in init send tempToken under the same name instead.
	 */
	private static final String X_AUTH_TOKEN = "X-Auth-Token";
	private static final String REGIONS = "regions";
	private static final String OS_INTERFACE = "os-interface";
	private static final String INTERFACE_ATTACHMENTS = "interfaceAttachments";
	private static final String NETWORKS = "networks";
	private static final String SUBNETS = "subnets";
	/**
	 * Every RestUtil call in this class passes this as its media type argument, including the
	 * object-store reads and writes of plain object content.
	 */
	private static final String MEDIA_TYPE_APPLICATION_JSON = "application/json";
	
	/**
	 * This is the identity service base URL. "/tokens" and "/tenants" are appended to it directly,
	 * so a trailing slash would give a double slash in those URLs.
	 */
	private String url;
	private String username;
	private String password;
	/**
	 * This is the region name. When it is blank, extractEndPoint takes each service's first listed
	 * endpoint, and authenticateForTemporaryToken sends no region_id entry.
	 */
	private String location;
	/**
	 * The unscoped token, used only to list tenants and to request the scoped token.
	 */
	private String tempToken;
	/**
	 * The scoped token, sent as X-Auth-Token on every service call.
	 */
	private String realToken;
	/**
	 * init sets this from the tenant list reached with tempToken. It is then sent in the
	 * scoped-token request body, so it must be set before getRealTokenAndEndpoint runs.
	 */
	private String tenantId;
	/**
	 * extractTenantId compares this project name with the names in the tenant list, ignoring case.
	 */
	private String tenantName;
	/**
	 * Maps service type to publicURL; filled in by init.
	 */
	private Map<String, String> endpointMap = new HashMap<String, String>();
	/**
	 * These are the RestUtil response strings that count as success. Callers only ever test
	 * containsKey, so the Boolean values are never read. A response must equal one of these keys
	 * exactly, including the empty string, to be treated as success.
	 */
	private static Map<String, Boolean> successCodes = new HashMap<String, Boolean>();
	static {
		successCodes.put("200", Boolean.TRUE);
		successCodes.put("201", Boolean.TRUE);
		successCodes.put("202", Boolean.TRUE);
		successCodes.put("204", Boolean.TRUE);
		successCodes.put("", Boolean.TRUE);
	}
	
	/**
	 * Builds an instance from exchange values: Endpoint is the identity URL, Project the tenant
	 * name, Credentials the password, and Location the region. init runs before the instance is
	 * returned, so callers never receive one that lacks tokens and endpoints.
	 */
	public static OpenStackUtil getOpenStackUtil(Map<String, Object> exchange) throws Exception {
		// Identity supplies the user name. Each value returned by getSafeValue goes straight into
		// the constructor, so whatever it gives for a missing key becomes the field value.
		String userName = HeaderUtil.getSafeValue(exchange, "Identity");
		String project = HeaderUtil.getSafeValue(exchange, "Project");
		String credentials = HeaderUtil.getSafeValue(exchange, "Credentials");
		String endpoint = HeaderUtil.getSafeValue(exchange, "Endpoint");
		String location = HeaderUtil.getSafeValue(exchange, "Location");		
		// The constructor takes url, username, tenantName, password, location in that order.
		// Project therefore comes before credentials here, although they were read the other way
		// round.
		OpenStackUtil openStackUtil = new OpenStackUtil(endpoint, userName, project, credentials,location);
		openStackUtil.init();
		return openStackUtil;
	}
	
	/**
	 * Private, so instances are made only through getOpenStackUtil, which always calls init.
	 */
	private OpenStackUtil(String url, String username, String tenantName, String password,String location) {
		super();
		this.url = url;
		this.username = username;
		this.tenantName = tenantName;
		this.password = password;
		this.location=location;
	}
	
	
	/**
	 * Authentication happens in two steps, and the order matters. The unscoped token from the
	 * first call is the only credential available for listing tenants. The tenant id from that
	 * list is needed to request the scoped token that every service call uses. If the project name
	 * matches no tenant, init stops with an exception, so a fully built instance always has a
	 * tenantId.
	 */
	public void init() throws Exception {
		// The raw JSON of the unscoped token request. extractInitialTokenId reads access.token.id
		// from it and turns any parse or shape failure into a RuntimeException that carries the
		// body.
		String response = authenticateForTemporaryToken();
        this.tempToken = extractInitialTokenId(response);
        if (fLogger.isDebugEnabled()) {
        	fLogger.debug("Obtained the temporary token");
        }
        
        // This relies on tempToken having been set just above. Run before that assignment, the
        // tenant listing would go out with a null token.
        this.tenantId = getTenantId();
        if (fLogger.isDebugEnabled()) {
        	fLogger.debug("The tenantId is '" + tenantId + "'");
        }
        // The tenant id is logged before this check, so a failed lookup still shows the text null
        // in the debug output before the exception is thrown.
        if (tenantId == null) {
        	throw new Exception("Could not find specified project '" + tenantName + "'. Pls check credentials");
        }
        
        // These are service-catalogue types, and each becomes a key of endpointMap. A type that is
        // missing from the catalogue, or has no endpoint in the requested region, maps to null.
        List<String> endpoints = new ArrayList<String>();
        endpoints.add("compute");
        endpoints.add("network");
        endpoints.add("volumev2");
        endpoints.add("image");
        endpoints.add("object-store");
        // The identity type is requested so that listRegions can later derive a v3 URL from its
        // publicURL.
        endpoints.add("identity");
     
        // A single POST returns both the scoped token and the service catalogue, so looking up all
        // six endpoints costs no further request.
        Map<String, String> tokenAndEndPointMap = this.getRealTokenAndEndpoint(endpoints, this.location);
      
        // The scoped token comes back in the same map under "realToken". Removing it leaves
        // endpointMap holding only service types.
        this.realToken = tokenAndEndPointMap.remove("realToken");
        // endpointMap is replaced as a whole rather than merged. Types not in the list above are
        // never keys, so endpointMap.get on them yields null.
        this.endpointMap = tokenAndEndPointMap;
	}
		
	/**
	 * Maps each server address to its OS-EXT-IPS:type. An address that appears on more than one
	 * network keeps the type from the last one seen. Any parse or cast failure becomes a
	 * RuntimeException carrying the response body.
	 */
	public Map<String, String> extractAddressAndTypeInfo(String nodeId) throws Exception {
		Map<String, String> headers = new HashMap<String, String>();
		Map<String, String> addressTypeInfo = new HashMap<String, String>();
		headers.put(X_AUTH_TOKEN, realToken);
		// The request is made before the try block. A failure inside RestUtil therefore propagates
		// as thrown, and only parsing and casting are wrapped.
		String serverJson = RestUtil.makeGetRequest(endpointMap.get("compute") + "/" + SERVERS + "/" + nodeId, headers, MEDIA_TYPE_APPLICATION_JSON);
		
		try {
			ObjectMapper mapper = new ObjectMapper();
			// Reading into Object gives Jackson's untyped tree of maps, lists, strings, numbers
			// and booleans, which the casts below walk level by level.
			Object objResp = mapper.readValue(serverJson, Object.class);
			
			Map respMap = (Map)objResp;
			Object value = respMap.get("server");
			Map serverMap = (Map) value;
			Map addresses = (Map) serverMap.get("addresses");
			for (Iterator iterator = addresses.keySet().iterator(); iterator.hasNext();) {

				String networkName = (String) iterator.next();
				List<Map> networkAddresses = (List<Map>) addresses.get(networkName);
				
				for (Map addressee : networkAddresses) {
					// An entry without a type key stores null for its address, because HashMap
					// accepts null values.
					addressTypeInfo.put((String)addressee.get("addr"), (String)addressee.get("OS-EXT-IPS:type"));
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("Unknown exception when extracting the network addresses from the response :" + serverJson);
		}
		
		return addressTypeInfo;
	}
	
	/**
	 * Returns the first address of the first server network, in response order, that the network
	 * list flags as router:external. Returns null if there is none. Networks are matched by name,
	 * not id. Any failure while reading the server response becomes a RuntimeException carrying
	 * the response body.
	 */
	public String detectHidingFloatingIp(String nodeId) throws Exception{ 
        String sherlockedIp=null;
        // Every network visible to the tenant is fetched up front, so the check below is a map
        // lookup by name rather than one request per network.
        List<Map> networks=getNetworks();
        Map<String,Boolean> networkFlags=new HashMap<String,Boolean>();
        for (Map network:networks) {
        	// Names are the keys, so when two networks share a name, the flag of the one listed
        	// last is kept.
        	networkFlags.put((String)network.get("name"), (Boolean)network.get("router:external"));
        }
        
        
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(X_AUTH_TOKEN, realToken);
		// The server request is also outside the try block. Only parsing and matching are wrapped
		// in the RuntimeException below.
		String serverJson = RestUtil.makeGetRequest(endpointMap.get("compute") + "/" + SERVERS + "/" + nodeId, headers, MEDIA_TYPE_APPLICATION_JSON);
		
		try {
			ObjectMapper mapper = new ObjectMapper();
			Object objResp = mapper.readValue(serverJson, Object.class);
			
			Map respMap = (Map)objResp;
			Object value = respMap.get("server");
			Map serverMap = (Map) value;
			Map addresses = (Map) serverMap.get("addresses");
			for (Iterator iterator = addresses.keySet().iterator(); iterator.hasNext();) {

				String networkName = (String) iterator.next();
				List<Map> networkAddresses = (List<Map>) addresses.get(networkName);
				// A network name missing from networkFlags, or one with no router:external value,
				// unboxes null and throws here. The catch then turns that into the
				// RuntimeException carrying the body.
				if (networkFlags.get(networkName)) {
					// Only the first address of the matching network is taken. Any later addresses
					// on that network are ignored.
					sherlockedIp=(String)networkAddresses.get(0).get("addr");
					// The loop stops at the first external network in key order. That order
					// follows the JSON, because Jackson reads untyped objects into LinkedHashMap.
					break;
				}	
			}
		} catch (Exception e) {
			throw new RuntimeException("Unknown exception when detecting floating IP:" + serverJson);
		}
		
		return sherlockedIp;
	}
	
	/**
	 * The decision is based on the first network in the server's addresses. If that network is
	 * router:external, no floating IP is assigned and null is returned. Otherwise a floating IP is
	 * found or allocated on externalNetwork, whose value must be a network id.
	 */
	public String assignFloatingIPIfPrivate(String nodeId,String externalNetwork) throws Exception {
		// getNetworkNode makes two requests: one for the server, and one for the network list
		// filtered by the name of the server's first network.
		Map network = getNetworkNode(nodeId);
		Boolean isExternal = (Boolean)network.get("router:external");
		// A network without a router:external value unboxes null here and throws.
		if (isExternal) {
			if (fLogger.isDebugEnabled()) {
				fLogger.debug("IP assigned is from a public network. Not assigning a floating IP");
			}
			return null;
		} else {
			if (fLogger.isDebugEnabled()) {
				fLogger.debug("IP assigned is from a private network. Assigning a floating IP");
			}
			// externalNetwork is passed on unchanged. assignFloatingIp compares it with network
			// ids, not names.
			return assignFloatingIp(nodeId,externalNetwork);
		}
	}
	
	/**
	 * Reuses the first floating IP that has no fixed IP. If none is free, allocates a new one from
	 * the pool whose name matches the external network's name. The chosen address is then attached
	 * to the server. Lookup, allocation and attachment all run under the shared lock, so a reused
	 * address is attached before any other caller can see it as free.
	 */
	private String assignFloatingIp(String nodeIdTobeAssociatedWith, String externalNetwork) throws Exception {
		
		/*
		 * Serialized so that concurrent callers do not pick the same free floating ip.
		 */
		synchronized (FLOATING_IP_LOCK){
			
			// The same headers map serves every request in this block. Content-type is added to it
			// only just before the final attach call.
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(X_AUTH_TOKEN, realToken);
			// The listing uses the compute os-floating-ips API, whose entries carry ip and
			// fixed_ip fields. listFloatingIPs reads the network service's floatingips resource
			// instead.
			String floatingIps = RestUtil.makeGetRequest(endpointMap.get("compute") + "/os-floating-ips", headers, MEDIA_TYPE_APPLICATION_JSON);
			ObjectMapper mapper = new ObjectMapper();
			Object floatingIpsObject = mapper.readValue(floatingIps,Object.class);
			List<Map> floatingIpMap = (List<Map>)((Map) floatingIpsObject).get("floating_ips");
			
			String firstFreeFloatingIP=null;
			
			// The list is scanned in response order, and the first free entry wins.
			for(Map map : floatingIpMap){
				String portId=(String) map.get("fixed_ip");
				// An entry counts as free when its fixed_ip is null, empty, or the literal text
				// "null".
				if(portId==null || portId.equals("") || portId.equals("null")){
					firstFreeFloatingIP=(String)map.get("ip");
					break;
				}
			}
			
			// Allocation happens only when no free address was found. A reused address costs no
			// new allocation.
			if(firstFreeFloatingIP==null){
				// On each allocation, the pool list and then the full network list are fetched.
				// Both are needed before the pool name can be chosen.
				String poolResponse=RestUtil.makeGetRequest(endpointMap.get("compute") + "/os-floating-ip-pools", headers, MEDIA_TYPE_APPLICATION_JSON);
				mapper = new ObjectMapper();
				Object poolList = mapper.readValue(poolResponse,Object.class);
				List<Map> floatingPools= (List<Map>)((Map) poolList).get("floating_ip_pools");
				
				List<Map> networks=getNetworks();
				
				Map chosenExternalNetwork=null;
				for(Map network:networks){
					// The external network is looked up by id, ignoring case, only to learn its
					// name. Pools are then matched by that name.
					if(externalNetwork.equalsIgnoreCase((String)network.get("id"))){
						chosenExternalNetwork=network;
						break;
					}
				}
				
				// Both the network lookup and the pool lookup must succeed before anything is
				// allocated. A bad id or a missing pool therefore leaves no new floating IP
				// behind.
				if(chosenExternalNetwork==null) {
					throw new RuntimeException("The external network mapped to the id '"+externalNetwork+"' does not exist.");
				}
				
				// For example, if the given id names network public and the pool list spells that
				// pool Public, then Public is the name sent.
				String externalNetworkName=(String)chosenExternalNetwork.get("name");
				
				String poolName=null;
				for(Map map : floatingPools){
					String name=(String)map.get("name");
					// Pool names are compared to the network name ignoring case, and the pool's
					// own spelling is what gets sent in the allocation request.
					if(name.equalsIgnoreCase(externalNetworkName)){
						poolName=name;
						break;
					}
				}
				
				if(poolName==null) {
					throw new RuntimeException("The external network '"+externalNetwork+"' does not exist.");
				}
				
				// escapeJson keeps a quote or backslash in the pool name from breaking the JSON
				// body, which is built by hand.
				String payload="{\"pool\": \""+escapeJson(poolName)+"\"}";
				
				// The POST allocates from the chosen pool. At this point headers still holds only
				// X-Auth-Token.
				String createFloatingIPAddressResult=RestUtil.makePostRequest(endpointMap.get("compute") + "/os-floating-ips", payload,headers, MEDIA_TYPE_APPLICATION_JSON);
				fLogger.debug("Created floatingIp '" + createFloatingIPAddressResult + "'");
				
				mapper = new ObjectMapper();
				// Only the ip field of the new allocation is kept; the rest of the response is
				// dropped.
				Object createdFloatingIpObject= mapper.readValue(createFloatingIPAddressResult, Object.class);
				// If the allocation response lacks floating_ip, the casts or the get here throw
				// out of the synchronized block, and nothing is attached.
				Map createdFloatingIpMap =(Map)((Map) createdFloatingIpObject).get("floating_ip");
				firstFreeFloatingIP=(String)createdFloatingIpMap.get("ip");
			}
			
			if (fLogger.isDebugEnabled()) {
				fLogger.debug("firstFreeFloatingIP '" + firstFreeFloatingIP + "'");
			}
			
			// Content-type is set only after the lookups and the allocation, so it accompanies the
			// attach request alone.
			headers.put("Content-type", MEDIA_TYPE_APPLICATION_JSON);
			// The address is attached through the server action endpoint. The returned value is
			// the attached address, whether it was reused or newly allocated.
			String body="{\"addFloatingIp\": {\"address\": \""+escapeJson(firstFreeFloatingIP)+"\"}}";
			String requestUrl=endpointMap.get("compute") + "/servers/" + nodeIdTobeAssociatedWith +"/action";
			RestUtil.makePostRequest(requestUrl,body,headers, MEDIA_TYPE_APPLICATION_JSON);
			// Returning from inside synchronized releases the lock, and so does any exception
			// thrown within the block.
			return firstFreeFloatingIP;
		}
	}
	
	/**
	 * Uses the first key of the server's addresses as the network name. Returns the first network
	 * the network service lists under that name. Names are not unique, so when there are
	 * duplicates the first one listed is used.
	 */
	private Map getNetworkNode(String nodeId) throws Exception {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(X_AUTH_TOKEN, realToken);
		String serverResponseJson = RestUtil.makeGetRequest(endpointMap.get("compute") + "/servers/" + nodeId, headers, MEDIA_TYPE_APPLICATION_JSON);
	
		// A server with no addresses gives a null name. URLEncoder.encode then throws a
		// NullPointerException before the network request is made.
		String networkName = extractNetworkNameFromServerJson(serverResponseJson);
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Retrieved networkName '" + networkName + "'");
		}
		
		String networkEndpoint = endpointMap.get("network");
		// The name is URL-encoded as UTF-8 for use as a query parameter. For example, my net
		// becomes my+net.
		String networkJsonResponse = RestUtil.makeGetRequest(networkEndpoint+ "/v2.0/networks?name=" + URLEncoder.encode(networkName,"UTF-8"), headers, MEDIA_TYPE_APPLICATION_JSON);
	
		ObjectMapper mapper = new ObjectMapper();
		Object networkObject = mapper.readValue(networkJsonResponse, Object.class);
		// get(0) throws IndexOutOfBoundsException when no network has that name.
		Map firstNetworkMap = (Map)((List)((Map) networkObject).get("networks")).get(0);
		return firstNetworkMap;
	}
	
	/**
	 * Creates a server and returns only once it is active, because readServerInformation blocks
	 * until then. When a subnet is given without a fixed IP, a port is created on that subnet
	 * first. The new port id is copied onto the returned response.
	 */
	public ServerResponse createNode(ServerRequest serverRequest) throws Exception {
		String subnetId = serverRequest.getSubnetId();
		String networkId = serverRequest.getNetworkId();
		String portId ="";
		// A port is created only when subnetId is non-blank and no fixed IP is given. Otherwise
		// the request's own network entries go out unchanged, and portId stays empty.
		if (StringUtils.isNotBlank(subnetId) && StringUtils.isBlank(serverRequest.getFixedIp())) {
			// The first argument of the private createPort is a server id. Passing null leaves
			// device_id out of the port body. The port is named after the server.
			portId = createPort(null, "Subnet-Port-" + serverRequest.getName(), networkId, subnetId);
			// The request's existing network entries are cleared, so the server is created with
			// only the new port on networkId.
			serverRequest.clearNetworkInfo();
			serverRequest.addNetwork(networkId, portId);
		}
		// The fasterxml mapper is needed because SerializationFeature and JsonInclude, configured
		// below, belong to it. Most other methods in this class use the codehaus mapper.
		com.fasterxml.jackson.databind.ObjectMapper objectMapper = new com.fasterxml.jackson.databind.ObjectMapper();
		// WRAP_ROOT_VALUE wraps the serialized request in a single root key. NON_NULL drops null
		// fields from the body.
		objectMapper.configure(SerializationFeature.WRAP_ROOT_VALUE, true);
		objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
		
		StringWriter sw = new StringWriter();
		objectMapper.writeValue(sw, serverRequest);
		String body = sw.toString();
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(X_AUTH_TOKEN, realToken);
		
	
	    // The POST goes to compute/servers, with realToken as its only header.
	    String serverResponseJson = RestUtil.makePostRequest(new StringBuilder().append(endpointMap.get("compute")).append("/").append(SERVERS).toString(), body, headers,MEDIA_TYPE_APPLICATION_JSON);
	    
	    // Only the id is taken from the create response; the full record is read again once the
	    // server is active.
	    String serverId = JsonPath.read(serverResponseJson, "$.server.id").toString();
	    // This can block for up to 60 minutes while the server builds, and it throws if the server
	    // reaches ERROR.
	    ServerResponse serverResponse = readServerInformation(serverId);
	    // When no port was made, portId is still the empty string, so the response keeps whatever
	    // port id it already held.
	    if(StringUtils.isNotBlank(portId)) {
	    	serverResponse.setPortId(portId);
	    }
	    return serverResponse;
	}

	/**
	 * Only readServerInformation calls this. A status that is neither Active nor ERROR and never
	 * changes ends in the time-limit exception.
	 */
	private void blockUntilVMIsReady(String serverId) throws Exception {
    	/*
		 * Polls the server every 5 seconds until it is active; fails on ERROR
		 * or after 60 minutes.
		 */
    	boolean hasVMActivated = false;
    	// This is a wall-clock start. Elapsed time is measured against it on each pass, so time
    	// spent in requests counts toward the limit, not only the sleeps.
    	long startTime = System.currentTimeMillis();
    	
		try {
	    	do {
	    		long now = System.currentTimeMillis();
		    	long timePassed = now - startTime;
		    	
		    	// The limit is checked before each poll, so the last poll starts just under 60
		    	// minutes. At 5 seconds per sleep this allows at most about 720 polls, fewer when
		    	// requests are slow.
		    	if (TimeUnit.MILLISECONDS.toMinutes(timePassed) >= 60) {
		    		throw new RuntimeException("Time limit exceeded");
		    	}
		    	Map<String, String> headers = new HashMap<String, String>();
				headers.put(X_AUTH_TOKEN, realToken);
			
		        String serverInfoResponse = RestUtil.makeGetRequest(new StringBuilder().append(endpointMap.get("compute")).append("/").append(SERVERS).append("/").append(serverId).toString(), headers, MEDIA_TYPE_APPLICATION_JSON);
				
		        // The status is read from the raw server JSON on every pass. The server is not
		        // deserialized until it is active.
		        String serverStatus = JsonPath.read(serverInfoResponse, "$.server.status");
				// Status is compared ignoring case. Any status other than Active or ERROR keeps
				// the loop polling.
				if (StringUtils.equalsIgnoreCase(serverStatus, "Active")) {
					hasVMActivated = true;
				} else if (StringUtils.equalsIgnoreCase(serverStatus, "ERROR")) {
					String faultMessage = JsonPath.read(serverInfoResponse, "$.server.fault.message");
					// A blank fault message falls back to a fixed text, so the exception always
					// has a non-empty message.
					throw new Exception(StringUtils.isNotBlank(faultMessage)?faultMessage:"Provisioning virtual server failed on OpenStack");
				}
				// There is no sleep after the poll that sees Active, so the method returns right
				// after that poll.
				if (!hasVMActivated) {
					// Thread.sleep can throw InterruptedException, which the catch below logs and
					// rethrows like any other failure.
					Thread.sleep(TimeUnit.SECONDS.toMillis(5));
				}
				
	    	} while (!hasVMActivated);
		} catch ( Exception e ) {
			fLogger.error("Exception occurred while waiting for vm to be activated.  Error Details -" + e);
			// e is rethrown unchanged, so callers see the original exception type, with the
			// timeout and ERROR cases included.
			throw e;
		}
    }

	/**
	 * The wait comes first because readServerInfoJSON throws for any status other than Active.
	 */
	public ServerResponse readServerInformation(String serverId) throws Exception {
		blockUntilVMIsReady(serverId);
        String serverInfoResponse = readServerInfoJSON(serverId);
	    return writeInfoInServerResponseObject(serverInfoResponse);
	}
	
	
	/**
	 * Deserializes the raw server JSON. UNWRAP_ROOT_VALUE strips the single top-level wrapper.
	 * Unknown properties are ignored, so extra server fields do not fail the read.
	 */
	private ServerResponse writeInfoInServerResponseObject(String serverInfoResponse) throws Exception {
	    com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper();
	    mapper.configure(DeserializationFeature.UNWRAP_ROOT_VALUE, true);
	    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	    ServerResponse serverResponse = mapper.readValue(serverInfoResponse, ServerResponse.class);
	    /*
	     * IP info may come from several networks; use the private IPs found
	     * there if none were mapped.
	     */
	    Map<String, Set<String>> networkInfoMap = getNetworkInfoFromJSON(serverInfoResponse);
        if (fLogger.isDebugEnabled()) {
        	fLogger.debug("NetworkInfo '" + networkInfoMap + "'");
        }
        // Network-derived private IPs are used only when the deserialized response carried none,
        // so values already mapped are never overwritten.
        if (networkInfoMap.containsKey("PrivateIPs") && networkInfoMap.get("PrivateIPs").size() > 0 && (serverResponse.getPrivateIPs() == null || serverResponse.getPrivateIPs().size() < 1)) {
        	serverResponse.setPrivateIPs(networkInfoMap.get("PrivateIPs"));
        }
	    return serverResponse;
	}
	
	/**
	 * One GET of the server. The zone comes from its OS-EXT-AZ:availability_zone field, read by
	 * extractAvailabiltyZoneFromNode, which wraps parse failures in a RuntimeException.
	 */
	public String getAvailabilityZoneForNode(String nodeId) throws Exception {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(X_AUTH_TOKEN, realToken);
		
		String serverResponseJson = RestUtil.makeGetRequest(endpointMap.get("compute") + "/servers/" + nodeId, headers, MEDIA_TYPE_APPLICATION_JSON);
	
		String availabiltyZone = extractAvailabiltyZoneFromNode(serverResponseJson);
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Retrieved availabilityZone '" + availabiltyZone + "'");
		}
		
		return availabiltyZone;
	}
		
	public Map createRouter(String routerName,boolean adminState,String networkId,boolean enableSnat) throws Exception {
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(X_AUTH_TOKEN, realToken);
		
		String networkEndpoint = endpointMap.get("network");
		// adminState is concatenated as a bare JSON boolean, true or false. The name is escaped
		// and quoted.
		String payload = "{\"router\":{\"name\": \""+escapeJson(routerName)+"\",\"admin_state_up\": "+adminState+"}}";
		String networkJsonResponse = RestUtil.makePostRequest(networkEndpoint+ "/v2.0/routers",payload,headers, MEDIA_TYPE_APPLICATION_JSON);
		
	    if (fLogger.isDebugEnabled()) {
	    	fLogger.debug("Created router '" + networkJsonResponse + "'");
	    }
	    
	    ObjectMapper mapper = new ObjectMapper();
		Object routerObject= mapper.readValue(networkJsonResponse, Object.class);
		// The inner router map is returned, not the whole response. It carries the id the service
		// assigned.
		Map routerMap =(Map)((Map) routerObject).get("router");
		
		if (fLogger.isDebugEnabled()) {
            fLogger.debug("Created Router '" + routerName + "'. Id is '" + routerMap.get("id"));
		}
		
		return routerMap;
	}

	/**
	 * Unlike the boolean-returning deletes, a response outside successCodes throws here.
	 */
	public boolean deleteRouter(String routerId)  throws Exception{
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(X_AUTH_TOKEN, realToken);
		// The returned string must match a key of successCodes exactly. For example, 204 returns
		// true, while 404 logs an error and throws.
		String response = RestUtil.makeDeleteRequest(endpointMap.get("network")+"/v2.0/routers/"+routerId, headers, MEDIA_TYPE_APPLICATION_JSON);
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Delete router '" + response + "'");
		}
		
		if (successCodes.containsKey(response)) {
			return true;
		}
		fLogger.error("Error while deleting router '{}'. Error Code - '{}'", routerId, response);
		throw new Exception("Error while deleting router '" + routerId + "'. Error Code - '" + response + "'");
	}
	
    /**
     * Returns the raw action response; a failure is logged and rethrown.
     */
    public String rebootServer(String serverId,boolean isSoftReboot) throws Exception {
        try {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(X_AUTH_TOKEN, realToken);
            
            // true sends SOFT and false sends HARD, giving for example {"reboot":{"type":"HARD"
            // }}.
            String payload = "{\"reboot\":{\"type\":\""+(isSoftReboot ?"SOFT":"HARD")+"\" }}";
            
            return RestUtil.makePostRequest(endpointMap.get("compute") + "/servers/" + serverId +"/action", payload,headers, MEDIA_TYPE_APPLICATION_JSON);
        } catch ( Exception e ) {
            fLogger.error("Failed to reboot server.  Error Details -" + e);
            throw e;
        }
    }
	
	/**
	 * Builds the port body from a text template, fills the placeholders with escaped values, and
	 * returns only the new port's id. createNode is its only caller here.
	 */
	private String createPort(String serverId, String portName,String networkId,String subnetId) throws Exception {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(X_AUTH_TOKEN, realToken);
		
		String networkEndpoint = endpointMap.get("network");
		
		String payload ="{\n"+
                  "  \"port\": {\n";
		// The device_id line is added only for a non-blank serverId, and its placeholder is
		// replaced under the same test, so no #DEVICE_ID# is left behind.
		if (StringUtils.isNotBlank(serverId)) {
			payload +="    \"device_id\": \"#DEVICE_ID#\",\n";
		}
		payload +="    \"network_id\": \"#NETWORK_ID#\",\n"+
                  "    \"fixed_ips\": [{\"subnet_id\": \"#SUBNET_ID#\"}],\n"+
                  "    \"name\": \"#PORT_NAME#\",\n"+
                  "    \"admin_state_up\": true\n"+
                  "  }\n"+
                  "}";
		
        if (StringUtils.isNotBlank(serverId)) {
            payload = StringUtils.replace(payload, "#DEVICE_ID#", escapeJson(serverId));
        }
		// For a null input, escapeJson returns null, and StringUtils.replace with a null
		// replacement returns the text unchanged. The placeholder then stays in the body.
		payload = StringUtils.replace(payload, "#PORT_NAME#", escapeJson(portName));
		payload = StringUtils.replace(payload, "#NETWORK_ID#", escapeJson(networkId));
		payload = StringUtils.replace(payload, "#SUBNET_ID#", escapeJson(subnetId));
		String portJsonResponse = RestUtil.makePostRequest(networkEndpoint+ "/v2.0/ports", payload,headers, MEDIA_TYPE_APPLICATION_JSON);
		
	    if (fLogger.isDebugEnabled()) {
	    	fLogger.debug("Created port '" + portJsonResponse + "'");
	    }
	    
	    ObjectMapper mapper = new ObjectMapper();
		Object createdPortObject= mapper.readValue(portJsonResponse, Object.class);
		Map createdPortMap =(Map)((Map) createdPortObject).get("port");
		// Only the id leaves this method. The full port response appears only in the debug log.
		String portId = (String)createdPortMap.get("id");
		 
		if (fLogger.isDebugEnabled()) {
            fLogger.debug("Created Port '" + portId + "'");
		}
		
		return  portId;
	}
	
	public boolean deallocateFloatingIP(String tenantId,String allocationId) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(X_AUTH_TOKEN, realToken);
		// The delete goes by allocation id through the network service's floatingips resource, not
		// by address. The method reports the outcome as a boolean from successCodes and does not
		// throw.
		String response = RestUtil.makeDeleteRequest(endpointMap.get("network") + "/v2.0/" + FLOATING_IPS + "/" + allocationId, headers, MEDIA_TYPE_APPLICATION_JSON);
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Delete router '" + response + "'");
 		}
		
		return successCodes.containsKey(response);
	}
	
	public boolean releaseIPFromInstance(String tenantId,String instanceId, String ipAddress) {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(X_AUTH_TOKEN, realToken);
		// Uses removeFloatingIp on the server action endpoint, the counterpart of the
		// addFloatingIp body that assignFloatingIp sends. The address is escaped into the
		// hand-built JSON.
		String payload="{\"removeFloatingIp\":{\"address\":\""+escapeJson(ipAddress)+"\" }}";
		String response = RestUtil.makePostRequest(endpointMap.get("compute") + "/servers/" + instanceId + "/action", payload,headers, MEDIA_TYPE_APPLICATION_JSON);
		if (fLogger.isDebugEnabled()) {
			fLogger.debug("Successfully Released floating ip '" + ipAddress + "' from instance '" + instanceId + "'.");
		}
		
		return successCodes.containsKey(response);
	}
	
    public String listComputeSecurityGroups() throws Exception {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(X_AUTH_TOKEN, realToken);
        // Returns the compute os-security-groups JSON as unparsed text. readSecurityGroup parses
        // the same list to find one group.
        String response = RestUtil.makeGetRequest(endpointMap.get("compute") + "/" + OS_SECURITY_GROUPS, headers, MEDIA_TYPE_APPLICATION_JSON);
        if (fLogger.isDebugEnabled()) {
        	fLogger.debug("Found Compute Security Groups '" + response + "'");
        }
        return response;
    }
	
	public Map<String, String> listSecurityGroups() throws Exception {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(X_AUTH_TOKEN, realToken);
        Map<String, String> securityGroups= new HashMap<String, String>();
        
        // This uses the network service's security-groups resource, unlike readSecurityGroup and
        // listComputeSecurityGroups, which use compute.
        String response = RestUtil.makeGetRequest(endpointMap.get("network") + "/v2.0/security-groups", headers, MEDIA_TYPE_APPLICATION_JSON);
        if (fLogger.isDebugEnabled()) {
        	fLogger.debug("Found SecurityGroups '" + response + "'");
        }
        
        // A blank response returns null rather than an empty map. A non-blank one is parsed and
        // mapped from id to name.
        if(StringUtils.isNotBlank(response)) {
        	ObjectMapper mapper= new ObjectMapper();
            Object securityGroupObjs= mapper.readValue(response, Object.class);
            List securityGroupList= (List)((Map)securityGroupObjs).get("security_groups");
            for(Object map:securityGroupList) {
            	Map securityGroupMap= (Map)map;
            	// Keyed by id, so groups that share a name each keep their own entry.
            	securityGroups.put((String)securityGroupMap.get("id"), (String)securityGroupMap.get("name"));
            } 
            return securityGroups; 
        }
      
        return null;
        
	}
	public String createFirewallRule(String name,String action,String destPort,String protocol) {
		Map<String, String> headers = new HashMap<String, String>();
        headers.put(X_AUTH_TOKEN, realToken);
        // All five fields are sent as escaped JSON strings, enabled included, which is always the
        // string true.
        String payload="{\"firewall_rule\":{\"action\":\""+escapeJson(action)+"\" , \"destination_port\" :\""+escapeJson(destPort)+"\", \"enabled\" :\"true\", \"name\" :\""+escapeJson(name)+"\", \"protocol\" :\""+escapeJson(protocol)+"\"}}";
        String response= RestUtil.makePostRequest(endpointMap.get("network") + "/v2.0/fw/firewall_rules", payload,headers, MEDIA_TYPE_APPLICATION_JSON);
        
        // JsonPath reads the new rule's id. The firewall methods have no try block, so request and
        // parse failures propagate as thrown.
        String firwallRuleId=JsonPath.read(response, "$.firewall_rule.id");
        if (fLogger.isDebugEnabled()) {
        	fLogger.debug("CreateFirewallRule '" + firwallRuleId + "'");
        }
        return firwallRuleId;
        
	}
	
   /**
    * StringUtils.chop drops the trailing comma. Ids a and b give "a","b" inside the array, and an
    * empty list gives an empty array.
    */
   public String createFirwallPolicy(List<String> firewallRuleIds, String firewallPolicyName) {
	   Map<String, String> headers = new HashMap<String, String>();
       headers.put(X_AUTH_TOKEN, realToken);
       StringBuilder idStr = new StringBuilder("");
       
       for(String ruleId: firewallRuleIds){
    	   idStr.append("\""+escapeJson(ruleId)+"\","); 
       }
      
       String payload="{\"firewall_policy\":{\"firewall_rules\":["+StringUtils.chop(idStr.toString())+"],  \"name\": \""+escapeJson(firewallPolicyName)+"\"}}";
       // The firewall_rules array keeps the order of firewallRuleIds.
       String response=RestUtil.makePostRequest(endpointMap.get("network") + "/v2.0/fw/firewall_policies", payload,headers, MEDIA_TYPE_APPLICATION_JSON);
       String firwallPolicyId=JsonPath.read(response, "$.firewall_policy.id");
       if (fLogger.isDebugEnabled()) {
    	   fLogger.debug("Created FirwallPolicy '" + firwallPolicyId + "'");
       }
       return firwallPolicyId;
   }
   
   public String createFirwall(String firewallPolicyId) {
	   Map<String, String> headers = new HashMap<String, String>();
       headers.put(X_AUTH_TOKEN, realToken);
       
      
       // The policy id links the firewall to rules made by createFirewallRule and grouped by
       // createFirwallPolicy. Each call needs the id returned by the previous one, so they run in
       // that order.
       String payload= "{\"firewall\":{\"firewall_policy_id\": \""+escapeJson(firewallPolicyId)+"\", \"admin_state_up\": \"true\"}}";
       String response=RestUtil.makePostRequest(endpointMap.get("network") + "/v2.0/fw/firewalls", payload,headers, MEDIA_TYPE_APPLICATION_JSON);
       String firwallId=JsonPath.read(response, "$.firewall.id");
       if (fLogger.isDebugEnabled()) {
    	   fLogger.debug("Created FirwallPolicy '" + response + "'");
       }
       return firwallId;
   }
   
   public boolean deleteFirewall(String firewallId) {
	   if (fLogger.isDebugEnabled()) {
    	   fLogger.debug("Deleting Firewall '" + firewallId + "'");
       } 
	   
	   Map<String, String> headers = new HashMap<String, String>();
       headers.put(X_AUTH_TOKEN, realToken);
       
       // Returns false rather than throwing when the returned string is not in successCodes.
       String responseCode = RestUtil.makeDeleteRequest(endpointMap.get("network")+"/v2.0/fw/firewalls/"+firewallId, headers, MEDIA_TYPE_APPLICATION_JSON);
       return successCodes.containsKey(responseCode);
   }
	
	/**
	 * Requests a token scoped to tenantId with the same password credentials, sending the unscoped
	 * token as X-Auth-Token. The returned map holds "realToken" plus one entry per requested type,
	 * each being the publicURL that extractEndPoint chose.
	 */
	private Map<String, String> getRealTokenAndEndpoint(List<String> endPoints,String region) throws Exception {
		Map<String, String> headers = new HashMap<String, String>();

		// The unscoped token goes in the header, but the body still repeats username and password
		// along with tenantId.
		headers.put(X_AUTH_TOKEN, tempToken);
	
		String body = "{\"auth\":{\"passwordCredentials\":{\"username\": \"" + escapeJson(username) + "\", \"password\":\"" + escapeJson(password) + "\"}, \"tenantId\":\"" + escapeJson(tenantId) + "\"}}";
		// The POST goes to the same /tokens URL as the unscoped request. tenantId in the body is
		// the only difference between the two bodies.
		String endpointInfo = RestUtil.makePostRequest(url + "/tokens", body, headers, MEDIA_TYPE_APPLICATION_JSON);
		
		ObjectMapper mapper = new ObjectMapper();
		Object objResp = mapper.readValue(endpointInfo, Object.class);
		Map<String, String> tokenAndEndpoint = new HashMap<String, String>();
		
		// extractRealToken has no try block, so a response of another shape throws
		// ClassCastException or NullPointerException straight out of init.
		String realToken = extractRealToken(objResp);
		tokenAndEndpoint.put("realToken", realToken);
		
		Map respMap = (Map)objResp;
		Object value = respMap.get("access");
		for (String endPoint : endPoints) {
			// value is the access object. extractEndPoint scans its serviceCatalog once for each
			// requested type.
			tokenAndEndpoint.put(endPoint, extractEndPoint(value, endPoint, region));
		}
		return tokenAndEndpoint;
	}
	
	private String getTenantId() {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(X_AUTH_TOKEN, tempToken);
	
		// Lists the tenants the unscoped token can see. The scoped token does not exist yet when
		// this runs.
		String tenants = RestUtil.makeGetRequest(url + "/tenants", headers, MEDIA_TYPE_APPLICATION_JSON);
		
		return extractTenantId(tenants);
	}
	
	/**
	 * Requests the unscoped token. When location is set, it goes as "region_id" into the map
	 * passed where other calls pass headers, not into the JSON body.
	 */
	private String authenticateForTemporaryToken() {
		Map<String, String> payload = new HashMap<String, String>();
		
		if(StringUtils.isNotBlank(location)) {
			payload.put("region_id", location);
		} 
		
		// The body holds only passwordCredentials and no tenant. The username and password are
		// escaped into the hand-built JSON.
		return RestUtil.makePostRequest(url + "/tokens", "{\"auth\":{\"passwordCredentials\":{\"username\":\"" + escapeJson(username) + "\", \"password\":\"" + escapeJson(password) + "\"}}}",payload, MEDIA_TYPE_APPLICATION_JSON);
	}
	
	/**
	 * quoteAsString escapes quotes, backslashes and control characters but adds no surrounding
	 * quotes, so every caller writes the quotes itself. For example, a"b becomes a\"b. A null
	 * input returns null, which string concatenation then writes as the text null.
	 */
	private static String escapeJson(String value) {
		if (value == null) {
			return null;
		}
		return new String(JsonStringEncoder.getInstance().quoteAsString(value));
	}
	
	private String extractInitialTokenId(String response) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			Object objResp = mapper.readValue(response, Object.class);
			Object initialTokenId;
			Map respMap = (Map)objResp;
			Object value = respMap.get("access");
			
			// The path is access.token.id. A missing level throws a NullPointerException, which
			// the catch rethrows with the response body.
			initialTokenId = ((Map)((Map) value).get("token")).get("id");
			return (String) initialTokenId;
		} catch (Exception e) {
			throw new RuntimeException("Unknown exception when extracting the token from the response :" + response);
		}
	}
	
	/**
	 * Reads the same access.token.id path as extractInitialTokenId, but it takes the already
	 * parsed object and lets failures propagate unwrapped.
	 */
	private String extractRealToken(Object objResp) throws Exception {
			Map respMap = (Map)objResp;
			Object value;
			value = respMap.get("access");
			Object finalTokenId = ((Map) ((Map) value).get("token")).get("id");
			return (String) finalTokenId;
	}
	
	/**
	 * Searches the service catalogue for entries of the given type. With a region, the first
	 * endpoint whose region matches (ignoring case) is used; without one, the entry's first
	 * endpoint is used. The outer loop does not stop at the first match. If several catalogue
	 * entries share a type, the last entry that has a matching endpoint decides. Returns null when
	 * nothing matches.
	 */
	private String extractEndPoint(Object value, String endPointType,String region) {
		// value must be the access object, and serviceCatalog must be a list, or the cast throws.
		Object serviceCatalogObject = ((Map) value).get("serviceCatalog");
		List serviceCatalogList = (List) serviceCatalogObject;
		String ret = null;
		for (Object serviceCatalogObj : serviceCatalogList) {
			Map serviceCatalog = (Map) serviceCatalogObj;
			// The type comparison is exact and case-sensitive, unlike the region comparison below.
			if (endPointType.equals(serviceCatalog.get("type"))) {
				List endpoints = (List) serviceCatalog.get("endpoints");
				for (Object endpoint : endpoints) {
					Map endpointMap = (Map) endpoint;
					if(StringUtils.isNotBlank(region)) {
						// String.valueOf turns a missing region into the text "null". Such an
						// endpoint matches a non-blank requested region only if that region is
						// literally "null".
						if( StringUtils.equalsIgnoreCase(region,String.valueOf(endpointMap.get("region")))) {
							// For example, with region RegionOne and endpoints in regions
							// regionone and RegionTwo, the publicURL of the first endpoint is
							// taken.
							ret = (String) endpointMap.get("publicURL");
							break;
						}
					} else {
						ret = (String) endpointMap.get("publicURL");
						break;
					}
				}
			}
		}
		return ret;
		
	}
	
	/**
	 * Matches tenant names ignoring case and keeps scanning after a match. If two tenants differ
	 * only by case, the last one listed wins. Returns null when none match, and init turns that
	 * into an exception.
	 */
	private String extractTenantId(String response) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			Object objResp = mapper.readValue(response, Object.class);
			
			String foundTenantId = null;
			Map respMap = (Map)objResp;
			Object value = respMap.get("tenants");
			List tenantList = (List) value;
			for (Object aTenantList : tenantList) {
				Map tenantDetails = (Map) aTenantList;
				// For example, with tenant a named Dev, tenant b named dev, and tenantName dev, a
				// matches first, b then overwrites it, and b is returned.
				if (StringUtils.equalsIgnoreCase((String) tenantDetails.get("name"), tenantName)) {
					foundTenantId = (String) tenantDetails.get("id");
				}
			}
			return foundTenantId;
		} catch (Exception e) {
			throw new RuntimeException("Unknown exception when extracting the tenant from the response :" + response);
		}
	}
	
	
	/**
	 * Returns the first network name in the server's addresses, in response order, or null when
	 * the server has no addresses.
	 */
	private String extractNetworkNameFromServerJson(String response) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			Object objResp = mapper.readValue(response, Object.class);
			
			Map respMap = (Map)objResp;
			Object value = respMap.get("server");
			Map servreMap = (Map) value;
			Map addresses = (Map) servreMap.get("addresses");
			String networkName=null;
			// If addresses is absent, the null map throws here, and the catch turns that into the
			// RuntimeException with the body.
			if(addresses.keySet().iterator().hasNext()) {
				networkName= (String)addresses.keySet().iterator().next();
			}
			return networkName;
		} catch (Exception e) {
			throw new RuntimeException("Unknown exception when extracting the networks from the response :" + response);
		}
	}
	
	/**
	 * Returns null when the server carries no availability-zone attribute.
	 */
	private String extractAvailabiltyZoneFromNode(String response) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			Object objResp = mapper.readValue(response, Object.class);
			
			Map respMap = (Map)objResp;
			Object value = respMap.get("server");
			Map servreMap = (Map) value;
			// The zone is read straight from the server object, so no further request is needed.
			Object availabilityZone=servreMap.get("OS-EXT-AZ:availability_zone");
			
			if(availabilityZone==null) {
				return null;
			}
			
			return availabilityZone.toString();
		} catch (Exception e) {
			throw new RuntimeException("Unknown exception when extracting the availibilty zones from the response :" + response);
		}
	}
	/**
	 * Sends {"resize":{"flavorRef":"<flavourId>"}}. confirm sends the matching confirmResize
	 * action.
	 */
	public void resize(String nodeId, String flavourId) throws Exception {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(X_AUTH_TOKEN, realToken);
		
		Map<String, String> innerMap = new HashMap<String, String>();
		Map<String, Map<String, String>> outerMap = new HashMap<String, Map<String, String>>();
		innerMap.put("flavorRef", flavourId);
		outerMap.put("resize", innerMap);
		
		ObjectMapper objectMapper = new ObjectMapper();
		StringWriter stringWriter = new StringWriter();
		// The codehaus mapper serializes the nested maps, so Jackson escapes flavourId and
		// escapeJson is not needed.
		objectMapper.writeValue(stringWriter, outerMap);

		 RestUtil.makePostRequest(new StringBuilder().append(endpointMap.get("compute")).append("/").append(SERVERS).append("/").append(nodeId).append("/action").toString(), stringWriter.toString(),headers, MEDIA_TYPE_APPLICATION_JSON);
	}

	/**
	 * Sends {"confirmResize":null}. This is the only call that passes an extra status array, here
	 * holding "409", to makePostRequest.
	 */
	public void confirm(String nodeId) throws Exception {

		Map<String, String> headers = new HashMap<String, String>();
		headers.put(X_AUTH_TOKEN, realToken);
		
		Map<String, String> innerMap = new HashMap<String, String>();
		innerMap.put("confirmResize", null);
	
		ObjectMapper objectMapper = new ObjectMapper();
		StringWriter stringWriter = new StringWriter();
		objectMapper.writeValue(stringWriter, innerMap);

		RestUtil.makePostRequest(new StringBuilder().append(endpointMap.get("compute")).append("/").append(SERVERS).append("/").append(nodeId).append("/action").toString(), stringWriter.toString(), headers, MEDIA_TYPE_APPLICATION_JSON, new String[]{"409"});
	}
	
	/**
	 * Always returns null; the action response is discarded.
	 */
	public List<String> rebootInstance(String nodeId, String rebootType) throws Exception {
	    if (fLogger.isDebugEnabled()) {
	    	fLogger.debug("Starting '" + rebootType + "' reboot for instance '" + nodeId + "'");
	    }
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(X_AUTH_TOKEN, realToken);
		Map<String, Map<String, String>> outerMap = new HashMap<String, Map<String, String>>();
		ObjectMapper objectMapper = new ObjectMapper();
		Map<String, String> innerMap = new HashMap<String, String>();
		// rebootType is sent exactly as passed. rebootServer builds the same body from a boolean
		// instead.
		innerMap.put("type", rebootType);
		outerMap.put("reboot", innerMap);
		
		final String compute = new StringBuilder().append(endpointMap.get("compute")).append("/").append(SERVERS).append("/").append(nodeId).append("/action").toString();
		RestUtil.makePostRequest(compute, objectMapper.writeValueAsString(outerMap), headers, MEDIA_TYPE_APPLICATION_JSON);
		return null;
	}
	
	/**
	 * Returns the raw server JSON with no status check; readServerInfoJSON adds that check.
	 */
	public String getVMDetails(String nodeId) throws Exception{
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(X_AUTH_TOKEN, realToken);
		return RestUtil.makeGetRequest(new StringBuilder().append(endpointMap.get("compute")).append("/").append(SERVERS).append("/").append(nodeId).toString(),headers, MEDIA_TYPE_APPLICATION_JSON);
	}
	
	public Map<String, Set<String>> readNetworkInformationForServer(String serverId) throws Exception {
		
		// Throws unless the server is Active, because readServerInfoJSON enforces that status.
		String serverInfoResponse = readServerInfoJSON(serverId);
		
		return getNetworkInfoFromJSON(serverInfoResponse);	
	}
	
	public Map<String, Set<String>> getNetworkInfoFromJSON(String serverInfoResponse) throws IOException {
		// Capacity 2 fits the only two keys, PrivateIPs and PublicIPs. A key is added only once an
		// address falls into it, so either key may be absent.
		Map<String, Set<String>> nwInfoMap = new HashMap<String, Set<String>>(2);
		// JsonPath renders the addresses subtree back to JSON text, which Jackson then parses
		// again to get a plain Map.
		String addInfo = JSONValue.toJSONString(JsonPath.read(serverInfoResponse, "$.server.addresses"));
		ObjectMapper mapper = new ObjectMapper();
		Map<String, Object> addMap = mapper.readValue(addInfo, Map.class);
		for (String key : addMap.keySet()) {
			for (Object address : (List) addMap.get(key)) {
				// String.valueOf turns a missing addr into the text null, which isPrivateIp
				// classes as not private, so it lands in PublicIPs.
				String ip = String.valueOf(((Map) address).get("addr"));
				String kind = isPrivateIp(ip) ? "PrivateIPs" : "PublicIPs";
				if (!nwInfoMap.containsKey(kind)) {
					nwInfoMap.put(kind, new HashSet<String>());
				}
				// The sets drop duplicates, so an address listed on two networks appears only
				// once.
				nwInfoMap.get(kind).add(ip);
			}
		}
		return nwInfoMap;
	}

	private boolean isPrivateIp(String ip) {
		if( StringUtils.isNotBlank(ip)) {
			// The tests compare text prefixes, so an IPv6 address or a host name never matches and
			// is classed as public.
			if (ip.indexOf("10.") == 0) {
				return true;
			} else if (ip.indexOf("172.") == 0) {
				int second = Integer.parseInt(Iterables.get(Splitter.on('.').split(ip), 1));
				if (second >= 16 && second <= 31) {
					return true;
				}
			} else if (ip.indexOf("192.168.") == 0) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the server JSON only when its status is Active, ignoring case. Otherwise it throws
	 * with the server's fault message.
	 */
	public String readServerInfoJSON(String serverId) throws Exception {
		String serverInfoResponse = getVMDetails(serverId);
        String serverStatus = JsonPath.read(serverInfoResponse, "$.server.status");
		if (!StringUtils.equalsIgnoreCase("Active", serverStatus)) {
			String faultErrorMessage = JsonPath.read(serverInfoResponse, "$.server.fault.message");
			throw new Exception(faultErrorMessage);
		}
		return serverInfoResponse;
	}

	/**
	 * Returns the id of the first flavor whose name equals instanceType ignoring case, and throws
	 * when none matches. The cast to HashMap holds because Jackson reads untyped JSON objects into
	 * LinkedHashMap.
	 */
	public String readHardwareTypeID(String instanceType) throws Exception {
		String hardwareTypeId = null;
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(X_AUTH_TOKEN, realToken);
		
		String responseJSON = RestUtil.makeGetRequest(new StringBuilder().append(endpointMap.get("compute")).append("/").append(FLAVORS).toString(), headers, MEDIA_TYPE_APPLICATION_JSON);
		// JsonPath returns the flavors array. Its toString gives JSON text, which Jackson parses
		// again into a list of maps.
		String hardwareInfo = JsonPath.read(responseJSON, "$.flavors").toString();
		ObjectMapper mapper = new ObjectMapper();
		List list = mapper.readValue(hardwareInfo, List.class);
		for(Object listItem : list) {
			HashMap<String, String> map  = (HashMap<String, String>) listItem;
			if (StringUtils.equalsIgnoreCase(instanceType, map.get("name"))){
				hardwareTypeId = map.get("id");
				break;
			}
		}
		// A match whose id is blank also throws, not only the case where nothing matches.
		if (StringUtils.isBlank(hardwareTypeId))
			throw new Exception("Could not found matching hardwaretype for - " + instanceType);
		
		return hardwareTypeId;
	}
	
	public Map<String, String> readOperatingSysInfo(String serverId) throws Exception {
        if (fLogger.isDebugEnabled()) {
        	fLogger.debug("Reading image information for node '" + serverId + "'");
        }
		// Two requests are made: the server read, which accepts only Active servers, and then the
		// image lookup by the server's image id.
		String serverInfoResponse = readServerInfoJSON(serverId);
        return getOSInfoFromJSON(serverInfoResponse);
	}

	public Map<String, String> getOSInfoFromJSON(String serverInfoResponse) {
		// Only image.id is taken from the server JSON. All image details come from a separate
		// request in getOSInfoFromImageId.
		String imageId = JsonPath.read(serverInfoResponse, "$.server.image.id");
        return getOSInfoFromImageId(imageId);
	}
	
	public Map<String, String> readHardwareInfo(String serverId) throws Exception {
		if (fLogger.isDebugEnabled()) {
        	fLogger.debug("Reading hardware information for node '" + serverId + "'");
        }
        String serverInfoResponse = readServerInfoJSON(serverId);
        return getHardwareInfoFromJSON(serverInfoResponse);
	}

	/**
	 * Id and ProviderId both hold the flavor id. Ram and Processor come from a second request
	 * for the flavor itself.
	 */
	public Map<String, String> getHardwareInfoFromJSON(String serverInfoResponse) {
		Map<String, String> hdInfo = new HashMap<String, String>();
		String flavorId = JsonPath.read(serverInfoResponse, "$.server.flavor.id");
		hdInfo.put("Id", flavorId);
		hdInfo.put("ProviderId", flavorId);
		
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(X_AUTH_TOKEN, realToken);
		
		String hardwareInfo = RestUtil.makeGetRequest(new StringBuilder().append(endpointMap.get("compute")).append("/").append(FLAVORS).append("/").append(flavorId).toString(), headers, MEDIA_TYPE_APPLICATION_JSON);
		// toString turns the numeric ram and vcpus into text. For example, 2048 becomes "2048".
		hdInfo.put("Ram", JsonPath.read(hardwareInfo, "$.flavor.ram").toString());
		hdInfo.put("Processor", JsonPath.read(hardwareInfo, "$.flavor.vcpus").toString());
		if (fLogger.isDebugEnabled()) {
        	fLogger.debug("Fetched hardware information. HardwareInfo '" + hdInfo + "'");
        }
		return hdInfo;
	}

	/**
	 * On a case-insensitive match, returns the group name as the server spells it. Returns null
	 * when the input is blank or nothing matches.
	 */
	public String readSecurityGroup(String computeFirewallName) throws Exception {
		if (fLogger.isDebugEnabled()) {
        	fLogger.debug("Reading security group '" + computeFirewallName + "'");
        }
		String group = null;
		// A blank name skips the request entirely and returns null.
		if (StringUtils.isNotBlank(computeFirewallName)) {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(X_AUTH_TOKEN, realToken);
			
			String sgResponse = RestUtil.makeGetRequest(new StringBuilder().append(endpointMap.get("compute")).append("/").append(OS_SECURITY_GROUPS).toString(), headers, MEDIA_TYPE_APPLICATION_JSON);
			String sgInfo = JsonPath.read(sgResponse, "$.security_groups").toString();
			ObjectMapper mapper = new ObjectMapper();
			List list = mapper.readValue(sgInfo, List.class);
			for(Object sg : list) {
				HashMap<String, String> map  = (HashMap<String, String>) sg;
				if (StringUtils.equalsIgnoreCase(computeFirewallName, map.get("name"))){
					group = map.get("name");
					break;
				}
			}
		}
		if (fLogger.isDebugEnabled()) {
        	fLogger.debug("Retrieved Security group '" + group + "'");
        }
		return group;
	}

	/**
	 * Each list entry is wrapped as {"keypair":{...}}. Names are compared exactly, case included.
	 * An existing key with the same name is left as it is, even if publicKey differs.
	 */
	public void importKeyPairIfNeeded(String keyName, String publicKey) throws Exception {
		if (fLogger.isDebugEnabled()) {
        	fLogger.debug("Checking if key pair is available or need to import. keyName is '" + keyName + "'");
        }
		ObjectMapper mapper = new ObjectMapper();
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(X_AUTH_TOKEN, realToken);
		String keyPairResponse = RestUtil.makeGetRequest(new StringBuilder().append(endpointMap.get("compute")).append("/").append(OS_KEYPAIRS).toString(), headers, MEDIA_TYPE_APPLICATION_JSON);
		
		String keyPairInfo = JsonPath.read(keyPairResponse, "$.keypairs").toString();
		
		boolean importKeyPair = true;
		
		List list = mapper.readValue(keyPairInfo, List.class);
			
		for(Object object : list) {
			HashMap<String, Map<String, String>> map  = (HashMap<String, Map<String, String>>) object;
			Map<String, String> keypair = map.get("keypair");
			// Entries without a keypair wrapper or without a name are skipped rather than failing
			// the scan.
			if(keypair != null &&  keypair.containsKey("name")) {
				String name = keypair.get("name");
				if (StringUtils.equals(keyName, name)){
					importKeyPair = false;
					break;
				}
			}
		}
		if (importKeyPair) {
			if (fLogger.isDebugEnabled()) {
	        	fLogger.debug("Key pair is not available. Going to import. keyName '" + keyName + "'");
	        }
			KeyPairRequest request = new KeyPairRequest();
			com.fasterxml.jackson.databind.ObjectMapper objectMapper = new com.fasterxml.jackson.databind.ObjectMapper();
			// WRAP_ROOT_VALUE wraps the request under its root name.
			objectMapper.configure(SerializationFeature.WRAP_ROOT_VALUE, true);
			
			request.setName(keyName);
			request.setPublic_key(publicKey);
			
			StringWriter sw = new StringWriter();
			objectMapper.writeValue(sw, request);
			
			String body = sw.toString();

			// The POST runs only when no name matched. The public key is sent as given under
			// public_key.
			RestUtil.makePostRequest(new StringBuilder().append(endpointMap.get("compute")).append("/").append(OS_KEYPAIRS).toString(), body, headers, MEDIA_TYPE_APPLICATION_JSON);
		}
	}
	
	public List<Map> getVolumeTypes() throws Exception {
		try {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(X_AUTH_TOKEN, realToken);
		
			// Uses the volumev2 endpoint from init. extractVolumeTypes wraps parse failures in a
			// RuntimeException, which the catch here logs and rethrows.
			String volumeTypes = RestUtil.makeGetRequest(endpointMap.get("volumev2") + "/types", headers, MEDIA_TYPE_APPLICATION_JSON);
			Object obj = extractVolumeTypes(volumeTypes);
			return (List<Map>)obj;
		} catch ( Exception e ) {
			fLogger.error("Failed to get all volume types " + e);
			throw e;
		}
	}
	
	public List getVolumes() throws Exception {
		try {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(X_AUTH_TOKEN, realToken);
		
			String volumes = RestUtil.makeGetRequest(endpointMap.get("volumev2") + "/volumes/detail", headers, MEDIA_TYPE_APPLICATION_JSON);
			ObjectMapper mapper = new ObjectMapper();
			Object objResp = mapper.readValue(volumes, Object.class);
			
			Map respMap = (Map)objResp;
			// Returns the detailed volume list as parsed maps. A response without volumes returns
			// null.
			return (List) respMap.get("volumes");
		} catch ( Exception e ) {
			fLogger.error("Failed to get all volumes " + e);
			throw e;
		}
	}
	
	public Map getVolumeById(String volumeId) throws Exception {
		try {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(X_AUTH_TOKEN, realToken);
		
			String volumeResponse = RestUtil.makeGetRequest(endpointMap.get("volumev2") + "/volumes/" + volumeId, headers, MEDIA_TYPE_APPLICATION_JSON);
			ObjectMapper mapper = new ObjectMapper();
			Object volume = mapper.readValue(volumeResponse, Object.class);
			// Returns the inner volume map. associateVolume, disassociateVolume and extendVolume
			// call this to report the volume's state after their change.
			Map volumeMap =(Map)((Map) volume).get("volume");
			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Retrieved Volume with name '" + volumeMap.get("name") + "', id '" + volumeMap.get("id") + "'");
			}
			return volumeMap;
		} catch ( Exception e ) {
			fLogger.error("Failed to get volume with id '" + volumeId + "'.  Error Details - " + e);
			throw e;
		}
	}
	
	public Map getSnapshotById(String snapshotId) throws Exception {
		try {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(X_AUTH_TOKEN, realToken);
		
			String snapshotResponse = RestUtil.makeGetRequest(endpointMap.get("volumev2") + "/snapshots/" + snapshotId, headers, MEDIA_TYPE_APPLICATION_JSON);
			ObjectMapper mapper = new ObjectMapper();
			Object snapshot = mapper.readValue(snapshotResponse, Object.class);
			// Returns the inner snapshot map. A response without snapshot makes the debug line
			// below throw only when debug logging is on.
			Map snapshotMap =(Map)((Map) snapshot).get("snapshot");
			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Retrieved Snapshot with name '" + snapshotMap.get("name") + "', id '" + snapshotMap.get("id") + "'");
			}
			return snapshotMap;
		} catch ( Exception e ) {
			fLogger.error("Failed to snapshot volume.  Error Details - " + e);
			throw e;
		}
	}
	
	public List<Map> getAttachedVolumesForServer(String serverId) throws Exception {
		try {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(X_AUTH_TOKEN, realToken);
		
			// Reads the attachments through compute's os-volume_attachments, unlike
			// getAttachedVolumes, which filters the volume service's list.
			String attachedVolumeInfo = RestUtil.makeGetRequest(endpointMap.get("compute") + "/servers/" + serverId + "/os-volume_attachments", headers, MEDIA_TYPE_APPLICATION_JSON);
			ObjectMapper mapper = new ObjectMapper();
			Object snapshot = mapper.readValue(attachedVolumeInfo, Object.class);
			
			List<Map> volumeAttachments = (List<Map>)((Map) snapshot).get("volumeAttachments");
			return volumeAttachments;
		} catch ( Exception e ) {
			fLogger.error("Failed to get attached volumes info.  Error Details - " + e);
			throw e;
		}
	}
	
	public Map<String, String> createVolume(String volumeName, String volumeType, Integer size) throws Exception {
		try {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(X_AUTH_TOKEN, realToken);
			 
			String volumeEndpoint = endpointMap.get("volumev2");
			Map<String, Map<String, Object>> payload = new HashMap<String, Map<String, Object>>();
			
			Map<String, Object> requestMap = new HashMap<String, Object>();
			requestMap.put("name", volumeName);
			// size is an Integer and serializes as a JSON number. volume_type is added only when
			// it is non-blank.
			requestMap.put("size" , size); 
			if (StringUtils.isNotBlank(volumeType)) {
				requestMap.put("volume_type", volumeType);
			}
			
			payload.put("volume", requestMap);
			ObjectMapper objectMapper = new ObjectMapper();
			StringWriter stringWriter = new StringWriter();
			objectMapper.writeValue(stringWriter, payload);
			
			String volumeJsonResponse= RestUtil.makePostRequest(volumeEndpoint+ "/volumes", stringWriter.toString(),headers, MEDIA_TYPE_APPLICATION_JSON);
			
			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Created volume '" + volumeJsonResponse + "'");
			}

			ObjectMapper mapper = new ObjectMapper();
			Object volume = mapper.readValue(volumeJsonResponse, Object.class);
			Map volumeMap =(Map)((Map) volume).get("volume");
			
			if (fLogger.isDebugEnabled()) {
				fLogger.debug("created Volume '" + volumeName + "'. Id is '" + volumeMap.get("id") + "'");
			}
			return volumeMap;
		} catch ( Exception e ) {
			fLogger.error("Failed to create volume.  Error Details -" + e);
			throw e;
		}
	}
	
	/**
	 * The instance id is trimmed before the URL is built. A blank response is treated as failure.
	 * Otherwise the volume is read again and its attachments list is returned.
	 */
	public List associateVolume(String volumeId, String instanceId, String mountpoint) throws Exception {
		try {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(X_AUTH_TOKEN, realToken);
			 
			String computeEndpoint = endpointMap.get("compute");
			Map<String, Map<String, Object>> payload = new HashMap<String, Map<String, Object>>();
		
			Map<String, Object> requestMap = new HashMap<String, Object>();
			requestMap.put("volumeId", volumeId);
			requestMap.put("device", mountpoint);
		
			payload.put("volumeAttachment", requestMap);
			ObjectMapper objectMapper = new ObjectMapper();
		
			StringWriter stringWriter = new StringWriter();
			objectMapper.writeValue(stringWriter, payload);
		
			String trimmedInstanceId = StringUtils.trim(instanceId);
			String stringUrl = computeEndpoint+ "/servers/"+trimmedInstanceId+"/os-volume_attachments";
				
			String response = RestUtil.makePostRequest(stringUrl, stringWriter.toString(),headers, MEDIA_TYPE_APPLICATION_JSON);
			// Unlike the delete methods, success here means any non-blank returned string, not a
			// match in successCodes.
			if(!StringUtils.isNotBlank(response)){
				fLogger.error("Error while associating volume '{}' to instance '{}'. Error Code - '{}'", volumeId, instanceId, response);
				throw new RuntimeException("Error while associating volume '" + volumeId + "' to instance '" + instanceId + "'. Error Code - '" + response + "'");
			}
			
			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Associated volume '" + volumeId + "' to node '" + instanceId + "' successfully with mountpoint '" + mountpoint + "'");
			}

			// The attachments come from a fresh read of the volume, so they show the service's
			// state right after the attach request.
			return (List) getVolumeById(volumeId).get("attachments");
		} catch ( Exception e ) {
			fLogger.error("Failed to associate volume '" + volumeId + "' to instance '" +instanceId + "'.  Error Details -" + e);
			throw e;
		}
	}
	
	/**
	 * Any response outside successCodes throws. On success, the volume is read again and its
	 * attachments list is returned.
	 */
	public List disassociateVolume(String instanceId, String volumeId, String attachmentId) throws Exception {
		try {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(X_AUTH_TOKEN, realToken);
			 
			String volumeEndpoint = endpointMap.get("compute");
			String trimmedVolumeId = StringUtils.trim(volumeId);
			
			// The last path segment is the trimmed volumeId, while instanceId goes into the URL
			// untrimmed.
			String stringUrl = volumeEndpoint+ "/servers/"+instanceId+"/os-volume_attachments/"+trimmedVolumeId;
				
			String response = RestUtil.makeDeleteRequest(stringUrl,headers, MEDIA_TYPE_APPLICATION_JSON);
			if(!successCodes.containsKey(response)){
				fLogger.error("Error while Disassociating volume '{}' from instance '{}'. Error Code - '{}'", volumeId, instanceId, response);
				throw new RuntimeException("Error while Disassociating volume '" + volumeId + "' from instance '" + instanceId + "'. Error Code - '" + response + "'");
			}

			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Disassociated volume '" + volumeId + "' from node '" + instanceId + "' successfully");
			}
			
			return (List) getVolumeById(volumeId).get("attachments");
		} catch ( Exception e ) {
			fLogger.error("Failed to create volume.  Error Details - " + e);
			throw e;
		}
	}
	
	/**
	 * The id is trimmed, and any response outside successCodes throws, so true is the only value
	 * ever returned.
	 */
	public boolean deleteVolume(String volumeId) throws Exception {
		try {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(X_AUTH_TOKEN, realToken);
			
			String volumeEndpoint = endpointMap.get("volumev2");
			String trimmedVolumeId = StringUtils.trim(volumeId);
			
			String stringUrl = volumeEndpoint+ "/volumes/"+trimmedVolumeId;
			
			String response = RestUtil.makeDeleteRequest(stringUrl,headers, MEDIA_TYPE_APPLICATION_JSON);
			if(!successCodes.containsKey(response)){
				fLogger.error("Error while deleting volume '{}'. Error Code - '{}'", volumeId, response);
				throw new RuntimeException("Error while deleting volume '" + volumeId + "'. Error Code - '" + response + "'");
			}

			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Deleted volume with id '"+volumeId+"'");
			}
			return true;
		} catch ( Exception e ) {
			fLogger.error("Failed to delete volume.  Error Details -" + e);
			throw e;
		}
	}

	/**
	 * new_size is sent as a JSON string, exactly as passed in.
	 */
	public Map extendVolume(String volumeId, String newSize) throws Exception {
		try {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(X_AUTH_TOKEN, realToken);
			 
			Map<String, Map<String, Object>> payload = new HashMap<String, Map<String, Object>>();
		
			Map<String, Object> requestMap = new HashMap<String, Object>();
			// For example, newSize 20 serializes as {"os-extend":{"new_size":"20"}}.
			requestMap.put("new_size", newSize);
		
			payload.put("os-extend", requestMap);
			
			ObjectMapper objectMapper = new ObjectMapper();
			StringWriter stringWriter = new StringWriter();
			objectMapper.writeValue(stringWriter, payload);
		
			String volume = endpointMap.get("volumev2");
			String trimmedVolumeId = StringUtils.trim(volumeId);
			
			String stringUrl =volume+ "/volumes/"+trimmedVolumeId+"/action";
			String extendedVolumeJSONResponse = RestUtil.makePostRequest(stringUrl, stringWriter.toString(),headers, MEDIA_TYPE_APPLICATION_JSON);
			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Extended Volume '" + extendedVolumeJSONResponse + "'");
			}
			
			// The extend action answers 202 with no body, so the volume is read again.
			return getVolumeById(trimmedVolumeId);
		} catch (Exception e) {
			fLogger.error("Error occured while extending volume size");
			throw e;
		}
	}

	private List<Map> extractVolumeTypes(String response) {
		try {
			ObjectMapper mapper = new ObjectMapper();
			Object objResp;
			objResp = mapper.readValue(response, Object.class);
			Map respMap = (Map)objResp;
			// A response without volume_types returns null rather than throwing.
			return (List)respMap.get("volume_types");
		} catch (Exception e) {
			throw new RuntimeException("Unknown exception when extracting the volume types from the response :" + response);
		}
	}
	
	public List<String> getAttachedVolumes(String instanceId) throws Exception{
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(X_AUTH_TOKEN, realToken);
		// Every volume is listed in detail and filtered locally by server, so the work grows with
		// the tenant's volume count.
		String listVolumeOutput = RestUtil.makeGetRequest(endpointMap.get("volumev2") + "/volumes/detail", headers, MEDIA_TYPE_APPLICATION_JSON);
		return extractVolumes(listVolumeOutput, instanceId);
	}
	
	/**
	 * Collects the ids of volumes that have an attachment whose server_id equals serverId,
	 * ignoring case. A volume attached more than once to that server appears once per attachment.
	 * Any failure becomes a RuntimeException carrying the response body.
	 */
	private List<String> extractVolumes(String response, String serverId) {
		List<String> attachedVolumes= new ArrayList<String>();
		try {
			ObjectMapper mapper = new ObjectMapper();
			Object objResp;
			objResp = mapper.readValue(response, Object.class);
						
			Map respMap = (Map)objResp;
			List<Map> oo=(List)respMap.get("volumes");
			
			for(Map map: oo) {
				List<Map> attachments=(List)map.get("attachments");
				for(Map attachment: attachments) {
					// toString on a missing server_id throws, and the whole call then fails with
					// the RuntimeException below.
					String server_id= attachment.get("server_id").toString();
					if(StringUtils.equalsIgnoreCase(server_id, serverId)){
						String volume_id= attachment.get("volume_id").toString();
						attachedVolumes.add(volume_id);
					}
				}
			}
			
			return attachedVolumes;
		} catch (Exception e) {
			throw new RuntimeException("Unknown exception when extracting the networks from the response :" + response);
		}
	}
	
	
	public Map createSnapshotVolume(String snapshotName,String volumeId,String force) throws Exception{
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(X_AUTH_TOKEN, realToken);
		
		Map<String, Map<String, Object>> payload = new HashMap<String, Map<String, Object>>();
		
		Map<String, Object> requestMap = new HashMap<String, Object>();
		requestMap.put("name", snapshotName);
		requestMap.put("volume_id", volumeId); 
		// force is sent as a string, for example "true", exactly as passed.
		requestMap.put("force", force);
		
		payload.put("snapshot", requestMap);
		ObjectMapper objectMapper = new ObjectMapper();
		
		StringWriter stringWriter = new StringWriter();
		objectMapper.writeValue(stringWriter, payload);
	
		String snapshotJsonResponse = RestUtil.makePostRequest(endpointMap.get("volumev2")+ "/snapshots", stringWriter.toString(),headers, MEDIA_TYPE_APPLICATION_JSON);
		ObjectMapper mapper = new ObjectMapper();
		Object snapshotVolume = mapper.readValue(snapshotJsonResponse, Object.class);
		
		// Returns the inner snapshot map straight from the create response, with no polling for
		// the snapshot to become available.
		return (Map)((Map) snapshotVolume).get("snapshot");
	}
	
	public void deleteSnapshotVolume(String snapshotId) throws Exception{
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(X_AUTH_TOKEN, realToken);
	
			String volumeEndpoint = endpointMap.get("volumev2");
			String trimmedSnapshotId = StringUtils.trim(snapshotId);	
		
			String stringUrl =volumeEndpoint+ "/snapshots/"+trimmedSnapshotId;
			// The returned string is not inspected. This method reports failure only through an
			// exception from RestUtil.
			RestUtil.makeDeleteRequest(stringUrl,headers, MEDIA_TYPE_APPLICATION_JSON);
	}
	
	/** Object store methods start **/
	public List listContainers() throws Exception {
        try {
    		Map<String, String> headers = new HashMap<String, String>();
    		headers.put(X_AUTH_TOKEN, realToken);
    	
    		String containerEndpoint = endpointMap.get("object-store");
    		
            // A GET on the object-store URL itself lists its containers. The parsed JSON must be
            // an array, because it is cast to List.
            String containerJsonResponse = RestUtil.makeGetRequest(containerEndpoint, headers, MEDIA_TYPE_APPLICATION_JSON);
            
    		ObjectMapper mapper = new ObjectMapper();
            Object container = mapper.readValue(containerJsonResponse, Object.class);
            if (fLogger.isDebugEnabled()) {
            	fLogger.debug("Found containers '{}' ", container);
            }
            return (List)container;
        } catch ( Exception e ) {
            fLogger.error("Failed to discover containers.  Error Details - " + e);
            throw e;
        }
	}
	
	public List getAllObjectsFromContainer(String containerName) throws Exception {
        try {
    		Map<String, String> headers = new HashMap<String, String>();
    		headers.put(X_AUTH_TOKEN, realToken);
    	
    		String containerEndpoint = endpointMap.get("object-store");
    		
    		if (fLogger.isDebugEnabled()) {
    			fLogger.debug("Listing objects from container '" + containerName + "'");
    		}
    		String stringUrl = containerEndpoint + "/" + containerName;
            // The object listing comes from a GET on endpoint/containerName and is parsed the same
            // way as listContainers, so it too must be a JSON array.
            String objectJsonResponse = RestUtil.makeGetRequest(stringUrl, headers, MEDIA_TYPE_APPLICATION_JSON);
            
            ObjectMapper mapper = new ObjectMapper();
            Object objects = mapper.readValue(objectJsonResponse, Object.class);
            if (fLogger.isDebugEnabled()) {
            	fLogger.debug("Found objects '" + objects + "' in container '" + containerName + "'");
            }
            return (List)objects;
        } catch ( Exception e ) {
            fLogger.error("Failed to create container.  Error Details -" + e);
            throw e;
        }
	}

	/**
	 * Creates the container with a PUT that has no body.
	 */
	public void createContainer(String containerName) throws Exception {
        try {
    		Map<String, String> headers = new HashMap<String, String>();
    		headers.put(X_AUTH_TOKEN, realToken);
    	
    		String containerEndpoint = endpointMap.get("object-store");
    		if (fLogger.isDebugEnabled()) {
    			fLogger.debug("Creating container with name '" + containerName + "'");
    		}
    		String stringUrl = containerEndpoint + "/" + containerName;
    		RestUtil.makePutRequest(stringUrl, null, headers, MEDIA_TYPE_APPLICATION_JSON);
        } catch ( Exception e ) {
            fLogger.error("Failed to create container '" + containerName + "'.  Error Details -" + e);
            throw e;
        }
	}

	
	public void deleteContainer(String containerName) throws Exception {
        try {
    		Map<String, String> headers = new HashMap<String, String>();
    		headers.put(X_AUTH_TOKEN, realToken);
    	
    		String containerEndpoint = endpointMap.get("object-store");
    		if (fLogger.isDebugEnabled()) {
    			fLogger.debug("Deleting container '" + containerName + "'");
    		}
    		String stringUrl = containerEndpoint + "/" + containerName;
    		// Failure is reported only through an exception from RestUtil. The returned string is
    		// not examined.
    		RestUtil.makeDeleteRequest(stringUrl, headers, MEDIA_TYPE_APPLICATION_JSON);
        } catch ( Exception e ) {
            fLogger.error("Failed to delete container '" + containerName + "'. Error Details -" + e);
            throw e;
        }
	}
	
	public String getObjectFromContainer(String containerName, String objectName) throws Exception {
        try {
    		Map<String, String> headers = new HashMap<String, String>();
    		headers.put(X_AUTH_TOKEN, realToken);
    	
    		String containerEndpoint = endpointMap.get("object-store");
    		if (fLogger.isDebugEnabled()) {
    			fLogger.debug("Getting object '" + objectName + "' from container '" + containerName + "'");
    		}
    		String stringUrl = containerEndpoint + "/" + containerName + "/" + objectName;
    		// Returns the object body as text from RestUtil, with no parsing.
    		return RestUtil.makeGetRequest(stringUrl, headers, MEDIA_TYPE_APPLICATION_JSON);
        } catch ( Exception e ) {
            fLogger.error("Failed retrieving object '" + objectName + "' from container '" + containerName + "'.  Error Details - " + e);
            throw e;
        }
	}

	public void putObjectInContainer(String containerName, String objectName, String objectContent) throws Exception {
		try {
    		Map<String, String> headers = new HashMap<String, String>();
    		headers.put(X_AUTH_TOKEN, realToken);
    	
    		String containerEndpoint = endpointMap.get("object-store");
    		if (fLogger.isDebugEnabled()) {
    			fLogger.debug("Creating object '" + objectName + "' in container '" + containerName + "'");
    		}
    		String stringUrl = containerEndpoint + "/" + containerName + "/" + objectName;
    		// objectContent becomes the PUT body under endpoint/container/object.
    		RestUtil.makePutRequest(stringUrl, objectContent, headers, MEDIA_TYPE_APPLICATION_JSON);
        } catch ( Exception e ) {
            fLogger.error("Failed to create object '" + objectName + "' in container '" + containerName + "'. Error Details -" + e);
            throw e;
        }
	}
	
	public void deleteObjectFromContainer(String containerName, String objectName) throws Exception {
        try {
    		Map<String, String> headers = new HashMap<String, String>();
    		headers.put(X_AUTH_TOKEN, realToken);
    	
    		String containerEndpoint = endpointMap.get("object-store");
    		if (fLogger.isDebugEnabled()) {
    			fLogger.debug("Deleting object '" + objectName + "' from container '" + containerName + "'");
    		}
    		String stringUrl = containerEndpoint + "/" + containerName + "/" + objectName;
    		// The delete's returned string is not examined. The second debug line runs whenever
    		// RestUtil does not throw.
    		RestUtil.makeDeleteRequest(stringUrl, headers, MEDIA_TYPE_APPLICATION_JSON);
    		if (fLogger.isDebugEnabled()) {
    			fLogger.debug("Deleted object '" + objectName + "' from container '" + containerName + "'");
    		}
        } catch ( Exception e ) {
            fLogger.error("Failed to delete container object.  Error Details -" + e);
            throw e;
        }
	}
	
	/** Object store methods end **/
        
    public List listNodes() throws Exception {
        try {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(X_AUTH_TOKEN, realToken);
            // servers/detail is requested, so each entry is a full server record rather than an id
            // and a name only.
            String nodeUrl = new StringBuilder().append(endpointMap.get("compute")).append("/").append(SERVERS).append("/detail").toString();
            String nodeJsonResponse = RestUtil.makeGetRequest(nodeUrl, headers, MEDIA_TYPE_APPLICATION_JSON);
            ObjectMapper mapper = new ObjectMapper();
            // The top level is parsed straight into a Map, since it is a JSON object, and the
            // server list is read under servers.
            Map nodeMap = mapper.readValue(nodeJsonResponse, Map.class);
            List nodes= (List)nodeMap.get("servers");
            return nodes;
        } catch ( Exception e ) {
            fLogger.error("Failed to list nodes.  Error Details - " + e);
            throw e;
        }
    }

    public List listFlavors() throws Exception {
        try {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(X_AUTH_TOKEN, realToken);
            // flavors/detail returns full flavor records, the same fields
            // getFlavorInfoFromFlavorId reads one flavor at a time.
            String flavorUrl = endpointMap.get("compute") + "/" + FLAVORS + "/detail";
            String flavorJsonResponse = RestUtil.makeGetRequest(flavorUrl, headers, MEDIA_TYPE_APPLICATION_JSON);

            ObjectMapper mapper = new ObjectMapper();
            Map flavorMap = mapper.readValue(flavorJsonResponse, Map.class);
            List flavors = (List)flavorMap.get("flavors");
            return flavors;
        } catch ( Exception e ) {
            fLogger.error("Failed to list flavors. Error Details - " + e);
            throw e;
        }
    }

    public List listImages() throws Exception {
        try {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(X_AUTH_TOKEN, realToken);
            // Images are listed through the compute images resource, the same one
            // getOSInfoFromImageId reads single images from.
            String imageUrl = endpointMap.get("compute") + "/"+IMAGES;
            String imageJsonResponse = RestUtil.makeGetRequest(imageUrl, headers, MEDIA_TYPE_APPLICATION_JSON);

            ObjectMapper mapper = new ObjectMapper();
            Map imageMap = mapper.readValue(imageJsonResponse, Map.class);
            List images = (List)imageMap.get(IMAGES);
            return images;
        } catch ( Exception e ) {
            fLogger.error("Failed to list images. Error Details -" + e);
            throw e;
        }
    }

    public List listAvailabilityZones() throws Exception {
        try {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(X_AUTH_TOKEN, realToken);
            String availabilityZoneUrl = endpointMap.get("compute") + "/" + "os-availability-zone/detail";
            String azJsonResponse = RestUtil.makeGetRequest(availabilityZoneUrl, headers, MEDIA_TYPE_APPLICATION_JSON);
            
            ObjectMapper mapper = new ObjectMapper();
            Map zoneMap = mapper.readValue(azJsonResponse, Map.class);
            List zones = (List)zoneMap.get(AVAILABILITY_ZONES);
            return zones;
        } catch ( Exception e ) {
            fLogger.error("Failed to list availability zones.  Error Details -" + e);
            throw e;
        }
    }
    
    public List listFloatingIPs() throws Exception {
        try {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(X_AUTH_TOKEN, realToken);
            String floatingIPUrl = new StringBuilder().append(endpointMap.get("network")).append("/v2.0/").append(FLOATING_IPS).toString();
            String ipJsonResponse = RestUtil.makeGetRequest(floatingIPUrl, headers, MEDIA_TYPE_APPLICATION_JSON);

            ObjectMapper mapper = new ObjectMapper();
            Map ipMap = mapper.readValue(ipJsonResponse, Map.class);
            List floatingIps = (List)ipMap.get(FLOATING_IPS);
            return floatingIps;
        } catch ( Exception e ) {
            fLogger.error("Failed to list floating ips.  Error Details -" + e);
            throw e;
        }
    }
    
    public List listKeyPairs() throws Exception {
        try {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(X_AUTH_TOKEN, realToken);
            String keyPairUrl = new StringBuilder().append(endpointMap.get("compute")).append("/").append(OS_KEYPAIRS).toString();
            String keyPairJsonResponse = RestUtil.makeGetRequest(keyPairUrl, headers, MEDIA_TYPE_APPLICATION_JSON);

            ObjectMapper mapper = new ObjectMapper();
            Map keypairMap = mapper.readValue(keyPairJsonResponse, Map.class);
            // The entries are returned as parsed, so each one is still wrapped under a keypair
            // key, as importKeyPairIfNeeded expects.
            List keypairs = (List)keypairMap.get("keypairs");
            return keypairs;
        } catch ( Exception e ) {
            fLogger.error("Failed to list keypairs.  Error Details -" + e);
            throw e;
        }
    }
    
    public List listRegions() throws Exception {
        try {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(X_AUTH_TOKEN, realToken);
            // Regions are listed through the identity v3 API
            String regionUrl =  StringUtils.replace(endpointMap.get("identity"),"/v2.0","/v3/")+ REGIONS;
            String regionJsonResponse = RestUtil.makeGetRequest(regionUrl, headers, MEDIA_TYPE_APPLICATION_JSON);

            ObjectMapper mapper = new ObjectMapper();
            Map regionMap = mapper.readValue(regionJsonResponse, Map.class);
            List regions = (List)regionMap.get(REGIONS);
            return regions;
        } catch ( Exception e ) {
            fLogger.error("Failed to list regions.  Error Details -" + e);
            throw e;
        }
    }
    
    /**
     * Sends os-stop. A response outside successCodes is logged and returns false rather than
     * throwing; exceptions from the request are rethrown.
     */
    public boolean suspend(String nodeId) throws Exception {
        try {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(X_AUTH_TOKEN, realToken);
            
            Map<String, String> innerMap = new HashMap<String, String>();
            Map<String, Map<String, String>> outerMap = new HashMap<String, Map<String, String>>();
            // The body is {"os-stop":{"server_id":nodeId}}, serialized by Jackson, so the id is
            // escaped.
            innerMap.put("server_id", nodeId);
            outerMap.put("os-stop", innerMap);
            
            ObjectMapper objectMapper = new ObjectMapper();
            StringWriter stringWriter = new StringWriter();
            objectMapper.writeValue(stringWriter, outerMap);
            String suspendOutput = RestUtil.makePostRequest(endpointMap.get("compute") + "/servers/" + nodeId + "/action", stringWriter.toString(),headers, MEDIA_TYPE_APPLICATION_JSON);
            // For example, 202 returns true, while 409 logs an error and returns false.
            if (successCodes.containsKey(suspendOutput)) {  
                if (fLogger.isDebugEnabled()) {
                    fLogger.debug("Suspended node with id '" + nodeId+"'");
                }
                return true;
            }
            fLogger.error("Error while stopping instance '{}'. Error Code - '{}'", nodeId, suspendOutput);
            return false;
        } catch ( Exception e ) {
            if (fLogger.isDebugEnabled()) {
                fLogger.debug("Error occured while stopping node '" + nodeId + "'.  Error Details -" + e);
            }
            throw e;
        }        
    }
    
    /**
     * Sends os-start, with the same success rule as suspend.
     */
    public boolean start(String nodeId) throws Exception {

        try {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(X_AUTH_TOKEN, realToken);
            
            Map<String, String> innerMap = new HashMap<String, String>();
            Map<String, Map<String, String>> outerMap = new HashMap<String, Map<String, String>>();
            innerMap.put("server_id", nodeId);
            // The body mirrors suspend, with os-start as the action key.
            outerMap.put("os-start", innerMap);
            
            ObjectMapper objectMapper = new ObjectMapper();
            StringWriter stringWriter = new StringWriter();
            objectMapper.writeValue(stringWriter, outerMap);
            String startOutput = RestUtil.makePostRequest(endpointMap.get("compute") + "/servers/" + nodeId + "/action", stringWriter.toString(),headers, MEDIA_TYPE_APPLICATION_JSON);
            
            if (successCodes.containsKey(startOutput)) {  
                if (fLogger.isDebugEnabled()) {
                    fLogger.debug("Started node with id ' " + nodeId + "'");
                }
                return true;
            }
            fLogger.error("Error while starting instance '{}'. Error Code - '{}'", nodeId, startOutput);
            return false;
        } catch ( Exception e ) {
            if (fLogger.isDebugEnabled()) {
                fLogger.debug("Error Occured while starting vm '" + nodeId + "'. Error Details -" + e);
            }
            throw e;
        }       
    }
    
    /**
     * A response outside successCodes returns false; exceptions from the request are rethrown.
     */
    public boolean destroyNode(String nodeId) throws Exception {
        try {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(X_AUTH_TOKEN, realToken);
            // Deletes by server id. The method returns as soon as the returned string is checked
            // and does not poll for the server to disappear.
            String deleteUrl = endpointMap.get("compute") + "/servers/" + nodeId;
            String deleteOutput = RestUtil.makeDeleteRequest(deleteUrl, headers, MEDIA_TYPE_APPLICATION_JSON);
            if (successCodes.containsKey(deleteOutput)) {  
                if (fLogger.isDebugEnabled()) {
                    fLogger.debug("Deleted node with id {} " + nodeId);
                }
                return true;
            }
            fLogger.error("Error while starting instance '{}'. Error Code - '{}'", nodeId, deleteOutput);
            return false;
        } catch ( Exception e ) {
            if (fLogger.isDebugEnabled()) {
                fLogger.debug("Error occured while deleting node.  Error Details -" + e);
            }
            throw e;
        }
    }    
    
    
    public void createImage(String imageName, String nodeId) throws Exception {
        try {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(X_AUTH_TOKEN, realToken);
            
            Map<String, Map<String, Object>> payload = new HashMap<String, Map<String, Object>>();
            
            Map<String, Object> requestMap = new HashMap<String, Object>();
            requestMap.put("name", imageName);
            
            // Only the image name is sent, and nothing from the response is returned, so this
            // method does not give the new image's id.
            payload.put("createImage", requestMap);
            ObjectMapper objectMapper = new ObjectMapper();
            
            StringWriter stringWriter = new StringWriter();
            objectMapper.writeValue(stringWriter, payload);
    
            String createImageUrl = endpointMap.get("compute")+ "/servers/"+nodeId+"/action";
            RestUtil.makePostRequest(createImageUrl, stringWriter.toString(),headers, MEDIA_TYPE_APPLICATION_JSON);
            if (fLogger.isDebugEnabled()) {
                fLogger.debug("Successfully created image with name '" + imageName + "'");
            }
            if (fLogger.isDebugEnabled()) {
                fLogger.debug("Successfully created image with name '" + imageName + "'");
            }
            return;
        } catch ( Exception e ) {
            fLogger.error("Failed to create image.  Error Details -" + e);
            throw e;
        }
    }
            
    /**
     * Family and Version are always empty strings. Each of the other fields must be present in the
     * image response, or the call fails.
     */
    public Map<String, String> getOSInfoFromImageId(String imageId) {
        
        Map<String, String> osInfo = new HashMap<String, String>();

        Map<String, String> headers = new HashMap<String, String>();
        headers.put(X_AUTH_TOKEN, realToken);
        
        String imageInfo = RestUtil.makeGetRequest(new StringBuilder().append(endpointMap.get("compute")).append("/").append(IMAGES).append("/").append(imageId).toString(), headers, MEDIA_TYPE_APPLICATION_JSON);
        osInfo.put("Id", JsonPath.read(imageInfo, "$.image.id").toString());
        osInfo.put("Name", JsonPath.read(imageInfo, "$.image.name").toString());
        // This size field is numeric in the response, and toString turns it into text.
        osInfo.put("Size", JsonPath.read(imageInfo, "$.image.OS-EXT-IMG-SIZE:size").toString());
        osInfo.put("Status", JsonPath.read(imageInfo, "$.image.status").toString());
        osInfo.put("Family", "");
        osInfo.put("Version", "");
        if (fLogger.isDebugEnabled()) {
        	fLogger.debug("Fetched Image information for ImageId '" + imageId + "', Operating System Info '" + osInfo+"'");
        }
        return osInfo;
    }
    
    public Map<String, String> getFlavorInfoFromFlavorId(String flavorId) {
    	
    	Map<String, String> flavorInfo = new HashMap<String, String>();
    	Map<String, String> headers = new HashMap<String, String>();
        headers.put(X_AUTH_TOKEN, realToken);
        
    	String flavorResponse = RestUtil.makeGetRequest(new StringBuilder().append(endpointMap.get("compute")).append("/").append(FLAVORS).append("/").append(flavorId).toString(), headers, MEDIA_TYPE_APPLICATION_JSON);
    	
    	// Each of these fields must exist in the flavor response, or the whole call fails.
    	// toString renders numbers as text, for example vcpus 2 as "2".
    	flavorInfo.put("Id", JsonPath.read(flavorResponse, "$.flavor.id").toString());
    	flavorInfo.put("Name", JsonPath.read(flavorResponse, "$.flavor.name").toString());
    	flavorInfo.put("vCPU", JsonPath.read(flavorResponse, "$.flavor.vcpus").toString());
    	flavorInfo.put("Memory", JsonPath.read(flavorResponse, "$.flavor.ram").toString());
    	flavorInfo.put("Storage", JsonPath.read(flavorResponse, "$.flavor.disk").toString());
		
        if (fLogger.isDebugEnabled()) {
        	fLogger.debug("Fetching flavor information for flavorId '" + flavorId + "', Flavor Info '" + flavorInfo+"'");
        }
    	return flavorInfo;
    }
    
    public Map<String, String> getSecurityGroupsFromNodeId(String nodeId) {
    	
    	Map<String, String> secGroupInfo = new HashMap<String, String>();
    	Map<String, String> headers = new HashMap<String, String>();
        headers.put(X_AUTH_TOKEN, realToken);
        
    	String secGroupResponse = RestUtil.makeGetRequest(new StringBuilder().append(endpointMap.get("compute")).append("/").append(SERVERS).append("/").append(nodeId).append("/").append(OS_SECURITY_GROUPS).toString(), headers, MEDIA_TYPE_APPLICATION_JSON);
    	
    	// Only the first group attached to the server is described, and any others are ignored. A
    	// server with no groups fails the call.
    	secGroupInfo.put("Name", JsonPath.read(secGroupResponse, "$.security_groups[0].name").toString());
    	secGroupInfo.put("Id", JsonPath.read(secGroupResponse, "$.security_groups[0].id").toString());
    	secGroupInfo.put("Description", JsonPath.read(secGroupResponse, "$.security_groups[0].description").toString());
    	 
        if (fLogger.isDebugEnabled()) {
        	fLogger.debug("Fetching Security Group information for NodeId '" + nodeId + "', Security Group Info '" + secGroupInfo+"'");
        }
    	return secGroupInfo;
    }
    
    /**
     * Each interface overwrites the same keys, so with several interfaces the result describes the
     * last one, using its first fixed IP. Any failure is logged and null is returned instead of
     * throwing.
     */
    public Map<String, String> getNetworkInterfaceInfoFromNodeId(String nodeId) {
    	
    	Map<String, String> nicInfo = new HashMap<String, String>();
    	try {
	    	Map<String, String> headers = new HashMap<String, String>();
	        headers.put(X_AUTH_TOKEN, realToken);
	        
	    	String nicResponse = RestUtil.makeGetRequest(new StringBuilder().append(endpointMap.get("compute")).append("/").append(SERVERS).append("/").append(nodeId).append("/").append(OS_INTERFACE).toString(), headers, MEDIA_TYPE_APPLICATION_JSON);
	    	ObjectMapper mapper = new ObjectMapper();
            Map nicMap = mapper.readValue(nicResponse, Map.class);
            List<Map> nics= (List)nicMap.get(INTERFACE_ATTACHMENTS);
            for(Map nic: nics){
            	// An interface with no fixed IPs throws here, and the catch turns that into a null
            	// result.
            	Map fixedIp= (Map)((List)nic.get("fixed_ips")).get(0);
            	// String.valueOf writes a missing value as the text null instead of failing.
            	nicInfo.put("PrivateIPAddress", String.valueOf(fixedIp.get("ip_address")));
    	    	nicInfo.put("SubnetId", String.valueOf(fixedIp.get("subnet_id")));
    	    	nicInfo.put("NetworkId", String.valueOf(nic.get("net_id")));
    	    	nicInfo.put("PortId", String.valueOf(nic.get("port_id")));
    	    	nicInfo.put("PortState", String.valueOf(nic.get("port_state")));
            }
    	    
            if (fLogger.isDebugEnabled()) {
            	fLogger.debug("Fetching Network Interface information for NodeId '" + nodeId + "', Network Interface Info '" + nicInfo+"'");
            }
            return nicInfo;
    	} catch ( Exception e ) {
            fLogger.error("Failed to fetch network interface information from node '" + nodeId + "'.  Error Details -" + e);
            return null;
        }
    }
    
    /**
     * Only the id and name of the created group are carried into the Firewall.
     */
    public Firewall createSecurityGroup(String secGroupName,String description) throws Exception {
        try {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(X_AUTH_TOKEN, realToken);
            
            Map<String, Map<String, Object>> payload = new HashMap<String, Map<String, Object>>();
            
            Map<String, Object> requestMap = new HashMap<String, Object>();
            requestMap.put("name", secGroupName);
            requestMap.put("description", description);
            // The group is created through the network service's security-groups, the same
            // resource listSecurityGroups reads and deleteSecurityGroup deletes from.
            payload.put("security_group", requestMap);
            
            ObjectMapper objectMapper = new ObjectMapper();
            StringWriter stringWriter = new StringWriter();
            objectMapper.writeValue(stringWriter, payload);
    
            String createGroupUrl = endpointMap.get("network")+ "/v2.0/security-groups";
            String secGroupResponse = RestUtil.makePostRequest(createGroupUrl, stringWriter.toString(),headers, MEDIA_TYPE_APPLICATION_JSON);
            if (fLogger.isDebugEnabled()) {
                fLogger.debug("Successfully created security group with name '" + secGroupName + "'");
            }
            if (fLogger.isDebugEnabled()) {
                fLogger.debug("Successfully created security group with name '" + secGroupName + "'");
            }
            
            ObjectMapper mapper = new ObjectMapper();
            Map secGroupMap = mapper.readValue(secGroupResponse, Map.class);
            Map group= (Map)secGroupMap.get("security_group");
            
            Firewall firewall=new Firewall();
            firewall.setFirewallId(String.valueOf(group.get("id")));
            firewall.setFirewallName(String.valueOf(group.get("name")));
            return firewall;
        } catch ( Exception e ) {
            fLogger.error("Failed to create image.  Error Details -" + e);
            throw e;
        }
    }
    
    /**
     * Null port bounds are left out of the body. Failures in the request or in parsing the
     * response are wrapped in a RuntimeException. Serialization failures before the request
     * propagate as thrown.
     */
    public Map createSecurityGroupRule(String direction, String securityGroupId, Integer portMin, Integer portMax, String protocol, String cidr) throws Exception {
        
        Map<String, String> headers = new HashMap<String, String>();
		headers.put(X_AUTH_TOKEN, realToken);
		
		Map<String, Map<String, Object>> payload = new HashMap<String, Map<String, Object>>();
		
		Map<String, Object> requestMap = new HashMap<String, Object>();
		requestMap.put("direction", direction);
		requestMap.put("security_group_id", securityGroupId);
		
		if ( portMin != null ) {
			// For example, portMin 22 and portMax 22 give a single-port rule. Both null leave the
			// range out of the body.
			requestMap.put("port_range_min", portMin);
		}
		if ( portMax != null ) {
			requestMap.put("port_range_max", portMax);
		}
		
		// protocol and remote_ip_prefix are always put in the map. A null value serializes as JSON
		// null.
		requestMap.put("protocol", protocol);
		requestMap.put("remote_ip_prefix", cidr);
		
		payload.put("security_group_rule", requestMap);
		ObjectMapper objectMapper = new ObjectMapper();
		
		StringWriter stringWriter = new StringWriter();
		objectMapper.writeValue(stringWriter, payload);
		
		String secGroupRuleUrl = endpointMap.get("network")+ "/v2.0/security-group-rules";
		
		try {
		String ruleResponse = RestUtil.makePostRequest(secGroupRuleUrl, stringWriter.toString(), headers, MEDIA_TYPE_APPLICATION_JSON);
		ObjectMapper mapper = new ObjectMapper();
		Map secGroupMap = mapper.readValue(ruleResponse, Map.class);
		
		return (Map)secGroupMap.get("security_group_rule");
		} catch ( Exception e) {
			throw new RuntimeException("Error Creating security group rule. Error Details - " + e);
		}
	}
    
    public void deleteSecurityGroup(String securityGroupId) throws Exception {
        try {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(X_AUTH_TOKEN, realToken);
            String deleteUrl = endpointMap.get("network") +"/v2.0/security-groups/"+securityGroupId;
            // The returned string is not examined, so only an exception from RestUtil signals
            // failure.
            RestUtil.makeDeleteRequest(deleteUrl, headers, MEDIA_TYPE_APPLICATION_JSON);
            if (fLogger.isDebugEnabled()) {
                fLogger.debug("Deleted securityGroup '" + securityGroupId+"'");
            }
            return;
        } catch ( Exception e ) {
            if (fLogger.isDebugEnabled()) {
                fLogger.debug("Error occured while deleting group.  Error Details -" + e);
            }
            throw e;
        }
    }
    
    public List<Map> getNetworks() throws Exception{
    	try {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(X_AUTH_TOKEN, realToken);
			
			String networkResponse = RestUtil.makeGetRequest(new StringBuilder().append(endpointMap.get("network")).append("/v2.0/").append(NETWORKS).toString(), headers, MEDIA_TYPE_APPLICATION_JSON);
			ObjectMapper mapper = new ObjectMapper();
			Object objResp = mapper.readValue(networkResponse, Object.class);
			Map respMap = (Map)objResp;	
			// detectHidingFloatingIp and assignFloatingIp read names, ids and router:external from
			// this list.
			return(List)respMap.get(NETWORKS);
		} catch ( Exception e ) {
			fLogger.error("Failed to get networks. Error Details -" + e);
			throw e;
		}
    }
    
    public List<Map> listSubnets() throws Exception {
        try {
            Map<String, String> headers = new HashMap<String, String>();
            headers.put(X_AUTH_TOKEN, realToken);
            
            String subnetResponse = RestUtil.makeGetRequest(new StringBuilder().append(endpointMap.get("network")).append("/v2.0/").append(SUBNETS).toString(), headers, MEDIA_TYPE_APPLICATION_JSON);
    		ObjectMapper mapper = new ObjectMapper();
    		Object objResp = mapper.readValue(subnetResponse, Object.class);
    		Map respMap = (Map)objResp;	
    		// Returns the subnet list as parsed maps. A response without subnets returns null.
    		return (List)respMap.get(SUBNETS); 
        } catch ( Exception e ) {
            fLogger.error("Failed to discover subnets.  Error Details - " + e);
            throw e;
        }
    }
    
    
    public Map createNetwork(String networkName, boolean adminStateUp) throws Exception {
		try {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(X_AUTH_TOKEN, realToken);
			
			Map<String, Map<String, Object>> payload = new HashMap<String, Map<String, Object>>();
			
			Map<String, Object> requestMap = new HashMap<String, Object>();
			requestMap.put("name", networkName);
			// adminStateUp is a boolean and serializes as JSON true or false.
			requestMap.put("admin_state_up", adminStateUp);
			payload.put("network", requestMap);
			ObjectMapper objectMapper = new ObjectMapper();
			
			StringWriter stringWriter = new StringWriter();
			objectMapper.writeValue(stringWriter, payload);
	
			String createNetworkUrl = new StringBuilder().append(endpointMap.get("network")).append("/v2.0/").append(NETWORKS).toString();
			String networkResponse = RestUtil.makePostRequest(createNetworkUrl, stringWriter.toString(),headers, MEDIA_TYPE_APPLICATION_JSON);	 
			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Successfully created network with name '" + networkName + "'");
			}
			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Successfully created network with name " + networkName+"'");
			}
			
			ObjectMapper mapper = new ObjectMapper();
			Object objResp = mapper.readValue(networkResponse, Object.class);
			Map respMap = (Map)objResp;	
			return (Map)respMap.get("network");
		} catch ( Exception e ) {
			fLogger.error("Failed to create network.  Error Details -" + e);
			throw e;
		}
	}
	
	/**
	 * Any response outside successCodes throws, so true is the only value ever returned.
	 */
	public boolean deleteNetwork(String networkId) throws Exception {
		try {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(X_AUTH_TOKEN, realToken);
			
			String deleteNetworkUrl = new StringBuilder().append(endpointMap.get("network")).append("/v2.0/").append(NETWORKS).append("/").append(networkId).toString();
			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Deleting Network '" + networkId + "'");
			}
			
			String response = RestUtil.makeDeleteRequest(deleteNetworkUrl, headers, MEDIA_TYPE_APPLICATION_JSON);
			
			if(!successCodes.containsKey(response)){
				fLogger.error("Error while deleting network '{}'. Error Code - '{}'", networkId, response);
				throw new RuntimeException("Error while deleting network '" + networkId + "'. Error Code - '" + response + "'");
			}
     
			return true;
			
		} catch ( Exception e ) {
			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Error occured while deleting network.  Error Details -" + e);
			}
			throw e;
		}
	}

	/**
	 * The subnet is always IPv4, and gateway_ip is sent only when it is non-null.
	 */
	public Map createSubnet(String networkId, String subnetName, String cidrBlock, String gatewayIP, boolean dhcpEnable) throws Exception {
		try {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(X_AUTH_TOKEN, realToken);
			
			Map<String, Map<String, Object>> payload = new HashMap<String, Map<String, Object>>();
			
			Map<String, Object> requestMap = new HashMap<String, Object>();
			requestMap.put("name", subnetName);
			requestMap.put("network_id", networkId);
			if (gatewayIP != null)
				requestMap.put("gateway_ip", gatewayIP);
			requestMap.put("enable_dhcp", dhcpEnable);
			requestMap.put("ip_version", 4);
			requestMap.put("cidr", cidrBlock);
						
			payload.put("subnet", requestMap);
			ObjectMapper objectMapper = new ObjectMapper();
			
			StringWriter stringWriter = new StringWriter();
			objectMapper.writeValue(stringWriter, payload);
	
			String createSubnetUrl = new StringBuilder().append(endpointMap.get("network")).append("/v2.0/").append(SUBNETS).toString();
			String networkResponse = RestUtil.makePostRequest(createSubnetUrl, stringWriter.toString(),headers, MEDIA_TYPE_APPLICATION_JSON);
			if (fLogger.isInfoEnabled()) {
				fLogger.info("Successfully created subnet with name '" + subnetName + "'");
			}
			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Successfully created subnet with name '" + subnetName + "'");
			}
			
			ObjectMapper mapper = new ObjectMapper();
			Object objResp = mapper.readValue(networkResponse, Object.class);
			Map respMap = (Map)objResp;	
			return (Map)respMap.get("subnet");
		} catch ( Exception e ) {
			fLogger.error("Failed to create subnet.  Error Details -" + e);
			throw e;
		}
	}
		
	/**
	 * Any response outside successCodes throws, so true is the only value ever returned.
	 */
	public boolean deleteSubnet(String subnetId) throws Exception {
		try {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(X_AUTH_TOKEN, realToken);
			
			String deleteSubnetUrl = new StringBuilder().append(endpointMap.get("network")).append("/v2.0/").append(SUBNETS).append("/").append(subnetId).toString();
			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Deleting Subnet '" + subnetId + "'");
			}

			String response = RestUtil.makeDeleteRequest(deleteSubnetUrl, headers, MEDIA_TYPE_APPLICATION_JSON);
			if(!successCodes.containsKey(response)){
				fLogger.error("Error while deleting subnet '{}'. Error Code - '{}'", subnetId, response);
				throw new RuntimeException("Error while deleting subnet '" + subnetId + "'. Error Code - '" + response + "'");
			}
     
			return true;
			
		} catch ( Exception e ) {
			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Error occured while deleting subnet.  Error Details -" + e);
			}
			throw e;
		}
	}
	
	private Map getPortDetails(String portId) throws Exception {
		
		try {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(X_AUTH_TOKEN, realToken);
			
			String createNetworkUrl = endpointMap.get("network") + "/v2.0/ports/" + portId;
			String portResponse = RestUtil.makeGetRequest(createNetworkUrl,headers, MEDIA_TYPE_APPLICATION_JSON);	 
			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Successfully retrieved port details from port id '" + portId + "'");
			}
			
			// Reuses buildPortDetailsMap, so the result has the same keys as the value returned by
			// the public createPort.
			return buildPortDetailsMap(portResponse);
		} catch ( Exception e ) {
			fLogger.error("Failed to create port : {}", e);
			throw e;
		}
	}
	
	/**
	 * Overloads the private createPort. This one builds its body with Jackson and returns the port
	 * details map instead of only the id.
	 */
	public Map createPort(String networkId, String subnetId, String routerId, String portName, boolean adminStateUp) throws Exception {
		try {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(X_AUTH_TOKEN, realToken);
			
			Map<String, Map<String, Object>> payload = new HashMap<String, Map<String, Object>>();
			
			Map<String, Object> requestMap = new HashMap<String, Object>();
			requestMap.put("name", portName);
			requestMap.put("network_id", networkId);
			requestMap.put("admin_state_up", adminStateUp);
			if(StringUtils.isNotBlank(routerId)) {
				// device_id is added only when routerId is non-blank.
				requestMap.put("device_id", routerId);
			}
			List<Map> fixedIpList=new ArrayList<Map>();
			// A single fixed_ips entry carries only subnet_id, so no specific ip_address is
			// requested.
			Map<String, String> fixedipMap=new HashMap<String, String>();
			fixedipMap.put("subnet_id", subnetId);
			fixedIpList.add(fixedipMap);
			
			requestMap.put("fixed_ips", fixedIpList);
			
			payload.put("port", requestMap);
			ObjectMapper objectMapper = new ObjectMapper();
			
			StringWriter stringWriter = new StringWriter();
			objectMapper.writeValue(stringWriter, payload);
			
			String createNetworkUrl = endpointMap.get("network") + "/v2.0/ports";
			String networkResponse = RestUtil.makePostRequest(createNetworkUrl, stringWriter.toString(),headers, MEDIA_TYPE_APPLICATION_JSON);	 
			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Successfully created port with name '" + portName + "'");
			}
			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Successfully created port with name '" + portName + "'");
			}
			
			return buildPortDetailsMap(networkResponse);
		} catch ( Exception e ) {
			fLogger.error("Failed to create port : {}", e);
			throw e;
		}
	}

	/**
	 * SubnetId and IPAddress come from the first fixed IP only, and are absent when the port has
	 * none. All other fields must be present in the response.
	 */
	private Map<String, String> buildPortDetailsMap(String portResponse) {
		
		Map<String, String> portInfo = new HashMap<String, String>();
		portInfo.put("PortId", JsonPath.read(portResponse, "$.port.id").toString());
		portInfo.put("PortName", JsonPath.read(portResponse, "$.port.name").toString());
		portInfo.put("NetworkId", JsonPath.read(portResponse, "$.port.network_id").toString());
		
		String fixedIPs = "$.port.fixed_ips";
		// The cast works because JsonPath returns JSON arrays as net.minidev JSONArray.
		JSONArray objects = (JSONArray)JsonPath.read(portResponse, fixedIPs);
		if(objects.size() > 0) {
			portInfo.put("SubnetId", JsonPath.read(portResponse, "$.port.fixed_ips[0].subnet_id").toString());
			portInfo.put("IPAddress", JsonPath.read(portResponse, "$.port.fixed_ips[0].ip_address").toString());
		}
		
		portInfo.put("Status", JsonPath.read(portResponse, "$.port.status").toString());
		portInfo.put("DeviceId", JsonPath.read(portResponse, "$.port.device_id").toString());
		portInfo.put("DeviceOwner", JsonPath.read(portResponse, "$.port.device_owner").toString());
		// AdminStateUp is the boolean rendered as "true" or "false".
		portInfo.put("AdminStateUp", JsonPath.read(portResponse, "$.port.admin_state_up").toString());
		
		return portInfo;
	}
	
	public void deletePort(String portId) throws Exception {
		try {
			Map<String, String> headers = new HashMap<String, String>();
			headers.put(X_AUTH_TOKEN, realToken);
			
			String deletePortUrl = endpointMap.get("network") + "/v2.0/ports/" + portId;
			// The returned string is not examined, so only an exception from RestUtil signals
			// failure.
			RestUtil.makeDeleteRequest(deletePortUrl,headers, MEDIA_TYPE_APPLICATION_JSON);
			if (fLogger.isDebugEnabled()) {
				fLogger.debug("Deleted Subnet with id '" + portId+"'");
			}
			return;
        } catch ( Exception e ) {
            if (fLogger.isDebugEnabled()) {
                fLogger.debug("Error occured while deleting subnet.  Error Details - " + e);
            }
            throw e;
        }
    }
	
	/**
	 * subnet_id takes precedence when both ids are given. port_id is sent only when subnetId is
	 * blank, and with both blank the body is an empty object. The flat fields of the response are
	 * then merged with the port details. putAll lets the port details overwrite the PortId,
	 * NetworkId and SubnetId already read.
	 */
	public Map<String, String> addRouterInterface(String routerId, String subnetId, String portId) throws Exception {
        
		Map<String, String> headers = new HashMap<String, String>();
	    headers.put(X_AUTH_TOKEN, realToken);
	    String nicEndpoint = endpointMap.get("network") + "/v2.0/routers/"+routerId+"/add_router_interface";
	    
	    Map<String, String> payload  = new HashMap<String, String>();
	    
    	if(StringUtils.isNotBlank(subnetId)) {
    	   payload.put("subnet_id", subnetId);
    	} else if(StringUtils.isBlank(subnetId) && StringUtils.isNotBlank(portId)) {
    	   payload.put("port_id", portId);
    	}
	    
    	ObjectMapper objectMapper = new ObjectMapper();
		StringWriter stringWriter = new StringWriter();
		objectMapper.writeValue(stringWriter, payload);
		
        // The interface is added with a PUT on the router's add_router_interface action. Its
        // response is flat, with id, network_id, subnet_id and port_id at the top level, which the
        // reads below rely on.
        String nicJsonResponse = RestUtil.makePutRequest(nicEndpoint, stringWriter.toString(), headers, MEDIA_TYPE_APPLICATION_JSON);
        if (fLogger.isDebugEnabled()) {
        	fLogger.debug("Created router internal interface '" + nicJsonResponse + "'");
    	}
        
        Map<String, String> nicInfo = new HashMap<String, String>();
        nicInfo.put("InterfaceId", JsonPath.read(nicJsonResponse, "$.id").toString());
        nicInfo.put("NetworkId", JsonPath.read(nicJsonResponse, "$.network_id").toString());
        nicInfo.put("SubnetId", JsonPath.read(nicJsonResponse, "$.subnet_id").toString());
        nicInfo.put("PortId", JsonPath.read(nicJsonResponse, "$.port_id").toString());
        if (fLogger.isDebugEnabled()) {
        	fLogger.debug("Retrieved port details created for the router internal interface '" + nicInfo + "'");
    	}
            
        nicInfo.putAll(getPortDetails(nicInfo.get("PortId")));
		return nicInfo;
	}
	
	
	/**
	 * Uses the same precedence as addRouterInterface; with both ids blank, the payload is null.
	 */
	public Map<String, String> deleteRouterInterface(String routerId, String subnetId, String portId) {
        Map<String, String> headers = new HashMap<String, String>();
	    headers.put(X_AUTH_TOKEN, realToken);
	    String nicEndpoint = endpointMap.get("network") + "/v2.0/routers/"+routerId+"/remove_router_interface";
	    String payload= null;
	    	
    	if(StringUtils.isNotBlank(subnetId)) {
    		payload = "{\"subnet_id\":\""+escapeJson(subnetId)+"\"}";
		} else if( StringUtils.isNotBlank(portId)) {
			payload = "{\"port_id\":\""+escapeJson(portId)+"\"}";
		}
    	
	    // The interface is removed with a PUT on remove_router_interface. Unlike
	    // addRouterInterface, only the four flat fields are returned, with no port details.
	    String nicJsonResponse = RestUtil.makePutRequest(nicEndpoint, payload,headers, MEDIA_TYPE_APPLICATION_JSON);
	    if (fLogger.isDebugEnabled()) {
        	fLogger.debug("Deleted router interface '" + nicJsonResponse + "'");
    	}
	   
	    Map<String, String> nicInfo = new HashMap<String, String>();
	    nicInfo.put("InterfaceId", JsonPath.read(nicJsonResponse, "$.id").toString());
	    nicInfo.put("NetworkId", JsonPath.read(nicJsonResponse, "$.network_id").toString());
	    nicInfo.put("SubnetId", JsonPath.read(nicJsonResponse, "$.subnet_id").toString());
	    nicInfo.put("PortId", JsonPath.read(nicJsonResponse, "$.port_id").toString());
	    return nicInfo;
	}
	
	/**
	 * The network id is read back from the updated router's external_gateway_info.
	 */
	public Router attachGateway(String routerId, String networkId) throws Exception{
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(X_AUTH_TOKEN, realToken);
		
		String networkEndpoint = endpointMap.get("network");
		// A router update PUT sets external_gateway_info to the given network, and the id is
		// escaped into the hand-built body.
		String payload = "{\"router\":{\"external_gateway_info\":{\"network_id\": \""+escapeJson(networkId)+"\"} }}";
		String networkJsonResponse = RestUtil.makePutRequest(networkEndpoint+ "/v2.0/routers/" + routerId, payload,headers, MEDIA_TYPE_APPLICATION_JSON);
		
	    fLogger.debug("Attached Gateway '" + networkJsonResponse + "'");
	    
	    ObjectMapper mapper = new ObjectMapper();
		Object routerObject= mapper.readValue(networkJsonResponse, Object.class);
		Map routerMap =(Map)((Map) routerObject).get("router");
		
		if (fLogger.isDebugEnabled()) {
            fLogger.debug("attached gateway '" + networkId + "' for Router '" + routerId + "'");
		}
		
		Router router=new Router();
		router.setId((String)routerMap.get("id"));
		router.setAdminState(String.valueOf(routerMap.get("admin_state_up")));
		// A response without external_gateway_info makes this line throw NullPointerException.
		router.setNetworkId(String.valueOf(((Map)routerMap.get("external_gateway_info")).get("network_id")));
		router.setName((String) routerMap.get("name"));
		router.setTenantId((String)routerMap.get("tenant_id"));
		router.setStatus((String)routerMap.get("status"));
		return router;
	}
	
	/**
	 * The gateway is cleared by sending an empty external_gateway_info. The returned network id is
	 * the caller's value, since it is not read from the response.
	 */
	public Router detachGateway(String routerId, String networkId) throws Exception{
		Map<String, String> headers = new HashMap<String, String>();
		headers.put(X_AUTH_TOKEN, realToken);
		
		String networkEndpoint = endpointMap.get("network");
		String payload = "{\"router\":{\"external_gateway_info\":{} }}";
		String networkJsonResponse = RestUtil.makePutRequest(networkEndpoint+ "/v2.0/routers/" + routerId, payload,headers, MEDIA_TYPE_APPLICATION_JSON);
		
	    fLogger.debug("Detached Gateway '" + networkJsonResponse + "'");
	    
	    ObjectMapper mapper = new ObjectMapper();
		Object routerObject= mapper.readValue(networkJsonResponse, Object.class);
		Map routerMap =(Map)((Map) routerObject).get("router");
		
		if (fLogger.isDebugEnabled()) {
            fLogger.debug("Detached gateway '" + networkId + "' from Router '" + routerId + "'");
		}
		
		Router router=new Router();
		router.setId((String)routerMap.get("id"));
		// String.valueOf writes admin_state_up as "true" or "false", and as "null" when it is
		// absent.
		router.setAdminState(String.valueOf(routerMap.get("admin_state_up")));
		router.setName((String)routerMap.get("name"));
		router.setTenantId((String)routerMap.get("tenant_id"));
		router.setStatus((String)routerMap.get("status"));
		router.setNetworkId(networkId);
		return router;
	}
	
}
