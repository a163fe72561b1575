/*
 * Request bean with one network-name string per adapter slot, numbered 1 to 4; each getter returns
 * its slot's field as stored, which reads null for any slot that was never assigned a name.
 */
package com.draritra.cmp.connector.dto;

/**
 * Network names for up to four adapters; only the first can be set.
 */
public class VMwareRequest {

    private String nwAdapter1NetworkName;
    private String nwAdapter2NetworkName;
    private String nwAdapter3NetworkName;
    private String nwAdapter4NetworkName;

    public String getNwAdapter1NetworkName() {
        return nwAdapter1NetworkName;
    }

    public void setNwAdapter1NetworkName(String nwAdapter1NetworkName) {
        this.nwAdapter1NetworkName = nwAdapter1NetworkName;
    }

    public String getNwAdapter2NetworkName() {
        return nwAdapter2NetworkName;
    }

    public String getNwAdapter3NetworkName() {
        return nwAdapter3NetworkName;
    }

    public String getNwAdapter4NetworkName() {
        return nwAdapter4NetworkName;
    }
}
