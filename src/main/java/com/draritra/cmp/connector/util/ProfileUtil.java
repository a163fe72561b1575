/*
 * Turns JSON profile text into flat string maps and lists for the connector: Jackson parses
 * generic maps, lists, provider attributes and security-group rules, while JsonPath deep scans
 * ($..key) pick the first match of each storage setting. validateStorageVolumeProfile drives the
 * storage path by cutting the efficiency, performance, protection and storage-default templates
 * out of a profile as JSON array text, merging each helper's map, and then adding the profile's
 * own identifiers; the protection helper in the same way splits out its snapshot, mirror and
 * remote-backup parts. The class holds no state beyond one logger, so its static methods can be
 * called in any order. Each method that takes profile text either returns an empty result or
 * throws an Exception when that text is blank, depending on the method, and the private isNotBlank
 * drops values that came back as the text null. generateJson and validateMappedFirewallRule stand
 * apart from the parsing path.
 */
package com.draritra.cmp.connector.util;

import com.jayway.jsonpath.JsonPath;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;

public class ProfileUtil {

    /**
     * Shared by every method; messages that embed a whole profile are built only inside
     * isDebugEnabled checks, so the string concatenation is skipped when debug logging is off.
     */
    private static final Logger fLogger = LoggerFactory.getLogger(ProfileUtil.class);

    /**
     * Returns a new empty HashMap for null, empty or whitespace-only text, otherwise the map
     * Jackson builds from a JSON object. The String value type is not checked at runtime: a JSON
     * number such as 8080 is stored as an Integer and a nested object as a map, so a caller that
     * reads such a value as a String gets a ClassCastException. Text that is not a JSON object
     * makes Jackson throw, and the exception propagates.
     */
    public static Map<String, String> parseMap(String json) throws Exception {
        Map<String, String> mappedJson = new HashMap<String, String>();
        if (StringUtils.isNotBlank(json)) {
            ObjectMapper objectMapper = new ObjectMapper();
            mappedJson = objectMapper.readValue(json, Map.class);
        }

        return mappedJson;
    }

    /**
     * Same contract as parseMap but for a JSON array: blank text yields a new empty ArrayList, and
     * elements keep the types Jackson gives them, such as maps, lists, strings, numbers and
     * booleans.
     */
    public static List parseList(String json) throws Exception {
        List mappedList = new ArrayList();
        if (StringUtils.isNotBlank(json)) {
            ObjectMapper objectMapper = new ObjectMapper();
            mappedList = objectMapper.readValue(json, List.class);
        }
        return mappedList;
    }

    /**
     * Returns one {port, protocol} map per rule found anywhere in the JSON, or an empty list for
     * blank input; malformed JSON makes Jackson throw before any rule is read.
     */
    public static List<Map<String, String>> validateSecurityGroupProfile(String securityGroupProfile) throws Exception {
        List<Map<String, String>> portInfo = new ArrayList<Map<String, String>>();

        // The guard keeps the whole profile text out of a string concatenation when debug output
        // is off.
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("validating security group profile '" + securityGroupProfile + "'");
        }

        if (StringUtils.isNotBlank(securityGroupProfile)) {
            // Rules are collected at any depth. For example,
            // [{"IPProtocol":"tcp","ToPort":22},{"IPProtocol":"udp","ToPort":53}] yields
            // [{port=22, protocol=tcp}, {port=53, protocol=udp}].
            List<Map> rules = new ArrayList<Map>();
            collectRules(new ObjectMapper().readValue(securityGroupProfile, Object.class), rules);

            // Each protocol is paired with the port of the same rule, in document order.
            for (Map rule : rules) {
                Object protocolValue = rule.get("IPProtocol");
                Object portValue = rule.get("ToPort");
                // A missing IPProtocol becomes "" and the rule is dropped by the check below,
                // while a missing ToPort becomes "0" and the rule is kept: {"IPProtocol":"tcp"}
                // yields {port=0, protocol=tcp}, but {"ToPort":80} yields nothing. Numbers are
                // turned into text, so ToPort 22 is stored as "22".
                String protocol = protocolValue != null ? protocolValue.toString() : "";
                String port = portValue != null ? portValue.toString() : "0";
                // Because an absent ToPort already became "0", this check drops a rule only when
                // its protocol or port text is empty or whitespace, such as an IPProtocol of " ".
                if (StringUtils.isNotBlank(protocol) && StringUtils.isNotBlank(port)){
                    Map<String, String> portDetail = new HashMap<String, String>(2);
                    portDetail.put("port",port);
                    portDetail.put("protocol", protocol);
                    portInfo.add(portDetail);
                }
                 
            }
        }

