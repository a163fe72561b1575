/*
 * Reads and changes Chef server objects through a ChefApiClient and maps the JSON replies into
 * DTOs. The list methods fetch an index and then send one GET per entry, or one per version in the
 * case of cookbooks, so the number of requests grows with the server's contents. deregisterNode
 * deletes the node's own roles, then the node, then its client. All calls on an instance share one
 * Jackson ObjectMapper. The three list methods log any failure and rethrow it as a
 * RuntimeException; getNode, deregisterNode, createRole and deleteRole catch nothing.
 */
package com.draritra.cmp.connector.cloud.cfgmgmt.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.draritra.cmp.connector.cloud.cfgmgmt.dto.AttributeDTO;
import com.draritra.cmp.connector.cloud.cfgmgmt.dto.CookbookDTO;
import com.draritra.cmp.connector.cloud.cfgmgmt.dto.NodeDTO;
import com.draritra.cmp.connector.cloud.cfgmgmt.dto.RecipeDTO;
import com.draritra.cmp.connector.cloud.cfgmgmt.dto.RoleDTO;
import com.draritra.cmp.connector.cloud.cfgmgmt.provider.impl.ChefServerProvider;
import com.draritra.cmp.connector.cloud.cfgmgmt.util.method.ApiMethod;
import com.draritra.core_automation_common.logging.Logger;
import com.draritra.core_automation_common.logging.LoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.lang3.StringUtils;

public class ChefApiUtil {

    private ChefApiClient fChefApiClient;
    ObjectMapper objectMapper = new ObjectMapper();

    private static final Logger fLogger = LoggerFactory.getLogger(ChefServerProvider.class);

    public ChefApiUtil(ChefApiClient chefApiClient) {
        fChefApiClient = chefApiClient;
    }

    @SuppressWarnings("unchecked")
    public List<CookbookDTO> listCookbooks() throws Exception {

        List<CookbookDTO> cookbookList = new ArrayList<CookbookDTO>();

        try {
            ApiMethod am2 = fChefApiClient.get("/cookbooks").execute();

            String cookbooksResponseFromServer = am2.getResponseBodyAsString();

            // A blank index body gives an empty list instead of a parse error.
            if(!StringUtils.isNotBlank(cookbooksResponseFromServer)) return cookbookList;

            Object cookbooksResponse = objectMapper.readValue(cookbooksResponseFromServer, Object.class);

            Map<String,Map> cookbooksResponseMap = null;

            // The expected index shape is {"apache":{"versions":[{"version":"1.0.0"}]}}; a body
            // that is not an object yields an empty list, and a cookbook with no "versions" entry
            // is skipped.
            if(cookbooksResponse instanceof Map) {
                cookbooksResponseMap = (Map<String,Map>) cookbooksResponse;

                for(String cookbookName: cookbooksResponseMap.keySet()) {

                    Map cookbookVersionMap = cookbooksResponseMap.get(cookbookName);
                    List<Map<String,String>> cookbookVersions = (List<Map<String,String>>)cookbookVersionMap.get("versions");

                    if (cookbookVersions != null) {

                        for (Map<String,String> cookbookVersion : cookbookVersions) {

                            String version = cookbookVersion.get("version");

                            // One DTO is made per version, so a cookbook with two versions gives
                            // two CookbookDTOs with the same name and different versions.
                            ApiMethod cookbookDetailResponse = fChefApiClient.get("/cookbooks/" + cookbookName + "/" + version).execute();
                            Map map = objectMapper.readValue(cookbookDetailResponse.getResponseBodyAsString(), Map.class);


                            CookbookDTO cookbookDTO = new CookbookDTO();
                            cookbookDTO.setName(cookbookName);
                            cookbookDTO.setVersion(version);

                            // If the version detail has no "metadata" object, the next line
                            // throws, and the catch below turns that into a RuntimeException.
                            Map<String, Object> metadata = (Map<String, Object>) map.get("metadata");

                            Map<String, Object> attributes = (Map<String, Object>) metadata.get("attributes");

                            if (attributes != null) {

                                List<AttributeDTO> attributeDTOs = new ArrayList<AttributeDTO>();

                                for (String attributeName : attributes.keySet()) {

                                    AttributeDTO attributeDTO = new AttributeDTO();
                                    attributeDTO.setName(attributeName);

                                    Object value = attributes.get(attributeName);

                                    // Map values are stored as JSON text, so {"port":80} becomes
                                    // {"port":80}; any other value is stored as its toString text.
                                    if (value instanceof Map) {
                                        String ede = objectMapper.writeValueAsString(value);
                                        attributeDTO.setValue(ede);
                                    } else {
                                        attributeDTO.setValue(value.toString());
                                    }
                                    attributeDTOs.add(attributeDTO);
                                }
                                cookbookDTO.setAttributes(attributeDTOs);
                            }

                            // The recipes map goes from recipe name to its description text, and
                            // each pair becomes one RecipeDTO.
                            Map<String, String> recipes = (Map<String, String>) metadata.get("recipes");
                            if (recipes != null) {
                                List<RecipeDTO> recipeDTOs = new ArrayList<RecipeDTO>();
                                for (String recipeName : recipes.keySet()) {

                                    RecipeDTO recipeDTO = new RecipeDTO();
                                    recipeDTO.setName(recipeName);
                                    recipeDTO.setValue(recipes.get(recipeName));
                                    recipeDTOs.add(recipeDTO);
                                }
                                cookbookDTO.setRecipes(recipeDTOs);
                            }
                            cookbookList.add(cookbookDTO);

                        }

                    }
                }
            }

        } catch (Exception e) {
            // The new exception carries the original only as text in its message; the full stack
            // trace is available only in this log entry.
            fLogger.error("Error details : " + ExceptionUtils.getStackTrace(e));
            throw new RuntimeException("Error discovering the cookbooks. Error Details - '"+ e +"'");

        }

        return cookbookList;
    }

