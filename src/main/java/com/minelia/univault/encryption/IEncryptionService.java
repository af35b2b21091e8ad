/*
 * Defines how to turn plaintext into ciphertext strings and back.
 */
package com.minelia.univault.encryption;

public interface IEncryptionService {
    
    String encrypt(String plainText);
    
    String decrypt(String encryptedText);
    
}
