/*
 * Fetches exportable keys from Vault's transit export endpoint and returns them as EncryptionKey
 * objects cached in keyCacheManager's clientEncryptionKey cache. Tenant keys come from a path
 * built from the current client code, the configured service name and the version. PII keys come
 * from a fixed version-1 path under the alias and can be created on demand. Both methods parse the
 * response's "keys" JSON into a version-to-key map and return its first entry.
 */
package com.minelia.univault.encryption.impl;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.minelia.univault.cache.VaultPropertiesCache;
import com.minelia.univault.encryption.IEncryptionKeyService;
import com.minelia.univault.encryption.PIIEncryptionContext;
import com.minelia.univault.encryption.dto.EncryptionKey;
import com.minelia.univault.exception.UniVaultException;
import com.minelia.univault.exception.VaultKeyNotFoundException;
import com.minelia.univault.utils.EncryptionContext;
import com.minelia.univault.vault.IVaultService;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.cache.annotation.CacheEvict;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.stereotype.Service;

@Service("vaultEncryptionKeyService")
public class VaultEncryptionKeyServiceImpl implements IEncryptionKeyService {

    private static final Logger LOG = LoggerFactory.getLogger(VaultEncryptionKeyServiceImpl.class);

    @Autowired
    private IVaultService vaultService;

    @Autowired
    private ObjectMapper objectMapper;

    private static final String EXPORT_KEY_PATH_PREFIX = "transit/export/encryption-key/";
    private static final String DEFAULT_VERSION = "1";

    /**
     * The cache key joins the current client code and the version, so tenants never share an
     * entry; client abc with version 2 gives abc_2.
     */
    @Cacheable(cacheManager = "keyCacheManager", value = "clientEncryptionKey", key = "T(com.minelia.univault.utils.EncryptionContext).current().getClientCode() + \"_\" + #version")
    @Override
    public EncryptionKey getEncryptionKey(String version) {
        LOG.info("Fetching keys from vault for tenant");
        String versionToKeyString = vaultService.get(getExportEncryptionKeyPathString(version)).getData()
                .get("keys");
        Map<String, String> versionToKeyMap = getVersionToEncryptionKeyMap(versionToKeyString);
        // An empty JSON object in "keys" leaves no key to return, so the version is treated as
        // invalid.
        if (versionToKeyMap.isEmpty()) {
            throw new UniVaultException("Invalid Key Version - " + version);
        }
        // The path names one version, so the map should hold one entry, and only the first entry
        // is used.
        Map.Entry<String, String> keyEntry = versionToKeyMap.entrySet().iterator().next();
        return new EncryptionKey(keyEntry.getKey(), keyEntry.getValue());
    }

    /**
     * Cached by alias alone, with no client code, in the same cache as client keys. A null result
     * is not cached, so a later call may still create the key.
     */
    @Cacheable(cacheManager = "keyCacheManager", value = "clientEncryptionKey", key = "#keyAlias", unless = "#result == null")
    @Override
    public EncryptionKey getKeyForPIIData(String keyAlias, boolean createKeyIfNotFound) {

        // Alias pan gives transit/export/encryption-key/pan/1; PII keys are always read at version
        // 1.
        String keyPath = new StringBuilder().append(EXPORT_KEY_PATH_PREFIX).append(keyAlias).append("/")
                .append(DEFAULT_VERSION).toString();
        String versionToKeyString;
        try {
            LOG.info("Fetching keys from vault for keyAlias {}", keyAlias);
            versionToKeyString = vaultService.get(keyPath).getData().get("keys");
        } catch (VaultKeyNotFoundException e) {
            if (!createKeyIfNotFound) {
                return null;
            }
            LOG.info("Creating keys in vault for keyAlias {}", keyAlias);
            // The steps run in this order: create the key, allow its deletion, re-read it through
            // the same export path, then mark the thread through PIIEncryptionContext.
            vaultService.createKey(keyAlias);
            vaultService.allowKeyDeletion(keyAlias);
            versionToKeyString = vaultService.get(keyPath).getData().get("keys");
            PIIEncryptionContext.setContext();

        }
        Map<String, String> versionToKeyMap = getVersionToEncryptionKeyMap(versionToKeyString);
        if (versionToKeyMap.isEmpty()) {
            throw new UniVaultException("Invalid Key Alias - " + keyAlias);
        }
        Map.Entry<String, String> keyEntry = versionToKeyMap.entrySet().iterator().next();
        return new EncryptionKey(keyEntry.getKey(), keyEntry.getValue());
    }

    private String getExportEncryptionKeyPathString(final String version) {
        final String clientCode = EncryptionContext.current().getClientCode();
        // Client abc, the default service name and version 2 give
        // transit/export/encryption-key/abc_vault/2.
        return EXPORT_KEY_PATH_PREFIX + clientCode
                + "_" + VaultPropertiesCache.getInstance().getVaultServiceName()
                + "/"
                + version;
    }

    private Map<String, String> getVersionToEncryptionKeyMap(String versionToKeyString) {
        try {
            TypeReference<Map<String, String>> keyMapType = new TypeReference<Map<String, String>>() {
            };
            // Parse failures are wrapped in UniVaultException.
            return objectMapper.readValue(versionToKeyString, keyMapType);
        } catch (IOException e) {
            throw new UniVaultException(e);
        }
    }

    /**
     * The body is empty; when called through the Spring proxy, the annotation evicts the entry
     * keyed by the alias, and tenant entries keyed clientCode_version are left alone.
     */
    @CacheEvict(cacheManager = "keyCacheManager", value = "clientEncryptionKey", key = "#keyAlias")
    @Override
    public void clearCache(String keyAlias) {

    }

}
