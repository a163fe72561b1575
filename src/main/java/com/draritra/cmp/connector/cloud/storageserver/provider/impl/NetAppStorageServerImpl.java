/*
 * Turns a request header map into volume create and delete calls on VServerUtil, passing along the
 * endpoint, identity and credentials read from the top level of the map. Most options arrive as a
 * JSON string under AdditionalParameters, which is parsed into a nested map. createVolume then
 * layers an optional VolumeProfile and its sub-profiles over the top-level values, collecting
 * policy and performance settings into a details map. It always creates a base volume first, and
 * for LUN or NAS types it makes a second call and returns that result instead. isNotBlank is the
 * shared check that also treats the text "null" as absent.
 */
package com.draritra.cmp.connector.cloud.storageserver.provider.impl;

import com.draritra.cmp.connector.cloud.storageserver.VServerUtil;
import com.draritra.cmp.connector.dto.Volume;
import com.draritra.cmp.connector.util.HeaderUtil;
import com.draritra.cmp.connector.util.TagUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

/**
 * Holds no fields, so each call works only from the map it is given and a fresh ObjectMapper.
 */
public class NetAppStorageServerImpl {

    /**
     * Creates a volume and returns the volume DTO object.
     */
    public Volume createVolume(Map<String, Object> headerMap) throws Exception {
        // String.valueOf turns a missing key into the four-letter text "null" rather than a Java
        // null, so these three values are never null when passed on.
        String apiEndpoint = String.valueOf(headerMap.get("Endpoint"));
        String username = String.valueOf(headerMap.get("Identity"));
        String password = String.valueOf(headerMap.get("Credentials"));
        String additionalParameterStr = HeaderUtil.getSafeValue(headerMap, "AdditionalParameters");

        ObjectMapper mapper = new ObjectMapper();

        Map<String, Object> additionalParams = new HashMap<>();
        if (StringUtils.isNotBlank(additionalParameterStr)) {
            // Nested JSON objects are read back as LinkedHashMap, a HashMap subclass, which the
            // HashMap casts below rely on; a JSON string or array stored at one of those profile
            // keys would make the cast throw ClassCastException.
            additionalParams = mapper.readValue(additionalParameterStr, new TypeReference<Map<String, Object>>() {
            });
        }

        String vserverName = HeaderUtil.getSafeValue(additionalParams, "VServerName");
        String location = HeaderUtil.getSafeValue(headerMap, "Location");
        String aggregateName = HeaderUtil.getSafeValue(additionalParams, "AggregateName");
        // VolumeName, VolumeType and Size come from the header map itself, not from
        // AdditionalParameters; a missing VolumeType becomes the text "null" and so matches
        // neither branch at the end.
        String volumeName = String.valueOf(headerMap.get("VolumeName"));
        String lunOrNasVolumeType = String.valueOf(headerMap.get("VolumeType"));
        String size = String.valueOf(headerMap.get("Size"));
        String volumeAccessType = HeaderUtil.getSafeValue(additionalParams, "VolumeAccessType");
        String isLUNRequestedStr = HeaderUtil.getSafeValue(additionalParams, "IsLUNRequested");
        String snapshotPolicy = HeaderUtil.getSafeValue(additionalParams, "SnapshotPolicy");

        //MORE ADDITIONAL PARAMETERS
        String volumeSecurityStyle = null;
        String lunName = null;
        String lunType = null;
        String portSetName = null;
        String igroupName = null;
        String initiatorGroupType = null;
        String osType = null;
        String qTreeName = null;
        Map<String, String> tags = TagUtil.generateTags(headerMap);
        String thinProvisionedStr = null;
        String deDuplicationRequestedStr = null;
        // Gathers optional settings keyed by their request names; it is passed to the base volume
        // and LUN calls but not to the file share call.
        Map<String, String> volDetails = new HashMap<>();

        // A missing VolumeProfile, or a missing profile or template inside it, counts as an empty one.
        Map<String, Object> volumeProfile = (HashMap<String, Object>) additionalParams.getOrDefault("VolumeProfile", new HashMap<>());
        // Later profiles win: the LUN, NAS and Efficiency profiles each overwrite values set
        // before them, even with null. For example, the profile's VolumeSecurityStyle is replaced
        // by the LUN profile's, then by the NAS profile's whenever that profile is non-empty.
        if (!(volumeProfile.isEmpty())) {
            thinProvisionedStr = HeaderUtil.getSafeValue(volumeProfile, "Thin");
            deDuplicationRequestedStr = HeaderUtil.getSafeValue(volumeProfile, "Dedupe");
            volumeSecurityStyle = HeaderUtil.getSafeValue(volumeProfile, "VolumeSecurityStyle");
            // This replaces the top-level VolumeAccessType. If the profile lacks the key, it is
            // null, and the LUN or NAS profile below may supply it.
            volumeAccessType = HeaderUtil.getSafeValue(volumeProfile, "VolumeAccessType");

            Map<String, String> lunProfile = (HashMap<String, String>) volumeProfile.getOrDefault("LUNProfile", new HashMap<>());
            if (!lunProfile.isEmpty()) {
                lunName = lunProfile.get("LUNName");
                lunType = lunProfile.get("LUNType");
                portSetName = lunProfile.get("PortSetName");
                igroupName = lunProfile.get("InitiatorGroupName");
                initiatorGroupType = lunProfile.get("InitiatorGroupType");
                osType = lunProfile.get("OSType");
                volumeSecurityStyle = lunProfile.get("VolumeSecurityStyle");
                if (StringUtils.isBlank(volumeAccessType)) {
                    // Fills the access type only when the profile itself gave none; a LUN value of
                    // "null" text becomes a real null.
                    volumeAccessType = isNotBlank(lunProfile.get("VolumeAccessType")) ? lunProfile.get("VolumeAccessType") : null;
                }
            }
            Map<String, String> nasProfile = (HashMap<String, String>) volumeProfile.getOrDefault("NASProfile", new HashMap<>());
            if (!nasProfile.isEmpty()) {
                thinProvisionedStr = nasProfile.get("Thin");
                deDuplicationRequestedStr = nasProfile.get("Dedupe");
                volumeSecurityStyle = nasProfile.get("VolumeSecurityStyle");
                qTreeName = nasProfile.get("QTreeName");
                // Overwrites the top-level SnapshotPolicy, even with null when the NAS profile
                // lacks the key.
                snapshotPolicy = nasProfile.get("SnapshotPolicy");
                if (StringUtils.isBlank(volumeAccessType)) {
                    // Used only when neither the profile nor the LUN profile supplied an access
                    // type, so the LUN value wins when both sub-profiles carry one.
                    volumeAccessType = isNotBlank(nasProfile.get("VolumeAccessType")) ? nasProfile.get("VolumeAccessType") : null;
                }
            }

            Map<String, String> performanceProfile = (HashMap<String, String>) volumeProfile.getOrDefault("PerformanceProfile", new HashMap<>());
            if (!performanceProfile.isEmpty()) {
                String IOPSValue = performanceProfile.get("IOPS");
                String diskTypeValue = performanceProfile.get("Disktype");

                if (StringUtils.isNotBlank(IOPSValue)) {
                    // The outer check already excludes blanks, so the inner test only changes the
                    // text "null": for example, an IOPS of "null" is stored as a null value under
                    // the IOPS key.
                    IOPSValue = isNotBlank(IOPSValue) ? IOPSValue : null;
                    volDetails.put("IOPS", IOPSValue);
                }
                if (StringUtils.isNotBlank(diskTypeValue)) {
                    diskTypeValue = isNotBlank(diskTypeValue) ? diskTypeValue : null;
                    volDetails.put("Disktype", diskTypeValue);
                }
            }

            Map<String, String> efficiencyProfile = (HashMap<String, String>) volumeProfile.getOrDefault("EfficiencyProfile", new HashMap<>());
            if (!efficiencyProfile.isEmpty()) {
                // Replaces Thin and Dedupe taken from the NAS profile and from the profile itself.
                thinProvisionedStr = efficiencyProfile.get("Thin");
                deDuplicationRequestedStr = efficiencyProfile.get("Dedupe");
                if (StringUtils.isBlank(thinProvisionedStr)) {
                    // Reached only for blank or missing values, which become null here so the
                    // top-level Thin fallback below still applies.
                    thinProvisionedStr = isNotBlank(thinProvisionedStr) ? thinProvisionedStr : null;
                }
                if (StringUtils.isBlank(deDuplicationRequestedStr)) {
                    deDuplicationRequestedStr = isNotBlank(deDuplicationRequestedStr) ? deDuplicationRequestedStr : null;
                }
            }
            Map<String, Object> protectionProfile = (HashMap<String, Object>) volumeProfile.getOrDefault("ProtectionProfile", new HashMap<>());
            Map<String, String> snapshotTemplate = null;
            Map<String, String> mirrorTemplate = null;
            Map<String, String> remoteBackupTemplate = null;
            String rpo = null;
            String rto = null;
            String snapMirrorPolicyName = null;
            String mirrorSchedulePolicyName = null;
            String snapPolicyName = null;
            String snapshotSchedulePolicyName = null;
            String remoteBackupPolicyName = null;
            String remoteSchedulePolicyName = null;

            if (!(protectionProfile.isEmpty())) {
                snapshotTemplate = (HashMap<String, String>) protectionProfile.getOrDefault("SnapshotTemplate", new HashMap<>());
                mirrorTemplate = (HashMap<String, String>) protectionProfile.getOrDefault("MirrorTemplate", new HashMap<>());
                remoteBackupTemplate = (HashMap<String, String>) protectionProfile.getOrDefault("RemoteBackupTemplate", new HashMap<>());

                // A template absent from the profile is an empty map, so its get calls yield null
                // and the matching key is left out of volDetails.
                rpo = mirrorTemplate.get("RPO");
                rto = mirrorTemplate.get("RTO");
                snapMirrorPolicyName = mirrorTemplate.get("SnapMirrorPolicyName");
                mirrorSchedulePolicyName = mirrorTemplate.get("MirrorSchedulePolicy");
                snapPolicyName = snapshotTemplate.get("SnapshotPolicy");
                snapshotSchedulePolicyName = snapshotTemplate.get("SnapshotSchedulePolicy");
                remoteBackupPolicyName = remoteBackupTemplate.get("RemoteBackupPolicyName");
                remoteSchedulePolicyName = remoteBackupTemplate.get("RemoteSchedulePolicy");

                if (StringUtils.isNotBlank(rpo)) {
                    rpo = isNotBlank(rpo) ? rpo : null;
                    volDetails.put("RPO", rpo);
                }
                if (StringUtils.isNotBlank(rto)) {
                    rto = isNotBlank(rto) ? rto : null;
                    volDetails.put("RTO", rto);
                }
                if (StringUtils.isNotBlank(snapPolicyName)) {
                    snapPolicyName = isNotBlank(snapPolicyName) ? snapPolicyName : null;
                    // This entry can be replaced further down when a top-level or NAS
                    // SnapshotPolicy is non-blank.
                    volDetails.put("SnapshotPolicy", snapPolicyName);
                }
                if (StringUtils.isNotBlank(snapMirrorPolicyName)) {
                    snapMirrorPolicyName = isNotBlank(snapMirrorPolicyName) ? snapMirrorPolicyName : null;
                    volDetails.put("SnapMirrorPolicyName", snapMirrorPolicyName);
                }
                if (StringUtils.isNotBlank(remoteBackupPolicyName)) {
                    remoteBackupPolicyName = isNotBlank(remoteBackupPolicyName) ? remoteBackupPolicyName : null;
                    volDetails.put("RemoteBackupPolicyName", remoteBackupPolicyName);
                }
                if (StringUtils.isNotBlank(snapshotSchedulePolicyName)) {
                    snapshotSchedulePolicyName = isNotBlank(snapshotSchedulePolicyName) ? snapshotSchedulePolicyName : null;
                    volDetails.put("SnapshotSchedulePolicy", snapshotSchedulePolicyName);
                }
                if (StringUtils.isNotBlank(mirrorSchedulePolicyName)) {
                    mirrorSchedulePolicyName = isNotBlank(mirrorSchedulePolicyName) ? mirrorSchedulePolicyName : null;
                    volDetails.put("MirrorSchedulePolicy", mirrorSchedulePolicyName);
                }
                if (StringUtils.isNotBlank(remoteSchedulePolicyName)) {
                    remoteSchedulePolicyName = isNotBlank(remoteSchedulePolicyName) ? remoteSchedulePolicyName : null;
                    volDetails.put("RemoteSchedulePolicy", remoteSchedulePolicyName);
                }

            }
        }

        // Fallback used only when no profile gave a non-blank value; it also runs when
        // VolumeProfile is absent, so plain top-level Thin and Dedupe are used then.
        if (StringUtils.isBlank(thinProvisionedStr)) {
            thinProvisionedStr = HeaderUtil.getSafeValue(additionalParams, "Thin");
        }
        if (StringUtils.isBlank(deDuplicationRequestedStr)) {
            deDuplicationRequestedStr = HeaderUtil.getSafeValue(additionalParams, "Dedupe");
        }
        // Runs after the protection profile, so a non-blank SnapshotPolicy from the top level or
        // the NAS profile replaces the snapshot template's value; a template value of "daily" with
        // a NAS value of "weekly" leaves "weekly".
        if (StringUtils.isNotBlank(snapshotPolicy)) {
            volDetails.put("SnapshotPolicy", snapshotPolicy);
        }

        boolean isLUNRequested = false;
        // Any non-blank text other than "null" counts as a request, so "false" also gives true;
        // only a missing, blank or "null" value gives false.
        isLUNRequested = isNotBlank(isLUNRequestedStr);

        // The base volume is created on every call, before and regardless of the LUN or NAS branch
        // below.
        Volume newRootVolume = VServerUtil.createVolume(apiEndpoint, username, password, vserverName, aggregateName, volumeName, size, thinProvisionedStr, deDuplicationRequestedStr, volumeAccessType, volumeSecurityStyle, volDetails, tags, isLUNRequested);


        if (StringUtils.isNotBlank(location)) {
            // Location is set only on this base volume object; when a LUN or NAS result is
            // returned below, this object and its location are not part of the result.
            newRootVolume.setLocation(location);
        }

        // The type match is exact and case-sensitive; any other value, including "lun" or the
        // missing-key text "null", returns the base volume.
        if ("LUN".equals(lunOrNasVolumeType)) {
            return VServerUtil.createLUN(apiEndpoint, username, password, vserverName, aggregateName, volumeName, lunName, size, thinProvisionedStr, deDuplicationRequestedStr, osType, lunType, igroupName, portSetName, initiatorGroupType, volDetails, tags);
        }
        if ("NAS".equals(lunOrNasVolumeType)) {
            return VServerUtil.createFileshare(apiEndpoint, username, password, vserverName, aggregateName, volumeName, size, thinProvisionedStr, deDuplicationRequestedStr, volumeAccessType, qTreeName, tags);
        }
        return newRootVolume;
    }

