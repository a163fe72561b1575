/*
 * Supplies the configuration-management provider operations for standalone Chef nodes that are
 * reached over SSH. bootstrapNode runs a caller-supplied script on the node. pushConfigPackages
 * uploads zipped cookbooks by SFTP and has pushCookbooks unzip each one on the node. Both read the
 * node address, a JSON credentials string and proxy settings from the metadata map, and each call
 * builds its own SecureShellHelper, so no state is kept between calls. The remaining operations
 * either return null or do nothing.
 */
package com.draritra.cmp.connector.cloud.cfgmgmt.provider.impl;

import com.draritra.cmp.connector.cloud.cfgmgmt.CfgMgmtConstants;
import com.draritra.cmp.connector.cloud.cfgmgmt.dto.CfgMgmtDTO;
import com.draritra.cmp.connector.cloud.cfgmgmt.dto.ChefServerDTO;
import com.draritra.cmp.connector.cloud.cfgmgmt.dto.CookbookDTO;
import com.draritra.cmp.connector.cloud.cfgmgmt.provider.CfgMgmtProvider;
import com.draritra.cmp.connector.cloud.ssh.provider.SecureShellHelper;
import com.draritra.cmp.connector.util.model.ExecutionResponse;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.type.TypeReference;

public class ChefSoloProvider implements CfgMgmtProvider {

    private static final Logger fLogger = LoggerFactory.getLogger(ChefSoloProvider.class);

    @Override
    public ExecutionResponse bootstrapNode(Map<String, Object> metadata) throws Exception {

        if (fLogger.isDebugEnabled()) fLogger.debug("Starting bootstrap for the node with data {}", new Object[] {metadata.get("NodeAddress")});

        // String.valueOf turns a missing metadata entry into the text "null" rather than throwing
        // here, so an absent key only shows up later, when that text is used.
        String nodeAddress = String.valueOf(metadata.get("NodeAddress"));
        String nodeCredentials = String.valueOf(metadata.get("NodeCredentials"));
        String configScript = String.valueOf(metadata.get("ConfigScript"));

        ObjectMapper mapper = new ObjectMapper().configure(
                SerializationConfig.Feature.WRITE_NULL_MAP_VALUES, false);
        // NodeCredentials must be JSON object text with UserName, Password and PrivateKey entries;
        // a missing entry becomes the text "null" through String.valueOf.
        Map<String, Object> nodeCredentialsMap =
                (Map<String, Object>)mapper.readValue(nodeCredentials, new TypeReference<Map<String,Object>>() {});

        String userName = String.valueOf(nodeCredentialsMap.get("UserName"));
        String password = String.valueOf(nodeCredentialsMap.get("Password"));
        String privateKey = String.valueOf(nodeCredentialsMap.get("PrivateKey"));

        // The cast is raw and unchecked, so whether the entries really are strings is not checked
        // at this point.
        Map<String,String> proxyInfo = (Map)metadata.get("mid.capi.proxyInfo");

        SecureShellHelper secureShellHelper = new SecureShellHelper();
        // The helper's response is returned unchanged as the bootstrap result; the three boolean
        // flags here are false, true, true, while the unzip command in pushCookbooks passes
        // triggerReaper, false, false.
        return secureShellHelper.executeCommand(nodeAddress, CfgMgmtConstants.SSH_PORT, userName, password, privateKey, configScript, null, false, true,true, proxyInfo);
    }

    @Override
    public ExecutionResponse executeConfigPackages(Map<String, Object> metadata) throws Exception {
        // Returns null for every input.
        return null;
    }

