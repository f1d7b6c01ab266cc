/*
 * Runs a video player screen around one ExoPlayer that is kept for the composable's whole
 * lifetime. A load effect keyed on the item, the PlayerView and a recovery revision checks the TV
 * trial, the rewarded ad and the cloud lease in that order, then sets the media source and resumes
 * saved progress. Timed loops at 500 ms, 2 s, 10 s and 20 s sample the ad clock and trial, save
 * progress, refresh the trial and confirm the lease, and the 20 s loop releases the lease when it
 * ends. All screen state lives in remembered Compose holders that are passed down to the view
 * composables and to top-level helpers, which read and write them through small accessor
 * functions. Native key events go to the remote-key handler first and fall through to the
 * in-screen handler, and on TV the whole screen is drawn inside a full-screen Dialog.
 */
package br.garneza.player

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.SystemClock
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.annotation.OptIn
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Caps the walk down a failure's cause chain in handleStreamFailure, so a very long or
 * self-referencing chain stops after twelve throwables.
 */
private const val maximumFailureCauseDepth = 12

/**
 * On TV, onDockDrag and onMinimize are swapped for no-ops before they reach the view. Back closes
 * the screen on TV and minimizes it elsewhere.
 */
@Composable
fun PlayerScreen(
    store: CatalogStore,
    initialItem: Media,
    minimized: Boolean = false,
    dockProgress: Float = 0f,
    onDockDrag: (Float, Boolean) -> Unit = { _, _ -> },
    onMinimize: (Boolean) -> Unit = {},
    onPremium: () -> Unit,
    onClose: () -> Unit
) {
    // No-op callbacks that VideoContent gets on TV in place of the dock drag and minimize
    // callbacks.
    val noopFloatChange: (Float, Boolean) -> Unit = { _, _ -> }
    val noopSwitchChange: (Boolean) -> Unit = {}
    // Keyed on initialItem.id, so a new initial item replaces the state. Zapping and picking
    // recommendations write item in place, and every effect keyed on item.id restarts for the new
    // value.
    val itemState = remember(initialItem.id) { mutableStateOf(initialItem) }; var item by itemState
    val guideOpenState = remember { mutableStateOf(false) }; var guideOpen by guideOpenState
    // The channel banner starts visible only for live items.
    val zapVisibleState = remember { mutableStateOf(initialItem.kind == "live") }; var zapVisible by zapVisibleState
    // Live channels in display order, used by zapping, banners and the next-channel preview. The
    // list is rebuilt only when store.visible changes.
    val channels = remember(store.visible) { store.visible.filter { it.kind == "live" } }
    // The list is rebuilt when the item, the catalogue, the profile id or any listed profile
    // collection changes. Otherwise the remembered list is reused across recompositions.
    val recommendations = remember(
        item.id,
        store.items,
        store.profile.id,
        store.profile.genres,
        store.profile.favorites,
        store.profile.playCounts,
        store.profile.hidden,
        store.profile.watched
    ) { store.playbackRecommendations(item) }
    // Item shown in the DetailDialog at the bottom of this function; null means no dialog.
    val recommendedDetail = remember { mutableStateOf<Media?>(null) }; var playerRecommendation by recommendedDetail
    val context = LocalContext.current
    val activity = context.findActivity()
    val lifecycle = LocalLifecycleOwner.current
    val configuration = LocalConfiguration.current
    // owner and profileID are captured once. Later checks compare store.cloud.owner with this
    // snapshot to detect an account switch during playback.
    val owner = remember { store.cloud.owner }
    val profileID = remember { store.activeID }
    // Random id that names this screen's session in cloud.acquire, heartbeat and releaseLease.
    val lease = remember { UUID.randomUUID().toString() }
    // acquired turns true after a successful cloud.acquire. leaseConfirmed holds the wall-clock ms
    // of the last request the server confirmed. It starts at now, so the 65 s staleness window
    // counts from opening.
    val acquiredState = remember { mutableStateOf(false) }; var acquired by acquiredState
    val leaseConfirmedState = remember { mutableLongStateOf(System.currentTimeMillis()) }; var leaseConfirmed by leaseConfirmedState
    val errorState = remember { mutableStateOf<String?>(null) }; var error by errorState
    val loadingState = remember { mutableStateOf(true) }; var loading by loadingState
    val fillState = remember { mutableStateOf(false) }; var fill by fillState
    // Controls start visible for non-live items and hidden for live ones.
    val controlsState = remember { mutableStateOf(!initialItem.kind.equals("live")) }; var controls by controlsState
    val positionState = remember { mutableLongStateOf(0) }; var position by positionState
    val durationState = remember { mutableLongStateOf(0) }; var duration by durationState
    val isPlayingState = remember { mutableStateOf(false) }; var isPlaying by isPlayingState
    // Keyed on item.id, so each item newly played is recorded once by playbackStarted.
    var recordedPlayback by remember(item.id) { mutableStateOf(false) }
    val lastInputState = remember { mutableLongStateOf(System.currentTimeMillis()) }; var lastInput by lastInputState
    val trackMenuState = remember { mutableStateOf<String?>(null) }; var trackMenu by trackMenuState
    // Always true on TV; on other devices it follows the orientation and is kept in sync by the
    // effect further down.
    val fullscreenState = remember { mutableStateOf(if (BuildConfig.TV) true else configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) }; var fullscreen by fullscreenState
    // A new StreamRecovery for each item id. Reading it through rememberUpdatedState lets the
    // long-lived failure handler and the 500 ms loop always reach the current item's instance.
    val recoveryState = rememberUpdatedState(remember(item.id) { StreamRecovery() }); val recovery by recoveryState
    // Bumping recoveryRevision relaunches the load effect. recoveryDelay is how long that relaunch
    // waits first when reconnecting is true.
    val recoveryRevisionState = remember { mutableIntStateOf(0) }; var recoveryRevision by recoveryRevisionState
    var recoveryDelay by remember { mutableLongStateOf(0) }
    val reconnectingState = remember { mutableStateOf(false) }; var reconnecting by reconnectingState
    // Built once. The factory here uses the first item's headers, while the load effect sets a
    // source built from the current item's headers on every load. The second argument of
    // setAudioAttributes makes the player handle audio focus itself.
    val player = remember {
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(context, httpSource(item))))
            .build()
            .also { built ->
                built.setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true)
                // Pauses playback when audio output becomes noisy, as when headphones are
                // unplugged.
                built.setHandleAudioBecomingNoisy(true)
            }
    }
    // adBreak means an ad is owed mid-playback. showingAd means a rewarded ad is on screen.
    // Bumping adRetry re-runs the ad effect. trialExpired halts TV playback.
    val adBreakState = remember { mutableStateOf(false) }; var adBreak by adBreakState
    val showingAdState = remember { mutableStateOf(false) }; var showingAd by showingAdState
    val adRetryState = remember { mutableIntStateOf(0) }; var adRetry by adRetryState
    val trialExpiredState = remember { mutableStateOf(false) }; var trialExpired by trialExpiredState
    // Seeded from the stored trial, then refreshed by the load effect and the 500 ms loop.
    val trialRemainingState = remember { mutableDoubleStateOf(store.tvTrial.remaining) }; var trialRemaining by trialRemainingState
    val trialScope = rememberCoroutineScope()
    // Filled in by the view factory. The load effect does nothing until it is non-null.
    val playerViewState = remember { mutableStateOf<PlayerView?>(null) }; var playerView by playerViewState

    // Stores the current position in the active profile's progress.
    fun save() {
        savePlayback(player, store, profileID, itemState)
    }

    // Ends playback and shows the given message in place of the video.
    fun stop(message: String) {
        save()
        player.stop()
        error = message
    }

    // Wrapped in rememberUpdatedState because the listener is built once. It calls these closures
    // later and must see the current item.
    val latestSave = rememberUpdatedState<() -> Unit> { save() }
    val playbackStarted = rememberUpdatedState<() -> Unit> {
        // The flag is set before recordPlay, so a second callback for the same item doesn't record
        // it twice.
        if (!recordedPlayback) {
            recordedPlayback = true
            store.recordPlay(item)
        }
    }
    // Schedules a reconnect when the recovery policy allows one, otherwise shows the failure.
    val handleStreamFailure = rememberUpdatedState<(PlaybackException) -> Unit> { failure ->
        val causes = generateSequence<Throwable>(failure) { it.cause }.take(maximumFailureCauseDepth).toList()
        val status = causes.filterIsInstance<HttpDataSource.InvalidResponseCodeException>().firstOrNull()?.responseCode
        val network = causes.any { it is IOException } && status == null
        // No reconnect while the trial is expired or an ad is pending or showing, so those
        // overlays stay in place of a reconnect message.
        val wait = if (!trialExpired && !adBreak && !showingAd) {
            recovery.nextDelay(status, network, item.kind == "live")
        } else {
            null
        }
        // The reconnect path sets the wait, then bumps the revision. The relaunched load effect
        // reads recoveryDelay and sleeps it before reloading.
        if (wait != null) {
            error = null
            loading = true
            reconnecting = true
            recoveryDelay = wait
            recoveryRevision = recoveryRevision + 1
        } else {
            // With no retry left, the message comes from streamFailureMessage using the same
            // status and network flag.
            loading = false
            reconnecting = false
            error = streamFailureMessage(status, network)
        }
    }
    // Registers the player listener, marks the store as watching and keeps the screen on. The
    // cleanup object is built with everything it needs, and the block re-runs if the store,
    // player, context or owner changes.
    DisposableEffect(store, player, context, owner) {
        val listener = PlayerListener(loadingState, latestSave, store, isPlayingState, playbackStarted, handleStreamFailure)
        store.isWatching = true
        player.addListener(listener)
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        PlayerDisposable(store, player, listener, activity, owner.orEmpty(), latestSave)
    }
    // onPlayerLifecycleEvent handles every event first, then ON_STOP and ON_RESUME get the extra
    // steps below. On resume, both paths can stop playback for an owner change.
    DisposableEffect(lifecycle, store, trialScope, player, owner, profileID) {
        val observer = LifecycleEventObserver { _, event ->
            onPlayerLifecycleEvent(store, owner.orEmpty(), profileID, itemState, acquiredState, leaseConfirmedState, errorState, player, trialScope, event)
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    save()
                    player.pause()
                    // Persisting is launched in the composition's coroutine scope because the
                    // observer callback is not a coroutine.
                    trialScope.launch { if (BuildConfig.TV) store.tvTrial.persist() else store.mobileAds.persist() }
                }
                Lifecycle.Event.ON_RESUME -> {
                    if (acquired && store.cloud.owner != owner) stop("A conta mudou. Abra o conteúdo novamente.")
                }
                else -> {}
            }
        }
        // The LifecycleObserverDisposable returned below gets the owner and observer for removal
        // when the effect leaves.
        lifecycle.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycle, observer)
    }
    // Loads the channel guide again for every new item id.
    LaunchedEffect(item.id) { store.loadChannelGuide(item) }
    // Restarts on a new item, when the PlayerView appears, or on a recovery revision bump, and
    // Compose cancels the run in progress. Steps run in order: trial gate, ad gate, lease,
    // address, source, seek, prepare, and any gate can end the run early.
    LaunchedEffect(item.id, playerView, recoveryRevision) {
        // Nothing loads until a PlayerView exists to show it.
        if (playerView == null) return@LaunchedEffect
        try {
            // Only a reconnect waits. A first load or a manual retry, which clears reconnecting,
            // starts at once.
            if (reconnecting) delay(recoveryDelay)
            // Ends here if the effect was cancelled, before the player is touched.
            ensureActive()
            // The old stream is stopped and flags are reset before loading. lastInput is refreshed
            // so the TV auto-hide counts from this load.
            player.pause(); player.stop(); loading = true; error = null; lastInput = System.currentTimeMillis()
            if (BuildConfig.TV && item.kind == "live") { controls = false; zapVisible = true }
            // TV without premium refreshes the trial from the cloud. With zero or less remaining,
            // it stops before any stream request and shows the expired state.
            if (BuildConfig.TV && !store.premium) {
                store.tvTrial.refresh(store.cloud, store.deviceID)
                trialRemaining = store.tvTrial.remaining
                if (trialRemaining <= 0.0) { trialExpired = true; loading = false; return@LaunchedEffect }
            }
            // A required rewarded ad plays before the stream. showingAd is cleared in finally even
            // if watch throws, and the throw reaches the outer catch as an error message.
            if (!BuildConfig.TV && store.mobileAds.requiresAd(store.premium)) {
                showingAd = true
                try {
                    RewardedAds.watch(activity ?: throw IllegalArgumentException("Não foi possível iniciar a publicidade."))
                    store.mobileAds.receivedReward()
                } finally { showingAd = false }
            }
            // The lease is acquired once per screen. acquired stays true across item changes, so
            // zapping reuses it. The owner is checked after the call to catch an account switch
            // during it. leaseConfirmed gets the time before the request, so the 65 s window never
            // counts from later than the server saw.
            if (store.signedIn && !acquired) {
                val requestedAt = System.currentTimeMillis()
                store.cloud.acquire(profileID, item.id, store.deviceID, lease)
                if (store.cloud.owner != owner) throw IllegalArgumentException("A conta mudou. Abra o conteúdo novamente.")
                acquired = true; leaseConfirmed = requestedAt
            }
            // An address that fails validAddress aborts with a message instead of being handed to
            // the player.
            val address = store.playbackURL(item)
            if (!validAddress(address)) throw IllegalArgumentException("O provedor não retornou um endereço reproduzível.")
            // A new source factory per load, so the current item's headers and User-Agent apply.
            val factory = DefaultMediaSourceFactory(DefaultDataSource.Factory(context, httpSource(item)))
            val source = factory.createMediaSource(MediaItem.fromUri(address))
            player.setMediaSource(source)
            // Resume rule for non-live items with saved progress: resume if the duration is
            // unknown (0) or less than 95% was watched. Example: 600 of 1200 s gives 0.5, so it
            // seeks to 600_000 ms. 1140 of 1200 s gives 0.95, so it starts at 0.
            val saved = store.profile.progress[item.id]
            val shouldResume = item.kind != "live" && saved != null && (saved.duration == 0.0 || saved.seconds / saved.duration < 0.95)
            player.seekTo(if (shouldResume) (saved.seconds * 1_000).toLong() else 0L)
            // reconnecting is cleared only once prepare is under way. Later stream failures arrive
            // through the listener's failure handler.
            player.prepare(); player.playWhenReady = true; reconnecting = false
        } catch (failure: Exception) {
            // Cancellation from a key change or from leaving the screen is swallowed without
            // touching state, so a cancelled load never shows an error.
            if (failure !is CancellationException) {
                error = failure.localizedMessage; loading = false; reconnecting = false
                player.pause()
            }
        }
    }
    // Every 500 ms: feeds the playing flag to the recovery policy with monotonic time, runs the
    // phone ad clock or the TV trial clock, copies position and duration for the controls, and
    // auto-hides TV overlays. The loop ends when the effect leaves.
    LaunchedEffect(player) {
        while (isActive) {
            delay(500)
            recovery.sample(player.isPlaying, SystemClock.elapsedRealtime())
            if (!BuildConfig.TV) {
                store.mobileAds.sample(player.isPlaying, store.premium)
                // An ad break starts only while resumed, with no ad pending or showing, the ad
                // clock due, and the player READY. So a paused-in-background or still-buffering
                // player never triggers it.
                if (lifecycle.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && !adBreak && !showingAd &&
                    store.mobileAds.requiresAd(store.premium) && player.playbackState == Player.STATE_READY) {
                    save()
                    // Progress is saved before pausing. onMinimize(false) is called and adBreak is
                    // set, which launches the ad effect.
                    player.pause(); onMinimize(false); adBreak = true
                }
            }
            if (BuildConfig.TV) {
                store.tvTrial.sample(player.isPlaying, store.premium)
                trialRemaining = store.tvTrial.remaining
                // On expiry, progress is saved and the player paused. Clearing loading hides the
                // preparing message so only the expired state shows.
                if (!store.premium && trialRemaining <= 0.0) {
                    save()
                    player.pause(); trialExpired = true; loading = false
                }
            }
            // A negative position is shown as 0. An unknown duration (C.TIME_UNSET or not
            // positive) becomes 0, which other helpers treat as unknown.
            position = maxOf(player.currentPosition, 0)
            val playerDuration = player.duration
            duration = if (playerDuration > 0 && playerDuration != C.TIME_UNSET) playerDuration else 0
            // Hides TV controls and the banner after 5 s without input, but only while playing and
            // with no track menu or guide open.
            if (BuildConfig.TV && isPlaying && trackMenu == null && !guideOpen && System.currentTimeMillis() - lastInput > 5_000) {
                controls = false; zapVisible = false
            }
        }
    }
    // Every 2 s: persists the ad or trial clock, saves progress, and stops playback on an owner
    // change or a stale lease. The heartbeat confirms every 20 s, so more than 65 s without
    // confirmation means about three missed beats. Example: confirmed at t, beats at t+20/40/60
    // fail, and the check at about t+66 stops.
    LaunchedEffect(player, profileID) {
        while (isActive) {
            delay(2_000)
            if (BuildConfig.TV) store.tvTrial.persist() else store.mobileAds.persist()
            save()
            if (acquired && store.cloud.owner != owner) stop("A conta mudou. Abra o conteúdo novamente.")
            if (acquired && System.currentTimeMillis() - leaseConfirmed > 65_000) {
                stop(
                    "Sem conexão para validar a sessão. Abra o conteúdo novamente quando estiver online."
                )
            }
        }
    }
    // TV only, and only with an owner. Refreshes the trial every 10 s. Failures are ignored, but
    // cancellation is rethrown so the loop can end.
    LaunchedEffect(player, owner) {
        if (!BuildConfig.TV || owner == null) return@LaunchedEffect
        while (isActive) {
            delay(10_000)
            try { store.tvTrial.refresh(store.cloud, store.deviceID) } catch (error: CancellationException) { throw error } catch (_: Exception) { }
        }
    }
    // Runs once the lease is acquired. A false heartbeat means the session ended; a changed owner
    // stops playback. Any other exception is ignored, so a network outage only lets leaseConfirmed
    // age until the 2 s loop stops playback.
    LaunchedEffect(acquired) {
        if (!acquired) return@LaunchedEffect
        try {
            while (isActive) {
                delay(20_000); val requestedAt = System.currentTimeMillis()
                try {
                    if (!store.cloud.heartbeat(store.deviceID, lease)) {
                        stop("Sua sessão de reprodução terminou.")
                        break
                    } else if (store.cloud.owner == owner) {
                        leaseConfirmed = requestedAt
                    } else {
                        stop("A conta mudou.")
                        break
                    }
                }
                catch (error: CancellationException) { throw error }
                catch (_: Exception) { }
            }
        } finally {
            // Releases the lease even when the effect is cancelled by leaving the screen.
            // NonCancellable lets the suspend call finish, and it runs on the IO dispatcher.
            withContext(NonCancellable + Dispatchers.IO) { releaseLease(store, owner.orEmpty(), lease) }
        }
    }
    // Runs when adBreak becomes true or adRetry is bumped by incrementAdRetry. Premium users skip
    // the ad and resume at once.
    LaunchedEffect(adBreak, adRetry) {
        if (!adBreak) return@LaunchedEffect
        error = null
        if (store.premium) { adBreak = false; player.play(); return@LaunchedEffect }
        try {
            showingAd = true
            RewardedAds.watch(activity ?: throw IllegalArgumentException("Não foi possível iniciar a publicidade."))
            store.mobileAds.receivedReward()
            adBreak = false
            error = null
            player.play()
        } catch (failure: CancellationException) {
            throw failure
        } catch (failure: Exception) {
            // On failure adBreak stays true, so bumping adRetry runs the ad again. Clearing
            // loading leaves only the error on screen.
            error = failure.localizedMessage; loading = false
        } finally { showingAd = false }
    }
    // If premium arrives during a pending break, the break is cleared and playback resumes. This
    // does not happen while an ad is actually on screen.
    LaunchedEffect(store.premium) {
        if (store.premium && adBreak && !showingAd) {
            adBreak = false
            error = null
            player.play()
        }
    }
    // On TV, focus returns to the PlayerView whenever the guide and track menu are both closed, so
    // D-pad keys reach it again.
    LaunchedEffect(guideOpen, trackMenu, playerView) {
        if (BuildConfig.TV && !guideOpen && trackMenu == null) {
            // Waits a frame so the view is attached before taking focus.
            withFrameNanos { }
            playerView?.requestFocus()
        }
    }
    // Keeps fullscreen in step with rotation on phones; on TV it is always true.
    LaunchedEffect(configuration.orientation) {
        fullscreen = BuildConfig.TV || configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }
    // On phones, back is handled only while not minimized. Progress is saved first, then TV closes
    // and phones minimize.
    BackHandler(enabled = BuildConfig.TV || !minimized) {
        save()
        if (BuildConfig.TV) onClose() else onMinimize(true)
    }

    // Moves to the neighbouring live channel, wrapping around the list.
    fun stepChannel(step: Int) {
        // Wraps both ways. Example with 5 channels at index 0: step -1 gives (0-1+5)%5 = 4, the
        // last one. If the current item is not in the list, the index is -1, so +1 lands on 0 and
        // -1 on 3.
        if (channels.isEmpty()) return
        val index = channels.indexOfFirst { channel -> channel.id == item.id }
        item = channels[(index + step + channels.size) % channels.size]
    }

    // TV-only fallback that runs when handleRemoteKey returns false. It yields false during an
    // expired trial, a showing ad or an open track menu, so those keys pass on. Branch order
    // matters: back closes the guide before it hides controls, and zapping needs a live item, more
    // than one channel and a closed guide.
    val handlePlayerKey: (androidx.compose.ui.input.key.KeyEvent) -> Boolean = {
        val down = it.nativeKeyEvent.action == KeyEvent.ACTION_DOWN; val key = it.nativeKeyEvent.keyCode
        if (!BuildConfig.TV || trialExpired || showingAd || trackMenu != null) false else {
        // Every key-down resets the auto-hide timer in the 500 ms loop.
        if (down) lastInput = System.currentTimeMillis()
        if (down && guideOpen && (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_ESCAPE)) { guideOpen = false; true }
        else if (down && key == KeyEvent.KEYCODE_MENU) { controls = true; zapVisible = true; true }
        else if (down && item.kind == "live" && channels.size > 1 && !guideOpen && (key == KeyEvent.KEYCODE_DPAD_UP || key == KeyEvent.KEYCODE_CHANNEL_UP)) { controls = false; zapVisible = false; stepChannel(-1); true }
        else if (down && item.kind == "live" && channels.size > 1 && !guideOpen && (key == KeyEvent.KEYCODE_DPAD_DOWN || key == KeyEvent.KEYCODE_CHANNEL_DOWN)) { controls = false; zapVisible = false; stepChannel(1); true }
        else if (down && (key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_BUTTON_A)) {
            if (item.kind == "live") controls = true; zapVisible = true
            if (item.kind == "live") guideOpen = !guideOpen
            true
        }
        else if (down && controls && (key == KeyEvent.KEYCODE_BACK || key == KeyEvent.KEYCODE_ESCAPE)) {
            // Back on a live item hides the banner too; on other items it hides only the controls.
            when {
                item.kind == "live" -> { controls = false; zapVisible = false }
                else -> controls = false
            }
            true
        }
        else if (down && item.kind != "live") {
            controls = true
            if (key == KeyEvent.KEYCODE_SPACE) { if (player.isPlaying) player.pause() else player.play(); true } else false
        }
        else false
        }
    }
    // Wraps the native event as a Compose KeyEvent for both handlers. The remote handler goes
    // first and the in-screen handler runs only if it returns false. rememberUpdatedState lets the
    // view's stored lambda reach the latest closures.
    val keyHandler = rememberUpdatedState<(KeyEvent) -> Boolean> {
        handleRemoteKey(channels, player, guideOpenState, trackMenuState, itemState, trialExpiredState, showingAdState, lastInputState, zapVisibleState, controlsState, androidx.compose.ui.input.key.KeyEvent(it)) || handlePlayerKey(androidx.compose.ui.input.key.KeyEvent(it))
    }
    // Overlay drawn above the video by PlayerBoxContent. Its branches read screen state directly,
    // so they recompose as that state changes.
    val playerExtras: @Composable () -> Unit = {
        Box(Modifier.fillMaxSize()) {
            // The preparing message is hidden when an error shows or the trial has expired.
            if (loading && error == null && !trialExpired) PlayerMessage("Preparando conteúdo...")
            if (reconnecting) PlayerMessage("Reconectando ao provedor...", false)
            else if (adBreak || showingAd) {
                PlayerMessage(
                    if (showingAd) "Abrindo publicidade na frente do app..." else "Assista ao anúncio para continuar.",
                    showingAd && !minimized
                )
            }
            if (BuildConfig.TV && zapVisible && !guideOpen && !showingAd) {
                // The preview shows the next channel. Example with 4 channels at index 3:
                // (3+1+4)%4 = 0. With an empty list, maxOf keeps the modulus at 1 and getOrNull(0)
                // yields null.
                val currentIndex = channels.indexOfFirst { channel -> channel.id == item.id }
                ChannelBanner(
                    item,
                    channels.getOrNull((currentIndex + 1 + channels.size) % maxOf(channels.size, 1)),
                    Modifier.align(Alignment.TopStart).padding(28.dp)
                ) {
                    controls = true
                    if (item.kind == "live") guideOpen = true else trackMenu = it
                }
            }
            if (BuildConfig.TV && isPlaying && !guideOpen) {
                Box(Modifier.size(78.dp).align(Alignment.TopStart).padding(22.dp).clip(CircleShape).background(CornflowerBlue), contentAlignment = Alignment.Center) {
                    Image(painter = painterResource(R.drawable.app_logo), contentDescription = "IPTV Brasil", modifier = Modifier.size(54.dp))
                }
            }
            // The controls show recommendations only while visible; the TV strip shows them while
            // the controls are hidden.
            val upcoming = remember(item.id, controls) {
                if (controls) recommendations else emptyList()
            }
            if (BuildConfig.TV && showingAd) {
                Surface(Modifier.align(Alignment.TopCenter).padding(28.dp), shape = RoundedCornerShape(8.dp), color = Color.Black.copy(alpha = 0.78f)) {
                    Text("Preparando publicidade...", color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp))
                }
            }
            // While an ad shows, nothing below is drawn.
            if (showingAd) return@Box
            // The strip needs TV, a live item, hidden controls, no banner, a closed guide, and
            // loading still true.
            if (BuildConfig.TV && item.kind == "live" && !controls && !zapVisible && !guideOpen && loading) {
                RecommendationStrip(
                    recommendations,
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(28.dp),
                    onDetails = { playerRecommendation = it }
                ) { selected ->
                    save()
                    item = selected
                }
            }
            // Controls are drawn only for non-live items. On TV the close button calls onClose;
            // elsewhere it saves and calls onMinimize(false).
            if (controls && item.kind != "live") {
                PlayerControls(store.profile, item, channels, player, position, duration, isPlaying, fill, fullscreen, { fill = !fill }, minimized = minimized, onMinimize = { onMinimize(true) }, onClose = {
                    if (BuildConfig.TV) onClose() else { save(); onMinimize(false) }
                }, onSelectionRequest = { mode ->
                    trackMenu = mode
                },
                recommendations = upcoming,
                onRecommendation = {
                    save(); item = it
                }, onRecommendationDetails = {
                    playerRecommendation = it
                }, onToggleFavorite = {
                    store.setFavorite(item, item.id !in store.profile.favorites)
                })
            }
            // On phones the banner hides behind an error unless fullscreen.
            if (zapVisible && !BuildConfig.TV && (error == null || fullscreen)) {
                val currentIndex = channels.indexOfFirst { channel -> channel.id == item.id }
                ChannelBanner(
                    item,
                    channels.getOrNull((currentIndex + 1 + channels.size) % maxOf(channels.size, 1)),
                    Modifier.align(Alignment.BottomCenter).padding(28.dp)
                ) {
                    zapVisible = true; controls = true
                    if (item.kind == "live") guideOpen = true else trackMenu = it
                }
            }
            if (BuildConfig.TV && controls && item.kind == "live") {
                Row(Modifier.align(Alignment.TopCenter).padding(24.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { stepChannel(-1) }, modifier = Modifier.size(60.dp)) { Icon(Icons.Default.KeyboardArrowUp, "Canal anterior", tint = Color.Blue, modifier = Modifier.size(42.dp)) }
                    Surface(Modifier.clickable { guideOpen = true }, shape = RoundedCornerShape(18.dp), color = Color.Black.copy(alpha = 0.72f)) {
                        Text("Navegar canais", color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 34.dp, vertical = 12.dp))
                    }
                    IconButton(onClick = { stepChannel(1) }, modifier = Modifier.size(60.dp)) { Icon(Icons.Default.KeyboardArrowDown, "Próximo canal", tint = Color.Blue, modifier = Modifier.size(42.dp)) }
                }
            }
            if (BuildConfig.TV && controls) Box(Modifier.align(Alignment.TopStart).padding(28.dp)) {
                IconButton(onClick = onClose, modifier = Modifier.background(Color.Black.copy(alpha = 0.62f), CircleShape)) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar", tint = Color.White) }
            }
            // Hides non-live controls after 5 s of playing. Keying on controls restarts the timer
            // each time they are shown, and leaving composition cancels it.
            if (controls && isPlaying && item.kind != "live") LaunchedEffect(controls) { delay(5_000); controls = false }
        }
    }
    // Passes the state holders down rather than values, so the view layers can both read and write
    // screen state.
    val videoContent: @Composable () -> Unit = {
        PlayerVideoContent {
            VideoContent(
                keyHandler, minimized, dockProgress, configuration, itemState, recommendations, store, fullscreenState, player,
                if (BuildConfig.TV) noopFloatChange else onDockDrag, activity, if (BuildConfig.TV) noopSwitchChange else onMinimize,
                playerViewState, profileID, fillState, adBreakState, controlsState, onClose, isPlayingState, loadingState, showingAdState,
                errorState, trialExpiredState, reconnectingState, onPremium, recoveryState, adRetryState, recoveryRevisionState,
                zapVisibleState, guideOpenState, trialRemainingState, durationState, positionState, lastInputState, trackMenuState,
                recommendedDetail, playerExtras
            )
        }
    }
    // Play from the dialog closes it and switches item, which restarts the load effect.
    val preview = playerRecommendation
    if (preview != null) DetailDialog(
        store, preview,
        onClose = { playerRecommendation = null },
        onPlay = { playerRecommendation = null; item = it }
    )
    // TV wraps the screen in an edge-to-edge Dialog; dismissing it saves progress before closing.
    // Other devices draw the content inline.
    if (BuildConfig.TV) Dialog(onDismissRequest = { save(); onClose() }, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) { videoContent() } else videoContent()
}

