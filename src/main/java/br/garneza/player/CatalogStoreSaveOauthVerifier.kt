/*
 * Stores the given OAuth verifier string in the vault under a fixed key.
 */
package br.garneza.player

internal fun CatalogStore.saveOauthVerifier(value: String) { vault.write("oauth", value) }
