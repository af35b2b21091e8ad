package com.minelia.univault;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.minelia.univault.cache.VaultCredentialsCache;
import com.minelia.univault.cache.VaultPropertiesCache;
import com.minelia.univault.encryption.IEncryptionKeyService;
import com.minelia.univault.encryption.PIIEncryptionContext;
import com.minelia.univault.encryption.client.IEncryptionClient;
import com.minelia.univault.encryption.client.IEncryptionKeyClient;
import com.minelia.univault.encryption.dto.EncryptionKey;
import com.minelia.univault.exception.UniVaultException;
import com.minelia.univault.exception.VaultKeyNotFoundException;
import com.minelia.univault.utils.EncryptionContext;
import com.minelia.univault.vault.IVaultService;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.cache.CacheManager;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.web.client.HttpClientErrorException;

import vault.VaultStandIn;

/**
 * Runs each job of univault the way a caller does: through the Spring context of
 * UniVaultSpringConfig, with the client code set on EncryptionContext, against the Vault stand-in
 * of stubs/ started on the address that the test vault.properties names.
 */
class UniVaultTest {

    private static AnnotationConfigApplicationContext context;
    private static VaultStandIn vault;

    @BeforeAll
    static void start() throws Exception {
        context = new AnnotationConfigApplicationContext(UniVaultSpringConfig.class);
        int port = URI.create(VaultPropertiesCache.getInstance().getVaultAddress()).getPort();
        vault = VaultStandIn.start(port, Map.of("acme", "acme-secret", "globex", "globex-secret",
                "initech", "initech-secret", "solo", "solo-secret"));
    }

    @AfterAll
    static void stop() {
        context.close();
        vault.stop();
    }

    @AfterEach
    void clearThread() {
        EncryptionContext.destroy();
        PIIEncryptionContext.destroy();
    }

    private static void as(String clientCode) {
        EncryptionContext.current().setClientCode(clientCode);
    }

    private static IEncryptionClient encryptionClient() {
        return context.getBean("encryptionClient", IEncryptionClient.class);
    }

    private static IEncryptionKeyClient encryptionKeyClient() {
        return context.getBean("encryptionKeyClient", IEncryptionKeyClient.class);
    }

    private static IVaultService vaultService() {
        return context.getBean("vaultService", IVaultService.class);
    }

    private static Object cached(String cacheManager, String cache, String key) {
        return context.getBean(cacheManager, CacheManager.class).getCache(cache).get(key, Object.class);
    }

