/*
 * Validates channels one at a time, storing each result in channelChecks and saving whenever
 * validationCompleted reaches a multiple of 25, and once more at the end.
 */
package br.garneza.player

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

internal suspend fun CatalogStore.startValidation(nextChannels: List<Media>, owner: String) {
    for (channel in nextChannels) {
        // Pauses while isWatching holds, polling every two seconds.
        while (isWatching) delay(2_000)
        currentCoroutineContext().ensureActive()
        if (owner != namespace) return
        val result = try {
            val url = playbackURL(channel)
            ChannelValidator.check(url, channel.headers)
        } catch (e: Exception) {
            // Any exception becomes inconclusive, so the remaining channels still get checked.
            ChannelCheck("inconclusive", "Não foi possível obter o endereço do canal")
        }
        currentCoroutineContext().ensureActive()
        // The namespace can change during the check, so stop without storing the result.
        if (owner != namespace) return
        channelChecks[channel.id] = result
        validationCompleted += 1
        if (validationCompleted % 25 == 0) saveChecks(owner)
    }
    validatingPlaylist = null
    saveChecks(owner)
}
