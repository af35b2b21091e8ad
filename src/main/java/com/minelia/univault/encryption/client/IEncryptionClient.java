/*
 * Client-side API to encrypt a plaintext string and decrypt it back.
 */
package com.minelia.univault.encryption.client;

public interface IEncryptionClient {
    
    String encrypt(String plainText);

    String decrypt(String encryptedText);

}
