/*
 * Holds one rule of a network access list as a mutable bean; every field is a boxed or object
 * type, so null marks a value that was never set.
 */
package com.draritra.cmp.connector.dto;

public class NetworkACLEntry {

    private String cidrBlock;
    /**
     * Boxed Boolean, so egress has three states: true, false and null when unset; code that
     * unboxes it must check for null first.
     */
    private Boolean egress;
    private String protocol;
    private Integer ruleNumber;
    private String ruleAction;
    /**
     * Both nested objects stay null until set; nothing here fills one from the other or from
     * protocol.
     */
    private PortRange portRange;
    private IcmpTypeCode icmpTypeCode;

    public String getCidrBlock() {
        return cidrBlock;
    }

    public void setCidrBlock(String cidrBlock) {
        this.cidrBlock = cidrBlock;
    }

    public Boolean getEgress() {
        return egress;
    }

    public void setEgress(Boolean egress) {
        this.egress = egress;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public Integer getRuleNumber() {
        return ruleNumber;
    }

    public void setRuleNumber(Integer ruleNumber) {
        this.ruleNumber = ruleNumber;
    }

    public String getRuleAction() {
        return ruleAction;
    }

    public void setRuleAction(String ruleAction) {
        this.ruleAction = ruleAction;
    }

    public PortRange getPortRange() {
        return portRange;
    }

    public void setPortRange(PortRange portRange) {
        this.portRange = portRange;
    }

    public IcmpTypeCode getIcmpTypeCode() {
        return icmpTypeCode;
    }

    public void setIcmpTypeCode(IcmpTypeCode icmpTypeCode) {
        this.icmpTypeCode = icmpTypeCode;
    }

}
