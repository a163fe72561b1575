/*
 * Mutable bean for a named policy on a load balancer: its type, a list of attribute key/value
 * pairs and a state. Attributes reuse KeyValue, so each one may also carry a description. The list
 * is null until set and is returned as the stored reference.
 */
package com.draritra.cmp.connector.dto;

import java.util.List;

public class LoadBalancerPolicy {

    private String policyName;
    private String loadBalancerName;
    private String policyType;
    private List<KeyValue> policyAttributes;
    private String state;

    public String getPolicyName() {
        return policyName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public String getLoadBalancerName() {
        return loadBalancerName;
    }

    public void setLoadBalancerName(String loadBalancerName) {
        this.loadBalancerName = loadBalancerName;
    }

    public String getPolicyType() {
        return policyType;
    }

    public void setPolicyType(String policyType) {
        this.policyType = policyType;
    }

    public List<KeyValue> getPolicyAttributes() {
        return policyAttributes;
    }

    public void setPolicyAttributes(List<KeyValue> policyAttributes) {
        this.policyAttributes = policyAttributes;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
