/*
 * Describes one hardware type by id, name, storage, processors, cores and memory, with the cloud
 * and product type it belongs to. The all-fields constructor fills everything. The no-arg one
 * leaves strings null and numbers at zero until setters run.
 */
package com.draritra.cmp.connector.dto;

/**
 * A hardware type (flavor). Memory is in the provider's unit: MB for OpenStack, GB for the
 * static vSphere list.
 */
public class Hardware {

    private String hardwareId;
    private String hardwareName;
    /**
     * storage is a primitive long, so a value of 0 can't be told apart from unset.
     */
    private long storage;
    /**
     * processors and cores are independent ints, and nothing checks that either is positive.
     */
    private int processors;
    private int cores;
    /**
     * memory is a double, so fractional values fit; because its unit depends on the provider,
     * compare memory between entries only when cloudType matches or after converting.
     */
    private double memory;
    private String cloudType;
    private String productType;

    public Hardware() {
    }

    public Hardware(String hardwareId, String hardwareName, long storage, int processors, int cores,
            double memory, String cloudType, String productType) {
        this.hardwareId = hardwareId;
        this.hardwareName = hardwareName;
        this.storage = storage;
        this.processors = processors;
        this.cores = cores;
        this.memory = memory;
        this.cloudType = cloudType;
        this.productType = productType;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    public String getHardwareName() {
        return hardwareName;
    }

    public void setHardwareName(String hardwareName) {
        this.hardwareName = hardwareName;
    }

    public long getStorage() {
        return storage;
    }

    public void setStorage(long storage) {
        this.storage = storage;
    }

    public int getProcessors() {
        return processors;
    }

    public void setProcessors(int processors) {
        this.processors = processors;
    }

    public int getCores() {
        return cores;
    }

    public void setCores(int cores) {
        this.cores = cores;
    }

    public double getMemory() {
        return memory;
    }

    public void setMemory(double memory) {
        this.memory = memory;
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
}
