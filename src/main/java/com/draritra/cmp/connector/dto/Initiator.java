/*
 * Mutable bean naming an initiator together with its igroup and its vServer, all held as strings.
 */
package com.draritra.cmp.connector.dto;

public class Initiator {

    private String vServerName;
    private String igroupName;
    private String initiatorName;

    /**
     * The accessors keep the field's lowercase leading v, as in getvServerName, so a bean property
     * name derived from them matches the field name vServerName.
     */
    public String getvServerName() {
        return vServerName;
    }

    public void setvServerName(String vServerName) {
        this.vServerName = vServerName;
    }

    public String getIgroupName() {
        return igroupName;
    }

    public void setIgroupName(String igroupName) {
        this.igroupName = igroupName;
    }

    public String getInitiatorName() {
        return initiatorName;
    }

    public void setInitiatorName(String initiatorName) {
        this.initiatorName = initiatorName;
    }
}
