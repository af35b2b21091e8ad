/*
 * Spring component registered as encryptionKeyClient that passes key lookups straight to the
 * injected IEncryptionKeyService. Calls go through the Spring bean, so the service's caching and
 * on-demand key creation apply, and this class adds no checks of its own.
 */
package com.minelia.univault.encryption.client.impl;

import com.minelia.univault.encryption.IEncryptionKeyService;
import com.minelia.univault.encryption.client.IEncryptionKeyClient;
import com.minelia.univault.encryption.dto.EncryptionKey;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("encryptionKeyClient")
public class EncryptionKeyClientImpl implements IEncryptionKeyClient {

    @Autowired
    private IEncryptionKeyService encryptionKeyService;

    @Override
    public EncryptionKey getEncryptionKey(String version) {
        return encryptionKeyService.getEncryptionKey(version);
    }

    @Override
    public EncryptionKey getKeyForPIIData(String keyAlias, boolean createKeyIfNotFound) {
        return encryptionKeyService.getKeyForPIIData(keyAlias, createKeyIfNotFound);
    }

}
