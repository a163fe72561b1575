/*
 * Drives Chef server workflows against remote nodes and the Chef server API, reading every input
 * from the metadata map. Node work goes over SSH, or PowerShell for a Windows bootstrap.
 * bootstrapNode runs an install script and uploads validation.pem, an optional trusted cert and a
 * rendered client.rb into /etc/chef, and registerNode's chef-client call then reads that
 * client.rb. Server work goes through a ChefApiClient built by getChefApiClient from the admin
 * credentials in ConfigMgmtProviderInfo. executeConfigPackages uses both: it creates a uniquely
 * named role on the server, uploads a node-side run list that points at it, runs it, then reads
 * the node back from the server.
 */
package com.draritra.cmp.connector.cloud.cfgmgmt.provider.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.draritra.cmp.connector.cloud.cfgmgmt.CfgMgmtConstants;
import com.draritra.cmp.connector.cloud.cfgmgmt.component.CfgMgmtException;
import com.draritra.cmp.connector.cloud.cfgmgmt.dto.CfgMgmtDTO;
import com.draritra.cmp.connector.cloud.cfgmgmt.dto.ChefServerDTO;
import com.draritra.cmp.connector.cloud.cfgmgmt.dto.CookbookDTO;
import com.draritra.cmp.connector.cloud.cfgmgmt.dto.NodeDTO;
import com.draritra.cmp.connector.cloud.cfgmgmt.dto.RoleDTO;
import com.draritra.cmp.connector.cloud.cfgmgmt.provider.CfgMgmtProvider;
import com.draritra.cmp.connector.cloud.cfgmgmt.util.ChefApiClient;
import com.draritra.cmp.connector.cloud.cfgmgmt.util.ChefApiUtil;
import com.draritra.cmp.connector.cloud.script.powershell.PowershellHelper;
import com.draritra.cmp.connector.cloud.ssh.provider.SecureShellHelper;
import com.draritra.cmp.connector.util.ProfileUtil;
import com.draritra.cmp.connector.util.model.ExecutionResponse;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;
import com.draritra.sw.exception.ConfigurationException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class ChefServerProvider implements CfgMgmtProvider {
    
    
    private static final Logger fLogger = LoggerFactory.getLogger(ChefServerProvider.class);
    /**
     * Path segment that getChefApiClient inserts between the endpoint and the organization name.
     */
    public static final String ORGANIZATIONS = "/organizations/";
    /**
     * Keys of each ConfigurationOverrides item: an item whose "name" is "attribute" supplies the
     * attribute path, an item whose "name" is "value" supplies the value, and both keep their
     * payload under "value".
     */
    public static final String VALUE = "value";
    public static final String NAME = "name";
    public static final String RUN_LIST = "run_list";
    public static final String ATTRIBUTE = "attribute";
    /**
     * StringUtils.split treats this as a set of separator characters, so every single ':' splits,
     * not only the two-character sequence.
     */
    public static final String SEPARATOR_CHARS = "::";
    /**
     * Top-level key under which getConfigOverrides places all collected attributes in the role
     * document.
     */
    public static final String DEFAULT_ATTRIBUTES = "default_attributes";
    public static final String OVERRIDE_ATTRIBUTES = "override_attributes";
    /**
     * Keys of the NodeAddress map; fetchIPAddress tries the public address first.
     */
    public static final String PUBLIC_IP = "public_ip";

    public static final String PRIVATE_IP = "private_ip";
    /**
     * Placeholders in the data/client.rb template, filled in by getClientRB.
     */
    public static final String ORGANIZATION = "#ORGANIZATION#";
    public static final String CHEF_URL = "#CHEF_URL#";

    /**
     * Installs the Chef client on a node and, for non-Windows guests, prepares /etc/chef for
     * registration; the response field is set to the script's stdout. Windows guests only run the
     * bundled PowerShell script, so the client.rb that registerNode needs is uploaded only on the
     * SSH path.
     */
    @Override
    public ExecutionResponse bootstrapNode(Map<String, Object> metadata) throws Exception {
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("Starting bootstrap for the node with data %s", metadata.keySet());
        }
        // Prepare chef server url
        String chefServerEndpoint = String.valueOf(metadata.get("Endpoint"));
        // Read bootstrap script
        String configScript = IOUtils.resourceToString("data/chef_bootstrap.sh", StandardCharsets.UTF_8, ChefServerProvider.class.getClassLoader());
        String configScriptType = (String) metadata.get("ConfigScriptType");
        if (StringUtils.isBlank(configScriptType)) {
            configScriptType = "sh";
        }
        // prepare creds needed to bootstrap
        String nodeCredentials = String.valueOf(metadata.get("NodeCredentials"));
        Map<String, String> nodeCredentialsMap = ProfileUtil.parseMap(nodeCredentials);
        // These values pass through String.valueOf, so a missing key becomes the text "null"; the
        // checks below turn it back into null for the password and key only, while the user name
        // and guest_os keep "null".
        String userName = String.valueOf(nodeCredentialsMap.get("UserName"));
        String password = String.valueOf(nodeCredentialsMap.get("Password"));
        String privateKey = String.valueOf(nodeCredentialsMap.get("PrivateKey"));
        String guestOs = String.valueOf(nodeCredentialsMap.get("guest_os"));
        // Fetch the ip address of the node
        String nodeAddressJson = String.valueOf(metadata.get("NodeAddress"));
        // Null when NodeAddress has neither a public nor a private address.
        String nodeAddress = fetchIPAddress(nodeAddressJson);
        String configScriptProviderInfo = String.valueOf(metadata.get("ConfigMgmtProviderInfo"));
        Map configScriptProviderInfoMap = ProfileUtil.parseMap(configScriptProviderInfo);
        String organization = (String) configScriptProviderInfoMap.get("Organization");
        String validationKey = (String) configScriptProviderInfoMap.get("ValidationKey");
        String certKey = (String) configScriptProviderInfoMap.get("CertKey");
        String certName = (String) configScriptProviderInfoMap.get("CertName");
        String chefDir = "/etc/chef";
        // Optional proxy settings, forwarded unchanged to every SSH and SFTP call below.
        Map<String, String> proxyInfo = (Map) metadata.get("mid.capi.proxyInfo");
        ExecutionResponse executionResponse;
        if (StringUtils.equalsIgnoreCase(privateKey, "null")) {
            privateKey = null;
        }
        if (StringUtils.equalsIgnoreCase(password, "null")) {
            password = null;
        }
        // The default name comes from the endpoint's host with each '.' turned into '_'. For example,
        // "https://chef.corp.local" gives "chef_corp_local.crt".
        if (StringUtils.isBlank(certName)) {
            certName = StringUtils.replaceChars(URI.create(chefServerEndpoint).getHost(), ".", "_") + ".crt";
        }
        // connect to the instance and execute bootstrap
        if (StringUtils.equalsIgnoreCase("WINDOWS", guestOs)) {
            String script =
                IOUtils.resourceToString("data/chef_bootstrap.ps1", StandardCharsets.UTF_8, ChefServerProvider.class.getClassLoader());
            PowershellHelper powershellHelper = new PowershellHelper();
            // Only host, user and password reach PowerShell; the private key, validation key, cert
            // and client.rb are not used on this path.
            executionResponse = powershellHelper.executeRemoteScript("remotePsScript", script, null, nodeAddress, userName, password);

        } else {
            SecureShellHelper secureShellHelper = new SecureShellHelper();
            executionResponse = secureShellHelper
                .executeCommand(nodeAddress, CfgMgmtConstants.SSH_PORT, userName, password, privateKey, configScript, configScriptType, false, true, true, proxyInfo);
            if (fLogger.isDebugEnabled()) {
                fLogger.debug("Installed chef client %s", executionResponse);
            }
            // This check runs after the install script, so a missing key fails the call with the
            // client already installed on the node.
            if (StringUtils.isBlank(validationKey)) {
                throw new CfgMgmtException("No Validation Key found to push,Please check..");
            }
            // push the validation pem to the node
            secureShellHelper.executeSftpOutbound(
                nodeAddress,
                CfgMgmtConstants.SSH_PORT,
                userName,
                password,
                privateKey,
                validationKey.getBytes(),
                chefDir,
                chefDir + "/" + "validation.pem",
                "0600",
                proxyInfo);
            // Push trusted certs
            if (StringUtils.isBlank(certKey)) {
                // Without a cert, only validation.pem and client.rb are pushed.
                fLogger.debug("No Cert Key to push, I am trusting you that you have your chef server accessible without the cert key ");
            } else {
                secureShellHelper.executeSftpOutbound(
                    nodeAddress,
                    CfgMgmtConstants.SSH_PORT,
                    userName,
                    password,
                    privateKey,
                    certKey.getBytes(),
                    chefDir + "/" + "trusted_certs",
                    chefDir + "/" + "trusted_certs" + "/" + certName,
                    "0600",
                    proxyInfo);
            }
            // push client.rb at /etc/chef
            String clientRB = getClientRB(chefServerEndpoint, organization);
            // The boolean result is only logged; a false value does not stop the method.
            boolean clientRbOutput =
                secureShellHelper
                    .executeSftpOutbound(nodeAddress, CfgMgmtConstants.SSH_PORT, userName, password, privateKey, clientRB.getBytes(), chefDir, chefDir + "/" + "client.rb", "0600", proxyInfo);
            fLogger.debug("Pushed client.rb to the target node %s", clientRbOutput);
        }
        // Both branches reach this point, so the response carries stdout on the Windows path as
        // well.
        executionResponse.setResponse(executionResponse.getStdOut());
        return executionResponse;
    }

    /**
     * Runs chef-client on the node against /etc/chef/client.rb, which bootstrapNode uploads, and
     * returns the SSH result with stdout as its response. Credentials are cast rather than passed
     * through String.valueOf, so absent keys stay null; the checks below cover a literal "null"
     * text.
     */
    @Override
    public ExecutionResponse registerNode(Map<String, Object> metadata) throws Exception {
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("Started registering the node with chef server %s", metadata.keySet());
        }
        // prepare creds needed to register
        String nodeCredentials = String.valueOf(metadata.get("NodeCredentials"));
        Map nodeCredentialsMap = ProfileUtil.parseMap(nodeCredentials);
        String userName = (String) nodeCredentialsMap.get("UserName");
        String password = (String) nodeCredentialsMap.get("Password");
        String privateKey = (String) nodeCredentialsMap.get("PrivateKey");
        String nodeAddressJson = String.valueOf(metadata.get("NodeAddress"));
        String nodeAddress = fetchIPAddress(nodeAddressJson);
        Map<String, String> proxyInfo = (Map) metadata.get("mid.capi.proxyInfo");
        if (StringUtils.equalsIgnoreCase(privateKey, "null")) {
            privateKey = null;
        }
        if (StringUtils.equalsIgnoreCase(password, "null")) {
            password = null;
        }
        SecureShellHelper secureShellHelper = new SecureShellHelper();
        String chefDir = "/etc/chef";
        String configScriptType = (String) metadata.get("ConfigScriptType");
        if (StringUtils.isBlank(configScriptType)) {
            configScriptType = "sh";
        }
        ExecutionResponse executionResponse = secureShellHelper
            .executeCommand(nodeAddress, CfgMgmtConstants.SSH_PORT, userName, password, privateKey, "chef-client --config " + chefDir + "/" + "client.rb", configScriptType, false, true, true, proxyInfo);
        executionResponse.setResponse(executionResponse.getStdOut());
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("Output of register node %s", executionResponse);
        }
        return executionResponse;
    }

    /**
     * Applies a run list to one node through a per-run role: it builds the role from
     * ConfigScript's run_list and ConfigurationOverrides, creates it on the server, uploads a
     * node-side JSON that references it, runs runlist_executer.sh and attaches the server's view
     * of the node. Returns null when the run throws anything other than the retried password
     * error, because those exceptions are logged, not rethrown.
     */
    @Override
    public ExecutionResponse executeConfigPackages(Map<String, Object> metadata) throws Exception {
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("Starting config package execution for the node with data %s", metadata.keySet());
        }
        // Prepare chef server url
        String serverURL = (String) metadata.get("Endpoint");
        // Prepare creds needed to reach the node
        String nodeCredentials = String.valueOf(metadata.get("NodeCredentials"));
        Map nodeCredentialsMap = ProfileUtil.parseMap(nodeCredentials);
        String userName = (String) nodeCredentialsMap.get("UserName");
        String password = (String) nodeCredentialsMap.get("Password");
        // Unlike bootstrapNode, a literal "null" is not turned into null here; the parsed values
        // are passed on as they are.
        String privateKey = (String) nodeCredentialsMap.get("PrivateKey");

        String nodeAddressJson = (String) metadata.get("NodeAddress");
        // Prepare ip address of the instance
        String nodeAddress = fetchIPAddress(nodeAddressJson);
        String configScriptProviderInfo = String.valueOf(metadata.get("ConfigMgmtProviderInfo"));
        String additionalParameters = String.valueOf(metadata.get("AdditionalParameters"));
        String configScriptParameterJson = (String) metadata.get("ConfigurationOverrides");
        Map<String, String> proxyInfo = (Map) metadata.get("mid.capi.proxyInfo");

        // Set chef server creds
        ChefApiClient cac = getChefApiClient(configScriptProviderInfo, serverURL);
        ChefApiUtil chefApiUtil = new ChefApiUtil(cac);
        // Stays null when AdditionalParameters has no node_name; the value feeds both the role
        // name and the final getNode lookup.
        String nodeName = null;

        if (StringUtils.isNotBlank(additionalParameters)) {
            Map<String, String> stringStringMap = ProfileUtil.parseMap(additionalParameters);
            nodeName = stringStringMap.get("node_name");
        }
        // Collect attribute overrides for the chef role
        Map<String, Map<String, Map<String, Object>>> configOverrides = new HashMap<>();
        if (StringUtils.isNotBlank(configScriptParameterJson)) {
            // Each row describes one attribute as a list of name/value items; getConfigOverrides
            // folds all rows into one map under default_attributes.
            List<List<Map<String, Object>>> configScriptParameters = ProfileUtil.parseList(configScriptParameterJson);
            configOverrides = getConfigOverrides(configScriptParameters);
        }
        // The environment is always _default; it is substituted for #ENVIRONMENT# below.
        String environment = "_default";
        String runListExecuter = IOUtils.resourceToString("data/runlist_executer.sh", StandardCharsets.UTF_8, ChefServerProvider.class.getClassLoader());
        String configScript = String.valueOf(metadata.get("ConfigScript"));
        Map<String, String> configScriptMap = ProfileUtil.parseMap(configScript);
        List recipeList = new ArrayList();
        String runlist = configScriptMap.get("run_list");
        if (StringUtils.isNotBlank(runlist)) {
            // Splits on bare commas with no trimming, so "recipe[a], recipe[b]" keeps a leading
            // space on the second entry.
            String split[] = runlist.split(",");
            Collections.addAll(recipeList, split);
        }
        // This gives a unique hex suffix, so names like "runlist_web01_<hex>" do not repeat across
        // runs for the same node. Without node_name the name becomes "runlist__<hex>".
        String uniqueSuffix = UUID.randomUUID().toString().replace("-", "");
        String nodeRoleName = "runlist_" + ((nodeName != null) ? nodeName.toLowerCase() : "") + "_" + uniqueSuffix;
        String runListNameOnServer = nodeRoleName + ".json";
        // Server-side role document holding the recipes, the Chef role markers and the overrides.
        String runlistJSON = getRole(nodeRoleName, recipeList, null, configOverrides);
        String configScriptType = (String) metadata.get("ConfigScriptType");

        if (StringUtils.isBlank(configScriptType)) {
            configScriptType = "sh";
        }
        // The role has to exist on the server before the node runs, since the uploaded file names
        // it only by reference.
        String createRoleResponse = chefApiUtil.createRole(nodeRoleName, runlistJSON);
        fLogger.debug("Created chef role chef role" + createRoleResponse);
        SecureShellHelper secureShellHelper = new SecureShellHelper();
        // Node-side document whose only content is run_list ["role[<nodeRoleName>]"].
        String runlistJSONForInstance = getRole(null, null, nodeRoleName, null);
        // push the runlist
        secureShellHelper.executeSftpOutbound(
            nodeAddress, CfgMgmtConstants.SSH_PORT, userName, password, privateKey, runlistJSONForInstance.getBytes(), "/etc/chef", "/etc/chef/" + runListNameOnServer, "0600", proxyInfo);
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("Created a RunList for Node  " + nodeName + " -- ", nodeRoleName);
        }

        // Fills the template's three placeholders; the run list name is the file just uploaded
        // into /etc/chef.
        runListExecuter = StringUtils
            .replace(runListExecuter, "#CHEF_LOCATION#", "/etc/chef")
            .replace("#RUNLIST_NAME#", runListNameOnServer)
            .replace("#ENVIRONMENT#", environment);
        ExecutionResponse runlistExecutionResponse = null;
        try {
            runlistExecutionResponse = secureShellHelper
                .executeCommand(nodeAddress, CfgMgmtConstants.SSH_PORT, userName, password, privateKey, runListExecuter, configScriptType, false, true, false, proxyInfo);
        } catch (ConfigurationException e) {
            // Only this message suffix triggers one retry with identical arguments; if the retry
            // fails, its exception propagates to the caller.
            if (e.getMessage().endsWith("requested password but no password is available")) {
                fLogger.error("Error Occured while executing runlist, Trying again", e);
                runlistExecutionResponse = secureShellHelper
                    .executeCommand(nodeAddress, CfgMgmtConstants.SSH_PORT, userName, password, privateKey, runListExecuter, configScriptType, false, true, false, proxyInfo);
            } else {
                // Any other failure is logged and swallowed, leaving the response null.
                fLogger.error("Error Occured while executing runlist", e);
            }
        } catch (Exception e) {
            fLogger.error("Error Occured while executing runlist", e);
        }
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("Output of RunList execution %s", runlistExecutionResponse);
        }

        // Fetch config script output
        NodeDTO node = chefApiUtil.getNode(nodeName);
        if (runlistExecutionResponse != null) {
            runlistExecutionResponse.setResponse(node);
        }
        return runlistExecutionResponse;
    }

    /**
     * Serialises a role map to JSON in one of two shapes. With recipes, it builds a full Chef role
     * with json_class "Chef::Role", chef_type "role", the recipes as run_list and any override
     * keys merged in at the top level. With null recipes, the run_list is just ["role[X]"] for
     * executableRole X. In both shapes, name is added only when roleName is non-blank. Key order
     * follows HashMap.
     */
    private String getRole(String roleName, List<String> executableRecipes, String executableRole, Map<String, Map<String, Map<String, Object>>> configOverrides)
        throws JsonProcessingException {
        List<String> roles = new ArrayList<>();
        Map<String, Object> runList = new HashMap<>();
        if (executableRecipes != null) {
            roles.addAll(executableRecipes);
            runList.put("json_class", "Chef::Role");
            runList.put("chef_type", "role");
        } else {
            String roleRunlist = "role[" + executableRole + "]";
            roles.add(roleRunlist);
        }
        if (StringUtils.isNotBlank(roleName)) {
            runList.put(NAME, roleName);
        }
        runList.put(RUN_LIST, roles);
        if (configOverrides != null) {
            // getConfigOverrides contributes a single default_attributes key; the empty map that
            // executeConfigPackages passes when there are no overrides adds nothing.
            runList.putAll(configOverrides);
        }
        return new ObjectMapper().writeValueAsString(runList);
    }

    /**
     * Turns rows of name/value items into a nested attribute map keyed by the first path segment.
     * Example: the rows (attribute "nginx::port", value "80") and (attribute
     * "nginx::worker::count", value "4") give
     * {"default_attributes":{"nginx":{"port":"80","worker":{"count":"4"}}}}. Values that are not
     * bracketed are kept as given.
     */
    private Map<String, Map<String, Map<String, Object>>> getConfigOverrides(List<List<Map<String, Object>>> configScriptParameters) {
        Map<String, Map<String, Map<String, Object>>> overrideAttributes = new HashMap<>();
        Map<String, Map<String, Object>> simplifiedAttributeMap = new HashMap<>();
        for (List<Map<String, Object>> configScriptParameterRow : configScriptParameters) {
            Map<String, Object> simplifiedKeyValue = new HashMap<>();
            Object key = null;
            Object value = null;
            Object cookbook = null;
            String[] attribute = null;

            // Item order within a row does not matter, because both kinds are collected before
            // use; a later item of the same kind replaces an earlier one.
            for (Map<String, Object> mgmtAttrItem : configScriptParameterRow) {
                Object mgmtAttrKey = mgmtAttrItem.get(NAME);
                if (StringUtils.equalsIgnoreCase(mgmtAttrKey.toString(), ATTRIBUTE)) {
                    key = mgmtAttrItem.get(VALUE);
                    // StringUtils.split treats each ':' as a separator and drops empty tokens, so
                    // "nginx::port" gives ["nginx","port"] and "a::b::c" gives nested levels a, b, c. A
                    // value without ':' yields one token and names a top-level attribute.
                    String[] cookbookAndKey = StringUtils.split(key.toString(), SEPARATOR_CHARS);
                    if (cookbookAndKey != null && cookbookAndKey.length > 0) {
                        cookbook = cookbookAndKey[0];
                        attribute = cookbookAndKey;
                    }
                }
                if (StringUtils.equalsIgnoreCase(mgmtAttrKey.toString(), VALUE)) {
                    value = mgmtAttrItem.get(VALUE);
                    // A bracketed value becomes an array only if every element parses as an int.
                    // The elements become ints: "[1,2]" gives {1,2}. "[1, 2]" fails on " 2",
                    // and "[]" fails on "", so both keep the original string.
                    if (value != null && StringUtils.isNotBlank(value.toString()) && StringUtils.startsWith(value.toString(), "[")) {
                        String remove = StringUtils.remove(value.toString(), "[");
                        String s = StringUtils.removeEnd(remove, "]");
                        String[] split = s.split(",");
                        boolean isIntegerArray=true;
                        for(String s1:split){
                            try {
                                Integer.parseInt(s1);
                            } catch (Exception e) {
                                fLogger.debug("Exception occurred while checking for an integer value"+ e);
                                isIntegerArray=false;
                            }
                        }
                        if(isIntegerArray){
                           value = Arrays.stream(split).mapToInt(Integer::parseInt).toArray();
                        }
                    }
                }
            }
            if (attribute != null) {
                // A one-token attribute is stored directly as name to value, replacing anything
                // nested under that name; the raw cast lets a non-map value sit in this map of
                // maps.
                if (attribute.length == 1) {
                    ((Map<String, Object>) (Map) simplifiedAttributeMap).put(cookbook.toString(), value);
                    continue;
                }
                // Starts at index 1 because segment 0 is the cookbook, which becomes the outer key
                // below.
                putAttribute(simplifiedKeyValue, attribute, 1, value);
            }
            // Rows that share a cookbook are deep-merged, so "nginx::port" and
            // "nginx::worker::count" end up under one "nginx" map.
            Map<String, Object> existingAttributes = simplifiedAttributeMap.get(cookbook);
            if (existingAttributes == null) {
                simplifiedAttributeMap.put(cookbook.toString(), simplifiedKeyValue);
            } else {
                mergeAttributes(existingAttributes, simplifiedKeyValue);
                simplifiedAttributeMap.put(cookbook.toString(), existingAttributes);
            }
        }
        overrideAttributes.put(DEFAULT_ATTRIBUTES, simplifiedAttributeMap);
        return overrideAttributes;
    }

    /**
     * Walks path from index to the last segment, reusing or creating a map at each step, and puts
     * value at the last segment; index must not exceed path.length - 1. Example: path [nginx,
     * worker, count] at index 1 reuses or creates target["worker"] and puts count into it.
     */
    @SuppressWarnings("unchecked")
    private static void putAttribute(Map<String, Object> target, String[] path, int index, Object value) {
        if (index == path.length - 1) {
            target.put(path[index], value);
            return;
        }
        Object child = target.get(path[index]);
        // A non-map value at an intermediate step is discarded and replaced by a new map.
        if (!(child instanceof Map)) {
            child = new HashMap<String, Object>();
            target.put(path[index], child);
        }
        putAttribute((Map<String, Object>) child, path, index + 1, value);
    }

    /**
     * Deep-merges source into target in place: when both sides hold maps under a key it recurses,
     * otherwise source's value replaces target's. Example: target {port:80, worker:{count:2}} with
     * source {worker:{count:4}} gives {port:80, worker:{count:4}}.
     */
    @SuppressWarnings("unchecked")
    private static void mergeAttributes(Map<String, Object> target, Map<String, Object> source) {
        for (Map.Entry<String, Object> entry : source.entrySet()) {
            Object existing = target.get(entry.getKey());
            if (existing instanceof Map && entry.getValue() instanceof Map) {
                mergeAttributes((Map<String, Object>) existing, (Map<String, Object>) entry.getValue());
            } else {
                target.put(entry.getKey(), entry.getValue());
            }
        }
    }


    /**
     * Parses the NodeAddress text and returns public_ip if it is non-blank, otherwise private_ip
     * if it is non-blank, otherwise null; null, empty and whitespace-only values all count as
     * blank.
     */
    private String fetchIPAddress(String nodeAddress) throws Exception {
        Map<String, String> nodeAddressMapMap = ProfileUtil.parseMap(nodeAddress);
        String public_ip = nodeAddressMapMap.get(PUBLIC_IP);
        String private_ip = nodeAddressMapMap.get(PRIVATE_IP);
        if (StringUtils.isNotBlank(public_ip)) {
            return public_ip;
        } else if (StringUtils.isNotBlank(private_ip)) {
            return private_ip;
        } else {
            return null;
        }
    }

    /**
     * Returns a DTO with the endpoint, plus the organization and ObjectId from
     * ConfigMgmtProviderInfo. Cookbooks, nodes and roles are fetched from the server only when
     * AdditionalParameters is blank, so any non-blank value yields a DTO without those lists.
     */
    @Override
    public ChefServerDTO discoverChefServer(Map<String, Object> metadata) throws Exception {
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("Discovering chef server with the metadata %s", metadata.keySet());
        }
        //Prepare chef server url
        String serverURL = (String) metadata.get("Endpoint");

        // Prepare chef server credentials and discovery parameters
        String configScriptProviderInfo = String.valueOf(metadata.get("ConfigMgmtProviderInfo"));
        String discoveryParameters = (String) metadata.get("AdditionalParameters");
        Map<String, String> chefServerCredentials = ProfileUtil.parseMap(configScriptProviderInfo);
        ProfileUtil.parseMap(configScriptProviderInfo);

        String organization = chefServerCredentials.get("Organization");
        String objectId = chefServerCredentials.get("ObjectId");

        ChefApiClient cac = getChefApiClient(configScriptProviderInfo, serverURL);
        ChefApiUtil chefApiUtil = new ChefApiUtil(cac);

        ChefServerDTO chefServerDTO = new ChefServerDTO();
        // The DTO keeps the raw endpoint, not the organization-scoped URL that the API client
        // uses.
        chefServerDTO.setChefUrl(serverURL);
        chefServerDTO.setOrganization(organization);
        chefServerDTO.setObjectId(objectId);

        if (StringUtils.isBlank(discoveryParameters)) {
            List<CookbookDTO> cookbookDTOs = chefApiUtil.listCookbooks();
            List<NodeDTO> nodeDTOs = chefApiUtil.listNodes();
            List<RoleDTO> rolesDTOs = chefApiUtil.listRoles();
            chefServerDTO.setCookbookDTOs(cookbookDTOs);
            chefServerDTO.setRoleDTOs(rolesDTOs);
            chefServerDTO.setNodeDTOs(nodeDTOs);
        }

        if (fLogger.isDebugEnabled()) {
            fLogger.debug("Output of the discovery %s", chefServerDTO);
        }
        return chefServerDTO;
    }

    /**
     * Builds the API client from AdminName and AdminKey and scopes the URL to an organization when
     * one is set: organization "acme" gives the endpoint followed by "/organizations/acme". A
     * blank organization uses the endpoint as it is.
     */
    private ChefApiClient getChefApiClient(String configScriptProviderInfo, String serverURL) throws Exception {
        Map<String, String> chefServerCredentials = ProfileUtil.parseMap(configScriptProviderInfo);
        ProfileUtil.parseMap(configScriptProviderInfo);

        String adminName = chefServerCredentials.get("AdminName");
        String adminKey = chefServerCredentials.get("AdminKey");
        String organization = chefServerCredentials.get("Organization");
        String chefUrl;
        if (StringUtils.isBlank(organization)) {
            chefUrl = serverURL;
        } else {
            chefUrl = serverURL + ORGANIZATIONS + organization;
        }
        return new ChefApiClient(adminName, adminKey, chefUrl);
    }

    /**
     * Treats the whole AdditionalParameters value as the node name, unlike executeConfigPackages,
     * which parses node_name out of it; an absent value becomes the text "null". The server's
     * deregistration output is returned wrapped in a DTO.
     */
    @Override public CfgMgmtDTO deregisterNode(Map<String, Object> metadata) throws Exception {
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("DeRegister node from chef server with the metadata %s", metadata.keySet());
        }
        // Prepare chef server client
        String serverURL = (String) metadata.get("Endpoint");
        String nodeName = String.valueOf(metadata.get("AdditionalParameters"));
        String configScriptProviderInfo = String.valueOf(metadata.get("ConfigMgmtProviderInfo"));
        ChefApiClient cac = getChefApiClient(configScriptProviderInfo, serverURL);
        ChefApiUtil chefApiUtil = new ChefApiUtil(cac);
        String deregisterOutput = chefApiUtil.deregisterNode(nodeName);
        CfgMgmtDTO cfgMgmtDTO = new CfgMgmtDTO();
        cfgMgmtDTO.setOutput(deregisterOutput);
        if (fLogger.isDebugEnabled()) {
            fLogger.debug("Deregister node from chef server output %s", cfgMgmtDTO);
        }
        return cfgMgmtDTO;
    }

    /**
     * Not supported in Chef server mode; every call throws CfgMgmtException.
     */
    @Override public void deprovisionConfigPackages(Map<String, Object> metadata) throws Exception {
        throw new CfgMgmtException("Method Not Implemented for Chef Server Mode");
    }

    /**
     * Every call throws CfgMgmtException, so pushing packages is not available through this
     * provider.
     */
    @Override public List<CookbookDTO> pushConfigPackages(Map<String, Object> metadata) throws Exception {
        throw new CfgMgmtException("Method Not Implemented for Chef Server Mode");
    }

    /**
     * Renders data/client.rb by substituting the organization and the raw endpoint separately;
     * StringUtils.replace leaves #ORGANIZATION# untouched when the organization is null.
     */
    private String getClientRB(String chefUrl, String organization) throws IOException {
        String clientRbTemplate = IOUtils.resourceToString("data/client.rb", StandardCharsets.UTF_8, ChefServerProvider.class.getClassLoader());
        return StringUtils.replace(clientRbTemplate, ORGANIZATION, organization).replace(CHEF_URL, chefUrl);
    }
}
