/*
 * Imports a playlist from a user-supplied address through the provider, then merges the result
 * into the store's playlists, items and credentials and persists them. It also starts validation
 * and refreshes the guide. Cancellation and account switches stop the import before any store
 * state changes, and busy is cleared on every exit path.
 */
package br.garneza.player

import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal suspend fun CatalogStore.importPlaylist(
    scope: CoroutineScope,
    address: String,
    name: String,
    source: String,
    epg: String,
    user: String,
    password: String,
    token: String,
    owner: String,
) {
    try {
        // A failed check throws IllegalArgumentException, which the catch below turns into the
        // user message.
        require(validAddress(address.trim())) {
            "Informe o endereço HTTP ou HTTPS da lista ou servidor."
        }
        val item = Playlist(name = name.trim().ifEmpty { "Minha lista" }, source = source, address = address.trim(), epgURL = epg.trim())
        val credentials = mapOf("username" to user.trim(), "password" to password, "token" to token.trim())
        val result = provider.import(item, credentials)
        // If the coroutine was cancelled during the network import, this throws before any store
        // state is mutated.
        scope.ensureActive()
        // The active account changed while importing; drop the result.
        if (owner != namespace) return
        val guide = epg.trim().ifEmpty { result.second }
        val resolvedGuide = runCatching { URI(item.address).resolve(guide).toString() }.getOrDefault(guide)
        val saved = item.copy(epgURL = if (guide.isBlank()) "" else resolvedGuide)
        playlists = playlists + saved
        // Demo items are dropped once real content arrives, and the imported items are appended.
        items = items.filterNot(Media::isDemo) + result.first
        // Credentials are keyed by the playlist id, which copy() leaves unchanged in saved.
        this@importPlaylist.credentials = this@importPlaylist.credentials + (item.id to credentials)
        libraryDirty = true; persist(); startValidation(saved); message = "${result.first.size} conteúdos adicionados."
        refreshGuide(false)
    } catch (e: Exception) {
        // Cancellation is silent, so an abandoned import shows no error message.
        if (e !is CancellationException) message = e.localizedMessage ?: "Não foi possível importar esta lista."
    } finally {
        busy = false
    }
}
