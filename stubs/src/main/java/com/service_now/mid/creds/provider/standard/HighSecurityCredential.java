/* Stand-in for the agent program that loads the probe (the agent is not available): called members only. */
package com.service_now.mid.creds.provider.standard;

import com.draritra.automation_common.integration.creds.Credential;

import java.util.Map;

/** A credential stored with "type": "high_security": only user name and password are handed out. */
public class HighSecurityCredential extends Credential {

    public HighSecurityCredential(String id, Map<String, String> attributes) {
        super(id, attributes);
    }
}
