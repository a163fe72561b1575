/*
 * Holds one requested network attachment, a network uuid, a port and a fixed IP, as plain bean
 * properties that Jackson reads and writes; toString prints all three.
 */
package com.draritra.cmp.connector.util;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One entry of ServerRequest's "networks" list. Not the dto Network of cloud networks.
 */
public class Network {
    private String uuid;
    private String port;
    private String fixedIp;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getFixedIp() {
        return fixedIp;
    }

    /**
     * The annotation maps this property to the JSON key fixed_ip, while uuid and port keep their
     * field names as keys.
     */
    @JsonProperty("fixed_ip")
    public void setFixedIp(String fixedIp) {
        this.fixedIp = fixedIp;
    }

    @Override
    public String toString() {
        return "Network{" +
                "uuid='" + uuid + '\'' +
                ", port='" + port + '\'' +
                ", fixedIp='" + fixedIp + '\'' +
                '}';
    }
}
