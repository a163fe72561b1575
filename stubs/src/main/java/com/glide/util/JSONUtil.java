/* Stand-in for the agent program that loads the probe (the agent is not available): called members only. */
package com.glide.util;

import java.util.Map;

import org.json.JSONObject;

public class JSONUtil {

    /** Integer-sized numbers come back as Integer. */
    public static Map<String, Object> parseMap(String json) {
        return new JSONObject(json).toMap();
    }
}
