package com.draritra.cmp.connector.util;

import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.SortedSet;

import org.apache.commons.collections.map.CaseInsensitiveMap;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;

public class MiscUtil {
    private static final Logger fLogger = LoggerFactory.getLogger(MiscUtil.class);
    /**
     * Keys are OS family names, matched regardless of case. The Boolean values are never read;
     * only whether a key is present matters.
     */
    private static CaseInsensitiveMap osFamilyMap = new CaseInsensitiveMap();

    static {
        osFamilyMap.put("UBUNTU", true);
        osFamilyMap.put("AMZN_LINUX", true);
        osFamilyMap.put("CENTOS", true);
        osFamilyMap.put("DEBIAN", true);
        osFamilyMap.put("DARWIN", true);
        osFamilyMap.put("ESX", true);
        osFamilyMap.put("HPUX", true);
        osFamilyMap.put("LINUX", true);
        osFamilyMap.put("FEDORA", true);
        osFamilyMap.put("FREEBSD", true);
        osFamilyMap.put("GENTOO", true);
        osFamilyMap.put("SMARTOS", true);
        osFamilyMap.put("ARCH", true);
        osFamilyMap.put("MANDRIVA", true);
        osFamilyMap.put("NETBSD", true);
        osFamilyMap.put("OEL", true);
        osFamilyMap.put("OPENBSD", true);
        osFamilyMap.put("RHEL", true);
        osFamilyMap.put("SCIENTIFIC", true);
        osFamilyMap.put("GCEL", true);
        osFamilyMap.put("SIGAR", true);
        osFamilyMap.put("SLACKWARE", true);
        osFamilyMap.put("SOLARIS", true);
        osFamilyMap.put("SUSE", true);
        osFamilyMap.put("TURBOLINUX", true);
        osFamilyMap.put("CLOUD_LINUX", true);
        osFamilyMap.put("AIX", true);
    }

    /**
     * generate a counter start for vms with same name prefix
     *
     * @param existingNames
     * @return start number
     */
    public static int findCounterStart(SortedSet<String> existingNames) {
        // Only the last name in the set's sort order is read, so that ordering decides the result.
        // For "web-007" the text after the last dash is "007" and 7 is returned: the existing
        // counter itself, not the next one. A name with no dash is tried whole. An empty set, a
        // non-digit suffix or a suffix too large for an int gives 1.
        int counter = 1;
        if (existingNames.size() > 0) {
            String lastTag = existingNames.last();
            String counterBit = StringUtils.substring(lastTag, lastTag.lastIndexOf("-") + 1);
            if (StringUtils.isNotEmpty(counterBit) && StringUtils.isNumeric(counterBit)) {
                try {
                    counter = Integer.parseInt(counterBit);
                } catch (NumberFormatException e) {
                    // too large for an int; keep the default start
                }
            }
        }
        return counter;
    }

    /**
     * does our map contain this OsFamily?
     * 
     * @param osFamily
     * @return true or false
     */
    public static boolean isLinuxFamily(String osFamily) {
        // True only for a family listed in the static map, in any letter case, e.g. "ubuntu" or
        // "Rhel".
        return osFamilyMap.containsKey(osFamily);
    }

    /**
     * test whether a particular node is reachable.
     *
     * @param ipAddress
     * @return
     */
    private static boolean isPingableNode(String ipAddress) {
        // First tries InetAddress.isReachable with a 3000 ms timeout. If that fails, it runs one
        // system ping. An exception in either step counts as unreachable.
        boolean isPingable = false;

        // try getting if we can get target to be reachable...
        // a failure may be return back resulting in timeout if this cannot be reached
        try {
            InetAddress MY_IP = InetAddress.getByName(ipAddress);
            isPingable = MY_IP.isReachable(3000);
        } catch (Exception e) {
            isPingable = false;
        }

        // second attempt to call out to OS -- non-java process execution and see if
        // we can find it!
        if (!isPingable) {
            String osName = System.getProperty("os.name");
            String countOption = "-c";
            // Windows ping sets the echo count with -n; other systems use -c.
            if (StringUtils.containsIgnoreCase(osName, "windows")) {
                countOption = "-n";
            }

            try {
                Process process = Runtime.getRuntime().exec(new String[]{"ping", countOption, "1", ipAddress});
                // Blocks until ping exits. Only exit code 0 counts as reachable.
                int exitValue = process.waitFor();
                if (exitValue == 0) {
                    isPingable = true;
                } else {
                    isPingable = false;
                }

            } catch (Exception e) {
                isPingable = false;
            }
        }

        return isPingable;
    }

    /**
     * we try to find an IP system if possible for ping purposes
     *
     * @param publicAddress
     * @param privateAddress
     * @return
     */
    public static String findFirstPingableAddress(Set<String> publicAddress, Set<String> privateAddress) {
        // Every private address is tried before any public one. Within each set, the set's
        // iteration order decides which address wins. Returns null when neither set holds a
        // reachable address. Each failed probe can cost up to 3 seconds plus a ping run.
        String pingableAddress = null;

        //prefer the private network interfaces...
        if (privateAddress != null && privateAddress.size() > 0) {
            for (String address : privateAddress) {
                if (isPingableNode(address)) {
                    pingableAddress = address;
                    break;
                }
            }
        }

        // then check the public networks on nodes for reachability...
        if (StringUtils.isBlank(pingableAddress) && publicAddress != null && publicAddress.size() > 0) {
            for (String address : publicAddress) {
                if (isPingableNode(address)) {
                    pingableAddress = address;
                    break;
                }
            }
        }

        return pingableAddress;
    }

    /**
     * Generate a random MAC Address
     */
    public static String generateRandomMacAddress() {
        // Builds six random bytes as lowercase colon-separated hex, "xx:xx:xx:xx:xx:xx", which is
        // 17 characters and fits the builder's capacity of 18.
        Random rand = new Random();
        byte[] macAddr = new byte[6];
        rand.nextBytes(macAddr);

        // Bit 0 of the first octet is the multicast flag. Bit 1, the locally administered flag, is
        // left random.
        macAddr[0] = (byte) (macAddr[0] & (byte) 254);  //clear the multicast bit to make it unicast

        StringBuilder sb = new StringBuilder(18);
        for (byte b : macAddr) {

            if (sb.length() > 0) {
                sb.append(":");
            }

            // A negative byte prints as its unsigned value, e.g. -1 as "ff", so every octet is
            // exactly two digits.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * Extract Map Data within Map Object provided
     *
     * @param jsonMap
     * @param objectName
     * @return
     * @throws Exception
     */    
    public static Map<String, Object> parseMapObject(String jsonMap, String objectName) throws Exception {
        // Blank input yields an empty mutable map, never null. Any parse failure is logged and
        // rethrown as a RuntimeException whose message names objectName.
        Map<String, Object> mappedData = new HashMap<>();
        try {
            if(StringUtils.isNotBlank(jsonMap)) {
                ObjectMapper mapper = new ObjectMapper();
                mappedData = mapper.readValue(jsonMap, new TypeReference<Map<String, Object>>() {});
            }
        } catch (Exception e) {
            fLogger.error("Could not parse json to map. Error Details - " + e);
            throw new RuntimeException("Could not parse json for " + objectName, e);
        }
        return mappedData;
    }
}
