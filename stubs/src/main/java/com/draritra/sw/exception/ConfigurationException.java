/* Stand-in for the agent program that loads the probe (the agent is not available): called members only. */
package com.draritra.sw.exception;

public class ConfigurationException extends Exception {

    public ConfigurationException(String message) {
        super(message);
    }
}
