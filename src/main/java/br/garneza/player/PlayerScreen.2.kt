package br.garneza.player

import android.view.WindowManager
import androidx.annotation.OptIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import java.io.IOException
import java.util.UUID

/**
 * Bounds the cause-chain walk, so a looping or very deep chain still ends after 12 entries.
 */
private const val maximumFailureCauseDepth = 12

@Composable
@OptIn(UnstableApi::class)
internal fun PlayerScreen(
    store: CatalogStore,
    initialItem: Media,
    profileID: String = "master",
    onBack: () -> Unit,
    onAddPro: () -> Unit = {},
    guideChannels: List<Media> = emptyList()
) {
    val noopFloatChange: (Float, Boolean) -> Unit = { _, _ -> }
    val noopSwitchChange: (Boolean) -> Unit = {}
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current
    val owner = remember { UUID.randomUUID().toString() }
    val trialScope = rememberCoroutineScope()
    var item by remember { mutableStateOf(initialItem) }
    var guideOpen by remember { mutableStateOf(false) }
    var zapVisible by remember { mutableStateOf(false) }

    // Switches to another channel only when it differs from the one playing.
    fun changeChannel(channel: Media) {
        if (channel.id != item.id) {
            item = channel
            guideOpen = false
            zapVisible = true
        }
    }

    var recommendedDetail by remember { mutableStateOf<Media?>(null) }
    var acquired by remember { mutableStateOf(false) }
    var leaseConfirmed by remember { mutableLongStateOf(0L) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    var fill by remember { mutableStateOf(false) }
    var controls by remember { mutableStateOf(true) }
    var position by remember { mutableLongStateOf(0L) }
    var duration by remember { mutableLongStateOf(0L) }
    var isPlaying by remember { mutableStateOf(true) }
    var recordedPlayback by remember { mutableStateOf(false) }
    var lastInput by remember { mutableLongStateOf(0L) }
    var trackMenu by remember { mutableStateOf<String?>(null) }
    var fullscreen by remember { mutableStateOf(false) }
    val recoveryPolicy = remember { StreamRecovery() }
    val recovery by rememberUpdatedState(recoveryPolicy)
    var recoveryRevision by remember { mutableIntStateOf(0) }
    var recoveryDelay by remember { mutableLongStateOf(0L) }
    var reconnecting by remember { mutableStateOf(false) }
    var adBreak by remember { mutableStateOf(false) }
    var showingAd by remember { mutableStateOf(false) }
    var adRetry by remember { mutableIntStateOf(0) }
    var trialExpired by remember { mutableStateOf(false) }
    var trialRemaining by remember { mutableDoubleStateOf(0.0) }
    var playerView by remember { mutableStateOf<PlayerView?>(null) }
    // A new player is built whenever recoveryRevision changes, so a reconnect swaps in a fresh
    // instance; the effect keyed on player releases the old one and attaches the listener to the
    // new one.
    val player = remember(recoveryRevision) {
        ExoPlayer.Builder(context).build()
    }

    // Stores the watch progress of non-live items, in seconds.
    fun save() {
        if (item.kind == "live") return
        val position = player.currentPosition
        // Skipping idle or negative positions keeps an unloaded player from overwriting saved
        // progress with zero.
        if (position < 0 || player.playbackState == Player.STATE_IDLE) return
        val duration = player.duration
        // Milliseconds become seconds, e.g. 90500 becomes 90.5; an unknown duration is stored as
        // 0.
        store.progress(item, player.currentPosition / 1000.0, (if (duration != C.TIME_UNSET && duration > 0L) duration else 0L) / 1000.0, profileID)
    }

    fun stop(message: String?) {
        save()
        player.pause()
        error = message
    }

    // The listener lives as long as its player, so it calls through these holders to reach the
    // current item and state.
    val latestSave by rememberUpdatedState<() -> Unit> { save() }
    val playbackStarted by rememberUpdatedState<() -> Unit> {
        // Records the play only the first time playback starts, not after every pause or
        // reconnect.
        if (!recordedPlayback) {
            recordedPlayback = true
            store.recordPlay(item)
        }
    }
    // Schedules a reconnect when the recovery policy allows one, otherwise shows the failure.
    val handleStreamFailure by rememberUpdatedState<(PlaybackException) -> Unit> { failure ->
        val causes = generateSequence<Throwable>(failure) { it.cause }.take(maximumFailureCauseDepth).toList()
        // Takes the first HTTP response code in the chain, or null when no cause is an
        // invalid-response exception.
        val status = causes.filterIsInstance<HttpDataSource.InvalidResponseCodeException>().firstOrNull()?.responseCode
        // An IOException counts as a network failure only when no HTTP status was found, so a
        // wrapped 404 is handled by its code.
        val network = causes.any { it is IOException } && status == null
        // No reconnect is tried once the trial has expired or while an ad is showing.
        val wait = if (!trialExpired && !adBreak && !showingAd) {
            recovery.nextDelay(status, network, item.kind == "live")
        } else {
            null
        }
        if (wait != null) {
            error = null
            loading = true
            reconnecting = true
            recoveryDelay = wait
            recoveryRevision = recoveryRevision + 1
        } else {
            loading = false
            reconnecting = false
            error = streamFailureMessage(status, network)
        }
    }
    val activity = context.findActivity()
    DisposableEffect(store, player, context, owner) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                loading = playbackState == Player.STATE_BUFFERING
                if (playbackState == Player.STATE_ENDED) latestSave()
            }

            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying = playing
                if (playing) playbackStarted() else latestSave()
            }

            override fun onPlayerError(failure: PlaybackException) {
                handleStreamFailure(failure)
            }
        }
        store.setWatching(true)
        player.addListener(listener)
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            // Progress is saved before release, because save reads the player's position.
            latestSave()
            player.removeListener(listener)
            store.setWatching(false)
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            player.release()
        }
    }
    DisposableEffect(lifecycle, store, trialScope, player, owner, profileID) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                // Backgrounding saves and pauses, so progress is kept even if the screen is never
                // disposed.
                save()
                player.pause()
            }
        }
        lifecycle.lifecycle.addObserver(observer)
        onDispose { lifecycle.lifecycle.removeObserver(observer) }
    }
}