    /*
     * Gets the cookbooks/recipes for processing
     * NodeCredentials = UserName, Password, PrivateKey in json format
     * ConfigScript = cookbooks in json format
     * NodeAddress = NodeAddress
     * AdditionalParameters = DestCookBookPath = remote path for copying the cookbooks
     */
    @Override
    public List<CookbookDTO> pushConfigPackages(Map<String, Object> metadata) throws Exception {

        String nodeAddress = String.valueOf(metadata.get("NodeAddress"));
        String nodeCredentials =  String.valueOf(metadata.get("NodeCredentials"));
        String configScripts =  String.valueOf(metadata.get("ConfigScript"));
        String additionalInfo = String.valueOf(metadata.get("AdditionalParameters"));

        ObjectMapper mapper = new ObjectMapper().configure(SerializationConfig.Feature.WRITE_NULL_MAP_VALUES, false);
        Map<String, Object> nodeCredentialsMap = (Map<String, Object>) mapper.readValue(nodeCredentials, new TypeReference<Map<String, Object>>() { });

        // ConfigScript must be a JSON object from cookbook name to file bytes; Jackson reads each
        // byte[] from base64 text, and the cast depends on Jackson building a LinkedHashMap for a
        // Map target.
        LinkedHashMap<String, byte[]> requiredCookbooks = (LinkedHashMap<String, byte[]>) mapper.readValue(configScripts, new TypeReference<Map<String, byte[]>>() { });

        String userName = String.valueOf(nodeCredentialsMap.get("UserName"));
        String password = String.valueOf(nodeCredentialsMap.get("Password"));
        String privateKey = String.valueOf(nodeCredentialsMap.get("PrivateKey"));

        SecureShellHelper secureShellHelper = new SecureShellHelper();

        // AdditionalParameters must be JSON object text; a missing DestCookBookPath becomes the
        // text "null" and is then used as the remote directory.
        Map<String,Object> additionalInfoMap = (Map<String,Object>) mapper.readValue(additionalInfo, new TypeReference<Map<String,Object>>() {} );
        String destCookBookPath = String.valueOf(additionalInfoMap.get("DestCookBookPath"));
        Map<String,String> proxyInfo = (Map)metadata.get("mid.capi.proxyInfo");
        pushCookbooks(secureShellHelper, destCookBookPath, false, requiredCookbooks, nodeAddress, userName, password, privateKey, proxyInfo );

        // Returns an empty list whatever was pushed; a failure reaches the caller as the exception
        // rethrown by pushCookbooks.
        return new ArrayList<>();
    }

    /**
     * Uploads each cookbook as <name>.zip with mode 0644, then unzips it into destCookBookPath. An
     * exception stops the remaining cookbooks and is passed on to the caller.
     */
    private void pushCookbooks(SecureShellHelper shellHelper, String destCookBookPath, boolean triggerReaper, LinkedHashMap<String, byte[]> requiredCookbooks, String nodeAddress, String userName, String password, String managementKey, Map<String, String> proxyInfo) throws Exception {
        try {
            // The LinkedHashMap keeps the key order of the ConfigScript JSON, so cookbooks are
            // uploaded and unzipped in the order they were listed.
            for(String reqCookbookName : requiredCookbooks.keySet()) {

                String zipCookbookName = reqCookbookName+".zip";

                // Example: destination "/opt/cb" and cookbook "apache" give "/opt/cb/apache.zip";
                // the check below keeps "/opt/cb/" from producing a double slash.
                String filePath = destCookBookPath + "/" + zipCookbookName;

                if (StringUtils.endsWith(destCookBookPath, "/")) {
                    filePath = destCookBookPath+zipCookbookName;
                }

                boolean freshCopy = shellHelper.executeSftpOutbound(nodeAddress, CfgMgmtConstants.SSH_PORT, userName, password, managementKey, requiredCookbooks.get(reqCookbookName), destCookBookPath, filePath, "0644",proxyInfo);

                // A false result from the upload skips the unzip; the else branch treats that
                // result as the cookbook already being on the node.
                if (freshCopy) {
                    // Both paths go through shellQuote, so the remote shell receives each of them
                    // as a single word even when it contains spaces or quotes.
                    String unzipCommand = "unzip "+ shellQuote(filePath) +" -d "+ shellQuote(destCookBookPath);
                    shellHelper.executeCommand(nodeAddress, CfgMgmtConstants.SSH_PORT, userName, password, managementKey , unzipCommand, null, triggerReaper, false,false, proxyInfo);
                } else {
                    new ExecutionResponse(nodeAddress, "", "Cookbook already exists. Not pushing again", "0");
                }
            }

        } catch(Exception e) {
            new ExecutionResponse(nodeAddress, "", "Error pushing cookbooks - "+ e.getMessage(), "-1");
            throw e;
        }
    }

    /**
     * Wraps the value in single quotes and turns each embedded quote into '"'"', which closes the
     * quoting, adds a double-quoted quote and reopens; for example, it's becomes 'it'"'"'s'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\"'\"'") + "'";
    }

    @Override
    public ExecutionResponse registerNode(Map<String, Object> metadata) throws Exception {

        return null;
    }

    @Override
    public void deprovisionConfigPackages(Map<String, Object> metadata) throws Exception {
    }

    @Override
    public CfgMgmtDTO deregisterNode(Map<String, Object> metadata) throws Exception {
        return null;
    }

    @Override
    public ChefServerDTO discoverChefServer(Map<String, Object> systemParams) throws Exception {
        return null;
    }


}
