/*
 * Unchecked exception wrapping a VaultException, which the service raises when a read returns HTTP
 * 404.
 */
package com.minelia.univault.exception;

import com.bettercloud.vault.VaultException;

public class VaultKeyNotFoundException extends RuntimeException {

	public VaultKeyNotFoundException(VaultException vaultException) {
		super(vaultException);
	}

}
