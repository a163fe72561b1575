/* Stand-in for the agent program that loads the probe (the agent is not available): called members only. */
package com.glide.util;

import com.glide.collections.StringList;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {

    private static final Pattern VARIABLE = Pattern.compile("\\$\\{([^}]+)\\}");

    public static boolean nil(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean notNil(String value) {
        return !nil(value);
    }

    public static boolean areEqualIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean contains(String value, String part) {
        return value != null && part != null && value.contains(part);
    }

    public static String base64Encode(String value) {
        return base64Encode(value.getBytes(StandardCharsets.UTF_8));
    }

    public static String base64Encode(byte[] value) {
        return Base64.getEncoder().encodeToString(value);
    }

    public static String base64Decode(String value) {
        return new String(base64DecodeAsBytes(value), StandardCharsets.UTF_8);
    }

    public static byte[] base64DecodeAsBytes(String value) {
        return Base64.getMimeDecoder().decode(value);
    }

    public static StringList split(String value, String separator) {
        StringList list = new StringList();
        for (String part : value.split(Pattern.quote(separator), -1)) {
            list.add(part);
        }
        return list;
    }

    /** Replaces each ${name} with the property's value; with keepUnknown an unknown name stays as it is. */
    public static String substituteVariables(String template, Properties properties, boolean keepUnknown) {
        Matcher matcher = VARIABLE.matcher(template);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String value = properties.getProperty(matcher.group(1));
            if (value == null) {
                value = keepUnknown ? matcher.group() : "";
            }
            matcher.appendReplacement(result, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public static String urlEncode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
