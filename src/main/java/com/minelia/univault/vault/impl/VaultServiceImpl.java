/*
 * Spring service that reaches Vault in two ways. Logical reads and writes go through the Vault
 * client library, which gets its token from the credentials cache through UniVaultConfig. Transit
 * key operations build raw HTTP requests with RestTemplate and a bearer token. init must run
 * first, because it loads both caches and builds the client from the cached address. Every call
 * logs in when the cached token is blank, using the thread's client code and the cached password,
 * and stores the new token; only post and get also retry once after a 403.
 */
package com.minelia.univault.vault.impl;

import com.bettercloud.vault.Vault;
import com.bettercloud.vault.VaultException;
import com.bettercloud.vault.response.AuthResponse;
import com.bettercloud.vault.response.LogicalResponse;
import com.minelia.core.utils.StringUtils;
import com.minelia.univault.cache.VaultCredentialsCache;
import com.minelia.univault.cache.VaultPropertiesCache;
import com.minelia.univault.exception.UniVaultException;
import com.minelia.univault.exception.VaultKeyNotFoundException;
import com.minelia.univault.utils.EncryptionContext;
import com.minelia.univault.vault.IVaultService;
import com.minelia.univault.vault.UniVaultConfig;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service(value = "vaultService")
public class VaultServiceImpl implements IVaultService {

	private static final Logger LOG = LoggerFactory.getLogger(VaultServiceImpl.class);

	/**
	 * Engine version given to the Vault client for the logical API.
	 */
	private static final int VAULT_ENGINE_VERSION = 1;

	/**
	 * Assigned only in init and null before it, so any call made before init throws
	 * NullPointerException.
	 */
	private Vault vault;

	@Autowired
	RestTemplate restTemplate;

	@Override
	public LogicalResponse post(String path, Map<String, Object> data) {
		LOG.info("[Vault] Hitting Post request on path {}", path);
		// The token is not passed on: the client reads it from the cache through
		// UniVaultConfig.getToken, so refreshing the cache is enough.
		String loginToken = VaultCredentialsCache.getInstance().getCurrentLoginToken();
		if (StringUtils.isBlank(loginToken)) {
			updateAndFetchVaultLoginToken();
		}
		try {
			return vault.logical().write(path, data);
		} catch (VaultException e) {
			LOG.error("[Vault] Error occurred.", e);
			int statusCode = e.getHttpStatusCode();
			// A 403 is treated as an expired token, so the method logs in again and retries
			// exactly once; a second failure of any status becomes UniVaultException carrying that
			// status.
			if (statusCode == 403) {
				LOG.info("[Vault] Token Expired. Authenticating Again...");
				updateAndFetchVaultLoginToken();
				try {
					return vault.logical().write(path, data);
				} catch (VaultException e1) {
					LOG.error("[Vault] Error occurred after re-authentication.", e1);
					throw new UniVaultException(e1);
				}
			}
			// Any status other than 403 is wrapped with a fixed message, and the status code is
			// still copied from e.
			throw new UniVaultException("[Vault] Internal Server Error", e);
		}
	}

	@Override
	public LogicalResponse get(String path) {
		LOG.info("[Vault] Hitting GET request on path {}", path);
		String loginToken = VaultCredentialsCache.getInstance().getCurrentLoginToken();
		if (StringUtils.isBlank(loginToken)) {
			updateAndFetchVaultLoginToken();
		}
		try {
			return vault.logical().read(path);
		} catch (VaultException e) {
			LOG.error("[Vault] Error occured.", e);
			int statusCode = e.getHttpStatusCode();
			if (statusCode == 403) {
				LOG.info("[Vault] Token Expired. Authenticating Again...");
				updateAndFetchVaultLoginToken();
				try {
					return vault.logical().read(path);
				} catch (VaultException e1) {
					// On the retry, a 404 maps to VaultKeyNotFoundException just as on the first
					// attempt.
					if (e1.getHttpStatusCode() == 404) {
						LOG.error("[Vault] Key not found after re-authentication", e1);
						throw new VaultKeyNotFoundException(e1);
					}
					LOG.error("[Vault] Error occurred after re-authentication.", e1);
					throw new UniVaultException(e1);
				}
			}
			// Reached only when the first failure was not 403; for example 404 becomes
			// VaultKeyNotFoundException and 500 becomes UniVaultException.
			if (e.getHttpStatusCode() == 404) {
				LOG.error("[Vault] Key not found", e);
				throw new VaultKeyNotFoundException(e);
			}
			throw new UniVaultException("[Vault] Internal Server Error", e);
		}
	}

	private String fetchVaultLoginTokenInternal() {
		// The username is the current thread's client code, which is null if nothing set it on
		// this thread.
		String clientCode = EncryptionContext.current().getClientCode();
		String password = VaultCredentialsCache.getInstance().getClientPassword();
		try {
			AuthResponse authResponse = vault.auth().loginByUserPass(clientCode, password);
			return authResponse.getAuthClientToken();
		} catch (VaultException e) {
			LOG.error("[Vault] Error while authenticating client {}", clientCode, e);
			// A failed login propagates as UniVaultException with Vault's status, aborting the
			// operation that requested it.
			throw new UniVaultException(e);
		}
	}

	private String updateAndFetchVaultLoginToken() {
		String token = fetchVaultLoginTokenInternal();
		// Caching the token lets later calls and UniVaultConfig.getToken use it.
		VaultCredentialsCache.getInstance().updateClientToken(token);
		return token;
	}