// The item's own User-Agent, from its list, goes in place of the app's.
private fun httpSource(item: Media) = DefaultHttpDataSource.Factory()
    .setUserAgent(item.headers.entries.firstOrNull { it.key.equals("User-Agent", ignoreCase = true) }?.value ?: "GarneZa/1.12 Android")
    .setAllowCrossProtocolRedirects(true)
    .setDefaultRequestProperties(item.headers)

/**
 * ON_PAUSE samples the ad or trial clock as not playing, launches its persist, saves progress and
 * pauses. ON_RESUME with an acquired lease checks the owner and lease age.
 */
private fun onPlayerLifecycleEvent(
    store: CatalogStore,
    owner: String,
    profileID: String,
    item: MutableState<Media>,
    acquired: MutableState<Boolean>,
    leaseConfirmed: MutableLongState,
    error: MutableState<String?>,
    player: ExoPlayer,
    trialScope: CoroutineScope,
    event: Lifecycle.Event,
) {
    if (event == Lifecycle.Event.ON_PAUSE) {
        if (!BuildConfig.TV) {
            store.mobileAds.sample(playing = false, premium = store.premium)
            trialScope.launch { sampleMobileAds(store) }
        }
        if (BuildConfig.TV) {
            store.tvTrial.sample(playing = false, premium = store.premium)
            trialScope.launch { sampleTvTrial(store) }
        }
        savePlayback(player, store, profileID, item)
        player.pause()
    }
    // Ao voltar, a sessão só segue se o dono não mudou e a concessão foi confirmada há pouco.
    if (event == Lifecycle.Event.ON_RESUME && acquired.value &&
        (store.cloud.owner != owner || System.currentTimeMillis() - leaseConfirmed.longValue > 65_000)
    ) {
        // stopPlayback pauses instead of stopping, so the media stays loaded behind the message.
        // The screen's own stop() calls player.stop().
        stopPlayback(
            player,
            store,
            profileID,
            item,
            error,
            "Sua sessão precisa ser validada. Feche o player e abra o conteúdo novamente.",
        )
    }
}

