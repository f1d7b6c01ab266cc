package br.garneza.player

import kotlinx.coroutines.sync.withLock

// MARK: - Persistência

internal suspend fun CatalogStore.persistSnapshot(version: Int, activeNamespace: String, data: CatalogDiskSnapshot) {
    // The lock makes the revision check and the write one step for other writers.
    writer.withLock {
        // A newer write has been scheduled; skip this stale snapshot.
        if (version != writeRevision) return
        writeSnapshot(activeNamespace, data)
    }
}
