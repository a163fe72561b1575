/*
 * Thin static wrapper that parses JSON object text through JSONUtil.parseMap and returns the
 * resulting map.
 */
package com.draritra.cmp.connector.cloud.cfgmgmt.util;

import com.glide.util.JSONUtil;

import java.util.Map;

import org.json.JSONException;

public class JsonParser {

    public static Map getDataMap(String json) throws JSONException {
        Map<String, Object> dataMap = JSONUtil.parseMap(json);
        return dataMap;
    }

}
