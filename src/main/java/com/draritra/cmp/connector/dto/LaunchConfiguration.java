/*
 * Mutable bean for a launch configuration: a name, the image id and instance type to launch, a key
 * name and a list of security groups. Each value is stored as the caller gives it. The security
 * group list is null until set and is returned as the same reference, so edits made through the
 * getter change this object.
 */
package com.draritra.cmp.connector.dto;

import java.util.List;

public class LaunchConfiguration {

    private String launchConfigurationName;
    private String imageId;
    private String instanceType;
    private String keyName;
    private List<String> securityGroups;

    public String getLaunchConfigurationName() {
        return launchConfigurationName;
    }

    public void setLaunchConfigurationName(String launchConfigurationName) {
        this.launchConfigurationName = launchConfigurationName;
    }

    public String getImageId() {
        return imageId;
    }

    public void setImageId(String imageId) {
        this.imageId = imageId;
    }

    public String getInstanceType() {
        return instanceType;
    }

    public void setInstanceType(String instanceType) {
        this.instanceType = instanceType;
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public List<String> getSecurityGroups() {
        return securityGroups;
    }

    public void setSecurityGroups(List<String> securityGroups) {
        this.securityGroups = securityGroups;
    }
}
