/* Stand-in for the agent program that loads the probe (the agent is not available): called members only. */
package com.draritra.commons.credentials;

import com.draritra.automation_common.integration.creds.Credential;
import com.service_now.mid.creds.provider.standard.HighSecurityCredential;
import com.service_now.mid.services.Config;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The agent's credential store: credentials.json in the agent's home folder, an object of
 * credential id to its fields (name, user_name, password, type, any attribute).
 */
public class CredentialsProviderFactory {

    private static final CredentialsProviderFactory PROVIDER = new CredentialsProviderFactory();

    public static CredentialsProviderFactory getCredentialsProvider() {
        return PROVIDER;
    }

    public Map<String, Credential> getCredentials() {
        File file = new File(Config.home(), "credentials.json");
        Map<String, Credential> credentials = new LinkedHashMap<>();
        if (!file.isFile()) {
            return credentials;
        }
        try {
            Map<String, Map<String, String>> stored = new ObjectMapper().readValue(file, Map.class);
            for (Map.Entry<String, Map<String, String>> entry : stored.entrySet()) {
                Map<String, String> fields = entry.getValue();
                credentials.put(entry.getKey(), "high_security".equals(fields.get("type"))
                        ? new HighSecurityCredential(entry.getKey(), fields) : new Credential(entry.getKey(), fields));
            }
            return credentials;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    public Credential getCredentialByID(String id) {
        Credential credential = getCredentials().get(id);
        if (credential == null) {
            throw new IllegalArgumentException("No credential with id " + id);
        }
        return credential;
    }
}
