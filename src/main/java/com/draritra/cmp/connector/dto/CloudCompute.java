/*
 * Describes one compute node: identity, image and hardware, location, operating system, login
 * details, networking, volumes and tags, all behind plain getter and setter pairs. The two field
 * constructors fill the same core fields and differ only in hardwareProvider. Every other field is
 * filled afterwards by setters, and the no-arg constructor leaves everything null or false.
 * Nothing is derived or validated, and collections are held by reference rather than copied.
 */
package com.draritra.cmp.connector.dto;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A compute node. A failed creation is returned as an instance carrying only signalError.
 */
public class CloudCompute {

    /**
     * nodeId can be null on a returned instance, since a failed creation fills only signalError;
     * check getSignalError before using the identifiers.
     */
    private String nodeId;
    private String nodeName;
    private String imageId;
    private String group;
    private String state;
    /**
     * locationScope, locationId, location and availabilityZone are separate strings with no link
     * checked between them, so a node can carry any combination of them.
     */
    private String locationScope;
    private String hostName;
    private String locationId;
    private String hardwareProvider;
    private String hardwareId;
    /**
     * ram and processors are strings rather than numbers, so callers parse them before arithmetic,
     * and a value such as "4096" carries no unit of its own.
     */
    private String ram;
    private String processors;
    private String sshKeyName;
    private String objectId;
    private String location;
    private String availabilityZone;
    /**
     * guestOS is kept apart from osName, osVersion and osVendor, and none of them is derived from
     * the others.
     */
    private String guestOS;
    private String osName;
    private String osVersion;
    private String osVendor;
    private String userId;
    private String userName;
    /**
     * The password is held as a plain String and returned unchanged by getPassword.
     */
    private String password;
    private String subnetId;
    private String portId;
    private String nodeGroup;
    private String dnsSuffix;
    private String hostServer;
    private String provider;
    /**
     * terminated is a String, not a boolean, so it can be null or any text; test it with a string
     * comparison.
     */
    private String terminated;
    /**
     * publicIps and privateIps are sets, so a repeated address appears once, while publicAddresses
     * and privateAddresses are KeyValue lists that may repeat; nothing keeps the set and list
     * forms in step.
     */
    private Set<String> publicIps;
    private Set<String> privateIps;
    private List<KeyValue> publicAddresses;
    private List<KeyValue> privateAddresses;
    /**
     * Each entry is a NetworkInterface held by reference; subnetId and portId on this node are
     * separate fields and are not read from these entries.
     */
    private List<NetworkInterface> networkInterfaces;
    /**
     * Each volume is a raw Map with no declared key or value types, so reading one needs casts the
     * compiler can't check.
     */
    private List<Map> volumes;
    /**
     * The tag list is stored as given, so duplicates or a null list pass through unchanged.
     */
    private List<Tag> tags;
    /**
     * Stays false under both field constructors and the no-arg one until setToolsAvailable(true)
     * is called.
     */
    private boolean toolsAvailable;
    /**
     * Only setSignalError fills this and no constructor does, so a non-null value marks the
     * failed-creation form.
     */
    private String signalError;

    public CloudCompute() {
    }

    /**
     * Fills twelve core fields and leaves hardwareProvider null; use the overload below when the
     * provider is known.
     */
    public CloudCompute(String nodeId, String nodeName, String imageId, String group, String state,
            String locationScope, String hostName, String locationId, String hardwareId, String ram,
            String processors, String sshKeyName) {
        this.nodeId = nodeId;
        this.nodeName = nodeName;
        this.imageId = imageId;
        this.group = group;
        this.state = state;
        this.locationScope = locationScope;
        this.hostName = hostName;
        this.locationId = locationId;
        this.hardwareId = hardwareId;
        this.ram = ram;
        this.processors = processors;
        this.sshKeyName = sshKeyName;
    }

    /**
     * Same as the overload above with hardwareProvider added between locationId and hardwareId;
     * both take long runs of String parameters, so a swapped argument still compiles.
     */
    public CloudCompute(String nodeId, String nodeName, String imageId, String group, String state,
            String locationScope, String hostName, String locationId, String hardwareProvider,
            String hardwareId, String ram, String processors, String sshKeyName) {
        this.nodeId = nodeId;
        this.nodeName = nodeName;
        this.imageId = imageId;
        this.group = group;
        this.state = state;
        this.locationScope = locationScope;
        this.hostName = hostName;
        this.locationId = locationId;
        this.hardwareProvider = hardwareProvider;
        this.hardwareId = hardwareId;
        this.ram = ram;
        this.processors = processors;
        this.sshKeyName = sshKeyName;
    }

