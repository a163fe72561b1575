/* Stand-in for the agent program that loads the probe (the agent is not available): called members only. */
package com.glide.util;

import org.slf4j.LoggerFactory;

public class Log {

    public static void error(Throwable e) {
        LoggerFactory.getLogger(Log.class).error(e.getMessage(), e);
    }
}
