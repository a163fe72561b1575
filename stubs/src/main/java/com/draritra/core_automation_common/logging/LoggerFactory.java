/* Stand-in for the agent program that loads the probe (the agent is not available): called members only. */
package com.draritra.core_automation_common.logging;

public class LoggerFactory {

    public static Logger getLogger(Class<?> type) {
        return new Logger(org.slf4j.LoggerFactory.getLogger(type));
    }
}
