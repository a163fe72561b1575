/*
 * Mutable bean that holds one snapshot policy as plain text: its id and name, the vServer and
 * location it belongs to, and the names of the protection template and schedule policy it uses.
 * Each field has a bare getter and setter with no checks, so every field stays null until set and
 * a reader gets exactly what was last stored.
 */
package com.draritra.cmp.connector.dto;

public class SnapshotPolicy {

    private String policyId;
    private String policyName;
    private String vServerName;
    private String location;
    private String protectionTemplate;
    private String schedulePolicy;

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

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getProtectionTemplate() {
        return protectionTemplate;
    }

    public void setProtectionTemplate(String protectionTemplate) {
        this.protectionTemplate = protectionTemplate;
    }

    public String getSchedulePolicy() {
        return schedulePolicy;
    }

    public void setSchedulePolicy(String schedulePolicy) {
        this.schedulePolicy = schedulePolicy;
    }
}
