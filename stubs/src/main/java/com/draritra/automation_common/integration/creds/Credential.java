/* Stand-in for the agent program that loads the probe (the agent is not available): called members only. */
package com.draritra.automation_common.integration.creds;

import java.util.Map;

/** A stored credential: user name, password and named attributes. */
public class Credential {

    private final String id;
    private final Map<String, String> attributes;

    public Credential(String id, Map<String, String> attributes) {
        this.id = id;
        this.attributes = attributes;
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return attributes.get("name");
    }

    public String getUsername() {
        return attributes.get("user_name");
    }

    public String getPassword() {
        return attributes.get("password");
    }

    public String getAttribute(String name) {
        return attributes.get(name);
    }
}
