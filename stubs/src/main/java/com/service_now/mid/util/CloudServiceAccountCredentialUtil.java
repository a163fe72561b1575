/* Stand-in for the agent program that loads the probe (the agent is not available): called members only. */
package com.service_now.mid.util;

import com.draritra.automation_common.integration.creds.Credential;
import com.draritra.commons.credentials.CredentialsProviderFactory;

import java.util.Optional;

/** Finds the stored credential whose service_account_id attribute names the account. */
public class CloudServiceAccountCredentialUtil {

    public static Optional<Credential> resolveCredentialForAccount(String serviceAccountId) {
        return CredentialsProviderFactory.getCredentialsProvider().getCredentials().values().stream()
                .filter(c -> serviceAccountId.equals(c.getAttribute("service_account_id"))).findFirst();
    }
}