/**
 * Saves before handing off, so the position is taken while the player still holds it.
 */
private fun onCloseOrMinimize(onClose: () -> Unit, onMinimize: (Boolean) -> Unit, player: ExoPlayer, store: CatalogStore, profileID: String, item: MutableState<Media>) {
    savePlayback(player, store, profileID, item)
    if (BuildConfig.TV) {
        onClose()
    } else {
        onMinimize(true)
    }
}

/**
 * Reads the handler from the state at call time, so the latest lambda runs.
 */
private fun currentKeyHandler(keyHandler: State<(KeyEvent) -> Boolean>): (KeyEvent) -> Boolean {
    return keyHandler.value
}

/**
 * TV only, and ignored while the guide or track menu is open. liveRemoteCommand maps the key code
 * using the live flag and a blocked flag for an expired trial or a showing ad.
 */
private fun handleRemoteKey(
    channels: List<Media>,
    player: ExoPlayer,
    guideOpen: MutableState<Boolean>,
    trackMenu: MutableState<String?>,
    item: MutableState<Media>,
    trialExpired: MutableState<Boolean>,
    showingAd: MutableState<Boolean>,
    lastInput: MutableLongState,
    zapVisible: MutableState<Boolean>,
    controls: MutableState<Boolean>,
    event: androidx.compose.ui.input.key.KeyEvent,
): Boolean {
    if (!BuildConfig.TV || isGuideOpen(guideOpen) || currentTrackMenu(trackMenu) != null) return false
    val command = liveRemoteCommand(
        event.nativeKeyEvent.keyCode,
        currentItem(item).kind == "live",
        isTrialExpired(trialExpired) || isShowingAd(showingAd),
    )
    // Any mapped command consumes both down and up events but acts only on the first down
    // (repeatCount 0). Holding a key zaps once.
    if (command != LiveRemoteCommand.NONE) {
        if (event.nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN && event.nativeKeyEvent.repeatCount == 0) {
            lastInput.longValue = System.currentTimeMillis()
            when (command) {
                // adjacentChannel may return null; then nothing changes.
                LiveRemoteCommand.NEXT -> adjacentChannel(channels, currentItem(item).id, 1)?.let { changeChannel(item, guideOpen, zapVisible, it) }
                LiveRemoteCommand.PREVIOUS -> adjacentChannel(channels, currentItem(item).id, -1)?.let { changeChannel(item, guideOpen, zapVisible, it) }
                LiveRemoteCommand.GUIDE -> { setGuideOpen(guideOpen, true); setControlsVisible(controls, false) }
                else -> Unit
            }
        }
        return true
    }
    // Play/pause is always consumed. It toggles only on the first down and never while the trial
    // is expired.
    if (event.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
        if (event.nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN &&
            event.nativeKeyEvent.repeatCount == 0 &&
            !isTrialExpired(trialExpired)
        ) {
            if (player.isPlaying) player.pause() else player.play()
        }
        return true
    }
    // Unmapped key-downs show the controls, and false lets the in-screen handler still see the
    // key.
    if (event.nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN) {
        lastInput.longValue = System.currentTimeMillis()
        setControlsVisible(controls, true)
    }
    return false
}

