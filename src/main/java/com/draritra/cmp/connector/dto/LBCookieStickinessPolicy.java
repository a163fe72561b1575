/*
 * Names a cookie stickiness policy and the load balancer it applies to, plus a state string; all
 * three are plain strings that stay null until set.
 */
package com.draritra.cmp.connector.dto;

public class LBCookieStickinessPolicy {

    private String policyName;
    private String loadBalancerName;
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

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
