/*
 * Holds what NetworkPortMapper learns about one distributed port group: its name and key, plus the
 * reference, name and UUID of the switch it belongs to.
 */
package com.draritra.cmp.connector.util;

import com.vmware.vim25.ManagedObjectReference;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

/**
 * The setters and most getters are package-private, so only code in this package, such as
 * NetworkPortMapper, fills in and reads most fields.
 */
public class PortNameAndSwitchMap implements Serializable {
    private static final long serialVersionUID = 1L;
    private String portGroupName;
    private String switchUuid;
    private ManagedObjectReference vdsManagedObjectReference;
    private String switchName;
    private String portGroupId;

    /**
     * @return the portGroupName
     */
    String getPortGroupName() {
        return portGroupName;
    }

    /**
     * @param portGroupName the portGroupName to set
     */
    void setPortGroupName(String portGroupName) {
        this.portGroupName = portGroupName;
    }

    /**
     * @return the switchUuid
     */
    public String getSwitchUuid() {
        return switchUuid;
    }

    /**
     * @param switchUuid the switchUuid to set
     */
    void setSwitchUuid(String switchUuid) {
        this.switchUuid = switchUuid;
    }

    /**
     * Writes the same field as setVdsManagedObjectReference; NetworkPortMapper uses this one.
     */
    void setDistributedVirtualSwitchMor(ManagedObjectReference vdsManagedObjectReference) {
        this.vdsManagedObjectReference = vdsManagedObjectReference;
    }

    ManagedObjectReference getVdsManagedObjectReference() {
        return vdsManagedObjectReference;
    }

    void setVdsManagedObjectReference(ManagedObjectReference vdsManagedObjectReference) {
        this.vdsManagedObjectReference = vdsManagedObjectReference;
    }

    String getSwitchName() {
        return switchName;
    }

    void setSwitchName(String name) {
        this.switchName = name;
    }

    public String getPortGroupId() {
        return portGroupId;
    }

    void setPortGroupId(String portGroupId) {
        this.portGroupId = portGroupId;
    }

    /**
     * Produces the key under which NetworkPortMapper stores this object, e.g. "Prod (dvs01)";
     * StringUtils.join renders a null part as empty text, so a missing switch name gives "Prod
     * ()".
     */
    String getFullName() {
        return StringUtils.join(new String[] {
            getPortGroupName(), " (", getSwitchName(), ")"
        });
    }
}
