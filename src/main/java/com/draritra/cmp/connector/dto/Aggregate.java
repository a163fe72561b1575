/*
 * Describes one aggregate: its state, disk and volume counts, sizes, the nodes it lists and its
 * vServerName. Every field is a getter and setter pair with no logic, and every count stays a
 * String, so callers parse before doing arithmetic or sorting.
 */
package com.draritra.cmp.connector.dto;

import java.util.List;

/**
 * A NetApp aggregate as listed by the storage server connector. Sizes are kept as the
 * API returns them (text).
 */
public class Aggregate {

    private String aggregateName;
    private String state;
    /**
     * isHybrid is a String, not a boolean, so a test must compare text, and a null value reads as
     * neither true nor false until the caller decides how to treat it.
     */
    private String isHybrid;
    private String numDisks;
    private String availableSize;
    private String size;
    /**
     * As text, sizes and percentages sort lexically, so "9" comes after "10"; parse them with Long
     * or Double before ordering or summing.
     */
    private String usedPercentage;
    private String numVols;
    private String sizeUsed;
    private String diskType;
    /**
     * The list is stored and returned as the same reference, so changes made through getNodes
     * after setNodes alter this aggregate.
     */
    private List<String> nodes;
    private String vServerName;

    public String getAggregateName() {
        return aggregateName;
    }

    public void setAggregateName(String aggregateName) {
        this.aggregateName = aggregateName;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getIsHybrid() {
        return isHybrid;
    }

    public void setIsHybrid(String isHybrid) {
        this.isHybrid = isHybrid;
    }

    public String getNumDisks() {
        return numDisks;
    }

    public void setNumDisks(String numDisks) {
        this.numDisks = numDisks;
    }

    public String getAvailableSize() {
        return availableSize;
    }

    public void setAvailableSize(String availableSize) {
        this.availableSize = availableSize;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public String getUsedPercentage() {
        return usedPercentage;
    }

    public void setUsedPercentage(String usedPercentage) {
        this.usedPercentage = usedPercentage;
    }

    public String getNumVols() {
        return numVols;
    }

    public void setNumVols(String numVols) {
        this.numVols = numVols;
    }

    public String getSizeUsed() {
        return sizeUsed;
    }

    public void setSizeUsed(String sizeUsed) {
        this.sizeUsed = sizeUsed;
    }

    public String getDiskType() {
        return diskType;
    }

    public void setDiskType(String diskType) {
        this.diskType = diskType;
    }

    public List<String> getNodes() {
        return nodes;
    }

    public void setNodes(List<String> nodes) {
        this.nodes = nodes;
    }

    /**
     * The accessors keep a lowercase v after get and set, so renaming them changes the property
     * name that bean-based tools derive.
     */
    public String getvServerName() {
        return vServerName;
    }

    public void setvServerName(String vServerName) {
        this.vServerName = vServerName;
    }
}
