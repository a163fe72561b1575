/* Stand-in for the agent program that loads the probe (the agent is not available): called members only. */
package com.draritra.automation_common.integration.exceptions;

public class AAutomationException extends Exception {

    public AAutomationException(String message, Throwable cause) {
        super(message, cause);
    }
}
