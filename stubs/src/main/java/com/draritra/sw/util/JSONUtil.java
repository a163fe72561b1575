/* Stand-in for the agent program that loads the probe (the agent is not available): called members only. */
package com.draritra.sw.util;

import java.io.IOException;

import org.codehaus.jackson.map.ObjectMapper;

public class JSONUtil {

    public static <T> T fromJSON(String json, Class<T> type) {
        try {
            return new ObjectMapper().readValue(json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException("Not valid JSON: " + e.getMessage(), e);
        }
    }
}