    public String getNodeId() {
        return nodeId;
    }

    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getLocationScope() {
        return locationScope;
    }

    public void setLocationScope(String locationScope) {
        this.locationScope = locationScope;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getLocationId() {
        return locationId;
    }

    public void setLocationId(String locationId) {
        this.locationId = locationId;
    }

    public String getHardwareProvider() {
        return hardwareProvider;
    }

    public void setHardwareProvider(String hardwareProvider) {
        this.hardwareProvider = hardwareProvider;
    }

    public String getHardwareId() {
        return hardwareId;
    }

    public void setHardwareId(String hardwareId) {
        this.hardwareId = hardwareId;
    }

    public String getRam() {
        return ram;
    }

    public void setRam(String ram) {
        this.ram = ram;
    }

    public String getProcessors() {
        return processors;
    }

    public void setProcessors(String processors) {
        this.processors = processors;
    }

    public String getSshKeyName() {
        return sshKeyName;
    }

    public void setSshKeyName(String sshKeyName) {
        this.sshKeyName = sshKeyName;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getAvailabilityZone() {
        return availabilityZone;
    }

    public void setAvailabilityZone(String availabilityZone) {
        this.availabilityZone = availabilityZone;
    }

    public String getGuestOS() {
        return guestOS;
    }

    public void setGuestOS(String guestOS) {
        this.guestOS = guestOS;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getOsVendor() {
        return osVendor;
    }

    public void setOsVendor(String osVendor) {
        this.osVendor = osVendor;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSubnetId() {
        return subnetId;
    }

    public void setSubnetId(String subnetId) {
        this.subnetId = subnetId;
    }

    public String getPortId() {
        return portId;
    }

    public void setPortId(String portId) {
        this.portId = portId;
    }

    public String getNodeGroup() {
        return nodeGroup;
    }

    public void setNodeGroup(String nodeGroup) {
        this.nodeGroup = nodeGroup;
    }

    public String getDnsSuffix() {
        return dnsSuffix;
    }

    public void setDnsSuffix(String dnsSuffix) {
        this.dnsSuffix = dnsSuffix;
    }

    public String getHostServer() {
        return hostServer;
    }

    public void setHostServer(String hostServer) {
        this.hostServer = hostServer;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getTerminated() {
        return terminated;
    }

    public void setTerminated(String terminated) {
        this.terminated = terminated;
    }

    /**
     * Returns the stored set itself, so adding to it changes this node; the same holds for every
     * collection getter below.
     */
    public Set<String> getPublicIps() {
        return publicIps;
    }

    public void setPublicIps(Set<String> publicIps) {
        this.publicIps = publicIps;
    }

    public Set<String> getPrivateIps() {
        return privateIps;
    }

    public void setPrivateIps(Set<String> privateIps) {
        this.privateIps = privateIps;
    }

    public List<KeyValue> getPublicAddresses() {
        return publicAddresses;
    }

    public void setPublicAddresses(List<KeyValue> publicAddresses) {
        this.publicAddresses = publicAddresses;
    }

    public List<KeyValue> getPrivateAddresses() {
        return privateAddresses;
    }

    public void setPrivateAddresses(List<KeyValue> privateAddresses) {
        this.privateAddresses = privateAddresses;
    }

    public List<NetworkInterface> getNetworkInterfaces() {
        return networkInterfaces;
    }

    public void setNetworkInterfaces(List<NetworkInterface> networkInterfaces) {
        this.networkInterfaces = networkInterfaces;
    }

    public List<Map> getVolumes() {
        return volumes;
    }

    public void setVolumes(List<Map> volumes) {
        this.volumes = volumes;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    /**
     * Follows the boolean bean convention, so the property reads as toolsAvailable.
     */
    public boolean isToolsAvailable() {
        return toolsAvailable;
    }

    public void setToolsAvailable(boolean toolsAvailable) {
        this.toolsAvailable = toolsAvailable;
    }

    public String getSignalError() {
        return signalError;
    }

    public void setSignalError(String signalError) {
        this.signalError = signalError;
    }
}
