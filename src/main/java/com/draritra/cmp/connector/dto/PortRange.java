/*
 * Holds the lower and upper port of a range as boxed Integers, either of which may be null when
 * unset.
 */
package com.draritra.cmp.connector.dto;

public class PortRange {

    private Integer from;
    private Integer to;

    public Integer getFrom() {
        return from;
    }

    public void setFrom(Integer from) {
        this.from = from;
    }

    public Integer getTo() {
        return to;
    }

    public void setTo(Integer to) {
        this.to = to;
    }

}
