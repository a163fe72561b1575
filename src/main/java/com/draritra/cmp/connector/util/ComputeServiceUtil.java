/*
 * Helpers for AWS work driven by message headers. fetchAPIClient runs the
 * "AWSConfigurationProvider" script include with a parameter map built from the headers, and the
 * typed connection getters cast whatever object that script returns. The other methods are
 * independent utilities: they turn a discovery object id string into a filter map, strip a path
 * prefix from node ids, parse JSON into maps, tag EC2 resources, derive security group names, and
 * copy an SDK SecurityGroup into the Firewall DTO. Apart from the static logger, the class keeps
 * no state.
 */
package com.draritra.cmp.connector.util;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.autoscaling.AmazonAutoScaling;
import com.amazonaws.services.ec2.AmazonEC2;
import com.amazonaws.services.ec2.model.CreateTagsRequest;
import com.amazonaws.services.ec2.model.Filter;
import com.amazonaws.services.ec2.model.IpPermission;
import com.amazonaws.services.ec2.model.SecurityGroup;
import com.amazonaws.services.ec2.model.Tag;
import com.amazonaws.services.elasticloadbalancing.AmazonElasticLoadBalancing;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagement;
import com.amazonaws.services.identitymanagement.AmazonIdentityManagementClient;
import com.amazonaws.services.s3.AmazonS3Client;
import com.glide.util.StringUtil;
import com.google.common.base.Splitter;
import com.service_now.mid.script.MIDScript;
import com.service_now.mid.script.MIDScriptIncludes;
import com.service_now.mid.script.MIDScriptType;
import com.service_now.mid.services.Config;
import com.draritra.cmp.connector.dto.Firewall;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class ComputeServiceUtil {

	private static final Logger fLogger = LoggerFactory.getLogger(ComputeServiceUtil.class);

	/**
	 * Returns null when the script include is blank. When evaluation reports an error, it logs it
	 * and still returns the evaluate result. Identity, Credentials and Location are cast to
	 * String, while the session token and endpoint are read through getSafeValue and are optional.
	 */
	private Object fetchAPIClient(String service, Map<String, Object> messageHeaders) {
		String identity = (String) messageHeaders.get("Identity");
		String credentials = (String) messageHeaders.get("Credentials");
		String location = (String) messageHeaders.get("Location");
		String sessionToken = HeaderUtil.getSafeValue(messageHeaders, "aws_session_token");
		String endpoint = HeaderUtil.getSafeValue(messageHeaders, "Endpoint");

		
		final String CONFIGURATION_SCRIPT_INCLUDE_NAME = "AWSConfigurationProvider";
		String script = new MIDScriptIncludes().getScriptInclude(CONFIGURATION_SCRIPT_INCLUDE_NAME);
		Object clientApi = null;

		if (StringUtils.isNotBlank(script)) {
			Map<String, String> parameterMap = new HashMap<>();
			fLogger.info("Creating " + service + " connection with params, identity '" + identity + "', region '" + location + "'");
			parameterMap.put("Service", service);
			parameterMap.put("Location", location);
			parameterMap.put("Identity", identity);
			parameterMap.put("Credentials", credentials);
			if (StringUtils.isNotBlank(sessionToken)) {
				parameterMap.put("SessionToken", sessionToken);
			}
			if (StringUtils.isNotBlank(endpoint)) {
				parameterMap.put("Endpoint", endpoint);
			}

			MIDScript midScript = new MIDScript(MIDScriptType.AD_HOC, CONFIGURATION_SCRIPT_INCLUDE_NAME, script);
			// The script reads its inputs from the global "parameters". SessionToken and Endpoint
			// are present only when they are non-blank.
			midScript.setGlobal("parameters", parameterMap);
			clientApi = midScript.evaluate();

			if (midScript.isEvaluateError()) {
				fLogger.error("Error executing configuration util script : {}", midScript.getLogMessage());
			}
		}
		return clientApi;
	}

	/**
	 * Returns null when no script include exists.
	 */
	public AmazonEC2 getEC2Connection(Map<String, Object> messageHeaders) {
		return (AmazonEC2) fetchAPIClient("ec2", messageHeaders);
	}
	
	public AmazonS3Client getS3Connection(Map<String, Object> messageHeaders) {
		return (AmazonS3Client) fetchAPIClient("s3", messageHeaders);
	}
	
	public AmazonAutoScaling getAmazonAutoScalingClient(Map<String, Object> messageHeaders) {
		String location = (String) messageHeaders.get("Location");
		AmazonAutoScaling asClient = (AmazonAutoScaling) fetchAPIClient("autoscaling", messageHeaders);
		// Location must be a region name that Regions.fromName accepts; otherwise it throws
		// IllegalArgumentException.
		asClient.setRegion(Region.getRegion(Regions.fromName(location)));
		
		return asClient;
	}

	public AmazonElasticLoadBalancing getELBConnection(Map<String, Object> messageHeaders) {
		return (AmazonElasticLoadBalancing) fetchAPIClient("elasticloadbalancing", messageHeaders);
	}
	
	public AmazonIdentityManagement getAmazonIdentityManagementClient(Map<String, Object> messageHeaders) {
		// The cast is to the concrete AmazonIdentityManagementClient, so the script must return
		// that class, not just any implementation of the interface.
		return (AmazonIdentityManagementClient) fetchAPIClient("iam", messageHeaders);
	}

	/**
	 * A blank id gives an empty map. JSON such as {"a":"web","b":"db","filterBy":"GroupName"}
	 * gives FilterByObjectNames with names [web, db] and a "group-name" filter. Without filterBy,
	 * a "tag:Name" filter is used, and any other filterBy value leaves an empty Filter. Text that
	 * is not a JSON map of strings is split on commas instead.
	 */
	public Map<String, Object> filterDiscoveryObjects(String objectId) {
		Map<String, Object> filters = new HashMap<String, Object>();

		if (StringUtils.isNotBlank(objectId)) {		
				
				boolean addFilter = true;
				
				
				// try to parse objectId as json format storing the filter
				try {
					ObjectMapper mapper = new ObjectMapper();

					Map<String, String> objectNamesMap = mapper.readValue(objectId,
							new TypeReference<HashMap<String, String>>(){});

					Filter objectNamesFilter = new Filter();

					// Every value except the one under a key equal to "filterBy" (ignoring case)
					// is treated as an object name.
					List<String> objectNamesList = objectNamesMap.keySet()
							.stream()
							.filter(key -> !StringUtils.equalsIgnoreCase(key, "filterBy"))
							.map(objectNamesMap::get)
							.collect(Collectors.toList());

					String filterKey = (objectNamesMap.containsKey("filterBy")) ? objectNamesMap.get("filterBy") : "Name";

					if (StringUtils.equalsIgnoreCase(filterKey, "GroupName")) {
						objectNamesFilter = new Filter("group-name", objectNamesList);
					} else if (StringUtils.equalsIgnoreCase(filterKey, "Name")) {
						objectNamesFilter = new Filter("tag:Name", objectNamesList);
					}

					filters.put("FilterType", "FilterByObjectNames");
					filters.put("ObjectNames", objectNamesList);
					filters.put("Filter", objectNamesFilter);

					// When this flag is cleared, the comma-split fallback below is skipped.
					addFilter = false;
				} catch (Exception e) {
					// do nothing
				}
				
				if (addFilter) {
					try {
						// trimResults keeps empty entries, so "i-1, ,i-2" gives ["i-1", "",
						// "i-2"].
						List<String> objectIds = Splitter.on(",").trimResults().splitToList(objectId);

						filters.put("FilterType", "FilterByObjectIDs");
						filters.put("Filter", objectIds);
					} catch (Exception e) {
						// do nothing
					}
				} 
				
		}

		return filters;
	}
	
	/**
	 * Drops everything up to and including the first "/": "region/i-123" becomes "i-123", and
	 * "a/b/c" becomes "b/c". Null, blank or slash-free ids are returned unchanged.
	 */
	public String cleanseNodeId(String nodeId) {		
		String cleansedId = nodeId;
		if (StringUtils.isNotBlank(cleansedId) && StringUtils.contains(cleansedId, "/")) {
			cleansedId = StringUtils.substring(cleansedId, StringUtils.indexOf(cleansedId, "/") + 1);
		}
		
		return cleansedId;
	}
	
	/**
	 * Blank input gives an empty HashMap. Invalid JSON is logged and rethrown as a
	 * RuntimeException naming objectName and wrapping the cause.
	 */
	public static Map<String, Object> parseMapObject(String jsonMap, String objectName) throws Exception {
        Map<String, Object> mappedData = new HashMap<String, Object>();
        try {
            if (org.apache.commons.lang.StringUtils.isNotBlank(jsonMap)) {
                ObjectMapper mapper = new ObjectMapper();
                mappedData = mapper.readValue(jsonMap,
                		new TypeReference<Map<String, Object>>(){});
            }
        } catch (Exception e) {
            fLogger.error("Could not parse json to map. Error Details - " + e);
            throw new RuntimeException("Could not parse json for " + objectName, e);
        }           

        return mappedData;
	}
	
	public static String getMIDProperty(String propertyName, String defaultValue) {
        String propertyValue = Config.get().getProperty(propertyName);
        if (StringUtil.nil(propertyValue)) {
            propertyValue = defaultValue;
        }
        return propertyValue;
    }
	
    /**
     * Tags from TagUtil.generateTags come first, followed by any additionalTags. When the combined
     * list is empty, no EC2 call is made. The metadata map also serves as the headers for the EC2
     * connection.
     */
    public void createTags(Map<String, Object> metadata, List<String> resources, Map<String, String> additionalTags) throws Exception {
    	final List<Tag> tags = new ArrayList<Tag>();
		
		TagUtil.generateTags(metadata, tags);
		
		if (additionalTags != null) {
			for (Map.Entry<String, String> entry : additionalTags.entrySet()) {
				tags.add(new Tag(entry.getKey(), entry.getValue()));
			}
		}
		
		if (tags.isEmpty()) return;

		CreateTagsRequest tagsRequest = new CreateTagsRequest();
        tagsRequest.setResources(resources);
        tagsRequest.setTags(tags);
        getEC2Connection(metadata).createTags(tagsRequest);
    }
	

	/**
	 * The name a security group is made with: the name, or the prefix and the name lower-cased,
	 * at most 63 characters.
	 */
	public String securityGroupName(String groupName, String leadingPrefix) {
	    String customGroupName = "";

	    if (StringUtils.isNotBlank(leadingPrefix))
		    customGroupName = StringUtils.lowerCase(leadingPrefix + "-" + groupName);
	    else customGroupName = groupName;

	    // Only over-long names are shortened and sanitised. For example, a 70-character name
	    // becomes its first 60 characters plus "...". Every "..." is then replaced by one random
	    // 3-digit number from 001 to 999, since nextInt(999) gives 0–998 and 1 is added. Finally,
	    // characters outside letters, digits, "-" and "_" become "-".
	    if (StringUtils.length(customGroupName) > 63) {
		    customGroupName = StringUtils.abbreviate(customGroupName, 63);
        // Check if group ends with ...
        // If yes, replace the last 3 dots with a 3 digit zero padded random number between 001 and 999
        if (StringUtils.endsWith(customGroupName, "..."))
	        customGroupName = StringUtils.replace(customGroupName, "...",
			        new DecimalFormat("000").format(new Random().nextInt(999) + 1));
		// Replacing any character in the Group Name that does not satisfy [a-zA-Z0-9-_]
		customGroupName = customGroupName.replaceAll("[^a-zA-Z0-9-_]","-");
        }
	    return customGroupName;
	}

	/****
	 * Helper API to create the Security Group Object
	 */
	public Firewall populateSecurityGroupObject(SecurityGroup securityGroup) {
		Firewall firewall = new Firewall();
		firewall.setFirewallId(securityGroup.getGroupId());
		firewall.setFirewallName(StringUtils.isNotBlank(securityGroup.getGroupName()) ?
				securityGroup.getGroupName() : "ec2-classic");
		firewall.setNetworkId(StringUtils.isNotBlank(securityGroup.getVpcId()) ?
				securityGroup.getVpcId() : "ec2-classic");

		List<com.draritra.cmp.connector.dto.IpPermission> ipPermissionList = new ArrayList<>();
		for (IpPermission ipPermission : securityGroup.getIpPermissions()) {
			com.draritra.cmp.connector.dto.IpPermission innerIPPermission = new com.draritra.cmp.connector.dto.IpPermission();
			innerIPPermission.setIpProtocol(ipPermission.getIpProtocol());
			innerIPPermission.setFromPort(ipPermission.getFromPort());
			innerIPPermission.setToPort(ipPermission.getToPort());
			List<String> ipRange = new ArrayList<String>(ipPermission.getIpRanges());
			innerIPPermission.setIpRanges(ipRange);
			innerIPPermission.setIsOutBound(0);
			ipPermissionList.add(innerIPPermission);
		}

		for (IpPermission ipPermission : securityGroup.getIpPermissionsEgress()) {
			com.draritra.cmp.connector.dto.IpPermission egressIPPermission = new com.draritra.cmp.connector.dto.IpPermission();
			egressIPPermission.setIpProtocol(ipPermission.getIpProtocol());
			egressIPPermission.setFromPort(ipPermission.getFromPort());
			egressIPPermission.setToPort(ipPermission.getToPort());
			List<String> ipRange = new ArrayList<String>(ipPermission.getIpRanges());
			egressIPPermission.setIpRanges(ipRange);
			egressIPPermission.setIsOutBound(1);
			ipPermissionList.add(egressIPPermission);
		}
		firewall.setIpPermissions(ipPermissionList);

		List<com.draritra.cmp.connector.dto.Tag> createdTags = new ArrayList<>();
		securityGroup.getTags().stream().forEach(
				tag -> createdTags.add( new com.draritra.cmp.connector.dto.Tag(tag.getKey(),
						tag.getValue())));
		firewall.setTags(createdTags);

		return firewall;
	}
}
