/*
 * Wraps a single attachment identifier, which NetworkInterface holds in its attachment field; null
 * until set.
 */
package com.draritra.cmp.connector.dto;

public class NetworkInterfaceAttachment {

    private String attachmentId;

    public String getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(String attachmentId) {
        this.attachmentId = attachmentId;
    }

}
