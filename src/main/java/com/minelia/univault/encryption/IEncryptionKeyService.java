/*
 * Defines how to fetch tenant keys by version and PII keys by alias, and how to evict a cached
 * key.
 */
package com.minelia.univault.encryption;

import com.minelia.univault.encryption.dto.EncryptionKey;

public interface IEncryptionKeyService {

    EncryptionKey getEncryptionKey(String version);

    void clearCache(String key);

    EncryptionKey getKeyForPIIData(String keyAlias, boolean createKeyIfNotFound);
}
