/*
 * Turns a host name into the text form of every IP address the platform resolver returns for it,
 * and gives an empty list instead of an exception when the name is blank or cannot be resolved.
 */
package com.draritra.cmp.connector.util;

import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class IPUtil {
    private static final Logger fLogger = LoggerFactory.getLogger(IPUtil.class);

    /**
     * A null, empty or whitespace-only name skips the lookup, and an UnknownHostException is only
     * logged, so in both cases the caller gets an empty list.
     */
    public static List<String> resolveHostName(String hostName) {
        List<String> addresses = new ArrayList<String>();
        if(StringUtils.isNotBlank(hostName)) {
            try {
                InetAddress[] inetAddresses = InetAddress.getAllByName(hostName);
                if(inetAddresses != null && inetAddresses.length > 0) {
                    for (InetAddress inetAddress : inetAddresses) {
                        addresses.add(inetAddress.getHostAddress());
                    }
                }
            } catch (UnknownHostException uhe) {
                fLogger.warn("Could not resolve addresses for " + hostName + ". Error - " + uhe.getMessage());
            }
        }
        return addresses;
    }
}
