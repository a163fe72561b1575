/* Stand-in for the agent program that loads the probe (the agent is not available): called members only. */
package com.draritra.core_automation_common.logging;

import java.util.Arrays;
import java.util.IllegalFormatException;

import org.slf4j.helpers.MessageFormatter;

/** Logs through slf4j; messages take String.format placeholders (%s), or slf4j's {}. */
public class Logger {

    private final org.slf4j.Logger log;

    Logger(org.slf4j.Logger log) {
        this.log = log;
    }

    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return log.isInfoEnabled();
    }

    public boolean isWarnEnabled() {
        return log.isWarnEnabled();
    }

    public void debug(String message, Object... args) {
        if (log.isDebugEnabled()) {
            log.debug(format(message, args), cause(args));
        }
    }

    public void info(String message, Object... args) {
        if (log.isInfoEnabled()) {
            log.info(format(message, args), cause(args));
        }
    }

    public void warn(String message, Object... args) {
        log.warn(format(message, args), cause(args));
    }

    public void error(String message, Object... args) {
        log.error(format(message, args), cause(args));
    }

    public void error(Throwable e) {
        log.error(e.getMessage(), e);
    }

    private static String format(String message, Object... args) {
        if (args == null || args.length == 0 || message == null) {
            return message;
        }
        if (message.contains("{}")) {
            return MessageFormatter.arrayFormat(message, args).getMessage();
        }
        try {
            return String.format(message, args);
        } catch (IllegalFormatException e) {
            return message + " " + Arrays.toString(args);
        }
    }

    private static Throwable cause(Object... args) {
        return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
    }
}
