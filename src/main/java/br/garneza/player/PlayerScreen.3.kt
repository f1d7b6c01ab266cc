package br.garneza.player

import android.app.Activity
import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
        // Only one trial or ad counter is recorded per build. It is marked as not playing before
        // the async sample runs.
        if (!BuildConfig.TV) {
            store.mobileAds.sample(playing = false, premium = store.premium)
            trialScope.launch { sampleMobileAds(store) }
        }
        if (BuildConfig.TV) {
            store.tvTrial.sample(playing = false, premium = store.premium)
            trialScope.launch { sampleTvTrial(store) }
        }
        // The playback state is saved on every pause, before the player is paused.
        savePlayback(player, store, profileID, item)
        player.pause()
    }
    // Ao voltar, a sessão só segue se o dono não mudou e a concessão foi confirmada há pouco.
    if (event == Lifecycle.Event.ON_RESUME && acquired.value &&
        (store.cloud.owner != owner || System.currentTimeMillis() - leaseConfirmed.longValue > 65_000)
    ) {
        // For example, a lease confirmed 70 s before resuming (70_000 ms > 65_000) stops playback
        // even when the owner is unchanged. Sessions that were never acquired are not checked.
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
 * Playback is saved first in both cases. TV builds close the player, while mobile builds minimize
 * it.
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
 * The State is read on each event, so a handler installed once always calls the latest lambda.
 */
private fun currentKeyHandler(keyHandler: State<(KeyEvent) -> Boolean>): (KeyEvent) -> Boolean {
    return keyHandler.value
}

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
    event: KeyEvent,
): Boolean {
    // Returning false leaves the key to the open guide or track menu. Mobile builds skip remote
    // handling entirely.
    if (!BuildConfig.TV || isGuideOpen(guideOpen) || currentTrackMenu(trackMenu) != null) return false
    val command = liveRemoteCommand(
        event.nativeKeyEvent.keyCode,
        currentItem(item).kind == "live",
        isTrialExpired(trialExpired) || isShowingAd(showingAd),
    )
    if (command != LiveRemoteCommand.NONE) {
        // Only the first key-down of a press acts, so holding a channel key does not zap through
        // several channels. Repeats and key-ups are still consumed below.
        if (event.nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN && event.nativeKeyEvent.repeatCount == 0) {
            lastInput.longValue = System.currentTimeMillis()
            when (command) {
                LiveRemoteCommand.NEXT -> adjacentChannel(channels, currentItem(item).id, 1)?.let { changeChannel(item, guideOpen, zapVisible, it) }
                LiveRemoteCommand.PREVIOUS -> adjacentChannel(channels, currentItem(item).id, -1)?.let { changeChannel(item, guideOpen, zapVisible, it) }
                LiveRemoteCommand.GUIDE -> { setGuideOpen(guideOpen, true); setControlsVisible(controls, false) }
                else -> Unit
            }
        }
        // Every phase of a live-remote key is consumed, so focused controls never react to it as
        // well.
        return true
    }
    // The key is always consumed, but it toggles playback only while the trial has not expired.
    if (event.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
        if (event.nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN &&
            event.nativeKeyEvent.repeatCount == 0 &&
            !isTrialExpired(trialExpired)
        ) {
            if (player.isPlaying) player.pause() else player.play()
        }
        return true
    }
    // Any other key-down counts as user input and shows the controls. It still returns false so
    // focus navigation handles the key.
    if (event.nativeKeyEvent.action == android.view.KeyEvent.ACTION_DOWN) {
        lastInput.longValue = System.currentTimeMillis()
        setControlsVisible(controls, true)
    }
    return false
}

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
    onDockDrag: (Float, Float) -> Unit,
    activity: Activity,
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
    recovery: State<Any?>,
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
) {
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onPreviewKeyEvent { currentKeyHandler(keyHandler)(it) },
    ) {
        Column(Modifier.fillMaxSize()) {
            // No celular, fora da tela cheia e sem minimizar, o vídeo fica em 16:9 e as recomendações aparecem abaixo.
            val playerModifier = if (!isFullscreen(fullscreen) && !BuildConfig.TV && !minimized && dockProgress < 0.05f) {
                // For example, a 360 dp wide screen gives a 202.5 dp tall player.
                Modifier.height((configuration.screenWidthDp * 9 / 16f).dp)
            } else {
                // Otherwise the player takes all the space left in the column.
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
                )
            }
            // This must match the playerModifier condition, so the list appears only when the
            // player has a fixed height.
            if (!isFullscreen(fullscreen) && !BuildConfig.TV && !minimized && dockProgress < 0.05f) {
                LazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth().background(ink),
                    contentPadding = PaddingValues(22.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    recommendedRows(recommended, item, recommendedDetail, store, this)
                }
            }
        }
    }
}
