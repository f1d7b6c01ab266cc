/*
 * Removes the stored OAuth entry from the vault under its "oauth" key.
 */
package br.garneza.player

internal fun CatalogStore.clearOauth() {
    vault.delete("oauth")
}
