/*
 * Contract for Vault access: logical read and write by path, plus lifecycle operations on transit
 * keys named by alias.
 */
package com.minelia.univault.vault;

import com.bettercloud.vault.response.LogicalResponse;

import java.util.Map;

public interface IVaultService {

	public LogicalResponse post(String path, Map<String, Object> data);

	public LogicalResponse get(String path);

	public void createKey(String alias);

	public void deleteKey(String alias);

	/**
	 * In the implementation, num 1 selects the sys-prefixed URL and any other value selects the
	 * plain one.
	 */
	public void fetchDeletedKey(String keyAlias, int num);

	public void undeleteKey(String keyAlias, int num);

	public void allowKeyDeletion(String alias);

}
