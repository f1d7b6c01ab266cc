/*
 * Erases every vault entry kept for one account namespace, leaving other namespaces' entries
 * untouched.
 */
package br.garneza.player

/**
 * The namespace is appended directly to each key prefix, so "a" removes "catalog-a", "guide-a",
 * and so on.
 */
internal fun CatalogStore.deleteAccountData(namespace: String) {
    vault.delete("catalog-$namespace")
    vault.delete("catalog-state-$namespace")
    vault.delete("channel-health-$namespace")
    vault.delete("recovery-catalog-$namespace")
    vault.delete("merge-backup-$namespace")
    vault.delete("guide-$namespace")
}
