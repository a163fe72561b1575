/*
 * Mutable bean for one storage access policy: its id, name and owning vServer, plus the list of
 * ExportRule entries it holds. The list setter keeps the reference it is given rather than a copy,
 * so later changes made through that list show up in this object too.
 */
package com.draritra.cmp.connector.dto;

import java.util.List;

public class StorageAccessPolicy {

    private String policyId;
    private String policyName;
    private String vServerName;
    private List<ExportRule> exportRuleList;

    public String getPolicyId() {
        return policyId;
    }

    public void setPolicyId(String policyId) {
        this.policyId = policyId;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getvServerName() {
        return vServerName;
    }

    public void setvServerName(String vServerName) {
        this.vServerName = vServerName;
    }

    public List<ExportRule> getExportRuleList() {
        return exportRuleList;
    }

    public void setExportRuleList(List<ExportRule> exportRuleList) {
        this.exportRuleList = exportRuleList;
    }
}
