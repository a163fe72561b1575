/*
 * Plain holder for the result of Chef server discovery: lists of cookbooks, roles and nodes, plus
 * the server URL, organization and object id. ChefServerCustomizer puts one in the out body for
 * the Discover operation. All fields start null, and the setters store the references they are
 * given.
 */
package com.draritra.cmp.connector.cloud.cfgmgmt.dto;

import java.util.List;

public class ChefServerDTO {
    
    /**
     * Unlike RoleDTO's lists, these have no initializer, so they stay null until set and callers
     * must check before iterating.
     */
    private List<CookbookDTO> fCookbookDTOs;
    private List<RoleDTO> fRoleDTOs;
    private List<NodeDTO> fNodeDTOs;

    public List<CookbookDTO> getCookbookDTOs() {
        return fCookbookDTOs;
    }

    public void setCookbookDTOs(List<CookbookDTO> pCookbookDTOs) {
        this.fCookbookDTOs = pCookbookDTOs;
    }

    public List<RoleDTO> getRoleDTOs() {
        return fRoleDTOs;
    }

    public void setRoleDTOs(List<RoleDTO> pRoleDTOs) {
        this.fRoleDTOs = pRoleDTOs;
    }

    public List<NodeDTO> getNodeDTOs() {
        return fNodeDTOs;
    }

    public void setNodeDTOs(List<NodeDTO> pNodeDTOs) {
        this.fNodeDTOs = pNodeDTOs;
    }
    
    private String chefUrl;
    public String getChefUrl() {
        return chefUrl;
    }
    public void setChefUrl(String chefUrl) {
        this.chefUrl = chefUrl;
    }
    
    private String organization;
    
	public String getOrganization() {
		return organization;
	}
	
	private String objectId;
	public String getObjectId() {
		return objectId;
	}
	public void setObjectId(String pObjectId) {
		objectId = pObjectId;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}
}
