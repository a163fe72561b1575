/*
 * Reads header values as strings, either from a Camel exchange's in-message or from a map, where a
 * null map or value gives null.
 */
package com.draritra.cmp.connector.util;

import java.util.Map;

import org.apache.camel.Exchange;

public class HeaderUtil {
    public static String getHeaderValue(Exchange exchange, String headerName) {
        return exchange.getIn().getHeader(headerName, String.class);
    }
    public static String getSafeValue(Map<String, Object> metadata, String key) {
        return metadata != null && metadata.get(key) != null ? String.valueOf(metadata.get(key)) : null;
    }

}
