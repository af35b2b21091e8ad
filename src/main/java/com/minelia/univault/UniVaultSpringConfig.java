package com.minelia.univault;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.web.client.RestTemplate;

/**
 * Spring configuration of univault: scans the library's components, turns on the caching that
 * their annotations ask for and defines the beans that they inject. A caller starts it with
 * new AnnotationConfigApplicationContext(UniVaultSpringConfig.class) or imports it.
 */
@Configuration
@ComponentScan("com.minelia.univault")
@EnableCaching
public class UniVaultSpringConfig {

    /**
     * Sends the transit key calls of VaultServiceImpl; with Jackson on the classpath it writes
     * their bodies as JSON.
     */
    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }

    @Bean
    public ObjectMapper objectMapper() {
        return new ObjectMapper();
    }

    /**
     * Holds decrypted texts per client and ciphertext.
     */
    @Bean
    @Primary
    public CacheManager cacheManager() {
        return new ConcurrentMapCacheManager("ciphertextToPlaintext");
    }

    /**
     * Holds client keys per client and version, and PII keys per alias.
     */
    @Bean
    public CacheManager keyCacheManager() {
        return new ConcurrentMapCacheManager("clientEncryptionKey");
    }

}
