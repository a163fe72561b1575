/*
 * Gets OAuth client-credentials access tokens from a configurable token endpoint and caches them
 * per client and tenant. getToken packs its arguments into properties for getTokenByProperties,
 * which returns a cached token unless there is none or TokenInfo.isExpired says it has lapsed. In
 * that case getNewToken fills the endpoint and body templates from those properties, posts the
 * body (through the MID proxy when useProxy says so), and returns the parsed access_token prefixed
 * with "Bearer ". TokenInfo takes each token's expiry from the token itself. One lazily created
 * instance holds the templates and the cache for every caller.
 */
package com.draritra.cmp.connector.util;

import com.glide.collections.StringList;
import com.glide.communications.HTTPRequest;
import com.glide.communications.HTTPResponse;
import com.glide.util.JSONUtil;
import com.glide.util.StringUtil;
import com.service_now.mid.services.Config;
import com.draritra.commons.MIDConfigParameter;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class AzureTokenManager {
    private static final Logger fLogger = LoggerFactory.getLogger(AzureTokenManager.class);

    /**
     * Created on the first getTokenManager call and reused afterwards, so the templates and the
     * cache are shared by every caller.
     */
    private static AzureTokenManager fTokenManager;

    /**
     * Both templates are read from MID config once, in the constructor, so later config changes
     * are not picked up. Their ${tenantId}, ${clientId} and ${clientSecret} placeholders are
     * filled from the request properties.
     */
    private String fTokenEndpoint;
    private String fContent;
    /**
     * Keyed by the client id followed directly by the tenant id. The secret is not part of the
     * key, so a second secret for the same pair reuses the cached token.
     */
    private Map<String, TokenInfo> fTokenCache;

    private AzureTokenManager() {
        fTokenEndpoint = getMIDProperty("mid.property.azure_token_manager.endpoint", "https://login.windows.net/${tenantId}/oauth2/token");
        fContent = getMIDProperty("mid.property.azure_token_manager.endpoint_content", "grant_type=client_credentials&client_id=${clientId}"
                + "&resource=https%3A%2F%2Fmanagement.core.windows.net%2F&client_secret=${clientSecret}");
        fTokenCache = new HashMap<>();
    }

    public static AzureTokenManager getTokenManager() {
        if (fTokenManager == null) {
            fTokenManager = new AzureTokenManager();
        }
        return fTokenManager;
    }

    /**
     * Requires clientId and tenantId and throws a RuntimeException if either is nil. The
     * clientSecret property goes into the form body unchanged, so it must already be URL-encoded,
     * as getToken does. Returns a value of the form "Bearer <token>".
     */
    public String getTokenByProperties(Properties properties) {
        // check if cached, check expiration time of an existing token if any, if expired fetch new token
        String token = "";
        String clientId = properties.getProperty("clientId");
        String tenantId = properties.getProperty("tenantId");
        if (StringUtil.nil(clientId)) {
            String error = "Client id not provided";
            fLogger.error(error);
            throw new RuntimeException(error);
        }
        if (StringUtil.nil(tenantId)) {
            String error = "Tenant id not provided";
            fLogger.error(error);
            throw new RuntimeException(error);
        }

        String cacheKey = clientId + tenantId;

        TokenInfo tokenInfo = null;
        if (fTokenCache.containsKey(cacheKey)) {
            tokenInfo = fTokenCache.get(cacheKey);
            if (!tokenInfo.isExpired()) {
                token = tokenInfo.getToken();
            }
        }
        // This branch is reached when there is no cached entry or the entry has expired. A fetch
        // failure throws, and the old cache entry stays in place.
        if (StringUtil.nil(token)) {
            token = getNewToken(properties);
            if (StringUtil.notNil(token)) {
                fTokenCache.put(cacheKey, new TokenInfo(token));
            }
        }
        return token;
    }

    /**
     * The secret is URL-encoded because it is inserted into an application/x-www-form-urlencoded
     * style body.
     */
    public String getToken(String clientId, String tenantId, String secretKey) {
        Properties azureAuthProperties = new Properties();
        azureAuthProperties.setProperty("tenantId", tenantId);
        azureAuthProperties.setProperty("clientId", clientId);
        azureAuthProperties.setProperty("clientSecret", StringUtil.urlEncode(secretKey));

        return getTokenByProperties(azureAuthProperties);
    }

    // function to query for and return a new token.
        private String getNewToken(Properties azureAuthProperties) {
            String endpoint = StringUtil.substituteVariables(fTokenEndpoint, azureAuthProperties, true);
            String content = StringUtil.substituteVariables(fContent, azureAuthProperties, true);
            // The prefix makes the result usable directly as an Authorization header value.
            // TokenInfo.setExpiration relies on it to find the token's payload.
            String token = "Bearer ";
            HTTPRequest request = new HTTPRequest(endpoint);

            if (useProxy()) {
                String proxyHost = Config.get().getProperty(MIDConfigParameter.MID_PROXY_HOST);
                // If no proxy port is configured, port 80 is used.
                int proxyPort = Config.get().getIntProperty(MIDConfigParameter.MID_PROXY_PORT, 80);
                String proxyUsername = Config.get().getProperty(MIDConfigParameter.MID_PROXY_USERNAME);
                String proxyPassword = Config.get().getProperty(MIDConfigParameter.MID_PROXY_PASSWORD);
                request.setupProxy(proxyHost, proxyPort);
                // A user name such as "CORP\svc" is split at its first backslash into domain
                // "CORP" and user "svc", and NTLM is used. Any other name gets plain proxy
                // credentials.
                if (StringUtil.notNil(proxyUsername) && StringUtil.contains(proxyUsername, "\\")) {
                    String domainName = proxyUsername.substring(0, proxyUsername.indexOf("\\"));
                    String pUserName = proxyUsername.substring(proxyUsername.indexOf("\\") + 1);
                    request.setupNTLM(pUserName, proxyPassword, proxyHost, domainName);
                } else {
                    request.setupProxyUsernamePassword(proxyUsername, proxyPassword);
                }
                fLogger.info(
                        "AzureTokenManager using proxy - host: " + proxyHost + ", port: " + proxyPort + ", user: " + proxyUsername);
            }

            HTTPResponse response = request.post(content);
            int status = response.getStatusCode();
            String responseBody = response.getBody();

            // Any status outside 200–299 throws a RuntimeException that includes the response
            // body.
            if (status < 200 || status >= 300) {
                String errorStr = String.format("Fetching token failed, status code: %d, response body: %s", status, responseBody);
                fLogger.error(errorStr);
                throw new RuntimeException(errorStr);
            }

            try {
                Map<String, Object> body = JSONUtil.parseMap(responseBody);
                // If the response has no access_token, string concatenation yields "Bearer null".
                token += body.get("access_token");
            } catch (Exception e) {
                fLogger.error(e);
                throw new RuntimeException(e);
            }

            return token;
        }

    /**
     * Falls back to the default when the config value is nil.
     */
    private String getMIDProperty(String propertyName, String defaultValue) {
        String propertyValue = Config.get().getProperty(propertyName);
        if (StringUtil.nil(propertyValue)) {
            propertyValue = defaultValue;
        }
        return propertyValue;
    }

    /**
     * MID_PROXY_USE_PROXY takes precedence if it is defined, then MID_INSTANCE_USE_PROXY.
     * Otherwise a proxy is used whenever a proxy host is configured.
     */
    private boolean useProxy() {
        if (Config.get().isPropertyDefined(MIDConfigParameter.MID_PROXY_USE_PROXY)) {
            return Config.get().getBooleanProperty(MIDConfigParameter.MID_PROXY_USE_PROXY);
        } else if (Config.get().isPropertyDefined(MIDConfigParameter.MID_INSTANCE_USE_PROXY)) {
            return Config.get()
                    .getBooleanProperty(MIDConfigParameter.MID_INSTANCE_USE_PROXY);
        }
        return StringUtil.notNil(Config.get().getProperty(MIDConfigParameter.MID_PROXY_HOST));
    }

    /**
     * Non-static so it can use the outer getMIDProperty and fLogger.
     */
    private class TokenInfo {

        private String fToken;
        private Date fExpirationDate;

        private TokenInfo(String token) {
            fToken = token;
            setExpiration(token);
        }

        private String getToken() {
            return fToken;
        }

        /**
         * The period is reread from config on every call, so changes apply immediately. Because
         * the expiry is compared against now minus the period, a token with expiry at second 1000
         * and a period of 120 reports expired only once now passes second 1120.
         */
        private boolean isExpired() {
            int expPeriodSec = 120;
            String expPeriodSeconds = getMIDProperty("mid.property.azure_token_manager.exp_period_seconds", "120");
            try {
                expPeriodSec = Integer.parseInt(expPeriodSeconds);
            } catch (NumberFormatException nfe) {
                fLogger.error(nfe);
                // if invalid expiration period is set then return true so new token is always generated
                return true;
            }

            // A negative period, like an unparsable one, makes every lookup fetch a new token.
            if (expPeriodSec < 0) {
                return true;
            }

            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.SECOND, 0 - expPeriodSec);
            Date currentTime = cal.getTime();

            return fExpirationDate.before(currentTime);
        }

        /**
         * The expiry starts as the creation time, so a token whose payload cannot be read keeps
         * that value. Otherwise it becomes the "exp" claim of the base64-decoded second
         * dot-separated segment after "Bearer ".
         */
        private void setExpiration(String token) {
            fExpirationDate = new Date();
            if (token.startsWith("Bearer ")) {
                try {
                    String tokenMinusBearer = token.substring(7);
                    StringList list = StringUtil.split(tokenMinusBearer, ".");
                    String part2 = StringUtil.base64Decode((String) list.get(1));
                    // "exp" is in seconds and Date takes milliseconds. The 1000L widens the
                    // product to long; for example 1700000000 * 1000 would overflow int.
                    fExpirationDate = new Date(((Integer)JSONUtil.parseMap(part2).get("exp")).intValue() * 1000L);
                } catch (Exception e) {
                    fLogger.warn("Failed setting expiration: " + e.toString());
                }
            }
        }

    }
}
