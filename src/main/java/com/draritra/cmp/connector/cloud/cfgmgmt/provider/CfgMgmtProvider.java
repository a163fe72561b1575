/*
 * Declares the node and package lifecycle operations that a configuration-management backend
 * implements, along with Chef server discovery. Every method takes all of its inputs from one
 * string-keyed metadata map and declares a plain Exception, so callers must handle failures
 * without a narrower type.
 */
package com.draritra.cmp.connector.cloud.cfgmgmt.provider;

import com.draritra.cmp.connector.cloud.cfgmgmt.dto.CfgMgmtDTO;
import com.draritra.cmp.connector.cloud.cfgmgmt.dto.ChefServerDTO;
import com.draritra.cmp.connector.cloud.cfgmgmt.dto.CookbookDTO;
import com.draritra.cmp.connector.util.model.ExecutionResponse;

import java.util.List;
import java.util.Map;

public interface CfgMgmtProvider {

    ExecutionResponse bootstrapNode(Map<String, Object> metadata) throws Exception;

    List<CookbookDTO> pushConfigPackages(Map<String, Object> metadata) throws Exception;

    ExecutionResponse executeConfigPackages(Map<String, Object> metadata) throws Exception;

    ExecutionResponse registerNode(Map<String, Object> metadata) throws Exception;

    CfgMgmtDTO deregisterNode(Map<String, Object> metadata) throws Exception;

    void deprovisionConfigPackages(Map<String, Object> metadata) throws Exception;

    ChefServerDTO discoverChefServer(Map<String, Object> metadata) throws Exception;

}
