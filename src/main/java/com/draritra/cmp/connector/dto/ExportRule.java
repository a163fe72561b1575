/*
 * Holds one export rule: the vServerName and policy it belongs to, its ruleIndex and its
 * clientMatch, all as strings.
 */
package com.draritra.cmp.connector.dto;

public class ExportRule {

    private String vServerName;
    private String policyName;
    /**
     * ruleIndex is text, so sorting rules by it as strings puts "10" before "2"; parse it to an
     * int for ordering.
     */
    private String ruleIndex;
    private String clientMatch;

    public String getvServerName() {
        return vServerName;
    }

    public void setvServerName(String vServerName) {
        this.vServerName = vServerName;
    }

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getRuleIndex() {
        return ruleIndex;
    }

    public void setRuleIndex(String ruleIndex) {
        this.ruleIndex = ruleIndex;
    }

    public String getClientMatch() {
        return clientMatch;
    }

    public void setClientMatch(String clientMatch) {
        this.clientMatch = clientMatch;
    }
}
