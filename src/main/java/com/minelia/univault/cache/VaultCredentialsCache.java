/*
 * Holds the Vault credentials for each client: a map from client code to password, filled either
 * from a YAML classpath resource when multi-tenancy is on or from the single username and password
 * in VaultPropertiesCache, plus a map of login tokens. Each lookup and token update keys on the
 * client code from EncryptionContext.current(). getClientPassword reloads once when the password
 * is blank. load() reads the properties cache, so VaultPropertiesCache must already be loaded.
 */
package com.minelia.univault.cache;

import com.minelia.core.utils.StringUtils;
import com.minelia.univault.utils.EncryptionContext;

import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.yaml.snakeyaml.Yaml;

public class VaultCredentialsCache implements ICache {

    private static final Logger LOG = LoggerFactory.getLogger(VaultCredentialsCache.class);
    /**
     * Each load replaces this map whole instead of changing it, and volatile makes a map published
     * by one thread visible to readers in other threads.
     */
    private volatile Map<String, String> clientToPassword;
    /**
     * Synchronized because tokens are stored and read per client from different threads; load
     * never clears it.
     */
    private Map<String, String> clientToLoginToken;

    private VaultCredentialsCache() {
        clientToPassword = new HashMap<String, String>();
        clientToLoginToken = Collections.synchronizedMap(new HashMap<String, String>());
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call, and class initialization
     * makes that lazy construction thread-safe.
     */
    private static class LazyHolder {
        private static final VaultCredentialsCache INSTANCE = new VaultCredentialsCache();
    }

    public static VaultCredentialsCache getInstance() {
        return LazyHolder.INSTANCE;
    }

    /**
     * Loads/refreshes credentials from configured vault credentials file
     */
    @SuppressWarnings("unchecked")
    private void load(final String vaultCredentialsFilePath) {
        LOG.info("[Vault] Loading credentials from {}", vaultCredentialsFilePath);
        Yaml yaml = new Yaml();
        try (InputStream inputStream = this.getClass().getClassLoader()
                .getResourceAsStream(vaultCredentialsFilePath)) {
            Map<String, String> credentials = (Map<String, String>) yaml.load(inputStream);
            // The entries fill a new map that replaces the old one only when complete, so readers
            // never see it emptied and a parse failure keeps the previous entries.
            Map<String, String> loaded = new HashMap<String, String>();
            for (Map.Entry<String, String> e: credentials.entrySet()) {
                loaded.put(e.getKey(), e.getValue());
            }
            clientToPassword = loaded;
        } catch (Exception e) {
            LOG.error("[Vault] Error loading credentials.", e);
            throw new IllegalArgumentException(e);
        }
        // A YAML map with no entries parses without error but is rejected here, after the empty
        // map has already replaced the old one.
        if (clientToPassword.isEmpty()) {
            LOG.error("[Vault] No credentials found in Vault's credentials file.");
            throw new IllegalArgumentException("No credentials found in Vault's credentials file.");
        }
    }

    /**
     * Load single credentials if multi tenancy is disabled
     * @param username vault username
     * @param password vault password
     */
    private void load(final String username, final String password) {
        // Immutable one-entry map keyed by the username, so getClientPassword finds it only when
        // the current client code equals that username.
        clientToPassword = Collections.singletonMap(username, password);
    }

    /**
     * Refreshing value
     */
    @Override
    public void load() {
        // If the properties cache was never loaded, the flag reads false and the else branch
        // stores a single null key and value.
        VaultPropertiesCache propertiesCache = VaultPropertiesCache.getInstance();
        boolean isMultiTenancyEnabled = propertiesCache.isMultiTenancyEnabled();
        if (isMultiTenancyEnabled) {
            this.load(propertiesCache.getVaultCredentialsFileName());
        } else {
            this.load(propertiesCache.getVaultUsername(),
                    propertiesCache.getVaultPassword());
        }
    }

    public String getClientPassword() {
        final String clientCode = EncryptionContext.current().getClientCode();
        String password = clientToPassword.get(clientCode);
        // Blank covers both a missing and an empty value. One reload is tried; if it still finds
        // nothing, the blank value or null is returned. In multi-tenant mode a failed reload
        // throws IllegalArgumentException instead.
        if (StringUtils.isBlank(password)) {
            LOG.info("[Vault] Credentials for client {} not present. Reloading again.", clientCode);
            this.load();
            password = clientToPassword.get(clientCode);
        }
        return password;
    }

    public String getCurrentLoginToken() {
        final String clientCode = EncryptionContext.current().getClientCode();
        // Returns null when no token has been stored for the current client code.
        if (clientToLoginToken.containsKey(clientCode)) {
            return clientToLoginToken.get(clientCode);
        }
        return null;
    }

    /**
     * Overwrites any earlier token for the same client code.
     */
    public void updateClientToken(final String authToken) {
        final String clientCode = EncryptionContext.current().getClientCode();
        clientToLoginToken.put(clientCode, authToken);
    }

}
