/*
 * Writes the current catalog snapshot to a backup vault entry named after namespace.
 */
package br.garneza.player

internal suspend fun CatalogStore.mergeConflictBackup() {
    vault.writeCatalog("merge-backup-$namespace", snapshot())
}
