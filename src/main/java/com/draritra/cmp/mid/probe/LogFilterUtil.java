/*
 * Masks sensitive values in header maps and parsed JSON so they can be logged. The String entry
 * point parses JSON with Jackson and passes the result to the Map, List or Set overload. The
 * collection overloads call the Map overload for each map element, and that overload matches keys
 * against a fixed name list, ignoring case.
 */
package com.draritra.cmp.mid.probe;

import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.codehaus.jackson.map.ObjectMapper;

public class LogFilterUtil
{
    private static final Logger fLogger = LoggerFactory.getLogger(LogFilterUtil.class);

    /**
     * These are the keys whose values are masked. Entries that differ only in case, such as
     * "Password" and "password", match the same key.
     */
    private static final String[] DO_NOT_LOG = { "Credentials", "Password",
        "PrivateKey", "Identity", "PublicKey", "password", "script", "nodes", "*",
        "adminkey", "CloudIdentityPolicy", "chefAdminKey", "clientValidatorKey", "MgmtPublicKey", "PostInitScript",
        "CertFile", "keypair", "adminPass", "token",  "secretkey", "clientid", "tenantid", "KeyInfo", "NodeCredentials", "NodeCredential", "Project", "AccessKey", "EnrollmentNumber", "ConfigMgmtProviderInfo", 
        "capi.proxyPassword", "aws_session_token" };

    // key of Map - String
    // value of the Map - Every value including nested objects
    public static Map<String, Object> filterForLogging(Map<String, Object> originalHeaders) {
        // Building a new case-insensitive map leaves the caller's map unmodified and lets
        // "PASSWORD" match "Password". Only top-level keys are checked, so values inside nested
        // maps pass through unchanged.
        Map<String, Object> logCopy = new CaseInsensitiveMap(originalHeaders);
        for (String sensitiveItem : DO_NOT_LOG) {
            if (logCopy.containsKey(sensitiveItem)) {
                // Removing and then putting replaces the value with the mask. For example,
                // {"PASSWORD":"x","user":"a"} yields the password key mapped to "********", and
                // user is still "a".
                logCopy.remove(sensitiveItem);
                logCopy.put(sensitiveItem, "********");
            }
        }
        return logCopy;
    }

    private static List filterForLogging(List originalHeaderList) {
        List logCopy = new ArrayList();
        for (Object item : originalHeaderList) {
            // Elements that are not maps are dropped from the copy, so a list of strings yields an
            // empty list.
            if (item instanceof Map) {
                logCopy.add(filterForLogging((Map) item));
            }
        }
        return logCopy;
    }

    private static List filterForLogging(Set originalHeaderSet) {
        List logCopy = new ArrayList();
        for (Object item : originalHeaderSet) {
            if (item instanceof Map) {
                logCopy.add(filterForLogging((Map) item));
            }
        }
        return logCopy;
    }

    public static Object filterForLogging(String responseJson) {
        Object filteredObject = null;
        try {
            ObjectMapper mapper = new ObjectMapper();
            Object apiResponse = mapper.readValue(responseJson, Object.class);
            if (apiResponse instanceof Set) {
                filteredObject = filterForLogging((Set) apiResponse);
            } else if (apiResponse instanceof Map) {
                filteredObject = filterForLogging((Map) apiResponse);
            } else if (apiResponse instanceof List) {
                filteredObject = filterForLogging((List) apiResponse);
            } else {
                filteredObject = apiResponse;
            }
        } catch (Exception e) {
            // When parsing fails, only a warning is logged and null is returned.
            fLogger.warn(
                "Exception when converting the string to an object. Logging alone will be affected and it is good to go forward.",
                e);
        }

        return filteredObject;
    }

}
