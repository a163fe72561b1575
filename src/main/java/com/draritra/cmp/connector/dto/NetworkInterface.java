/*
 * Carries one network interface's description as a plain mutable bean. Every field starts null,
 * including the two address lists and the attachment, and each setter stores exactly the value it
 * is given. A reader must therefore null-check anything that a given provider path may leave
 * unset.
 */
package com.draritra.cmp.connector.dto;

import java.util.List;

public class NetworkInterface {

    private String networkInterfaceId;
    private String networkId;
    private String subnetId;
    private String description;
    private String ownerId;
    /**
     * The Boolean wrappers here and on sourceDestCheck allow null, which is distinct from false;
     * unboxing an unset value throws NullPointerException.
     */
    private Boolean requesterManaged;
    private String status;
    private String macAddress;
    /**
     * Both address lists are held by reference: the getter returns the same list the setter
     * received, so changing it changes this object's state.
     */
    private List<String> privateIPAddresses;
    private List<String> publicIPAddresses;
    private Boolean sourceDestCheck;
    /**
     * Security groups are held as one String, unlike the address lists; any joining or splitting
     * of several groups happens outside this class.
     */
    private String securityGroups;
    private String availabilityZone;
    /**
     * Null until a caller sets it; setAttachment and getAttachment pass the same attachment object
     * through rather than a copy.
     */
    private NetworkInterfaceAttachment attachment;
    private String name;
    /**
     * Kept as a separate field from networkInterfaceId; the two are set independently and neither
     * is derived from the other here.
     */
    private String portId;
    private String location;

    public String getNetworkInterfaceId() {
        return networkInterfaceId;
    }

    public void setNetworkInterfaceId(String networkInterfaceId) {
        this.networkInterfaceId = networkInterfaceId;
    }

    public String getNetworkId() {
        return networkId;
    }

    public void setNetworkId(String networkId) {
        this.networkId = networkId;
    }

    public String getSubnetId() {
        return subnetId;
    }

    public void setSubnetId(String subnetId) {
        this.subnetId = subnetId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(String ownerId) {
        this.ownerId = ownerId;
    }

    public Boolean getRequesterManaged() {
        return requesterManaged;
    }

    public void setRequesterManaged(Boolean requesterManaged) {
        this.requesterManaged = requesterManaged;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public List<String> getPrivateIPAddresses() {
        return privateIPAddresses;
    }

    public void setPrivateIPAddresses(List<String> privateIPAddresses) {
        this.privateIPAddresses = privateIPAddresses;
    }

    public List<String> getPublicIPAddresses() {
        return publicIPAddresses;
    }

    public void setPublicIPAddresses(List<String> publicIPAddresses) {
        this.publicIPAddresses = publicIPAddresses;
    }

    public Boolean getSourceDestCheck() {
        return sourceDestCheck;
    }

    public void setSourceDestCheck(Boolean sourceDestCheck) {
        this.sourceDestCheck = sourceDestCheck;
    }

    public String getSecurityGroups() {
        return securityGroups;
    }

    public void setSecurityGroups(String securityGroups) {
        this.securityGroups = securityGroups;
    }

    public String getAvailabilityZone() {
        return availabilityZone;
    }

    public void setAvailabilityZone(String availabilityZone) {
        this.availabilityZone = availabilityZone;
    }

    public NetworkInterfaceAttachment getAttachment() {
        return attachment;
    }

    public void setAttachment(NetworkInterfaceAttachment attachment) {
        this.attachment = attachment;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPortId() {
        return portId;
    }

    public void setPortId(String portId) {
        this.portId = portId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

}
