/*
 * Pairs an instance id with its state as plain strings, so any state spelling is stored as given
 * and no value is checked.
 */
package com.draritra.cmp.connector.dto;

public class InstanceHealth {

    private String instanceId;
    private String state;

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }
}
