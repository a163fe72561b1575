/*
 * Holds the NFS settings of one vServer: whether access is on and whether versions 3 and 4 are
 * enabled. The flags are Boolean, so null means not set, and unboxing a null to boolean throws.
 * The accessors spell NFS in capitals, unlike the fields.
 */
package com.draritra.cmp.connector.dto;

public class NFS {

    private String vServerName;
    private Boolean nfsAccess;
    private Boolean nfsv3;
    private Boolean nfsv4;

    public String getvServerName() {
        return vServerName;
    }

    public void setvServerName(String vServerName) {
        this.vServerName = vServerName;
    }

    public Boolean getNFSAccess() {
        return nfsAccess;
    }

    public void setNFSAccess(Boolean nfsAccess) {
        this.nfsAccess = nfsAccess;
    }

    public Boolean getNFSV3() {
        return nfsv3;
    }

    public void setNFSV3(Boolean nfsv3) {
        this.nfsv3 = nfsv3;
    }

    public Boolean getNFSV4() {
        return nfsv4;
    }

    public void setNFSV4(Boolean nfsv4) {
        this.nfsv4 = nfsv4;
    }
}
