/*
 * Mutable bean for a peer relationship between two vServers: the relationship's own name, the
 * primary and peer vServer names, the peer state and the peer's cluster. All are plain strings
 * behind bare getters and setters, and the accessors getPeerstate and getPeercluster keep the
 * lower-case spelling of their field names, so callers must use exactly those names.
 */
package com.draritra.cmp.connector.dto;

public class VServerPeer {

    private String vServerPeerName;
    private String primaryVServerName;
    private String peerVServerName;
    private String peerstate;
    private String peercluster;

    public String getvServerPeerName() {
        return vServerPeerName;
    }

    public void setvServerPeerName(String vServerPeerName) {
        this.vServerPeerName = vServerPeerName;
    }

    public String getPrimaryVServerName() {
        return primaryVServerName;
    }

    public void setPrimaryVServerName(String primaryVServerName) {
        this.primaryVServerName = primaryVServerName;
    }

    public String getPeerVServerName() {
        return peerVServerName;
    }

    public void setPeerVServerName(String peerVServerName) {
        this.peerVServerName = peerVServerName;
    }

    public String getPeerstate() {
        return peerstate;
    }

    public void setPeerstate(String peerstate) {
        this.peerstate = peerstate;
    }

    public String getPeercluster() {
        return peercluster;
    }

    public void setPeercluster(String peercluster) {
        this.peercluster = peercluster;
    }
}