	private void loadVaultData() {
		// Properties load before credentials, and init reads the address from them right after
		// this returns.
		VaultPropertiesCache.getInstance().load();
		VaultCredentialsCache.getInstance().load();
	}

	@PostConstruct
	public void init() throws Exception {
		loadVaultData();
		// Built once, with no fixed token, since getToken is overridden to read the cache.
		UniVaultConfig vaultConfig = new UniVaultConfig(VaultPropertiesCache.getInstance().getVaultAddress()).build();
		vault = new Vault(vaultConfig, VAULT_ENGINE_VERSION);
	}

	@Override
	public void createKey(String alias) {
		String vaultAddress = VaultPropertiesCache.getInstance().getVaultAddress();
		String loginToken = VaultCredentialsCache.getInstance().getCurrentLoginToken();
		if (StringUtils.isBlank(loginToken)) {
			// Unlike in post and get, the token value goes straight into the header, so it must be
			// the refreshed one when the cache was blank.
			loginToken = updateAndFetchVaultLoginToken();
		}
		// For example, alias orders gives the cached address followed by /v1/transit/keys/orders.
		String uri = vaultAddress + "/v1/transit/keys/" + alias;
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.set("Authorization", "Bearer " + loginToken);
		Map<String, Boolean> data = new HashMap<>();
		// The body asks for a key with derived and exportable both set to true.
		data.put("derived", true);
		data.put("exportable", true);
		HttpEntity<Map<String, Boolean>> httpEntity = new HttpEntity<>(data, httpHeaders);
		// The response body is discarded, and HTTP errors surface as RestTemplate's own
		// exceptions, not UniVaultException, with no 403 retry.
		restTemplate.exchange(uri, HttpMethod.POST, httpEntity, Void.class);
	}

	@Override
	public void deleteKey(String alias) {
		String vaultAddress = VaultPropertiesCache.getInstance().getVaultAddress();
		String loginToken = VaultCredentialsCache.getInstance().getCurrentLoginToken();
		if (StringUtils.isBlank(loginToken)) {
			loginToken = updateAndFetchVaultLoginToken();
		}
		String uri = vaultAddress + "/v1/transit/keys/" + alias;
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.set("Authorization", "Bearer " + loginToken);
		// The DELETE sends a literal string body together with the auth header.
		HttpEntity<String> httpEntity = new HttpEntity<>("body", httpHeaders);
		restTemplate.exchange(uri, HttpMethod.DELETE, httpEntity, Void.class);
	}

	@Override
	public void fetchDeletedKey(String keyAlias, int num) {
		String vaultAddress = VaultPropertiesCache.getInstance().getVaultAddress();
		String loginToken = VaultCredentialsCache.getInstance().getCurrentLoginToken();
		if (StringUtils.isBlank(loginToken)) {
			loginToken = updateAndFetchVaultLoginToken();
		}
		// num == 1 selects /v1/sys/deleted/transit/keys/alias; any other value, such as 0 or 2,
		// selects /v1/deleted/transit/keys/alias.
		String uri = num == 1 ? (vaultAddress + "/v1/sys/deleted/transit/keys/" + keyAlias)
				: (vaultAddress + "/v1/deleted/transit/keys/" + keyAlias);
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.set("Authorization", "Bearer " + loginToken);
		Map<String, Boolean> data = new HashMap<>();
		HttpEntity<Map<String, Boolean>> httpEntity = new HttpEntity<>(data, httpHeaders);
		// The response is ignored, so the caller learns only whether the GET succeeded or threw.
		restTemplate.exchange(uri, HttpMethod.GET, httpEntity, Void.class);
	}

	@Override
	public void undeleteKey(String keyAlias, int num) {
		String vaultAddress = VaultPropertiesCache.getInstance().getVaultAddress();
		String loginToken = VaultCredentialsCache.getInstance().getCurrentLoginToken();
		if (StringUtils.isBlank(loginToken)) {
			loginToken = updateAndFetchVaultLoginToken();
		}
		// Follows the same num rule as fetchDeletedKey: 1 selects the sys undelete path, and any
		// other value selects the plain one.
		String uri = num == 1 ? (vaultAddress + "/v1/sys/undelete/transit/keys/" + keyAlias)
				: (vaultAddress + "/v1/undelete/transit/keys/" + keyAlias);
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.set("Authorization", "Bearer " + loginToken);
		HttpEntity<Map<String, Boolean>> httpEntity = new HttpEntity<>(new HashMap<>(), httpHeaders);
		restTemplate.exchange(uri, HttpMethod.POST, httpEntity, Void.class);
	}

	@Override
	public void allowKeyDeletion(String alias) {
		String vaultAddress = VaultPropertiesCache.getInstance().getVaultAddress();
		String loginToken = VaultCredentialsCache.getInstance().getCurrentLoginToken();
		if (StringUtils.isBlank(loginToken)) {
			loginToken = updateAndFetchVaultLoginToken();
		}
		// Targets the key's config endpoint, for example /v1/transit/keys/orders/config, and sets
		// deletion_allowed to true there.
		String uri = vaultAddress + "/v1/transit/keys/" + alias + "/config";
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.set("Authorization", "Bearer " + loginToken);
		Map<String, Boolean> data = new HashMap<>();
		data.put("deletion_allowed", true);
		HttpEntity<Map<String, Boolean>> httpEntity = new HttpEntity<>(data, httpHeaders);
		restTemplate.exchange(uri, HttpMethod.POST, httpEntity, Void.class);
	}

}
