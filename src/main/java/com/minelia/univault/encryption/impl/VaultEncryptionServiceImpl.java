/*
 * Encrypts and decrypts strings through Vault's transit encrypt and decrypt endpoints, using a key
 * named after the current client code and the configured service name. Plaintext is UTF-8 encoded
 * and then Base64 encoded before it is posted, and the plaintext Vault returns is Base64 decoded
 * back into a UTF-8 string. Decrypt results are cached in cacheManager's ciphertextToPlaintext
 * cache; encryption is not cached.
 */
package com.minelia.univault.encryption.impl;

import com.bettercloud.vault.response.LogicalResponse;
import com.minelia.univault.cache.VaultPropertiesCache;
import com.minelia.univault.encryption.IEncryptionService;
import com.minelia.univault.utils.EncryptionContext;
import com.minelia.univault.vault.IVaultService;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service("vaultEncryptionService")
public class VaultEncryptionServiceImpl implements IEncryptionService {

    private static final Logger LOG = LoggerFactory.getLogger(VaultEncryptionServiceImpl.class);

    @Autowired
    private IVaultService vaultService;

    @Override
    public String encrypt(String plainText) {
        Map<String, Object> data = new HashMap<>();
        // Transit takes Base64 plaintext; "Hello" is sent as "SGVsbG8=".
        data.put("plaintext", StringUtils.newStringUtf8(Base64.encodeBase64(StringUtils.getBytesUtf8(plainText))));
        String path = getEncryptionPathString();
        LogicalResponse response = vaultService.post(path, data);
        return response.getData().get("ciphertext");
    }

    /**
     * The cache key is the client code followed directly by the ciphertext, so the same ciphertext
     * under another client gets its own entry.
     */
    @Cacheable(cacheManager = "cacheManager", value = "ciphertextToPlaintext", key = "T(com.minelia.univault.utils.EncryptionContext).current().getClientCode() + #ciphertext")
    @Override
    public String decrypt(String ciphertext) {
        Map<String, Object> data = new HashMap<>();
        data.put("ciphertext", ciphertext);
        String path = getDecryptionPathString();
        LogicalResponse response = vaultService.post(path, data);
        return StringUtils
                .newStringUtf8(Base64.decodeBase64(response.getData().get("plaintext")));
    }

    private String getEncryptionPathString() {
        final String clientCode = EncryptionContext.current().getClientCode();
        // Client abc with the default service name posts to transit/encrypt/abc_vault.
        return "transit/encrypt/" + clientCode
                + "_" + VaultPropertiesCache.getInstance().getVaultServiceName();
    }

    private String getDecryptionPathString() {
        final String clientCode = EncryptionContext.current().getClientCode();
        // Must name the same key as the encrypt path, or ciphertext produced by encrypt cannot be
        // decrypted here.
        return "transit/decrypt/" + clientCode
                + "_" + VaultPropertiesCache.getInstance().getVaultServiceName();
    }

}
