/*
 * Client-side API for fetching encryption keys by version, or by PII alias with optional creation.
 */
package com.minelia.univault.encryption.client;

import com.minelia.univault.encryption.dto.EncryptionKey;

public interface IEncryptionKeyClient {

    EncryptionKey getEncryptionKey(String version);
    
    EncryptionKey getKeyForPIIData(String keyAlias, boolean createKeyIfNotFound);

}
