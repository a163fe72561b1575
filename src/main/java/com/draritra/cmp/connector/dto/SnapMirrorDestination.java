/*
 * Describes one mirror relationship as two ends plus its status. The source end is given by
 * location, node, vserver and volume, the destination end by location, vserver and volume, and the
 * relationship by id, type, status and mirror state. All eleven fields are Strings that stay null
 * until set, and none is parsed or checked here.
 */
package com.draritra.cmp.connector.dto;

public class SnapMirrorDestination {

    private String sourceLocation;
    /**
     * Only the source side has a node field; the destination side is named by location, vserver
     * and volume alone.
     */
    private String sourceNode;
    private String sourceVserver;
    private String sourceVolume;
    private String destinationLocation;
    private String destinationVserver;
    private String destinationVolume;
    /**
     * Relationship id, type and status are kept as the text given; no enum or mapping constrains
     * their values.
     */
    private String relationshipId;
    private String relationshipType;
    private String relationshipStatus;
    /**
     * Mirror state is a field of its own, set independently of relationshipStatus, so the two can
     * disagree in an object that callers build.
     */
    private String mirrorState;

    public String getSourceLocation() {
        return sourceLocation;
    }

    public void setSourceLocation(String sourceLocation) {
        this.sourceLocation = sourceLocation;
    }

    public String getSourceNode() {
        return sourceNode;
    }

    public void setSourceNode(String sourceNode) {
        this.sourceNode = sourceNode;
    }

    public String getSourceVserver() {
        return sourceVserver;
    }

    public void setSourceVserver(String sourceVserver) {
        this.sourceVserver = sourceVserver;
    }

    public String getSourceVolume() {
        return sourceVolume;
    }

    public void setSourceVolume(String sourceVolume) {
        this.sourceVolume = sourceVolume;
    }

    public String getDestinationLocation() {
        return destinationLocation;
    }

    public void setDestinationLocation(String destinationLocation) {
        this.destinationLocation = destinationLocation;
    }

    public String getDestinationVserver() {
        return destinationVserver;
    }

    public void setDestinationVserver(String destinationVserver) {
        this.destinationVserver = destinationVserver;
    }

    public String getDestinationVolume() {
        return destinationVolume;
    }

    public void setDestinationVolume(String destinationVolume) {
        this.destinationVolume = destinationVolume;
    }

    public String getRelationshipId() {
        return relationshipId;
    }

    public void setRelationshipId(String relationshipId) {
        this.relationshipId = relationshipId;
    }

    public String getRelationshipType() {
        return relationshipType;
    }

    public void setRelationshipType(String relationshipType) {
        this.relationshipType = relationshipType;
    }

    public String getRelationshipStatus() {
        return relationshipStatus;
    }

    public void setRelationshipStatus(String relationshipStatus) {
        this.relationshipStatus = relationshipStatus;
    }

    public String getMirrorState() {
        return mirrorState;
    }

    public void setMirrorState(String mirrorState) {
        this.mirrorState = mirrorState;
    }
}