    @SuppressWarnings("unchecked")
    public List<NodeDTO> listNodes() throws Exception {

        List<NodeDTO> nodes = new ArrayList<>();

        try {

            ApiMethod am2 = fChefApiClient.get("/nodes").execute();

            // The index maps each node name to its URL, and both are copied into the DTO before
            // the node's own details are fetched.
            Map map = objectMapper.readValue(am2.getResponseBodyAsString(), Map.class);

            for (Object o : map.keySet()) {
                NodeDTO nodeDTO = new NodeDTO();
                nodeDTO.setName(o.toString());
                nodeDTO.setUrl(map.get(o).toString());

                am2 = fChefApiClient.get("/nodes/" + o.toString()).execute();

                String nodeDetailsResponse = am2.getResponseBodyAsString();
                Map nodeDetailsMap = objectMapper.readValue(nodeDetailsResponse, Map.class);

                Object runlist = nodeDetailsMap.get("run_list");
                Object chef_environment = nodeDetailsMap.get("chef_environment");

                // The run list is normally a JSON array, which Jackson reads as a list, so
                // ["recipe[a]"] is stored as the Java list text [recipe[a]]; only a map value is
                // written back out as JSON.
                nodeDTO.setEnvironment(chef_environment.toString());

                if (runlist instanceof Map) {
                    String runlistData = objectMapper.writeValueAsString(runlist);
                    nodeDTO.setRunlist(runlistData);
                } else {
                    nodeDTO.setRunlist(runlist.toString());
                }

                nodes.add(nodeDTO);
            }

        } catch (Exception e) {
            fLogger.error("Error details : " + ExceptionUtils.getStackTrace(e));
            throw new RuntimeException("Error discovering the nodes. Error Details - '"+ e +"'");

        }
        return nodes;
    }

    public NodeDTO getNode(String nodeName) throws IOException {

        // The node JSON is parsed and written out again, so the content field holds the whole node
        // object as compact JSON text.
        NodeDTO nodeDTO = new NodeDTO();
        ApiMethod am2 = fChefApiClient.get("/nodes/" + nodeName).execute();
        String nodeDetailsResponse = am2.getResponseBodyAsString();
        Map nodeDetailsMap = objectMapper.readValue(nodeDetailsResponse, Map.class);

        nodeDTO.setName(nodeName);
        nodeDTO.setContent(objectMapper.writeValueAsString(nodeDetailsMap));

        return nodeDTO;
    }

