/*
 * Names a stickiness policy on a load balancer, and the constructor chosen decides its kind. The
 * String-cookie form leaves cookieExpirationPeriod null and sets lbCookie false. The int-period
 * form leaves cookieName null and sets lbCookie true.
 */
package com.draritra.cmp.connector.dto;

/**
 * An application cookie policy (cookieName) or a load balancer cookie policy
 * (cookieExpirationPeriod, lbCookie true).
 */
public class CookieStickinessPolicy {

    private String policyName;
    private String loadBalancerName;
    private String cookieName;
    private Integer cookieExpirationPeriod;
    /**
     * Defaults to false under the no-arg constructor, and the setters change this flag and the
     * cookie fields independently, so after mutation read the field that matches isLBCookie rather
     * than assuming the other is null.
     */
    private boolean lbCookie;

    public CookieStickinessPolicy() {
    }

    public CookieStickinessPolicy(String policyName, String cookieName, String loadBalancerName) {
        this.policyName = policyName;
        this.cookieName = cookieName;
        this.loadBalancerName = loadBalancerName;
        this.lbCookie = false;
    }

    /**
     * The int argument is boxed into the Integer field, so a period of 0 is stored as 0, not null.
     */
    public CookieStickinessPolicy(String policyName, int cookieExpirationPeriod, String loadBalancerName) {
        this.policyName = policyName;
        this.cookieExpirationPeriod = cookieExpirationPeriod;
        this.loadBalancerName = loadBalancerName;
        this.lbCookie = true;
    }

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

    public String getCookieName() {
        return cookieName;
    }

    public void setCookieName(String cookieName) {
        this.cookieName = cookieName;
    }

    public Integer getCookieExpirationPeriod() {
        return cookieExpirationPeriod;
    }

    public void setCookieExpirationPeriod(Integer cookieExpirationPeriod) {
        this.cookieExpirationPeriod = cookieExpirationPeriod;
    }

    public boolean isLBCookie() {
        return lbCookie;
    }

    public void setLBCookie(boolean lbCookie) {
        this.lbCookie = lbCookie;
    }
}
