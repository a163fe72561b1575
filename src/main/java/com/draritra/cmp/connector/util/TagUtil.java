package com.draritra.cmp.connector.util;

import com.amazonaws.services.ec2.model.Tag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TagUtil {

    /**
     * Process tagging for virtual machines being created
     *
     * @param metadata
     * @param tags
     * @return
     * @throws Exception
     */    
    public static List generateTags(Map<String, Object> metadata, List tags) throws Exception {
        // CustomTags must hold a JSON object. Each entry is appended as one EC2 tag to the
        // caller's list, which is then returned. Values go through toString, so every value must
        // be non-null.
        String customTags = HeaderUtil.getSafeValue(metadata, "CustomTags");
        Map<String, Object> mappedCustomTags = ComputeServiceUtil.parseMapObject(customTags, "Custom Tags");
        mappedCustomTags.keySet().stream().forEach((tagKey) -> {
            tags.add(new Tag(tagKey, mappedCustomTags.get(tagKey).toString()));
        });
        return tags;
    }

    /**
     * Process tagging for elastic load balancers being created
     *
     * @param metadata
     * @param tags
     * @return
     * @throws Exception
     */    
    public static List generateELBTags(Map<String, Object> metadata, List tags) throws Exception {
        String customTags = HeaderUtil.getSafeValue(metadata, "CustomTags");
        Map<String, Object> mappedCustomTags = ComputeServiceUtil.parseMapObject(customTags, "Custom Tags");
        mappedCustomTags.keySet().stream().forEach((tagKey) -> {
            // String.valueOf turns a null value into the text "null".
            tags.add(new com.amazonaws.services.elasticloadbalancing.model.Tag().withKey(tagKey).withValue(String.valueOf(mappedCustomTags.get(tagKey))));
        });
        return tags;
    }
    
    /**
     * Returns an empty tag map
     *
     * @param metadata
     * @return
     * @throws Exception
     */    
    public static Map<String, String> generateTags(Map<String, Object> metadata) throws Exception {
        // The metadata is ignored; every call returns a new, empty, mutable map.
        return new HashMap<>();
    }
    
}
