/*
 * Releases the lease only when the owner matches, and captures any failure in the Result.
 */
package br.garneza.player

internal suspend fun releaseLease(store: CatalogStore, owner: String, lease: String): Result<Unit> =
    runCatching { if (store.cloud.owner == owner) store.cloud.release(store.deviceID, lease) }