    /**
     * Order is roles, then node, then client. The node's own roles are read from it before the
     * node is deleted.
     */
    public String deregisterNode(String nodeName) throws IOException {

        if(fLogger.isDebugEnabled()) fLogger.debug("DeRegistering.." + nodeName);

        // fetch the node details
        String responseBodyAsString = fChefApiClient.get("/nodes/" + nodeName).execute().getResponseBodyAsString();

        // check if we have roles for this node and remove them
        Map map = objectMapper.readValue(responseBodyAsString, Map.class);

        // remove the roles associated with this node
        Object run_list =  map.get("run_list");
        // A run_list that is missing or not a list skips role removal, but the node and its client
        // are still deleted.
        if(run_list != null && run_list instanceof List) {

            List runlists = (List)run_list;

            for(Object runlist: runlists) {
                // Only the roles made for this node, "role[runlist_<node>_<suffix>]", are deleted:
                // other roles may be shared, and a recipe entry names no role.
                if (!runlist.toString().startsWith("role[runlist_" + nodeName.toLowerCase() + "_")) {
                    continue;
                }
                // Example: for node "Web01", the entry "role[runlist_web01_2]" matches the
                // lowercased prefix, yielding "runlist_web01_2" and a DELETE on
                // /roles/runlist_web01_2.
                String roles = StringUtils.substringBetween(runlist.toString(), "[", "]");
                // A bracket value holding commas, such as "runlist_web01_a,runlist_web01_b",
                // deletes each named role in turn.
                String[] rolesAssociatedWithNode = roles.split(",");
                if(rolesAssociatedWithNode != null) {
                    for (String roleAssociated : rolesAssociatedWithNode) {
                        String[] runlistNames = StringUtils.split(roleAssociated.toString(), ",");
                        for (String runListName : runlistNames) {
                            ApiMethod execute = fChefApiClient.delete("/roles/" + runListName).execute();
                            // The delete response is only logged and never checked, so the steps
                            // below run whatever it contains.
                            if (fLogger.isDebugEnabled())
                                fLogger.debug("Removed role .." + runListName + "with response " + execute.getResponseBodyAsString());
                        }
                    }
                }
            }
        }

        // delete the node
        ApiMethod am2 = fChefApiClient.delete("/nodes/" + nodeName).execute();
        String nodeDeregisterResponse = am2.getResponseBodyAsString();

        if(fLogger.isDebugEnabled()) fLogger.debug("Removed node "+ nodeName +": " + nodeDeregisterResponse);

        //delete the client
        ApiMethod execute = fChefApiClient.delete("/clients/" + nodeName).execute();
        String clientDeregisterResponse = execute.getResponseBodyAsString();
        if(fLogger.isDebugEnabled()) fLogger.debug("Removed client "+ nodeName +": " + clientDeregisterResponse);

        // For node "web01" the result is JSON text with "NodeDeregisterResponse_web01" and
        // "ClientDeregisterResponse_web01" entries; role-deletion responses are not included.
        Map<String, String> output = new HashMap<>();
        output.put("NodeDeregisterResponse_"+nodeName, nodeDeregisterResponse);
        output.put("ClientDeregisterResponse_"+nodeName, clientDeregisterResponse);

        return objectMapper.writeValueAsString(output);
    }

    public String createRole(String roleName, String roleJson) throws IOException {


        if(fLogger.isDebugEnabled()) fLogger.debug("Creating new Role"+roleName +" with " + roleJson);

        // roleJson is posted as given; roleName only appears in the log, so the created role takes
        // its name from the JSON body.
        ApiMethod am2 = fChefApiClient.post("/roles").body(roleJson).execute();
        String responseBodyAsString = am2.getResponseBodyAsString();

        if(fLogger.isDebugEnabled()) fLogger.debug("Output.. Created Role "+ responseBodyAsString);

        return responseBodyAsString;
    }

    public String deleteRole(String roleName) throws IOException {

        // The response body is returned unchanged, whatever it says.
        ApiMethod am2 = fChefApiClient.delete("/roles/" + roleName).execute();
        String responseBodyAsString = am2.getResponseBodyAsString();

        if(fLogger.isDebugEnabled()) fLogger.debug("Output.. Deleted Role"+roleName +" with " + responseBodyAsString);

        return responseBodyAsString;
    }

