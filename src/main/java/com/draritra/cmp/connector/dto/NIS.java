/*
 * Holds the NIS domain set on one vServer and whether it is active. active is a Boolean, so null
 * means unknown, and unboxing a null throws NullPointerException.
 */
package com.draritra.cmp.connector.dto;

public class NIS {

    private String vServerName;
    private String nisDomain;
    private Boolean active;

    public String getvServerName() {
        return vServerName;
    }

    public void setvServerName(String vServerName) {
        this.vServerName = vServerName;
    }

    public String getNisDomain() {
        return nisDomain;
    }

    public void setNisDomain(String nisDomain) {
        this.nisDomain = nisDomain;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }
}
