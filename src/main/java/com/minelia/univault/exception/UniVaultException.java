/*
 * Unchecked exception for Vault failures that can carry an HTTP status code, either copied from a
 * wrapped VaultException or passed in directly.
 */
package com.minelia.univault.exception;

import com.bettercloud.vault.VaultException;

public class UniVaultException extends RuntimeException {

	/**
	 * Stays 0 when built from only a message or a non-Vault cause, so 0 here means no status was
	 * recorded.
	 */
	private int httpStatusCode;

	/**
	 * Reads the status from the argument, so passing null throws NullPointerException.
	 */
	public UniVaultException(VaultException vaultException) {
		super(vaultException);
		httpStatusCode = vaultException.getHttpStatusCode();
	}

	public UniVaultException(String message, VaultException vaultException) {
		super(message, vaultException);
		httpStatusCode = vaultException.getHttpStatusCode();
	}

	public UniVaultException(String message, Throwable cause) {
		super(message, cause);
	}

	public UniVaultException(String message) {
		super(message);
	}

	public UniVaultException(Throwable cause) {
		super(cause);
	}

	public UniVaultException(String message, int httpStatusCode) {
		super(message);
		this.httpStatusCode = httpStatusCode;
	}

	public UniVaultException(String message, Throwable cause, int httpStatusCode) {
		super(message, cause);
		this.httpStatusCode = httpStatusCode;
	}

	public UniVaultException(Throwable cause, int httpStatusCode) {
		super(cause);
		this.httpStatusCode = httpStatusCode;
	}

	public int getHttpStatusCode() {
		return httpStatusCode;
	}

}