    @SuppressWarnings("unchecked")
    public List<RoleDTO> listRoles() throws Exception {

        List<RoleDTO> roles = new ArrayList<>();

        try {

            ApiMethod am2 = fChefApiClient.get("/roles").execute();

            String roleResponse = am2.getResponseBodyAsString();

            // Only the keys of the index are used, and each role name drives one detail GET; the
            // index values are ignored.
            Map<String, String> roleList = objectMapper.readValue(roleResponse, Map.class);

            Set<String> rolesName = roleList.keySet() ;

            for(String roleName: rolesName) {
                ApiMethod roleDetailResponse = fChefApiClient.get("/roles/" + roleName).execute();
                Map<String,Object> roleResponseMap = objectMapper.readValue(roleDetailResponse.getResponseBodyAsString(), Map.class);
                RoleDTO roleDTO = new RoleDTO();
                roleDTO.setName((String)roleResponseMap.get("name"));

                Map<String, Object> default_attributes = (Map<String, Object>) roleResponseMap.get("default_attributes");
                Map<String, Object> override_attributes = (Map<String, Object>) roleResponseMap.get("override_attributes");
                List<String> run_lists = (List<String>)roleResponseMap.get("run_list");

                // The run list becomes comma-joined text with a trailing comma, so
                // ["recipe[a]","role[b]"] gives "recipe[a],role[b],", and a missing run_list gives
                // "".
                StringBuilder runlistContent = new StringBuilder();
                if(run_lists != null) {
                    for(String run_list: run_lists) {
                        runlistContent.append(run_list);
                        runlistContent.append(",");
                    }
                }
                roleDTO.setRunList(runlistContent.toString());

                // Override attributes are set only when non-empty, but default attributes are set
                // whenever present, so an empty default map gives an empty list rather than none.
                if(override_attributes != null && override_attributes.size() !=0 ) {

                    List<AttributeDTO> overrideAttributeList = getAttributes(override_attributes);
                    roleDTO.setOverridetAttributes(overrideAttributeList);
                }

                if(default_attributes != null) {
                    List<AttributeDTO> default_attributesList = getAttributes(default_attributes);
                    roleDTO.setDefaultAttributes(default_attributesList);
                }

                roles.add(roleDTO);

            }

        } catch (Exception e) {
            fLogger.error("Error details : " + ExceptionUtils.getStackTrace(e));
            throw new RuntimeException("Error discovering the roles. Error Details - '"+e+"'");
        }
        return roles;
    }

    /**
     * Flattens one level: {"os":{"attr1":"x"}} gives name "os::attr1" and value "x". A non-map
     * top-level value keeps its key as name and its text as value; a null value is skipped. Deeper maps become Java
     * map text.
     */
    private List<AttributeDTO> getAttributes(Map<String, Object> attributeMap) {

        List<AttributeDTO> attributes = new ArrayList<AttributeDTO>();
        // Output follows the map's key order, which for maps parsed by Jackson is the order of the
        // JSON.
        for(String overrideKey: attributeMap.keySet()) {
            //{"os":{"attr1":"attr1","attr2":"attr2"}}
            Object attributeValue = attributeMap.get(overrideKey);
            if(attributeValue != null && !(attributeValue instanceof Map)) {
                AttributeDTO scalarAttributeDTO = new AttributeDTO();
                scalarAttributeDTO.setName(overrideKey);
                scalarAttributeDTO.setValue(String.valueOf(attributeValue));
                attributes.add(scalarAttributeDTO);
                continue;
            }
            Map<String,Object> attributeKeyValue = (Map<String,Object>)attributeValue;

            if(attributeKeyValue != null) {
                for (String attributeKey: attributeKeyValue.keySet()) {
                    Object value = attributeKeyValue.get(attributeKey);
                    AttributeDTO defaultAttributeDTO = new AttributeDTO();
                    defaultAttributeDTO.setName(overrideKey + "::" + attributeKey);
                    defaultAttributeDTO.setValue(String.valueOf(value));
                    attributes.add(defaultAttributeDTO);
                }
            }
        }
        return attributes;
    }
}
