/*
 * Per-thread marker that records that a new PII key was created in Vault. isNewKeyCreatedInVault
 * is true once setContext has run on this thread and stays true until destroy removes the marker,
 * so callers must call destroy to reset it.
 */
package com.minelia.univault.encryption;

public class PIIEncryptionContext {

    private static ThreadLocal<PIIEncryptionContext> ctx = new ThreadLocal<PIIEncryptionContext>();

    public static PIIEncryptionContext setContext() {
        PIIEncryptionContext piiEncryptionContext = ctx.get();
        if (piiEncryptionContext == null) {
            piiEncryptionContext = new PIIEncryptionContext();
            ctx.set(piiEncryptionContext);
        }
        return piiEncryptionContext;
    }

    public static boolean isNewKeyCreatedInVault() {
        if (ctx.get() != null) {
            return true;
        }
        return false;
    }

    public static void destroy() {
        ctx.remove();
    }
}
