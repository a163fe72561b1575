/*
 * Describes one load balancer listener: the front-end protocol and port, the back-end instance
 * protocol and port, an optional certificate id, the attached policy names and a listener ARN.
 * Ports are nullable Integers, so an omitted port is null rather than 0.
 */
package com.draritra.cmp.connector.dto;

import java.util.List;

public class LBListenerService {

    private String protocol;
    private Integer loadBalancerPort;
    private String instanceProtocol;
    private Integer instancePort;
    private String sslCertificateId;
    private List<String> policyNames;
    private String listenerArn;

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public Integer getLoadBalancerPort() {
        return loadBalancerPort;
    }

    public void setLoadBalancerPort(Integer loadBalancerPort) {
        this.loadBalancerPort = loadBalancerPort;
    }

    public String getInstanceProtocol() {
        return instanceProtocol;
    }

    public void setInstanceProtocol(String instanceProtocol) {
        this.instanceProtocol = instanceProtocol;
    }

    public Integer getInstancePort() {
        return instancePort;
    }

    public void setInstancePort(Integer instancePort) {
        this.instancePort = instancePort;
    }

    /**
     * The accessors spell SSL in capitals while the field is sslCertificateId, so a property name
     * derived from the getter differs from the field name.
     */
    public String getSSLCertificateId() {
        return sslCertificateId;
    }

    public void setSSLCertificateId(String sslCertificateId) {
        this.sslCertificateId = sslCertificateId;
    }

    /**
     * The list of policy names is null until set, and the getter returns the stored reference
     * itself rather than a copy.
     */
    public List<String> getPolicyNames() {
        return policyNames;
    }

    public void setPolicyNames(List<String> policyNames) {
        this.policyNames = policyNames;
    }

    public String getListenerArn() {
        return listenerArn;
    }

    public void setListenerArn(String listenerArn) {
        this.listenerArn = listenerArn;
    }
}
