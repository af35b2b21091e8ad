/*
 * Vault client configuration that reads its token from the credentials cache on every call, so a
 * refreshed login token is used without rebuilding the client.
 */
package com.minelia.univault.vault;

import com.bettercloud.vault.VaultConfig;
import com.bettercloud.vault.VaultException;
import com.minelia.univault.cache.VaultCredentialsCache;

public class UniVaultConfig extends VaultConfig {

	public UniVaultConfig() {
		super();
	}

	public UniVaultConfig(String address) {
		super();
		address(address);
	}

	@Override
	public String getToken() {
		return VaultCredentialsCache.getInstance().getCurrentLoginToken();
	}

	/**
	 * Returns this as UniVaultConfig, so construction and build can be chained.
	 */
	public UniVaultConfig build() throws VaultException {
		super.build();
		return this;
	}

}
