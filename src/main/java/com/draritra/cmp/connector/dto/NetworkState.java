package com.draritra.cmp.connector.dto;

/**
 * toString() gives the provider's lowercase spelling.
 */
public enum NetworkState {

    Available("available"),
    Terminated("terminated");

    private final String value;

    NetworkState(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Maps a raw state, in any case: AWS "available"/"pending" and OpenStack ACTIVE, DOWN and BUILD
     * (the resource exists) give Available; "terminated"/"deleted" give Terminated. Anything else,
     * such as OpenStack ERROR, or null gives null.
     */
    public static NetworkState fromValue(String value) {
        if (value == null) {
            return null;
        }
        switch (value.trim().toLowerCase()) {
            case "available":
            case "pending":
            case "active":
            case "down":
            case "build":
                return Available;
            case "terminated":
            case "deleted":
                return Terminated;
            default:
                return null;
        }
    }

}
