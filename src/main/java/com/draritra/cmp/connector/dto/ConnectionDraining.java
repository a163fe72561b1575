/*
 * Holds whether connection draining is on and its timeout; both are boxed, so null means unset and
 * unboxing null throws NullPointerException.
 */
package com.draritra.cmp.connector.dto;

public class ConnectionDraining {

    private Boolean enabled;
    private Integer timeout;

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }
}
