package br.garneza.player

import android.app.Activity
import android.content.res.Configuration
import android.os.SystemClock
import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID
import java.util.concurrent.CancellationException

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
    var item by remember(initialItem.id) { mutableStateOf(initialItem) }
    var guideOpen by remember { mutableStateOf(false) }
    var zapVisible by remember { mutableStateOf(initialItem.kind == "live") }
    val channels = remember(store.visible) { store.visible.filter { it.kind == "live" } }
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
    var playerRecommendation by remember { mutableStateOf<Media?>(null) }
    val context = LocalContext.current
    val activity = context as? Activity
    val lifecycle = LocalLifecycleOwner.current
    val configuration = LocalConfiguration.current
    // owner, profileID and lease are fixed for this screen, so later checks against
    // store.cloud.owner detect an account change.
    val owner = remember { store.cloud.owner }
    val profileID = remember { store.activeID }
    val lease = remember { UUID.randomUUID().toString() }
    var acquired by remember { mutableStateOf(false) }
    // Starts at open, so the 65 s lease timeout counts from here until the first confirmation.
    var leaseConfirmed by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var error by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(true) }
    var fill by remember { mutableStateOf(false) }
    var controls by remember { mutableStateOf(!initialItem.kind.equals("live")) }
    var position by remember { mutableLongStateOf(0) }
    var duration by remember { mutableLongStateOf(0) }
    var isPlaying by remember { mutableStateOf(false) }
    // Keyed on item.id, so each item records one playback.
    var recordedPlayback by remember(item.id) { mutableStateOf(false) }
    var lastInput by remember { mutableLongStateOf(System.currentTimeMillis()) }
    var trackMenu by remember { mutableStateOf<String?>(null) }
    var fullscreen by remember { mutableStateOf(if (BuildConfig.TV) true else configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) }
    // A fresh recovery state per item. rememberUpdatedState lets the long-running loops and
    // listener reach the current one.
    val recovery by rememberUpdatedState(remember(item.id) { StreamRecovery() })
    var recoveryRevision by remember { mutableIntStateOf(0) }
    var recoveryDelay by remember { mutableLongStateOf(0) }
    var reconnecting by remember { mutableStateOf(false) }
    val player = remember {
        val source = DefaultHttpDataSource.Factory()
            .setUserAgent("GarneZa/1.12 Android")
            .setAllowCrossProtocolRedirects(true)
            .setDefaultRequestProperties(item.headers)
        ExoPlayer.Builder(context)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(context, source)))
            .build()
            .also { built ->
                built.setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true)
                built.setHandleAudioBecomingNoisy(true)
            }
    }
    var adBreak by remember { mutableStateOf(false) }
    var showingAd by remember { mutableStateOf(false) }
    var adRetry by remember { mutableIntStateOf(0) }
    var trialExpired by remember { mutableStateOf(false) }
    var trialRemaining by remember { mutableDoubleStateOf(store.tvTrial.remaining) }
    val trialScope = rememberCoroutineScope()
    var playerView by remember { mutableStateOf<PlayerView?>(null) }

    // Stores the current position in the active profile's progress.
    fun save() {
        // Progress goes to the profile active when the screen opened, even if the active profile
        // changes.
        store.saveProgress(profileID, item, player.currentPosition, player.duration)
    }

    // Ends playback and shows the given message in place of the video.
    fun stop(message: String) {
        save()
        player.stop()
        error = message
    }

    val latestSave by rememberUpdatedState { save() }
    val playbackStarted by rememberUpdatedState {
        if (!recordedPlayback) {
            recordedPlayback = true
            store.recordPlayback(item)
        }
    }
    val handleStreamFailure by rememberUpdatedState { failure: PlaybackException ->
        if (!trialExpired && !adBreak && !showingAd) {
            // A null delay means recovery gave up, so the failure is shown. Otherwise bumping
            // recoveryRevision reruns the load effect after recoveryDelay.
            val retryDelay = recovery.nextDelay(item.kind == "live", failure)
            if (retryDelay != null) {
                reconnecting = true; loading = true; error = null
                recoveryDelay = retryDelay
                recoveryRevision++
            } else {
                error = failure.localizedMessage; loading = false; reconnecting = false
            }
        }
    }
    // Registered once for the player's lifetime, so it calls the rememberUpdatedState lambdas to
    // reach the current item and recovery. On dispose the position is saved before release, while
    // the player can still report it.
    DisposableEffect(player) {
        val listener = object : Player.Listener {
            override fun onIsPlayingChanged(playing: Boolean) {
                isPlaying = playing
                if (playing) playbackStarted()
            }

            override fun onPlaybackStateChanged(state: Int) {
                loading = state == Player.STATE_BUFFERING
            }

            override fun onPlayerError(failure: PlaybackException) {
                handleStreamFailure(failure)
            }
        }
        player.addListener(listener)
        onDispose {
            latestSave()
            player.removeListener(listener)
            player.release()
        }
    }
    DisposableEffect(lifecycle, player) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    save()
                    player.pause()
                    // The observer cannot suspend, so persisting runs in trialScope: TV persists
                    // the trial, mobile the ad state.
                    trialScope.launch { if (BuildConfig.TV) store.tvTrial.persist() else store.mobileAds.persist() }
                }
                Lifecycle.Event.ON_RESUME -> {
                    if (acquired && store.cloud.owner != owner) stop("A conta mudou. Abra o conteúdo novamente.")
                }
                else -> {}
            }
        }
        lifecycle.lifecycle.addObserver(observer)
        onDispose { lifecycle.lifecycle.removeObserver(observer) }
    }
    LaunchedEffect(item.id) { store.loadChannelGuide(item) }
    // Reruns on a new item, when the PlayerView attaches or is replaced, and on each recovery
    // retry (recoveryRevision bump). A rerun cancels the previous load.
    LaunchedEffect(item.id, playerView, recoveryRevision) {
        // Loading waits for the view, because the PlayerView is only attached to the player in its
        // factory.
        if (playerView == null) return@LaunchedEffect
        try {
            // The backoff delay applies only to a reconnect; a normal item change loads at once.
            if (reconnecting) delay(recoveryDelay)
            ensureActive()
            player.pause(); player.stop(); loading = true; error = null; lastInput = System.currentTimeMillis()
            if (BuildConfig.TV && item.kind == "live") { controls = false; zapVisible = true }
            if (BuildConfig.TV && !store.premium) {
                store.tvTrial.refresh(store.cloud, store.deviceID)
                trialRemaining = store.tvTrial.remaining
                // An expired trial ends the load before any lease is taken or URL requested.
                if (trialRemaining <= 0.0) { trialExpired = true; loading = false; return@LaunchedEffect }
            }
            // On mobile a required ad is watched before the stream is requested. A missing
            // Activity is raised as an error and shown in place of the video.
            if (!BuildConfig.TV && store.mobileAds.requiresAd(store.premium)) {
                showingAd = true
                try {
                    RewardedAds.watch(activity ?: throw IllegalArgumentException("Não foi possível iniciar a publicidade."))
                    store.mobileAds.receivedReward()
                } finally { showingAd = false }
            }
            // The lease is taken once per screen, not per item, so channel changes reuse the same
            // lease id.
            if (store.signedIn && !acquired) {
                // The time is taken before the request, so leaseConfirmed never runs ahead of the
                // server.
                val requestedAt = System.currentTimeMillis()
                store.cloud.acquire(profileID, item.id, store.deviceID, lease)
                // If the account changed while acquire was running, the lease is not treated as
                // held.
                if (store.cloud.owner != owner) throw IllegalArgumentException("A conta mudou. Abra o conteúdo novamente.")
                acquired = true; leaseConfirmed = requestedAt
            }
            val address = store.playbackURL(item)
            if (!validAddress(address)) throw IllegalArgumentException("O provedor não retornou um endereço reproduzível.")
            val httpSource = DefaultHttpDataSource.Factory()
                .setUserAgent("GarneZa/1.12 Android")
                .setAllowCrossProtocolRedirects(true)
                .setDefaultRequestProperties(item.headers)
            val factory = DefaultMediaSourceFactory(DefaultDataSource.Factory(context, httpSource))
            val source = factory.createMediaSource(MediaItem.fromUri(address))
            player.setMediaSource(source)
            val saved = store.profile.progress[item.id]
            // Only non-live items resume, and only below 95% watched; a duration of 0 counts as
            // unknown and still resumes. Example: 5700 s of 6000 s gives 0.95, so playback starts
            // at 0.
            val shouldResume = item.kind != "live" && saved != null && (saved.duration == 0.0 || saved.seconds / saved.duration < 0.95)
            // Saved progress is in seconds and seekTo takes milliseconds: 83.5 s becomes 83500.
            player.seekTo(if (shouldResume) (saved.seconds * 1_000).toLong() else 0L)
            player.prepare(); player.playWhenReady = true; reconnecting = false
        } catch (failure: Exception) {
            // Cancellation means a newer run owns the state, so it leaves error and loading
            // untouched.
            if (failure !is CancellationException) {
                error = failure.localizedMessage; loading = false; reconnecting = false
                player.pause()
            }
        }
    }
    // Polls every 500 ms and drives recovery, ad and trial accounting from whether the player is
    // playing. elapsedRealtime is monotonic, so clock changes do not affect recovery.
    LaunchedEffect(player) {
        while (isActive) {
            delay(500)
            recovery.sample(player.isPlaying, SystemClock.elapsedRealtime())
            if (!BuildConfig.TV) {
                store.mobileAds.sample(player.isPlaying, store.premium)
                // An ad break starts only while the screen is resumed, no ad is already pending,
                // and media is ready, so it never interrupts loading.
                if (lifecycle.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) && !adBreak && !showingAd &&
                    store.mobileAds.requiresAd(store.premium) && player.playbackState == Player.STATE_READY) {
                    save()
                    player.pause(); onMinimize(false); adBreak = true
                }
            }
            if (BuildConfig.TV) {
                store.tvTrial.sample(player.isPlaying, store.premium)
                trialRemaining = store.tvTrial.remaining
                if (!store.premium && trialRemaining <= 0.0) {
                    save()
                    player.pause(); trialExpired = true; loading = false
                }
            }
            position = maxOf(player.currentPosition, 0)
            val playerDuration = player.duration
            // Live streams report no duration, which is stored as 0 for the controls.
            duration = if (playerDuration > 0 && playerDuration != C.TIME_UNSET) playerDuration else 0
            // On TV, overlays hide after 5 s without input while playing and no menu or guide is
            // open.
            if (BuildConfig.TV && isPlaying && trackMenu == null && !guideOpen && System.currentTimeMillis() - lastInput > 5_000) {
                controls = false; zapVisible = false
            }
        }
    }
    LaunchedEffect(player, profileID) {
        while (isActive) {
            delay(2_000)
            if (BuildConfig.TV) store.tvTrial.persist() else store.mobileAds.persist()
            save()
            if (acquired && store.cloud.owner != owner) stop("A conta mudou. Abra o conteúdo novamente.")
            // Heartbeats confirm the lease every 20 s, so this stops playback after about three
            // heartbeats in a row go unconfirmed.
            if (acquired && System.currentTimeMillis() - leaseConfirmed > 65_000) {
                stop(
                    "Sem conexão para validar a sessão. Abra o conteúdo novamente quando estiver online."
                )
            }
        }
    }
    // On TV with a signed-in owner, the trial is refreshed every 10 s. Network errors are
    // swallowed, but cancellation is rethrown so the loop ends.
    LaunchedEffect(player, owner) {
        if (!BuildConfig.TV || owner == null) return@LaunchedEffect
        while (isActive) {
            delay(10_000)
            try { store.tvTrial.refresh(store.cloud, store.deviceID) } catch (error: CancellationException) { throw error } catch (_: Exception) { }
        }
    }
    // Starts the heartbeat once the lease is acquired. The finally block releases the lease when
    // the screen leaves or the loop breaks.
    LaunchedEffect(acquired) {
        if (!acquired) return@LaunchedEffect
        try {
            while (isActive) {
                delay(20_000); val requestedAt = System.currentTimeMillis()
                try {
                    // A false heartbeat means the server ended this lease.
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
            // NonCancellable lets the suspending release run even though the coroutine is being
            // cancelled. Release is skipped if the account changed.
            withContext(NonCancellable + Dispatchers.IO) { if (store.cloud.owner == owner) store.cloud.release(lease) }
        }
    }
    // adRetry is a key so the same break can be retried. Premium users skip the ad and resume.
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
            error = failure.localizedMessage; loading = false
        } finally { showingAd = false }
    }
    // Becoming premium during a pending ad break resumes playback, but not while the ad is on
    // screen.
    LaunchedEffect(store.premium) {
        if (store.premium && adBreak && !showingAd) {
            adBreak = false
            error = null
            player.play()
        }
    }
    // Focus returns to the PlayerView when the guide and track menu close, so remote keys reach
    // onPreviewKeyEvent again.
    LaunchedEffect(guideOpen, trackMenu, playerView) {
        if (BuildConfig.TV && !guideOpen && trackMenu == null) {
            // Waits a frame so the view is attached before taking focus.
            withFrameNanos { }
            playerView?.requestFocus()
        }
    }
    LaunchedEffect(configuration.orientation) {
        fullscreen = BuildConfig.TV || configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    }
    // On TV, back closes the player. On mobile it minimizes, and is disabled once already
    // minimized.
    BackHandler(enabled = BuildConfig.TV || !minimized) {
        save()
        if (BuildConfig.TV) onClose() else onMinimize(true)
    }

    // Moves to the neighbouring live channel, wrapping around the list.
    fun stepChannel(step: Int) {
        if (channels.isEmpty()) return
        val index = channels.indexOfFirst { channel -> channel.id == item.id }
        // Adding size keeps the index non-negative. From index 0 with step -1 and 5 channels:
        // (0-1+5)%5 = 4, the last channel. An unknown item (index -1) with step 1 lands on channel
        // 0.
        item = channels[(index + step + channels.size) % channels.size]
    }

    val handlePlayerKey: (androidx.compose.ui.input.key.KeyEvent) -> Boolean = {
        val down = it.nativeKeyEvent.action == KeyEvent.ACTION_DOWN; val key = it.nativeKeyEvent.keyCode
        if (!BuildConfig.TV || trialExpired || showingAd || trackMenu != null) false else {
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
            when {
                item.kind == "live" -> { controls = false; zapVisible = false }
                else -> controls = false
            }
            true
        }
        else if (down && item.kind != "live") {
            controls = true
            // Any key on non-live content shows the controls; only space is consumed, toggling
            // play and pause.
            if (key == KeyEvent.KEYCODE_SPACE) { if (player.isPlaying) player.pause() else player.play(); true } else false
        }
        else false
        }
    }
    // The Box keeps the latest handler, so it always sees current state.
    val keyHandler by rememberUpdatedState(handlePlayerKey)
    val videoContent: @Composable () -> Unit = {
        Box(Modifier.fillMaxSize().background(Color.Black).then(if (BuildConfig.TV) Modifier.onPreviewKeyEvent(keyHandler) else Modifier)) {
            androidx.compose.ui.viewinterop.AndroidView(factory = { viewContext ->
                PlayerView(viewContext).apply {
                    useController = false; keepScreenOn = true
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                    // Keeping content shows the last frame while the load effect stops and reloads
                    // the player. Setting playerView here triggers that load.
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
            if (loading) PlayerMessage("Preparando conteúdo...")
            error?.let { message -> PlayerMessage(message) }
            if (trialExpired) PlayerMessage("Seu teste de 1 hora terminou. Assine o Premium para continuar.")
            if (reconnecting) PlayerMessage("Reconectando ao provedor...", false)
            else if (adBreak || showingAd) {
                PlayerMessage(
                    if (showingAd) "Abrindo publicidade na frente do app..." else "Assista ao anúncio para continuar.",
                    showingAd && !minimized
                )
            }
            if (BuildConfig.TV && zapVisible && !guideOpen && !showingAd) {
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
            if (BuildConfig.TV && guideOpen) {
                ChannelGuide(
                    item, channels,
                    onSelect = { selected ->
                        save()
                        item = selected
                        controls = false; zapVisible = false; guideOpen = false
                    },
                    onDetails = { recommendation -> playerRecommendation = recommendation },
                    onClose = { guideOpen = false; lastInput = System.currentTimeMillis() }
                )
            }
            if (BuildConfig.TV && isPlaying && !guideOpen) {
                Box(Modifier.size(78.dp).align(Alignment.TopStart).padding(22.dp).clip(CircleShape).background(CornflowerBlue), contentAlignment = Alignment.Center) {
                    Image(painter = painterResource(R.drawable.app_logo), contentDescription = "IPTV Brasil", modifier = Modifier.size(54.dp))
                }
            }
            // Recommendations are shown only while controls are visible.
            val upcoming = remember(item.id, controls) {
                if (controls) recommendations else emptyList()
            }
            if (BuildConfig.TV && showingAd) {
                Surface(Modifier.align(Alignment.TopCenter).padding(28.dp), shape = RoundedCornerShape(8.dp), color = Black.copy(alpha = 0.78f)) {
                    Text("Preparando publicidade...", color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp))
                }
            }
            // While an ad is showing, no controls, banners or recommendations are drawn over it.
            if (showingAd) return@Box
            if (BuildConfig.TV && item.kind == "live" && !controls && !zapVisible && !guideOpen && loading) {
                RecommendationStrip(
                    upcoming,
                    Modifier
                        .align(Alignment.BottomStart)
                        .padding(28.dp),
                    onDetails = { playerRecommendation = it }
                ) { selected ->
                    save()
                    item = selected
                }
            }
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
            if (zapVisible) {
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
                    IconButton(onClick = { stepChannel(-1) }, modifier = Modifier.size(60.dp)) { Icon(Icons.Default.KeyboardArrowUp, "Canal anterior", tint = Blue, modifier = Modifier.size(42.dp)) }
                    Surface(Modifier.clickable { guideOpen = true }, shape = RoundedCornerShape(18.dp), color = Black.copy(alpha = 0.72f)) {
                        Text("Navegar canais", color = Color.White, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 34.dp, vertical = 12.dp))
                    }
                    IconButton(onClick = { stepChannel(1) }, modifier = Modifier.size(60.dp)) { Icon(Icons.Default.KeyboardArrowDown, "Próximo canal", tint = Blue, modifier = Modifier.size(42.dp)) }
                }
            }
            if (BuildConfig.TV && controls) Box(Modifier.align(Alignment.TopStart).padding(28.dp)) {
                IconButton(onClick = onClose, modifier = Modifier.background(Black.copy(alpha = 0.62f), CircleShape)) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Voltar", tint = White) }
            }
            // Non-live controls hide 5 s after appearing while playing; the effect restarts
            // whenever controls changes.
            if (controls && isPlaying && item.kind != "live") LaunchedEffect(controls) { delay(5_000); controls = false }
        }
    }
    val preview = playerRecommendation
    if (preview != null) DetailDialog(
        store, preview,
        onClose = { playerRecommendation = null },
        onPlay = { playerRecommendation = null; item = it }
    )
    // On TV the player fills a full-screen dialog, and dismissing it saves before closing.
    if (BuildConfig.TV) Dialog(onDismissRequest = { save(); onClose() }, properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) { videoContent() } else videoContent()
}
