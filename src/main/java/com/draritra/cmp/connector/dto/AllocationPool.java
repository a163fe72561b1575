/*
 * Holds the first and last address of an IP range as strings, with no check that either is valid
 * or that startIP comes before endIP.
 */
package com.draritra.cmp.connector.dto;

public class AllocationPool {

    private String startIP;
    private String endIP;

    public String getStartIP() {
        return startIP;
    }

    public void setStartIP(String startIP) {
        this.startIP = startIP;
    }

    public String getEndIP() {
        return endIP;
    }

    public void setEndIP(String endIP) {
        this.endIP = endIP;
    }

}
