package com.minelia.univault.example;

import com.minelia.univault.UniVaultSpringConfig;
import com.minelia.univault.encryption.client.IEncryptionClient;
import com.minelia.univault.encryption.client.IEncryptionKeyClient;
import com.minelia.univault.encryption.dto.EncryptionKey;
import com.minelia.univault.utils.EncryptionContext;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * A caller's part: starts univault's Spring context, sets the client code from the first argument,
 * encrypts and decrypts each further argument, then prints the client's exported key.
 */
public class UniVaultExample {

    public static void main(String[] args) {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(UniVaultSpringConfig.class)) {
            EncryptionContext.current().setClientCode(args[0]);
            IEncryptionClient encryptionClient = context.getBean("encryptionClient", IEncryptionClient.class);
            for (int i = 1; i < args.length; i++) {
                String ciphertext = encryptionClient.encrypt(args[i]);
                System.out.println(ciphertext + " -> " + encryptionClient.decrypt(ciphertext));
            }
            EncryptionKey key = context.getBean("encryptionKeyClient", IEncryptionKeyClient.class).getEncryptionKey("1");
            System.out.println("key of " + args[0] + ", version " + key.getVersion() + ": " + key.getKeyString());
        } finally {
            EncryptionContext.destroy();
        }
    }

}
