/*
 * Bridges ExoPlayer callbacks into Compose state and the catalog store. Buffering or idle drives
 * the loading flag, and the end of playback triggers a save. Play and pause toggles sample the TV
 * trial or mobile ad clock, then start playback handling or save. Errors go to the stream-failure
 * handler, and each callback reads its lambda through State so it calls the newest one.
 */
package br.garneza.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

class PlayerListener(
    private val loading: MutableState<Boolean>,
    private val latestSave: State<() -> Unit>,
    private val store: CatalogStore,
    private val isPlaying: MutableState<Boolean>,
    private val playbackStarted: State<() -> Unit>,
    private val handleStreamFailure: State<(PlaybackException) -> Unit>,
) : Player.Listener {
    override fun onPlaybackStateChanged(state: Int) {
        loading.value = state == Player.STATE_BUFFERING || state == Player.STATE_IDLE
        if (state == Player.STATE_ENDED) latestSave.value()
    }

    override fun onIsPlayingChanged(value: Boolean) {
        if (BuildConfig.TV) store.tvTrial.sample(value, store.premium) else store.mobileAds.sample(value, store.premium)
        isPlaying.value = value
        if (value) playbackStarted.value() else latestSave.value()
    }

    override fun onPlayerError(e: PlaybackException) = handleStreamFailure.value(e)
}
