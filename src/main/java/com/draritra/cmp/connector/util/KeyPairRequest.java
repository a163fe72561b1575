package com.draritra.cmp.connector.util;

import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Serialized under a "keypair" root only when the ObjectMapper has root wrapping enabled.
 */
@JsonRootName("keypair")
public class KeyPairRequest {
    private String name;
    private String public_key;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPublic_key() {
        return public_key;
    }

    public void setPublic_key(String public_key) {
        this.public_key = public_key;
    }
}
