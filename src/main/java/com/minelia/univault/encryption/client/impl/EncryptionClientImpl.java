/*
 * Spring component registered as encryptionClient that passes encrypt and decrypt straight to the
 * injected IEncryptionService without changing inputs or results. Because the calls go through the
 * injected Spring bean, caching declared on the service's decrypt still applies.
 */
package com.minelia.univault.encryption.client.impl;

import com.minelia.univault.encryption.IEncryptionService;
import com.minelia.univault.encryption.client.IEncryptionClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("encryptionClient")
public class EncryptionClientImpl implements IEncryptionClient {

    private static final Logger LOG = LoggerFactory.getLogger(EncryptionClientImpl.class);

    @Autowired
    private IEncryptionService encryptionService;

    @Override
    public String encrypt(String plainText) {
        return encryptionService.encrypt(plainText);
    }

    @Override
    public String decrypt(String encryptedText) {
        return encryptionService.decrypt(encryptedText);
    }

}
