/*
 * Mutable holder for a key version and its key string, built from a parsed Vault export response.
 * The no-argument constructor leaves both fields null until the setters are called.
 */
package com.minelia.univault.encryption.dto;

public class EncryptionKey {
    
    private String version;
    private String keyString;
    
    public EncryptionKey() {
        
    }
    
    public EncryptionKey(String version, String keyString) {
        this.version = version;
        this.keyString = keyString;
    }
    
    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }
    public String getKeyString() {
        return keyString;
    }
    public void setKeyString(String keyString) {
        this.keyString = keyString;
    }
    
}
