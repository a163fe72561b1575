/*
 * Describes a mirror policy by name, vserver, owner, transfer priority, location, protection
 * template and schedule, with rpo and rto as boxed Integers and a rule count as a primitive int.
 */
package com.draritra.cmp.connector.dto;

public class SnapMirrorPolicy {

    private String policyName;
    private String vServerName;
    private String owner;
    /**
     * Transfer priority is a String and is stored as given, not parsed into a number or an enum.
     */
    private String transferPriority;
    private String cloudLocation;
    private String protectionTemplate;
    private String schedulePolicy;
    /**
     * rpo and rto are boxed, so null means unset, and unboxing an unset value throws
     * NullPointerException; nothing here converts units or checks a range.
     */
    private Integer rpo;
    private Integer rto;
    /**
     * totalRules is a primitive int, so an object on which it was never set reports 0, which
     * cannot be told apart from a policy set to zero rules.
     */
    private int totalRules;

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

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getTransferPriority() {
        return transferPriority;
    }

    public void setTransferPriority(String transferPriority) {
        this.transferPriority = transferPriority;
    }

    public String getCloudLocation() {
        return cloudLocation;
    }

    public void setCloudLocation(String cloudLocation) {
        this.cloudLocation = cloudLocation;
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

    public Integer getRpo() {
        return rpo;
    }

    public void setRpo(Integer rpo) {
        this.rpo = rpo;
    }

    public Integer getRto() {
        return rto;
    }

    public void setRto(Integer rto) {
        this.rto = rto;
    }

    public int getTotalRules() {
        return totalRules;
    }

    public void setTotalRules(int totalRules) {
        this.totalRules = totalRules;
    }
}
