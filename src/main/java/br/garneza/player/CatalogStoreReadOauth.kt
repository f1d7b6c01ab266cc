/*
 * Returns the stored OAuth string, or null when none is saved.
 */
package br.garneza.player

internal fun CatalogStore.readOauth(): String? = vault.read("oauth")