    private static String openWithExportedKey(String ciphertext, EncryptionKey key) throws Exception {
        byte[] nonceAndSealed = Base64.getDecoder().decode(ciphertext.substring("vault:v1:".length()));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key.getKeyString()), "AES"),
                new GCMParameterSpec(128, nonceAndSealed, 0, 12));
        return new String(cipher.doFinal(nonceAndSealed, 12, nonceAndSealed.length - 12), StandardCharsets.UTF_8);
    }

    @Test
    void encryptUsesTheCurrentClientsOwnKey() throws Exception {
        as("acme");
        String acmeCiphertext = encryptionClient().encrypt("hello");
        EncryptionKey acmeKey = encryptionKeyClient().getEncryptionKey("1");
        as("globex");
        String globexCiphertext = encryptionClient().encrypt("hello");
        EncryptionKey globexKey = encryptionKeyClient().getEncryptionKey("1");

        assertTrue(acmeCiphertext.startsWith("vault:v1:"));
        assertEquals("hello", openWithExportedKey(acmeCiphertext, acmeKey));
        assertEquals("hello", openWithExportedKey(globexCiphertext, globexKey));
        assertNotEquals(acmeKey.getKeyString(), globexKey.getKeyString());
    }

    @Test
    void decryptGivesBackAnyTextAndCachesItPerClient() {
        as("acme");
        String text = "Grüße, 世界 \uD83D\uDD10";
        String ciphertext = encryptionClient().encrypt(text);

        assertEquals(text, encryptionClient().decrypt(ciphertext));
        assertEquals(text, cached("cacheManager", "ciphertextToPlaintext", "acme" + ciphertext));
    }

    @Test
    void clientKeyIsExportedAndCachedPerClientAndVersion() {
        as("globex");
        encryptionClient().encrypt("creates the key");
        EncryptionKey key = encryptionKeyClient().getEncryptionKey("1");

        assertEquals("1", key.getVersion());
        assertEquals(32, Base64.getDecoder().decode(key.getKeyString()).length);
        assertSame(key, cached("keyCacheManager", "clientEncryptionKey", "globex_1"));
    }

    @Test
    void piiKeyIsNullWithoutCreateAndCreatedWithIt() {
        as("acme");
        assertNull(encryptionKeyClient().getKeyForPIIData("pii-created", false));
        assertFalse(PIIEncryptionContext.isNewKeyCreatedInVault());

        EncryptionKey key = encryptionKeyClient().getKeyForPIIData("pii-created", true);
        assertEquals("1", key.getVersion());
        assertTrue(PIIEncryptionContext.isNewKeyCreatedInVault());
        PIIEncryptionContext.destroy();
        assertSame(key, encryptionKeyClient().getKeyForPIIData("pii-created", true));
        assertFalse(PIIEncryptionContext.isNewKeyCreatedInVault());
    }

    @Test
    void clearCacheMakesTheNextPiiKeyLookupAskVault() {
        as("acme");
        IEncryptionKeyService keyService = context.getBean("vaultEncryptionKeyService", IEncryptionKeyService.class);
        assertNotNull(keyService.getKeyForPIIData("pii-evicted", true));
        vaultService().deleteKey("pii-evicted");
        assertNotNull(keyService.getKeyForPIIData("pii-evicted", false));

        keyService.clearCache("pii-evicted");
        assertNull(keyService.getKeyForPIIData("pii-evicted", false));
    }

    @Test
    void vaultServiceLogsInOncePerClientAndKeepsTheToken() {
        as("acme");
        String plaintext = Base64.getEncoder().encodeToString("x".getBytes(StandardCharsets.UTF_8));
        String ciphertext = vaultService().post("transit/encrypt/acme_vault", Map.of("plaintext", plaintext))
                .getData().get("ciphertext");
        String acmeToken = VaultCredentialsCache.getInstance().getCurrentLoginToken();
        as("globex");
        assertNotNull(vaultService().get("transit/export/encryption-key/globex_vault/1").getData().get("keys"));
        String globexToken = VaultCredentialsCache.getInstance().getCurrentLoginToken();
        as("acme");

        assertEquals(plaintext, vaultService().post("transit/decrypt/acme_vault", Map.of("ciphertext", ciphertext))
                .getData().get("plaintext"));
        assertNotNull(acmeToken);
        assertNotEquals(acmeToken, globexToken);
        assertEquals(acmeToken, VaultCredentialsCache.getInstance().getCurrentLoginToken());
    }

    @Test
    void transitKeyLifecycleNeedsDeletionAllowedAndWorksOnBothPathKinds() {
        as("globex");
        IVaultService vaultService = vaultService();
        vaultService.createKey("lifecycle");
        HttpClientErrorException refused = assertThrows(HttpClientErrorException.class,
                () -> vaultService.deleteKey("lifecycle"));
        assertEquals(400, refused.getRawStatusCode());
        assertEquals(404, assertThrows(HttpClientErrorException.class,
                () -> vaultService.fetchDeletedKey("lifecycle", 1)).getRawStatusCode());

        vaultService.allowKeyDeletion("lifecycle");
        for (int num : new int[] {1, 2}) {
            vaultService.deleteKey("lifecycle");
            assertThrows(VaultKeyNotFoundException.class,
                    () -> vaultService.get("transit/export/encryption-key/lifecycle/1"));
            vaultService.fetchDeletedKey("lifecycle", num);
            vaultService.undeleteKey("lifecycle", num);
            assertNotNull(vaultService.get("transit/export/encryption-key/lifecycle/1").getData().get("keys"));
        }
    }

    @Test
    void configurationIsCheckedAtStartAndCredentialsReloadForAnUnknownClient() throws Exception {
        Path properties = Paths.get(getClass().getClassLoader().getResource("vault.properties").toURI());
        Path credentials = Paths.get(getClass().getClassLoader().getResource("vault-credentials.yml").toURI());
        String originalProperties = Files.readString(properties);
        String originalCredentials = Files.readString(credentials);
        try {
            as("initech");
            assertThrows(UniVaultException.class, () -> encryptionClient().encrypt("before"));
            Files.writeString(credentials, originalCredentials + "initech: initech-secret\n");
            assertTrue(encryptionClient().encrypt("after").startsWith("vault:v1:"));

            for (String missing : new String[] {"multi.tenancy.enabled=true\nvault.credentials.file.path=\n",
                    "multi.tenancy.enabled=false\nvault.username=solo\nvault.password= \n"}) {
                Files.writeString(properties, originalProperties + missing);
                BeanCreationException refused = assertThrows(BeanCreationException.class,
                        () -> new AnnotationConfigApplicationContext(UniVaultSpringConfig.class));
                assertInstanceOf(IllegalArgumentException.class, refused.getMostSpecificCause());
            }

            Files.writeString(properties, originalProperties
                    + "multi.tenancy.enabled=false\nvault.username=solo\nvault.password=solo-secret\n");
            try (AnnotationConfigApplicationContext single = new AnnotationConfigApplicationContext(UniVaultSpringConfig.class)) {
                as("solo");
                IEncryptionClient client = single.getBean("encryptionClient", IEncryptionClient.class);
                assertEquals("single", client.decrypt(client.encrypt("single")));
            }
        } finally {
            Files.writeString(properties, originalProperties);
            Files.writeString(credentials, originalCredentials);
            VaultPropertiesCache.getInstance().load();
            VaultCredentialsCache.getInstance().load();
        }
    }

    @Test
    void workerThreadHandedTheContextActsAsThatClient() throws Exception {
        as("globex");
        EncryptionContext handedOn = new EncryptionContext(EncryptionContext.current());
        String ciphertext = CompletableFuture.supplyAsync(() -> {
            EncryptionContext.setVaultContext(handedOn);
            try {
                return encryptionClient().encrypt("from a worker");
            } finally {
                EncryptionContext.destroy();
            }
        }).get();

        assertEquals("from a worker", encryptionClient().decrypt(ciphertext));
        EncryptionContext.destroy();
        assertNull(EncryptionContext.current().getClientCode());
    }

    @Test
    void vaultRefusalsBecomeUniVaultExceptionsWithTheirStatus() {
        as("acme");
        String acmeCiphertext = encryptionClient().encrypt("only for acme");
        assertEquals(400, assertThrows(UniVaultException.class,
                () -> encryptionKeyClient().getEncryptionKey("9")).getHttpStatusCode());
        as("globex");
        encryptionClient().encrypt("globex has a key");
        assertEquals(400, assertThrows(UniVaultException.class,
                () -> encryptionClient().decrypt(acmeCiphertext)).getHttpStatusCode());
    }

    @Test
    void expiredTokenLeadsToOneNewLoginForPostAndGet() {
        as("acme");
        String ciphertext = encryptionClient().encrypt("before expiry");
        String firstToken = VaultCredentialsCache.getInstance().getCurrentLoginToken();

        vault.revokeTokens();
        assertEquals("before expiry", encryptionClient().decrypt(ciphertext));
        assertNotEquals(firstToken, VaultCredentialsCache.getInstance().getCurrentLoginToken());
        vault.revokeTokens();
        assertNotNull(vaultService().get("transit/export/encryption-key/acme_vault/1").getData().get("keys"));
        vault.revokeTokens();
        assertThrows(VaultKeyNotFoundException.class,
                () -> vaultService().get("transit/export/encryption-key/nobody_vault/1"));
    }

}
