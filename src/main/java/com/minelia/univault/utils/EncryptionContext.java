/*
 * Holds a client code for each thread, created lazily on first access; the Vault service uses it
 * as the login username.
 */
package com.minelia.univault.utils;

public class EncryptionContext {

	/**
	 * Each thread has its own instance, and a reused thread keeps its old value until destroy()
	 * removes it.
	 */
	private static ThreadLocal<EncryptionContext> ctx = new ThreadLocal<EncryptionContext>();

	private String clientCode;

	private EncryptionContext() {
	}

	/**
	 * Copies only clientCode, giving a separate instance that setVaultContext can install on
	 * another thread.
	 */
	public EncryptionContext(EncryptionContext context) {
		this.clientCode = context.getClientCode();
	}

	public static EncryptionContext current() {
		EncryptionContext encryptionContext = ctx.get();
		if (encryptionContext == null) {
			encryptionContext = new EncryptionContext();
			ctx.set(encryptionContext);
		}
		return encryptionContext;
	}

	public static void setVaultContext(EncryptionContext encryptionContextClone) {
		ctx.set(encryptionContextClone);
	}

	public static void destroy() {
		ctx.remove();
	}

	public String getClientCode() {
		return clientCode;
	}

	public void setClientCode(String clientCode) {
		this.clientCode = clientCode;
	}

}
