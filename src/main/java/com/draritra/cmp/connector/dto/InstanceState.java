package com.draritra.cmp.connector.dto;

/**
 * toString gives the provider's spelling: the load balancer health states, and the compute
 * instance state.
 */
public enum InstanceState {
    InService("InService"),
    OutOfService("OutOfService"),
    Running("running");

    private final String value;

    private InstanceState(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