        if (fLogger.isDebugEnabled()) {
            fLogger.debug("Validated security group profile '" + portInfo + "'");
        }
        return portInfo;
    }

    /**
     * Walks the Jackson tree depth first. A map that has either rule key is added and its values
     * are still searched, so a rule nested inside another rule is added after its parent. Lists
     * are walked in element order, and any other value, such as a string or number, ends that
     * branch of the recursion.
     */
    private static void collectRules(Object node, List<Map> rules) {
        if (node instanceof Map) {
            Map map = (Map) node;
            if (map.containsKey("IPProtocol") || map.containsKey("ToPort")) {
                rules.add(map);
            }
            for (Object value : map.values()) {
                collectRules(value, rules);
            }
        } else if (node instanceof List) {
            for (Object item : (List) node) {
                collectRules(item, rules);
            }
        }
    }
    
    /**
     * Expects a JSON object holding a ProviderAttributes array of {Key, Value} entries and an
     * IPAssignMode object with a Name. Each entry becomes one map pair, and a repeated Key keeps
     * the last Value. Blank input returns an empty map; otherwise both top-level members must be
     * present, since a missing one gives a NullPointerException, and every Key, Value and Name
     * must be a JSON string or null, since a number fails the String cast.
     */
    public static Map<String,String> parseProviderAttribs(String providerAttributes)throws Exception{
    	Map<String,String> attributes = new HashMap<String,String>();
    	
    	if(StringUtils.isNotBlank(providerAttributes)){
    		ObjectMapper mapper = new ObjectMapper();
    		Map fullInfo = mapper.readValue(providerAttributes, Map.class);
    		List oneByOne = (List)fullInfo.get("ProviderAttributes");
    		for (Object anOneByOne : oneByOne) {
				Map internalFellow = (Map)anOneByOne;
				attributes.put((String)internalFellow.get("Key"), (String)internalFellow.get("Value"));
			}
    		// Put after the loop, so it replaces any provider attribute whose Key is IPAssignMode:
    		// an entry {"Key":"IPAssignMode","Value":"x"} together with an IPAssignMode Name of
    		// "Static" ends as IPAssignMode=Static.
    		attributes.put("IPAssignMode", (String)(((Map)fullInfo.get("IPAssignMode")).get("Name")));
    	}
    	return attributes;
    }

    /**
     * Builds the NAS settings map from the first match of each key at any depth in the profile,
     * and throws on blank text. The Name-based settings are optional and skipped when absent, but
     * VolumeType and the four plain values further down are read with get(0), so each must occur
     * at least once or the empty JsonPath result throws IndexOutOfBoundsException.
     */
    public static Map<String, String> validateNASStorageProfile(String nasStorageProfile) throws Exception {
        Map<String, String> mappedNASStorage = new HashMap<String, String>();
        if (StringUtils.isBlank(nasStorageProfile)) {
            throw new Exception("Invalid NAS Storage. Pls check the profile mappings in Resource Profiles");
        }
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("validating NAS Storage profile '" + nasStorageProfile + "'");
        }

        // Each optional setting reads the Name inside its object, so
        // {"ThinProvisioning":{"Name":"true"}} gives Thin=true; when several matches exist, only
        // the first is used.
        if (!((net.minidev.json.JSONArray) JsonPath.read(nasStorageProfile, "$..ThinProvisioning.Name")).isEmpty()) {
            mappedNASStorage.put("Thin", String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(nasStorageProfile,
                    "$..ThinProvisioning.Name")).get(0)));
        }

        if (!((net.minidev.json.JSONArray) JsonPath.read(nasStorageProfile, "$..Dedupe.Name")).isEmpty()) {
            mappedNASStorage.put("Dedupe", String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(nasStorageProfile,
                    "$..Dedupe.Name")).get(0)));
        }

        // VolumeType is stored under VolumeAccessType and is kept even when its value is JSON
        // null, which String.valueOf turns into the text null.
        mappedNASStorage.put("VolumeAccessType", String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(nasStorageProfile,
                "$..VolumeType")).get(0)));

        if (!((net.minidev.json.JSONArray) JsonPath.read(nasStorageProfile, "$..VolumeSecurityStyle.Name")).isEmpty()) {
            mappedNASStorage.put("VolumeSecurityStyle", String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(
                    nasStorageProfile, "$..VolumeSecurityStyle.Name")).get(0)));
        }

        if (!((net.minidev.json.JSONArray) JsonPath.read(nasStorageProfile, "$..AutosizeEnabled.Name")).isEmpty()) {
            mappedNASStorage.put("AutosizeEnabled", String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(nasStorageProfile,
                    "$..AutosizeEnabled.Name")).get(0)));
        }

        if (!((net.minidev.json.JSONArray) JsonPath.read(nasStorageProfile, "$..AutosizeMode.Name")).isEmpty()) {
            mappedNASStorage.put("AutosizeMode", String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(nasStorageProfile,
                    "$..AutosizeMode.Name")).get(0)));
        }
        
        // These four values are stored only when isNotBlank accepts them, so a key that is present
        // with a null or blank value is left out. SnapshotReservePercentage is stored under the
        // name SnapshotReserve.
        String snapshotReserve = String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(nasStorageProfile,
                "$..SnapshotReservePercentage")).get(0));

        if (isNotBlank(snapshotReserve)) {
            mappedNASStorage.put("SnapshotReserve", snapshotReserve);
        }

        String snapshotPolicy = String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(nasStorageProfile,
                "$..SnapshotPolicy")).get(0));

        if (isNotBlank(snapshotPolicy)) {
            mappedNASStorage.put("SnapshotPolicy", snapshotPolicy);
        }

        String languageCode = String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(nasStorageProfile,
                "$..LanguageCode")).get(0));

        if (isNotBlank(languageCode)) {
            mappedNASStorage.put("LanguageCode", languageCode);
        }

        String autosizeMultiplier = String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(nasStorageProfile,
                "$..MaxAutosizeMultiplier")).get(0));

        if (isNotBlank(autosizeMultiplier)) {
            mappedNASStorage.put("MaxAutosizeMultiplier", autosizeMultiplier);
        }

        return mappedNASStorage;
    }

    /**
     * Like StringUtils.isNotBlank, but also rejects the text null in any letter case, which is
     * what String.valueOf produces for a JSON null match. For example, "null", "NULL", "" and " "
     * give false, while "0" and "en_US" give true.
     */
    private static boolean isNotBlank(String str) {
        boolean isNotBlank = false;
        if (StringUtils.isNotBlank(str) && !StringUtils.equalsIgnoreCase("null", str)) {
            isNotBlank = true;
        }
        return isNotBlank;
    }

    /**
     * Throws on blank text. For NetApp profiles the four templates are cut out of the profile and
     * validated by the helpers below; for any other profile only the four identifiers are read.
     * The result is one flat map holding the helpers' keys plus ProfileID, ProfileName, TemplateID
     * and TemplateName.
     */
    public static Map<String, String> validateStorageVolumeProfile(String storageVolumeProfile, boolean isNetapp) throws Exception {
        Map<String, String> mappedstorageVolume = new HashMap<String, String>();
        if (StringUtils.isBlank(storageVolumeProfile)) {
            throw new Exception("Invalid Storage Volume. Pls check the profile mappings in Resource Profiles");
        }
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("validating Storage Volume profile '" + storageVolumeProfile + "'");
        }

        // Each template is passed on as the JSON text of an array of every match. When the
        // template is absent that text is "[]", which is not blank, so the nested blank checks do
        // not throw and those validators add no keys; an absent StorageDefaultTemplate is skipped.
        // The maps merge in this order, and a later template overwrites any key an earlier one set.
        if (isNetapp) {
            // toJSONString turns the matches back into text because each helper takes a JSON
            // string and runs its own JsonPath scans on it.
            mappedstorageVolume.putAll(validateEfficiencyProfile(((net.minidev.json.JSONArray) JsonPath.read(
                    storageVolumeProfile, "$..EfficiencyTemplate")).toJSONString(), false));

            mappedstorageVolume.putAll(validatePerformanceProfile(((net.minidev.json.JSONArray) JsonPath.read(
                    storageVolumeProfile, "$..PerformanceTemplate")).toJSONString(), false));

            mappedstorageVolume.putAll(validateProtectionProfile(((net.minidev.json.JSONArray) JsonPath.read(
                    storageVolumeProfile, "$..ProtectionTemplate")).toJSONString(), false));

            // Once a StorageDefaultTemplate is present, validateStorageDefaults reads many of its
            // keys with get(0), so each of those keys must occur somewhere in the template.
            net.minidev.json.JSONArray storageDefaultTemplates = JsonPath.read(storageVolumeProfile, "$..StorageDefaultTemplate");
            if (!storageDefaultTemplates.isEmpty()) {
                mappedstorageVolume.putAll(validateStorageDefaults(storageDefaultTemplates.toJSONString(), false));
            }
        }

        // The identifiers are read from the top level of the profile and put last, so they replace
        // any same-named key that came from a template map. The (Object) cast ties String.valueOf
        // to its Object overload, so a string or number value is converted to text. TemplateID
        // takes the document's id field, and TemplateName takes its TemplateID field.
        mappedstorageVolume.put("ProfileID", String.valueOf((Object) JsonPath.read(storageVolumeProfile, "$.ProfileID")));
        mappedstorageVolume.put("ProfileName", String.valueOf((Object) JsonPath.read(storageVolumeProfile, "$.ProfileName")));
        mappedstorageVolume.put("TemplateID", String.valueOf((Object) JsonPath.read(storageVolumeProfile, "$.id")));
        mappedstorageVolume.put("TemplateName", String.valueOf((Object) JsonPath.read(storageVolumeProfile, "$.TemplateID")));

        return mappedstorageVolume;
    }

    /**
     * Receives the JSON array text of every EfficiencyTemplate match and reads the first
     * ThinProvisioning.Name and Dedupe.Name found anywhere in it, storing them as Thin and Dedupe.
     * Blank text throws, while "[]" has no matches and yields an empty map.
     */
    private static Map<String, String> validateEfficiencyProfile(String efficiencyProfile, boolean isOverride) throws Exception {
        Map<String, String> mappedstorageVolume = new HashMap<String, String>();
        if (StringUtils.isBlank(efficiencyProfile)) {
            throw new Exception("Invalid Efficiency Profile. Pls check the profile mappings in Resource Profiles");
        }
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("validating Storage Efficiency profile '" + efficiencyProfile + "'");
        }

        if (!((net.minidev.json.JSONArray) JsonPath.read(efficiencyProfile, "$..ThinProvisioning.Name")).isEmpty()) {
            mappedstorageVolume.put("Thin", String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(efficiencyProfile,
                    "$..ThinProvisioning.Name")).get(0)));
        }

        if (!((net.minidev.json.JSONArray) JsonPath.read(efficiencyProfile, "$..Dedupe.Name")).isEmpty()) {
            mappedstorageVolume.put("Dedupe", String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(efficiencyProfile,
                    "$..Dedupe.Name")).get(0)));
        }

        if (isOverride) {

            if (!((net.minidev.json.JSONArray) JsonPath.read(efficiencyProfile, "$.ProfileID")).isEmpty()) {
                mappedstorageVolume.put("ProfileID", String.valueOf(JsonPath.read(efficiencyProfile, "$.ProfileID")));
            }

            if (!((net.minidev.json.JSONArray) JsonPath.read(efficiencyProfile, "$.ProfileName")).isEmpty()) {
                mappedstorageVolume.put("ProfileName", String.valueOf(JsonPath.read(efficiencyProfile, "$.ProfileName")));
            }

            if (!((net.minidev.json.JSONArray) JsonPath.read(efficiencyProfile, "$.id")).isEmpty()) {
                mappedstorageVolume.put("TemplateID", String.valueOf(JsonPath.read(efficiencyProfile, "$.id")));
            }

            if (!((net.minidev.json.JSONArray) JsonPath.read(efficiencyProfile, "$.TemplateID")).isEmpty()) {
                mappedstorageVolume.put("TemplateName", String.valueOf(JsonPath.read(efficiencyProfile, "$.TemplateID")));
            }

        }

        return mappedstorageVolume;
    }

    /**
     * Reads the first IOPS value, Disktype.Name and TemplateID found at any depth, and stores the
     * TemplateID match as QoSPolicy. For example, [{"IOPS":500,"Disktype":{"Name":"SSD"}}] gives
     * IOPS=500 and Disktype=SSD. Blank text throws, and "[]" yields an empty map.
     */
    private static Map<String, String> validatePerformanceProfile(String performanceProfile, boolean isOverride) throws Exception {
        Map<String, String> mappedstorageVolume = new HashMap<String, String>();
        if (StringUtils.isBlank(performanceProfile)) {
            throw new Exception("Invalid Performance Profile. Pls check the profile mappings in Resource Profiles");
        }
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("validating Storage Performance profile '" + performanceProfile + "'");
        }

        if (!((net.minidev.json.JSONArray) JsonPath.read(performanceProfile, "$..IOPS")).isEmpty()) {
            mappedstorageVolume.put("IOPS", String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(performanceProfile,
                    "$..IOPS")).get(0)));
        }

        if (!((net.minidev.json.JSONArray) JsonPath.read(performanceProfile, "$..Disktype.Name")).isEmpty()) {
            mappedstorageVolume.put("Disktype", String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(performanceProfile,
                    "$..Disktype.Name")).get(0)));
        }

        if (!((net.minidev.json.JSONArray) JsonPath.read(performanceProfile, "$..TemplateID")).isEmpty()) {
            mappedstorageVolume.put("QoSPolicy", String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(performanceProfile,
                    "$..TemplateID")).get(0)));
        }

        if (isOverride) {

            if (!((net.minidev.json.JSONArray) JsonPath.read(performanceProfile, "$.ProfileID")).isEmpty()) {
                mappedstorageVolume.put("ProfileID", String.valueOf(getSafeValue(JsonPath.read(performanceProfile, "$.ProfileID"))));
            }

            if (!((net.minidev.json.JSONArray) JsonPath.read(performanceProfile, "$.ProfileName")).isEmpty()) {
                mappedstorageVolume.put("ProfileName", String.valueOf(JsonPath.read(performanceProfile, "$.ProfileName")));
            }

            if (!((net.minidev.json.JSONArray) JsonPath.read(performanceProfile, "$.id")).isEmpty()) {
                mappedstorageVolume.put("TemplateID", String.valueOf(JsonPath.read(performanceProfile, "$.id")));
            }

            if (!((net.minidev.json.JSONArray) JsonPath.read(performanceProfile, "$.TemplateID")).isEmpty()) {
                mappedstorageVolume.put("TemplateName", String.valueOf(JsonPath.read(performanceProfile, "$.TemplateID")));
            }

        }

        return mappedstorageVolume;
    }

    /**
     * Splits the protection text into its snapshot, mirror and remote-backup parts. Each part is
     * passed on as the JSON array text of all its matches, so a missing part arrives as "[]" and
     * adds nothing. Blank text throws before any part is read.
     */
    private static Map<String, String> validateProtectionProfile(String protectionProfile, boolean isOverride) throws Exception {
        Map<String, String> mappedstorageVolume = new HashMap<String, String>();
        if (StringUtils.isBlank(protectionProfile)) {
            throw new Exception("Invalid Protection Profile. Pls check the profile mappings in Resource Profiles");
        }

        // The three helpers write disjoint keys, so the order of these merges does not change the
        // result.
        mappedstorageVolume.putAll(validateSnapshotTemplate(((net.minidev.json.JSONArray) JsonPath.read(protectionProfile,
                "$..SnapshotTemplate")).toJSONString()));

        mappedstorageVolume.putAll(validateMirrorTemplate(((net.minidev.json.JSONArray) JsonPath.read(protectionProfile,
                "$..MirrorTemplate")).toJSONString()));

        mappedstorageVolume.putAll(validateRemoteBackupTemplate(((net.minidev.json.JSONArray) JsonPath.read(
                protectionProfile, "$..RemoteBackupTemplate")).toJSONString()));

        // This is logged after the three sub-templates are read, so their debug lines appear
        // before this one.
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("validating Storage Protection profile '" + protectionProfile + "'");
        }

        if (isOverride) {

            if (!((net.minidev.json.JSONArray) JsonPath.read(protectionProfile, "$.ProfileID")).isEmpty()) {
                mappedstorageVolume.put("ProfileID", String.valueOf(JsonPath.read(protectionProfile, "$.ProfileID")));
            }

            if (!((net.minidev.json.JSONArray) JsonPath.read(protectionProfile, "$.ProfileName")).isEmpty()) {
                mappedstorageVolume.put("ProfileName", String.valueOf(JsonPath.read(protectionProfile, "$.ProfileName")));
            }

            if (!((net.minidev.json.JSONArray) JsonPath.read(protectionProfile, "$.id")).isEmpty()) {
                mappedstorageVolume.put("TemplateID", String.valueOf(JsonPath.read(protectionProfile, "$.id")));
            }

            if (!((net.minidev.json.JSONArray) JsonPath.read(protectionProfile, "$.TemplateID")).isEmpty()) {
                mappedstorageVolume.put("TemplateName", String.valueOf(JsonPath.read(protectionProfile, "$.TemplateID")));
            }

        }

        return mappedstorageVolume;
    }

    /**
     * Maps the first snapshot Name to SnapshotPolicy and the first SchedulePolicy.Name to
     * SnapshotSchedulePolicy. Blank text throws, and "[]" gives an empty map.
     */
    private static Map<String, String> validateSnapshotTemplate(String snapshotTemplate) throws Exception {
        Map<String, String> mappedstorageVolume = new HashMap<String, String>();
        if (StringUtils.isBlank(snapshotTemplate)) {
            throw new Exception("Invalid Snapshot Template. Pls check the profile mappings in Resource Profiles");
        }
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("validating Snapshot Template '" + snapshotTemplate + "'");
        }

        // $..Name matches a Name at any depth, including the one inside SchedulePolicy, and get(0)
        // takes whichever match JsonPath's scan returns first.
        if (!((net.minidev.json.JSONArray) JsonPath.read(snapshotTemplate, "$..Name")).isEmpty()) {
            mappedstorageVolume.put("SnapshotPolicy", String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(snapshotTemplate,
                    "$..Name")).get(0)));
        }

        if (!((net.minidev.json.JSONArray) JsonPath.read(snapshotTemplate, "$..SchedulePolicy.Name")).isEmpty()) {
            mappedstorageVolume.put("SnapshotSchedulePolicy", String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(
                    snapshotTemplate, "$..SchedulePolicy.Name")).get(0)));
        }

        return mappedstorageVolume;
    }

    /**
     * Reads the first Name, RPO, RTO and SchedulePolicy.Name found at any depth into
     * SnapMirrorPolicyName, RPO, RTO and MirrorSchedulePolicy. As in validateSnapshotTemplate, the
     * $..Name scan also matches the schedule policy's Name. Blank text throws, and "[]" gives an
     * empty map.
     */
    private static Map<String, String> validateMirrorTemplate(String mirrorTemplate) throws Exception {
        Map<String, String> mappedstorageVolume = new HashMap<String, String>();

        if (StringUtils.isBlank(mirrorTemplate)) {
            throw new Exception("Invalid Mirror Template. Pls check the profile mappings in Resource Profiles");
        }
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("validating Storage Mirror profile - '{}'", mirrorTemplate);
        }

        if (!((net.minidev.json.JSONArray) JsonPath.read(mirrorTemplate, "$..Name")).isEmpty()) {
            mappedstorageVolume.put("SnapMirrorPolicyName", String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(
                    mirrorTemplate, "$..Name")).get(0)));
        }

        if (!((net.minidev.json.JSONArray) JsonPath.read(mirrorTemplate, "$..RPO")).isEmpty()) {
            mappedstorageVolume.put("RPO", String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(mirrorTemplate, "$..RPO"))
                    .get(0)));
        }

        if (!((net.minidev.json.JSONArray) JsonPath.read(mirrorTemplate, "$..RTO")).isEmpty()) {
            mappedstorageVolume.put("RTO", String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(mirrorTemplate, "$..RTO"))
                    .get(0)));
        }

        if (!((net.minidev.json.JSONArray) JsonPath.read(mirrorTemplate, "$..SchedulePolicy.Name")).isEmpty()) {
            mappedstorageVolume.put("MirrorSchedulePolicy", String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(
                    mirrorTemplate, "$..SchedulePolicy.Name")).get(0)));
        }

        return mappedstorageVolume;
    }

    /**
     * Maps the first Name to RemoteBackupPolicyName and the first SchedulePolicy.Name to
     * RemoteSchedulePolicy. The $..Name scan also matches the schedule's Name. Blank text throws,
     * and "[]" gives an empty map.
     */
    private static Map<String, String> validateRemoteBackupTemplate(String remoteBackupTemplate) throws Exception {
        Map<String, String> mappedstorageVolume = new HashMap<String, String>();

        if (StringUtils.isBlank(remoteBackupTemplate)) {
            throw new Exception("Invalid RemoteBackup Template. Pls check the profile mappings in Resource Profiles");
        }
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("validating RemoteBackup Template - '{}'", remoteBackupTemplate);
        }

        if (!((net.minidev.json.JSONArray) JsonPath.read(remoteBackupTemplate, "$..Name")).isEmpty()) {
            mappedstorageVolume.put("RemoteBackupPolicyName", String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(
                    remoteBackupTemplate, "$..Name")).get(0)));
        }

        if (!((net.minidev.json.JSONArray) JsonPath.read(remoteBackupTemplate, "$..SchedulePolicy.Name")).isEmpty()) {
            mappedstorageVolume.put("RemoteSchedulePolicy", String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(
                    remoteBackupTemplate, "$..SchedulePolicy.Name")).get(0)));
        }

        return mappedstorageVolume;
    }

    /**
     * Reads the NAS settings from a defaults template under the same output keys that
     * validateNASStorageProfile uses, and throws on blank text. VolumeType and the Name- and
     * percentage-based settings are optional here, but LanguageCode and MaxAutosizeMultiplier are
     * read with get(0), so both must occur at least once.
     */
    public static Map<String, String> validateNasDefaults(String nasDefaults, boolean isOverride) throws Exception {
        Map<String, String> mappedstorageVolume = new HashMap<String, String>();

        if (StringUtils.isBlank(nasDefaults)) {
            throw new Exception("Invalid NAS Default. Pls check the profile mappings in Resource Profiles");
        }
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("validating NAS Default Template - '{}'", nasDefaults);
        }

        if (!((net.minidev.json.JSONArray) JsonPath.read(nasDefaults, "$..VolumeType")).isEmpty()) {
            mappedstorageVolume.put("VolumeAccessType", String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(nasDefaults,
                    "$..VolumeType")).get(0)));
        }

        if (!((net.minidev.json.JSONArray) JsonPath.read(nasDefaults, "$..VolumeSecurityStyle.Name")).isEmpty()) {
            mappedstorageVolume.put("VolumeSecurityStyle", String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(nasDefaults,
                    "$..VolumeSecurityStyle.Name")).get(0)));
        }

        if (!((net.minidev.json.JSONArray) JsonPath.read(nasDefaults, "$..AutosizeEnabled.Name")).isEmpty()) {
            mappedstorageVolume.put("AutosizeEnabled", String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(nasDefaults,
                    "$..AutosizeEnabled.Name")).get(0)));
        }

        if (!((net.minidev.json.JSONArray) JsonPath.read(nasDefaults, "$..AutosizeMode.Name")).isEmpty()) {
            mappedstorageVolume.put("AutosizeMode", String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(nasDefaults,
                    "$..AutosizeMode.Name")).get(0)));
        }

        if (!((net.minidev.json.JSONArray) JsonPath.read(nasDefaults, "$..SnapshotReservePercentage")).isEmpty()) {
            mappedstorageVolume.put("SnapshotReserve", String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(nasDefaults,
                    "$..SnapshotReservePercentage")).get(0)));
        }

        // A LanguageCode or MaxAutosizeMultiplier that is present but null or blank is dropped by
        // isNotBlank rather than stored as text.
        String languageCode = String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(nasDefaults, "$..LanguageCode")).get(0));

        if (isNotBlank(languageCode)) {
            mappedstorageVolume.put("LanguageCode", languageCode);
        }

        String maxAutosizeMultiplier = String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(nasDefaults,
                "$..MaxAutosizeMultiplier")).get(0));

        if (isNotBlank(maxAutosizeMultiplier)) {
            mappedstorageVolume.put("MaxAutosizeMultiplier", maxAutosizeMultiplier);
        }

        return mappedstorageVolume;
    }

    /**
     * Unlike the other validators, blank text returns an empty map instead of throwing. Otherwise
     * each plain value below, from VolumeType and AggregateName through TargetFreeSpace, is read
     * with get(0) and must occur at least once. The five object settings read through .Name or
     * .Type are optional. Plain values pass through isNotBlank, so a JSON null leaves that key
     * out.
     */
    private static Map<String, String> validateStorageDefaults(String storageDefaults, boolean isOverride) throws Exception {
        Map<String, String> mappedstorageVolume = new HashMap<String, String>();

        if (fLogger.isDebugEnabled()) {
            fLogger.debug("validating Storage Default Template - '{}'", storageDefaults);
        }

        if (StringUtils.isNotBlank(storageDefaults)) {
            // Stored under VolumeAccessType, the same key the NAS methods use for VolumeType.
            String volDefaultAttribute = String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(storageDefaults,
                    "$..VolumeType")).get(0));

            if (isNotBlank(volDefaultAttribute)) {
                mappedstorageVolume.put("VolumeAccessType", volDefaultAttribute);
            }

            // volDefaultAttribute is reused for each plain value in turn; each value is tested and
            // stored before the next read replaces it.
            volDefaultAttribute = String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(storageDefaults, "$..AggregateName")).get(0));
            if (isNotBlank(volDefaultAttribute)) {
                mappedstorageVolume.put("AggregateName", String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(storageDefaults,
                        "$..AggregateName")).get(0)));
            }

            if (!((net.minidev.json.JSONArray) JsonPath.read(storageDefaults, "$..FileShareType.Type")).isEmpty()) {
                mappedstorageVolume.put("FileShareType", String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(storageDefaults,
                        "$..FileShareType.Type")).get(0)));
            }

            if (!((net.minidev.json.JSONArray) JsonPath.read(storageDefaults, "$..VolumeSecurityStyle.Name")).isEmpty()) {
                mappedstorageVolume.put("VolumeSecurityStyle", String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(
                        storageDefaults, "$..VolumeSecurityStyle.Name")).get(0)));
            }

            if (!((net.minidev.json.JSONArray) JsonPath.read(storageDefaults, "$..AutosizeEnabled.Name")).isEmpty()) {
                mappedstorageVolume.put("AutosizeEnabled", String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(storageDefaults,
                        "$..AutosizeEnabled.Name")).get(0)));
            }

            if (!((net.minidev.json.JSONArray) JsonPath.read(storageDefaults, "$..AutosizeMode.Name")).isEmpty()) {
                mappedstorageVolume.put("AutosizeMode", String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(storageDefaults,
                        "$..AutosizeMode.Name")).get(0)));
            }

            if (!((net.minidev.json.JSONArray) JsonPath.read(storageDefaults, "$..OSType.Type")).isEmpty()) {
                mappedstorageVolume.put("OSType", String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(storageDefaults,
                        "$..OSType.Type")).get(0)));
            }

            // Stored under its own name, SnapshotReservePercentage, whereas the NAS methods store
            // the same JSON key as SnapshotReserve.
            volDefaultAttribute = String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(storageDefaults,
                    "$..SnapshotReservePercentage")).get(0));
            if (isNotBlank(volDefaultAttribute)) {
                mappedstorageVolume.put("SnapshotReservePercentage", volDefaultAttribute);
            }

            volDefaultAttribute = String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(storageDefaults, "$..LanguageCode")).get(0));
            if (isNotBlank(volDefaultAttribute)) {
                mappedstorageVolume.put("LanguageCode", volDefaultAttribute);
            }

            // Deep scans for short names such as State, Commitment and Guarantee match the key at
            // any depth in the template, and the first match is the one stored.
            volDefaultAttribute = String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(storageDefaults, "$..State")).get(0));
            if (isNotBlank(volDefaultAttribute)) {
                mappedstorageVolume.put("State", volDefaultAttribute);
            }

            volDefaultAttribute = String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(storageDefaults, "$..Commitment")).get(0));
            if (isNotBlank(volDefaultAttribute)) {
                mappedstorageVolume.put("Commitment", volDefaultAttribute);
            }

            volDefaultAttribute = String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(storageDefaults, "$..DeleteOrder")).get(0));
            if (isNotBlank(volDefaultAttribute)) {
                mappedstorageVolume.put("DeleteOrder", volDefaultAttribute);
            }

            volDefaultAttribute = String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(storageDefaults, "$..DeferDelete")).get(0));
            if(isNotBlank(volDefaultAttribute)) {
                mappedstorageVolume.put("DeferDelete", volDefaultAttribute);
            }

            volDefaultAttribute = String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(storageDefaults, "$..TryFirst")).get(0));
            if (isNotBlank(volDefaultAttribute)) {
                mappedstorageVolume.put("TryFirst", volDefaultAttribute);
            }

            volDefaultAttribute = String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(storageDefaults, "$..Guarantee")).get(0));
            if (isNotBlank(volDefaultAttribute)) {
                mappedstorageVolume.put("Guarantee", volDefaultAttribute);
            }

            volDefaultAttribute = String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(storageDefaults,
                    "$..MaxAutosizeMultiplier")).get(0));
            if (isNotBlank(volDefaultAttribute)) {
                mappedstorageVolume.put("MaxAutosizeMultiplier", volDefaultAttribute);
            }

            volDefaultAttribute = String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(storageDefaults, "$..FractionalReserve")).get(0));
            if (isNotBlank(volDefaultAttribute)) {
                mappedstorageVolume.put("FractionalReserve", volDefaultAttribute);
            }

            volDefaultAttribute = String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(storageDefaults, "$..TargetFreeSpace")).get(0));
            if (isNotBlank(volDefaultAttribute)) {
                mappedstorageVolume.put("TargetFreeSpace", volDefaultAttribute);
            }
        }

        return mappedstorageVolume;
    }

    /**
     * Throws on blank text. OSType is optional here: the first OSType value, whatever its JSON
     * type, is turned into text and kept only if isNotBlank accepts it, so a null OSType adds
     * nothing.
     */
    public static Map<String, String> validateLUNDefaults(String lunDefaults, boolean isOverride) throws Exception {
        Map<String, String> mappedstorageVolume = new HashMap<String, String>();

        if (StringUtils.isBlank(lunDefaults)) {
            throw new Exception("Invalid Lun Default. Pls check the profile mappings in Resource Profiles");
        }
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("validating Lun Default Template - '{}'", lunDefaults);
        }

        if (!((net.minidev.json.JSONArray) JsonPath.read(lunDefaults, "$..OSType")).isEmpty()) {
            String osType = String.valueOf(((net.minidev.json.JSONArray) JsonPath.read(lunDefaults, "$..OSType")).get(0));
            if (isNotBlank(osType)) {
                mappedstorageVolume.put("OSType", osType);
            }
        }

        return mappedstorageVolume;
    }
    /**
     * Maps null to "" instead of the text null that String.valueOf would give; any other value
     * goes through String.valueOf, so 42 becomes "42".
     */
    private static String getSafeValue(Object input){
    	String safeValue = "";
    	if(input!=null){
    		safeValue = String.valueOf(input);
    	}
    	return safeValue;
    }

    /**
     * Serializes any object with Jackson, and a null input gives the text null. Any exception
     * leaves the empty string, so a caller sees "" instead of an error when serialization fails.
     */
    public static String generateJson(Object nativeObject) {
        String jsonResponse = "";
        
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            jsonResponse = objectMapper.writeValueAsString(nativeObject);
            
        } catch (Exception e) { }

        return jsonResponse;
    }
    
	/**
	 * Validate fields from the firewall rules and return the missing element
	 * 
	 * @param Map<String, String> mappedRule
	 * @return List<String> missingProperties
	 */
	public static List<String> validateMappedFirewallRule(Map<String, String> mappedRule)
	{
		// A key counts as missing when it is absent or mapped to null, while an empty string
		// counts as present. Labels come out in a fixed order: a map holding only cidr_range and
		// ip_protocol gives [From Port, To Port, Is Outbound], and a complete rule gives an empty
		// list. A null map throws a NullPointerException.
		List<String> missingProperties = new ArrayList<String>();
        if (mappedRule.get("cidr_range") == null)
        {
            missingProperties.add("CIDR Range");
        }
        if (mappedRule.get("ip_protocol") == null)
        {
            missingProperties.add("IP Protocol");
        }
        if (mappedRule.get("from_port") == null)
        {
            missingProperties.add("From Port");
        }
        if (mappedRule.get("to_port") == null)
        {
            missingProperties.add("To Port");
        }
        if (mappedRule.get("is_outbound") == null)
        {
            missingProperties.add("Is Outbound");
        }
        
        return missingProperties;
	}
}
