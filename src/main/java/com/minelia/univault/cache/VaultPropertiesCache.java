/*
 * Loads vault.properties from the classpath into one shared Properties object and offers getters
 * for the Vault address, service name, multi-tenancy flag and credentials settings. load() checks
 * that multi-tenant mode names a credentials file and that single-tenant mode has both a username
 * and a password, and throws IllegalArgumentException otherwise. VaultCredentialsCache and the
 * encryption services read it through the lazily created singleton, so load must run before they
 * use it.
 */
package com.minelia.univault.cache;

import com.minelia.core.utils.StringUtils;

import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache for maintaining configurations related to Vault instance:
 * address, service name, multi tenancy and credentials settings.
 */
public class VaultPropertiesCache implements ICache {

    private static final Logger LOG = LoggerFactory.getLogger(VaultPropertiesCache.class);
    private static final String VAULT_PROPERTIES_FILE = "vault.properties";
    private static final String VAULT_ADDRESS = "vault.address";
    private static final String VAULT_SERVICE_NAME = "vault.service.name";
    private static final String MULTI_TENANCY_ENABLED = "multi.tenancy.enabled";
    private static final String VAULT_CREDENTIALS_FILE_NAME = "vault.credentials.file.path";
    private static final String VAULT_USERNAME = "vault.username";
    private static final String VAULT_PASSWORD = "vault.password";
    /**
     * Filled in place: each Properties.load adds or overwrites keys but never removes keys that
     * are absent from the file.
     */
    private final Properties properties;

    private VaultPropertiesCache() {
        properties = new Properties();
    }

    private static class LazyHolder {
        private static final VaultPropertiesCache INSTANCE = new VaultPropertiesCache();
    }

    public static VaultPropertiesCache getInstance() {
        return LazyHolder.INSTANCE;
    }

    @Override
    public void load() {
        LOG.info("[Vault] Loading vault properties from {}", VAULT_PROPERTIES_FILE);
        // A missing resource gives a null stream; Properties.load then throws
        // NullPointerException, which is rethrown as IllegalArgumentException.
        try (InputStream inputStream = this.getClass().getClassLoader().getResourceAsStream(VAULT_PROPERTIES_FILE)) {
            properties.load(inputStream);
        } catch (Exception e) {
            LOG.error("[Vault] Error loading vault properties", e);
            throw new IllegalArgumentException(e);
        }
        // Validation runs after the new values are merged in, so a failed check leaves them in
        // place.
        if (this.isMultiTenancyEnabled()) {
            if (StringUtils.isBlank(this.getVaultCredentialsFileName())) {
                throw new IllegalArgumentException("Vault Credentials File is mandatory"
                        + " if Multi Tenancy is Enabled");
            }
        } else if (StringUtils.isBlank(this.getVaultUsername()) || StringUtils.isBlank(this.getVaultPassword())) {
            throw new IllegalArgumentException("Missing Vault Username and Password");
        }
    }

    public String getProperty(final String key) {
        return properties.getProperty(key);
    }

    public String getProperty(final String key, final String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public boolean containsKey(final String key) {
        return properties.containsKey(key);
    }

    /**
     * @return address of the configured Vault instance
     */
    public String getVaultAddress() {
        return this.getProperty(VAULT_ADDRESS);
    }

    /**
     * @return service name of the configured Vault instance
     */
    public String getVaultServiceName() {
        // Defaults to "vault". It becomes the suffix of each client's transit key name, for
        // example abc_vault.
        return this.getProperty(VAULT_SERVICE_NAME, "vault");
    }


    public boolean isMultiTenancyEnabled() {
        // A missing key, or any value other than "true" in any case, counts as disabled.
        return Boolean.parseBoolean(this.getProperty(MULTI_TENANCY_ENABLED, "false"));
    }

    public String getVaultCredentialsFileName() {
        return this.getProperty(VAULT_CREDENTIALS_FILE_NAME);
    }

    public String getVaultUsername() {
        return this.getProperty(VAULT_USERNAME);
    }

    public String getVaultPassword() {
        return this.getProperty(VAULT_PASSWORD);
    }
}
