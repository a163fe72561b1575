/*
 * Describes a QoS policy group by name, vserver and location, with two IOPS numbers.
 */
package com.draritra.cmp.connector.dto;

public class QoSPolicyGroup {

    private String name;
    private String vserver;
    private String location;
    /**
     * Both IOPS values are boxed Integers, so null means unset rather than zero, and unboxing
     * either without a check throws NullPointerException. Nothing here relates the limit to the
     * other value or checks a range.
     */
    private Integer qoslimitIOPS;
    private Integer slaIOPS;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVserver() {
        return vserver;
    }

    public void setVserver(String vserver) {
        this.vserver = vserver;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public Integer getQoslimitIOPS() {
        return qoslimitIOPS;
    }

    public void setQoslimitIOPS(Integer qoslimitIOPS) {
        this.qoslimitIOPS = qoslimitIOPS;
    }

    public Integer getSlaIOPS() {
        return slaIOPS;
    }

    public void setSlaIOPS(Integer slaIOPS) {
        this.slaIOPS = slaIOPS;
    }
}
