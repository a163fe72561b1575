/*
 * Options bean whose single Boolean flag is set through a chaining with-method that returns this,
 * so it can be built and passed in one expression.
 */
package com.draritra.cmp.connector.dto;

public class VPNConnectionOptions {

    private Boolean staticRoutesOnly;

    public Boolean getStaticRoutesOnly() {
        return staticRoutesOnly;
    }

    public VPNConnectionOptions withStaticRoutesOnly(Boolean staticRoutesOnly) {
        this.staticRoutesOnly = staticRoutesOnly;
        return this;
    }

}
