/*
 * Describes an uploaded certificate by id, name, arn and path, with upload and expiry times.
 */
package com.draritra.cmp.connector.dto;

import java.util.Date;

public class SSLCertificate {

    private String certificateId;
    private String certificateName;
    private String arn;
    private String path;
    /**
     * Both dates are java.util.Date, which is mutable; the setters and getters pass the same
     * instance through, so changing a returned Date changes this object.
     */
    private Date uploadDate;
    /**
     * Null when unset; nothing here compares expirationDate with uploadDate or with the current
     * time.
     */
    private Date expirationDate;

    public String getCertificateId() {
        return certificateId;
    }

    public void setCertificateId(String certificateId) {
        this.certificateId = certificateId;
    }

    public String getCertificateName() {
        return certificateName;
    }

    public void setCertificateName(String certificateName) {
        this.certificateName = certificateName;
    }

    public String getArn() {
        return arn;
    }

    public void setArn(String arn) {
        this.arn = arn;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Date getUploadDate() {
        return uploadDate;
    }

    public void setUploadDate(Date uploadDate) {
        this.uploadDate = uploadDate;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }
}
