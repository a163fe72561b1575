/*
 * Mutable bean for a named key pair: its type, the public key text and a signature string. Only
 * metadata and public material are held, since there is no private key field. No value is
 * validated or derived.
 */
package com.draritra.cmp.connector.dto;

public class KeyPair {

    private String keyName;
    private String keyPairType;
    private String publicKey;
    private String signature;

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getKeyPairType() {
        return keyPairType;
    }

    public void setKeyPairType(String keyPairType) {
        this.keyPairType = keyPairType;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