    /**
     * Deletes only when AdditionalParameters carries Shared equal to 0; unlike createVolume, the
     * volume name here is read from AdditionalParameters, not from the top-level header map.
     */
    public void deleteVolume(Map<String, Object> headerMap) throws Exception {
        String apiEndpoint = String.valueOf(headerMap.get("Endpoint"));
        String username = String.valueOf(headerMap.get("Identity"));
        String password = String.valueOf(headerMap.get("Credentials"));

        String additionalParameterStr = HeaderUtil.getSafeValue(headerMap, "AdditionalParameters");
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> additionalParams = new HashMap<>();
        if (StringUtils.isNotBlank(additionalParameterStr)) {
            additionalParams = mapper.readValue(additionalParameterStr, new TypeReference<Map<String, Object>>() {
            });
        }

        String vserverName = HeaderUtil.getSafeValue(additionalParams, "VServerName");
        String volumeName = HeaderUtil.getSafeValue(additionalParams, "VolumeName");
        String forceStr = HeaderUtil.getSafeValue(additionalParams, "Force");
        String sharedStr = HeaderUtil.getSafeValue(additionalParams, "Shared");
        String deleteMirrorStr = HeaderUtil.getSafeValue(additionalParams, "DeleteMirror");

        List<Volume> volumeList = null;
        // A blank Shared skips deletion without error, while a non-numeric value such as "no"
        // makes Integer.parseInt throw NumberFormatException; the blank check runs first, so
        // parseInt never sees null. Force and DeleteMirror pass through as text.
        if (StringUtils.isNotBlank(sharedStr) && (Integer.parseInt(sharedStr) == 0)) {
            volumeList = VServerUtil.deleteVolumes(apiEndpoint, username, password, vserverName, volumeName, forceStr, deleteMirrorStr);
        }
    }

    // Treats the literal text "null" (any case) as blank as well
    private boolean isNotBlank(String additionalVariables) {
        boolean additionalBool = false;
        // Examples: "", "  " and "NULL" give false, while "0" and "false" give true.
        if (StringUtils.isNotBlank(additionalVariables) && !(StringUtils.equalsIgnoreCase("null", additionalVariables))) {
            additionalBool = true;
        }
        return additionalBool;
    }

}
