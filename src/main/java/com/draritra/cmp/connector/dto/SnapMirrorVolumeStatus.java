/*
 * Reports a volume's role and transfer state in a mirror relationship, keyed by name.
 */
package com.draritra.cmp.connector.dto;

public class SnapMirrorVolumeStatus {

    private String name;
    /**
     * The four is-flags are Strings, not Booleans, so each keeps the text it was given and any
     * test of them compares text; a null flag means unset rather than false. None of the flags is
     * derived from another.
     */
    private String isSource;
    private String isDestination;
    private String isTransferBroken;
    private String isTransferInProgress;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIsSource() {
        return isSource;
    }

    public void setIsSource(String isSource) {
        this.isSource = isSource;
    }

    public String getIsDestination() {
        return isDestination;
    }

    public void setIsDestination(String isDestination) {
        this.isDestination = isDestination;
    }

    public String getIsTransferBroken() {
        return isTransferBroken;
    }

    public void setIsTransferBroken(String isTransferBroken) {
        this.isTransferBroken = isTransferBroken;
    }

    public String getIsTransferInProgress() {
        return isTransferInProgress;
    }

    public void setIsTransferInProgress(String isTransferInProgress) {
        this.isTransferInProgress = isTransferInProgress;
    }
}
