/*
 * Mutable holder of a type and a code as nullable Integers; each stays null until set and never
 * defaults to zero.
 */
package com.draritra.cmp.connector.dto;

public class IcmpTypeCode {

    private Integer code;
    private Integer type;

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

}