/**
 * A black box whose preview key handler sees keys before any child view. Phones in portrait, not
 * minimized and not being docked get a fixed-height player with a recommendations list below;
 * otherwise the player takes all the height.
 */
@Composable
private fun VideoContent(
    keyHandler: State<(KeyEvent) -> Boolean>,
    minimized: Boolean,
    dockProgress: Float,
    configuration: Configuration,
    item: MutableState<Media>,
    recommended: List<Media>,
    store: CatalogStore,
    fullscreen: MutableState<Boolean>,
    player: ExoPlayer,
    onDockDrag: (Float, Boolean) -> Unit,
    activity: Activity?,
    onMinimize: (Boolean) -> Unit,
    playerView: MutableState<PlayerView?>,
    profileID: String,
    fill: MutableState<Boolean>,
    adBreak: MutableState<Boolean>,
    controls: MutableState<Boolean>,
    onClose: () -> Unit,
    isPlaying: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    showingAd: MutableState<Boolean>,
    error: MutableState<String?>,
    trialExpired: MutableState<Boolean>,
    reconnecting: MutableState<Boolean>,
    onPremium: () -> Unit,
    recovery: State<StreamRecovery>,
    adRetry: MutableIntState,
    recoveryRevision: MutableIntState,
    zapVisible: MutableState<Boolean>,
    guideOpen: MutableState<Boolean>,
    trialRemaining: MutableDoubleState,
    duration: MutableLongState,
    position: MutableLongState,
    lastInput: MutableLongState,
    trackMenu: MutableState<String?>,
    recommendedDetail: MutableState<Media?>,
    extras: @Composable () -> Unit = {},
) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onPreviewKeyEvent(VideoKeyHandler(keyHandler)),
    ) {
        Column(Modifier.fillMaxSize()) {
            // No celular, fora da tela cheia e sem minimizar, o vídeo fica em 16:9 e as recomendações aparecem abaixo.
            val playerModifier = if (!isFullscreen(fullscreen) && !BuildConfig.TV && !minimized && dockProgress < 0.05f) {
                Modifier.height((configuration.screenWidthDp * 9 / 16f).dp)
            } else {
                Modifier.weight(1f)
            }
            BoxWithConstraints(playerModifier.fillMaxWidth()) {
                PlayerBoxContent(
                    dockProgress,
                    player,
                    keyHandler,
                    onDockDrag,
                    item,
                    store,
                    activity,
                    onMinimize,
                    minimized,
                    playerView,
                    profileID,
                    fill,
                    fullscreen,
                    adBreak,
                    controls,
                    onClose,
                    isPlaying,
                    loading,
                    showingAd,
                    error,
                    trialExpired,
                    reconnecting,
                    onPremium,
                    recovery,
                    adRetry,
                    recoveryRevision,
                    zapVisible,
                    guideOpen,
                    trialRemaining,
                    duration,
                    position,
                    lastInput,
                    trackMenu,
                    this,
                    extras,
                )
            }
            if (!isFullscreen(fullscreen) && !BuildConfig.TV && !minimized && dockProgress < 0.05f) {
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth().background(ink),
                    contentPadding = PaddingValues(22.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // The list takes the remaining height below the player.
                    recommendedRows(recommended, item, recommendedDetail, store, this)
                }
            }
        }
    }
}

