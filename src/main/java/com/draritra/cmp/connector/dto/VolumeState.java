package com.draritra.cmp.connector.dto;

/**
 * Block volume, attachment and snapshot states. toString gives the providers' own spelling
 * (AWS EC2 and OpenStack Cinder), which callers compare with raw states.
 */
public enum VolumeState {

    Available("available"),
    Attached("attached"),
    Attaching("attaching"),
    Completed("completed"),
    Creating("creating"),
    Deleted("deleted"),
    Detached("detached"),
    Detaching("detaching"),
    Error("error"),
    InUse("in-use"),
    Pending("pending");

    private final String value;

    VolumeState(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Maps a raw provider state, ignoring case. Cinder's error variants ("error_deleting", ...)
     * give Error; any other unknown state gives null, since listings must not fail on it.
     */
    public static VolumeState fromValue(String value) {
        if (value == null) {
            return null;
        }
        for (VolumeState state : values()) {
            if (state.value.equalsIgnoreCase(value)) {
                return state;
            }
        }
        if (value.toLowerCase().startsWith("error")) {
            return Error;
        }
        return null;
    }
}
