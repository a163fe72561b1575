/*
 * Mutable bean describing a machine image: its identity, where and for which cloud and product it
 * is offered, its state, its operating system and its hardware shape. Callers fill it through
 * setters and read it back through getters. No method checks or converts a value, so each field
 * holds exactly what was last set.
 */
package com.draritra.cmp.connector.dto;

public class Image {

    private String imageId;
    private String imageName;
    private String location;
    private String cloudType;
    private String productType;
    private String imageType;
    private String imageState;
    private String platform;
    private String osFamily;
    private String architecture;
    /**
     * Memory size is kept as text, not as a number, so any unit or format from the source passes
     * through unchanged and nothing here parses it.
     */
    private String memorySize;
    /**
     * Both counts are primitive ints, so an image whose counts were never set reports 0 rather
     * than null, and callers cannot tell an unset count from a zero.
     */
    private int cpuCount;
    private int nicCount;

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getImageName() {
        return imageName;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getCloudType() {
        return cloudType;
    }

    public void setCloudType(String cloudType) {
        this.cloudType = cloudType;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getImageType() {
        return imageType;
    }

    public void setImageType(String imageType) {
        this.imageType = imageType;
    }

    public String getImageState() {
        return imageState;
    }

    public void setImageState(String imageState) {
        this.imageState = imageState;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getOsFamily() {
        return osFamily;
    }

    public void setOsFamily(String osFamily) {
        this.osFamily = osFamily;
    }

    public String getArchitecture() {
        return architecture;
    }

    public void setArchitecture(String architecture) {
        this.architecture = architecture;
    }

    public String getMemorySize() {
        return memorySize;
    }

    public void setMemorySize(String memorySize) {
        this.memorySize = memorySize;
    }

    public int getCpuCount() {
        return cpuCount;
    }

    public void setCpuCount(int cpuCount) {
        this.cpuCount = cpuCount;
    }

    public int getNicCount() {
        return nicCount;
    }

    public void setNicCount(int nicCount) {
        this.nicCount = nicCount;
    }
}
