/* Stand-in for the agent program that loads the probe (the agent is not available): called members only. */
package com.glide.util;

public class SystemUtil {

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }
}