/**
 * TV builds the view in code, while other devices inflate a layout. Storing the view in playerView
 * is what lets the load effect start.
 */
@OptIn(UnstableApi::class)
internal fun createDockPlayerView(
    player: ExoPlayer,
    playerView: MutableState<PlayerView?>,
    ctx: Context,
): DockPlayerView {
    val view =
        if (BuildConfig.TV) DockPlayerView(ctx)
        else LayoutInflater.from(ctx).inflate(R.layout.player_texture, null, false) as DockPlayerView
    view.player = player
    view.setShowSubtitleButton(true)
    view.setShowNextButton(false)
    view.setShowPreviousButton(false)
    view.keepScreenOn = true
    if (BuildConfig.TV)
        view.requestFocus()
    // The last frame stays on screen while the load effect stops and reloads the player.
    view.setKeepContentOnPlayerReset(true)
    setPlayerView(playerView, view)
    return view
}

/**
 * Runs on every view update. The callbacks capture current values, and remoteKey reads the handler
 * state at event time.
 */
@OptIn(UnstableApi::class)
private fun updateDockPlayerView(
    minimized: Boolean,
    dockProgress: Float,
    keyHandler: State<(KeyEvent) -> Boolean>,
    onDockDrag: (Float, Boolean) -> Unit,
    activity: Activity?,
    player: ExoPlayer,
    store: CatalogStore,
    profileID: String,
    item: MutableState<Media>,
    onMinimize: (Boolean) -> Unit,
    fill: MutableState<Boolean>,
    fullscreen: MutableState<Boolean>,
    adBreak: MutableState<Boolean>,
    controls: MutableState<Boolean>,
    view: DockPlayerView,
) {
    view.remoteKey = { event -> readKeyHandler(keyHandler)(event) }
    // At the end of a dock drag, progress is saved and the orientation lock released.
    view.dockDrag = { distancePx, ended ->
        onDockDrag(distancePx, ended)
        if (ended) {
            savePlayback(player, store, profileID, item)
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }
    // Pinch out past 1.03 zooms, goes fullscreen and locks landscape. Pinch in below 0.97 fits,
    // leaves fullscreen and unlocks. Between 0.97 and 1.03 nothing happens.
    view.pinch = { scale ->
        when {
            scale > 1.03f -> {
                setFilled(fill, true)
                setFullscreen(fullscreen, true)
                onMinimize(false)
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
            scale < 0.97f -> {
                setFilled(fill, false)
                setFullscreen(fullscreen, false)
                onMinimize(false)
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
    }
    // No touch controller on TV, during ad breaks, or while minimized or being docked.
    view.useController =
        !BuildConfig.TV && !isAdBreak(adBreak) && !minimized && dockProgress < 0.05f
    // ZOOM fills and crops the frame; FIT letterboxes.
    view.resizeMode =
        if (isFilled(fill)) AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        else AspectRatioFrameLayout.RESIZE_MODE_FIT
    if (!BuildConfig.TV)
        // Mirrors the touch controller's visibility into controls, so the Compose overlays follow
        // it.
        view.setControllerVisibilityListener(
            PlayerView.ControllerVisibilityListener { visibility ->
                setControlsVisible(controls, visibility == View.VISIBLE)
            },
        )
}

/** Leaves the minimized state without saving the playback position. */
private fun collapseDock(onMinimize: (Boolean) -> Unit) {
    onMinimize(false)
}

@OptIn(UnstableApi::class)
private fun togglePlayback(player: ExoPlayer) {
    if (player.isPlaying) player.pause() else player.play()
}

/**
 * Reads the Compose state rather than player.isPlaying so the icon recomposes when it changes.
 */
@OptIn(UnstableApi::class)
@Composable
private fun PlayPauseIcon(isPlaying: MutableState<Boolean>) {
    Icon(
        if (readIsPlaying(isPlaying)) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
        "Pausar ou reproduzir",
        tint = cream,
    )
}

/**
 * Saves before closing, while the player still has the position.
 */
@OptIn(UnstableApi::class)
private fun saveAndCloseControls(
    onClose: () -> Unit,
    player: ExoPlayer,
    store: CatalogStore,
    profileID: String,
    item: MutableState<Media>,
) {
    savePlayback(player, store, profileID, item)
    onClose()
}

private fun openPremium(onPremium: () -> Unit) {
    onPremium()
}

private fun closeOnly(onClose: () -> Unit) {
    onClose()
}

/**
 * Bumping adRetry relaunches the ad effect, which is keyed on it.
 */
private fun incrementAdRetry(adRetry: MutableIntState) {
    setAdRetry(adRetry, readAdRetry(adRetry) + 1)
}

/**
 * Resets the recovery policy and clears reconnecting so the relaunched load effect skips its
 * delay. It then clears the error and bumps the revision to restart loading.
 */
private fun resetStream(
    recovery: State<StreamRecovery>,
    reconnecting: MutableState<Boolean>,
    error: MutableState<String?>,
    recoveryRevision: MutableIntState,
) {
    readRecovery(recovery).reset()
    setReconnecting(reconnecting, false)
    setError(error, null)
    setRecoveryRevision(recoveryRevision, readRecoveryRevision(recoveryRevision) + 1)
}

/**
 * Same order as the other close helpers: save, then close.
 */
@OptIn(UnstableApi::class)
private fun saveAndCloseRecovery(
    onClose: () -> Unit,
    player: ExoPlayer,
    store: CatalogStore,
    profileID: String,
    item: MutableState<Media>,
) {
    savePlayback(player, store, profileID, item)
    onClose()
}

/**
 * Saves, minimizes and releases any landscape lock.
 */
@OptIn(UnstableApi::class)
private fun saveAndMinimize(
    onMinimize: (Boolean) -> Unit,
    activity: Activity?,
    player: ExoPlayer,
    store: CatalogStore,
    profileID: String,
    item: MutableState<Media>,
) {
    savePlayback(player, store, profileID, item)
    onMinimize(true)
    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
}

private fun toggleFilled(fill: MutableState<Boolean>) {
    setFilled(fill, !isFilled(fill))
}

/**
 * The read after the write sees the new value. Entering fullscreen locks landscape; leaving
 * unlocks.
 */
private fun toggleFullscreen(
    activity: Activity?,
    fullscreen: MutableState<Boolean>,
) {
    setFullscreen(fullscreen, !isFullscreen(fullscreen))
    activity?.requestedOrientation =
        if (isFullscreen(fullscreen))
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
}

private fun programmeFraction(programme: Programme): Float =
    programme.fraction()

/**
 * Fraction of the stream played, e.g. 30_000 of 120_000 ms gives 0.25.
 */
private fun positionFraction(
    position: MutableLongState,
    duration: MutableLongState,
): Float = readPosition(position).toFloat() / readDuration(duration)

@OptIn(UnstableApi::class)
private fun togglePlaybackWithInput(
    player: ExoPlayer,
    lastInput: MutableLongState,
) {
    setLastInput(lastInput, System.currentTimeMillis())
    if (player.isPlaying) player.pause() else player.play()
}

private fun openGuide(
    guideOpen: MutableState<Boolean>,
    controls: MutableState<Boolean>,
) {
    setGuideOpen(guideOpen, true)
    setControlsVisible(controls, false)
}

/**
 * Jumps back 10 s, floored at 0; from 4 s it goes to 0.
 */
@OptIn(UnstableApi::class)
internal fun seekBack(
    player: ExoPlayer,
    lastInput: MutableLongState,
) {
    setLastInput(lastInput, System.currentTimeMillis())
    player.seekTo((player.currentPosition - 10_000L).coerceAtLeast(0L))
}

/**
 * Jumps forward 10 s, capped at the known duration. With the duration unknown (0) there is no cap.
 */
@OptIn(UnstableApi::class)
internal fun seekForward(
    player: ExoPlayer,
    lastInput: MutableLongState,
    duration: MutableLongState,
) {
    setLastInput(lastInput, System.currentTimeMillis())
    val base = player.currentPosition + 10_000L
    player.seekTo(
        base.coerceAtMost(
            if (readDuration(duration) > 0L) readDuration(duration)
            else Long.MAX_VALUE,
        ),
    )
}

/**
 * The title string selects the audio tracks in TrackMenuContent.
 */
internal fun showAudioMenu(
    trackMenu: MutableState<String?>,
    lastInput: MutableLongState,
) {
    setTrackMenu(trackMenu, "Áudio")
    setLastInput(lastInput, System.currentTimeMillis())
}

/**
 * Any title other than the audio one makes TrackMenuContent list text tracks.
 */
internal fun showSubtitleMenu(
    trackMenu: MutableState<String?>,
    lastInput: MutableLongState,
) {
    setTrackMenu(trackMenu, "Legendas")
    setLastInput(lastInput, System.currentTimeMillis())
}

private fun toggleFillWithInput(
    fill: MutableState<Boolean>,
    lastInput: MutableLongState,
) {
    setFilled(fill, !isFilled(fill))
    setLastInput(lastInput, System.currentTimeMillis())
}

/**
 * Saves first, then closes.
 */
@OptIn(UnstableApi::class)
private fun saveAndCloseMenu(
    onClose: () -> Unit,
    player: ExoPlayer,
    store: CatalogStore,
    profileID: String,
    item: MutableState<Media>,
) {
    savePlayback(player, store, profileID, item)
    onClose()
}

/**
 * Closes the guide, hides controls, resets the idle timer and hands focus back to the player view
 * for D-pad keys.
 */
private fun closeGuide(
    guideOpen: MutableState<Boolean>,
    controls: MutableState<Boolean>,
    lastInput: MutableLongState,
    playerView: MutableState<PlayerView?>,
) {
    setGuideOpen(guideOpen, false)
    setControlsVisible(controls, false)
    setLastInput(lastInput, System.currentTimeMillis())
    readPlayerView(playerView)?.requestFocus()
}

/**
 * changeChannel acts only when the channel differs. The guide is closed and focus restored either
 * way.
 */
@OptIn(UnstableApi::class)
private fun zapToChannel(
    item: MutableState<Media>,
    guideOpen: MutableState<Boolean>,
    zapVisible: MutableState<Boolean>,
    controls: MutableState<Boolean>,
    lastInput: MutableLongState,
    playerView: MutableState<PlayerView?>,
    channel: Media,
) {
    changeChannel(item, guideOpen, zapVisible, channel)
    setGuideOpen(guideOpen, false)
    setControlsVisible(controls, false)
    setLastInput(lastInput, System.currentTimeMillis())
    readPlayerView(playerView)?.requestFocus()
}

private fun hideTrackMenu(
    trackMenu: MutableState<String?>,
    lastInput: MutableLongState,
) {
    setTrackMenu(trackMenu, null)
    setLastInput(lastInput, System.currentTimeMillis())
}

/**
 * A title of exactly "Áudio" lists audio tracks; anything else lists text tracks. Text gets an
 * extra entry that disables the text type. Each track entry re-enables its type and overrides the
 * selection to that track, then closes the menu.
 */
@Composable
fun ColumnScope.TrackMenuContent(
    title: String,
    player: ExoPlayer,
    trackMenu: MutableState<String?>,
    lastInput: MutableLongState
) {
    val type = if (title == "Áudio") C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT
    if (type == C.TRACK_TYPE_TEXT) {
        val onClick = remember(player, type) {
            {
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(type, true)
                    .build()
                trackMenu.value = null
                lastInput.longValue = System.currentTimeMillis()
            }
        }
        Action("Desativadas", onClick = onClick)
    }

    // Pairs each supported track with its group across the current groups of this type.
    // Unsupported tracks are left out.
    val tracks = player.currentTracks.groups.filter { it.type == type }
        .flatMap { group ->
            (0 until group.length)
                .filter(group::isTrackSupported)
                .map { group to it }
        }
    
    tracks.forEach { (group, trackIndex) ->
        val trackFormat = group.getTrackFormat(trackIndex)
        // Falls back from label to language to a 1-based ordinal, e.g. index 0 gives "Faixa 1".
        val label = trackFormat.label ?: trackFormat.language ?: "Faixa ${trackIndex + 1}"
        val selected = group.isTrackSelected(trackIndex)
        // Keyed on the group and index, so each row keeps a stable click lambda across
        // recompositions.
        val onClick = remember(player, type, group, trackIndex) {
            {
                player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                    .setTrackTypeDisabled(type, false)
                    .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, trackIndex))
                    .build()
                trackMenu.value = null
                lastInput.longValue = System.currentTimeMillis()
            }
        }
        Action(label, selected = selected, onClick = onClick)
    }
}

/**
 * One header item, then one row per recommendation keyed by id. LazyColumn rejects duplicate keys,
 * so ids must be unique.
 */
fun LazyListScope.recommendedItems(
    recommended: List<Media>,
    item: MutableState<Media>,
    recommendedDetail: MutableState<Media?>,
    store: CatalogStore
) {
    item {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(item.value.title, color = cream, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            // A blank summary falls back to the group.
            Text(
                text = item.value.summary.ifBlank { item.value.group },
                color = muted,
                maxLines = 3
            )
            Text(
                text = if (item.value.kind == "live") "Mais canais para você" else "Seu próximo play",
                color = cream,
                fontSize = 20.sp
            )
            Text(
                "Escolhidos pelos seus gostos e pelo que você assiste.",
                color = muted,
                fontSize = 12.sp
            )
        }
    }
    items(recommended.count(), key = { recommended[it].id }) { index ->
        recommendedItemContent(recommended, item, recommendedDetail, store)(index)
    }
}

fun dismissRecommendedDetail(recommendedDetail: MutableState<Media?>) {
    recommendedDetail.value = null
}

/**
 * Closes the detail, then switches item, which restarts the load effect.
 */
fun selectRecommended(recommendedDetail: MutableState<Media?>, item: MutableState<Media>, selected: Media) {
    recommendedDetail.value = null
    item.value = selected
}

/**
 * Saves before closing.
 */
fun closeAndSave(onClose: () -> Unit, player: ExoPlayer, store: CatalogStore, profileID: String, item: MutableState<Media>) : Unit {
    savePlayback(player, store, profileID, item)
    onClose()
}

@Composable
fun PlayerVideoContent(videoContent: @Composable () -> Unit) = videoContent()

/**
 * Formats milliseconds as m:ss, or h:mm:ss from one hour. Example: 3_725_000 ms is 3725 s, which
 * gives 1:02:05; 65_000 ms gives 1:05.
 */
internal fun playbackTime(ms: Long): String {
    val total = ms / 1000
    return if (total >= 3600) {
        String.format("%d:%02d:%02d", total / 3600, (total % 3600) / 60, total % 60)
    } else {
        String.format("%d:%02d", total / 60, total % 60)
    }
}

/**
 * Builds the retry action and hands updateDockPlayerView to the overlay as its view-update step.
 * extras is drawn last, above the overlay.
 */
@Composable
private fun PlayerBoxContent(
    dockProgress: Float, player: ExoPlayer, keyHandler: State<(KeyEvent) -> Boolean>, onDockDrag: (Float, Boolean) -> Unit,
    item: MutableState<Media>, store: CatalogStore, activity: Activity?, onMinimize: (Boolean) -> Unit, minimized: Boolean,
    playerView: MutableState<PlayerView?>, profileID: String, fill: MutableState<Boolean>, fullscreen: MutableState<Boolean>,
    adBreak: MutableState<Boolean>, controls: MutableState<Boolean>, onClose: () -> Unit, isPlaying: MutableState<Boolean>,
    loading: MutableState<Boolean>, showingAd: MutableState<Boolean>, error: MutableState<String?>, trialExpired: MutableState<Boolean>,
    reconnecting: MutableState<Boolean>, onPremium: () -> Unit, recovery: State<StreamRecovery>, adRetry: MutableIntState,
    recoveryRevision: MutableIntState, zapVisible: MutableState<Boolean>, guideOpen: MutableState<Boolean>,
    trialRemaining: MutableDoubleState, duration: MutableLongState, position: MutableLongState, lastInput: MutableLongState,
    trackMenu: MutableState<String?>, scope: BoxWithConstraintsScope, extras: @Composable () -> Unit,
) {
    // "Tentar novamente" resets the recovery and reloads at once.
    val retry = rememberUpdatedState<((Boolean) -> Unit) -> Unit> { done -> resetStream(recovery, reconnecting, error, recoveryRevision); done(true) }
    scope.playerOverlay(
        dockProgress, player, keyHandler, { onDockDrag(it, false) }, item, store, activity, onMinimize, minimized, playerView, profileID,
        fill, fullscreen, adBreak, controls, onClose, isPlaying, loading, showingAd, error, trialExpired, reconnecting, onPremium, retry,
        adRetry, recoveryRevision, zapVisible, guideOpen, trialRemaining, duration, position, lastInput, trackMenu,
    ) { updateDockPlayerView(minimized, dockProgress, keyHandler, onDockDrag, activity, player, store, profileID, item, onMinimize, fill, fullscreen, adBreak, controls, it) }
    extras()
}

/** The player without the dock gestures: a plain PlayerView bound to the screen's player. */
@Composable
private fun PlainPlayerSurface(player: ExoPlayer, playerViewState: MutableState<PlayerView?>, fill: Boolean) {
    var playerView by playerViewState
    androidx.compose.ui.viewinterop.AndroidView(factory = { viewContext ->
        PlayerView(viewContext).apply {
            useController = false; keepScreenOn = true
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
            setKeepContentOnPlayerReset(true); this.player = player
            playerView = this
        }
    }, update = {
        playerView = it
        it.resizeMode = if (fill) AspectRatioFrameLayout.RESIZE_MODE_ZOOM else AspectRatioFrameLayout.RESIZE_MODE_FIT
    }, onRelease = {
        if (playerView === it) playerView = null
        it.player = null
    }, modifier = Modifier.fillMaxSize())
}

// Stores the watch progress of non-live items, in seconds.
internal fun savePlayback(player: ExoPlayer, store: CatalogStore, profileID: String, itemState: MutableState<Media>) {
    // Live items are never saved. A negative position or an IDLE player is skipped, so saves after
    // player.stop() do nothing. Position and duration go in ms, with duration 0 when unknown.
    val item by itemState
        if (item.kind == "live") return
        val position = player.currentPosition
        if (position < 0 || player.playbackState == Player.STATE_IDLE) return
        val duration = player.duration
    store.saveProgress(profileID, item, position, if (duration != C.TIME_UNSET && duration > 0L) duration else 0L)
}

/**
 * Saves, pauses and shows the message, leaving the media loaded.
 */
internal fun stopPlayback(player: ExoPlayer, store: CatalogStore, profileID: String, item: MutableState<Media>, errorState: MutableState<String?>, message: String?) {
    var error by errorState
    savePlayback(player, store, profileID, item)
        player.pause()
        error = message
}

    // Switches to another channel only when it differs from the one playing.
private fun changeChannel(itemState: MutableState<Media>, guideOpenState: MutableState<Boolean>, zapVisibleState: MutableState<Boolean>, channel: Media) {
    var item by itemState; var guideOpen by guideOpenState; var zapVisible by zapVisibleState
        if (channel.id != item.id) {
            item = channel
            guideOpen = false
            zapVisible = true
        }
}

// The lifecycle observer's coroutine bodies that save the ad clock and the TV trial.
private suspend fun CoroutineScope.sampleMobileAds(store: CatalogStore) = persistMobileAdsForObserver(store)(this)
private suspend fun CoroutineScope.sampleTvTrial(store: CatalogStore) = persistTvTrialForObserver(store)(this)

/**
 * Unwraps ContextWrapper layers until an Activity is found. It returns null if the chain ends
 * without one.
 */
internal tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

private fun recommendedRows(recommended: List<Media>, item: MutableState<Media>, recommendedDetail: MutableState<Media?>, store: CatalogStore, scope: LazyListScope) =
    scope.recommendedItems(recommended, item, recommendedDetail, store)

/**
 * Returns a per-index row lambda that builds the PlayerItemContent for that index.
 */
internal fun recommendedItemContent(items: List<Media>, item: MutableState<Media>, recommendedDetail: MutableState<Media?>, store: CatalogStore): @Composable LazyItemScope.(Int) -> Unit =
    { PlayerItemContent(items, item, recommendedDetail, store)(this, it) }

// State accessors for the view factory, the remote keys and the callbacks above.
private fun isGuideOpen(guideOpen: MutableState<Boolean>) = guideOpen.value
private fun setGuideOpen(guideOpen: MutableState<Boolean>, value: Boolean) { guideOpen.value = value }
private fun currentTrackMenu(trackMenu: MutableState<String?>) = trackMenu.value
private fun setTrackMenu(trackMenu: MutableState<String?>, value: String?) { trackMenu.value = value }
private fun currentItem(item: MutableState<Media>) = item.value
private fun isTrialExpired(trialExpired: MutableState<Boolean>) = trialExpired.value
private fun isShowingAd(showingAd: MutableState<Boolean>) = showingAd.value
private fun setError(error: MutableState<String?>, s: String?) { error.value = s }
private fun isFilled(fill: MutableState<Boolean>) = fill.value
private fun setFilled(fill: MutableState<Boolean>, value: Boolean) { fill.value = value }
private fun setControlsVisible(controls: MutableState<Boolean>, value: Boolean) { controls.value = value }
private fun readPosition(position: MutableLongState) = position.longValue
private fun readDuration(duration: MutableLongState) = duration.longValue
private fun readIsPlaying(isPlaying: MutableState<Boolean>) = isPlaying.value
private fun setLastInput(lastInput: MutableLongState, value: Long) { lastInput.longValue = value }
private fun isFullscreen(fullscreen: MutableState<Boolean>) = fullscreen.value
private fun setFullscreen(fullscreen: MutableState<Boolean>, value: Boolean) { fullscreen.value = value }
private fun readRecovery(recovery: State<StreamRecovery>) = recovery.value
private fun readRecoveryRevision(revision: MutableIntState) = revision.intValue
private fun setRecoveryRevision(revision: MutableIntState, value: Int) { revision.intValue = value }
private fun setReconnecting(reconnecting: MutableState<Boolean>, value: Boolean) { reconnecting.value = value }
private fun isAdBreak(adBreak: MutableState<Boolean>) = adBreak.value
private fun readAdRetry(adRetry: MutableIntState) = adRetry.intValue
private fun setAdRetry(adRetry: MutableIntState, value: Int) { adRetry.intValue = value }
private fun readPlayerView(playerView: MutableState<PlayerView?>) = playerView.value
private fun setPlayerView(playerView: MutableState<PlayerView?>, view: PlayerView) { playerView.value = view }
/**
 * Returns the onKey of a new VideoKeyHandler built on the state, so each event reads the state's
 * latest handler.
 */
private fun readKeyHandler(keyHandler: State<(KeyEvent) -> Boolean>) = VideoKeyHandler(keyHandler)::onKey
