package br.garneza.player

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

// The player screen's view factory and update, the remote-key, dock and pinch handlers,
// and the control, guide, ad and recovery callbacks.
// Declared elsewhere in the same file and used here:
// fun setGuideOpen(guideOpen: MutableState<Boolean>, value: Boolean)
// fun changeChannel(item: MutableState<Media>, guideOpen: MutableState<Boolean>, zapVisible: MutableState<Boolean>, channel: Media)
// fun setError(error: MutableState<String?>, s: String?)
// fun isFilled(fill: MutableState<Boolean>): Boolean
// fun setFilled(fill: MutableState<Boolean>, value: Boolean)
// fun setControlsVisible(controls: MutableState<Boolean>, value: Boolean)
// fun readPosition(position: MutableLongState): Long
// fun readDuration(duration: MutableLongState): Long
// fun readIsPlaying(isPlaying: MutableState<Boolean>): Boolean
// fun setLastInput(lastInput: MutableLongState, value: Long)
// fun setTrackMenu(trackMenu: MutableState<String?>, value: String?)
// fun isFullscreen(fullscreen: MutableState<Boolean>): Boolean
// fun setFullscreen(fullscreen: MutableState<Boolean>, value: Boolean)
// fun readRecovery(recovery: State<StreamRecovery>): StreamRecovery
// fun readRecoveryRevision(revision: MutableIntState): Int
// fun setRecoveryRevision(revision: MutableIntState, value: Int)
// fun setReconnecting(reconnecting: MutableState<Boolean>, value: Boolean)
// fun isAdBreak(adBreak: MutableState<Boolean>): Boolean
// fun readAdRetry(adRetry: MutableIntState): Int
// fun setAdRetry(adRetry: MutableIntState, value: Int)
// fun readPlayerView(playerView: MutableState<PlayerView?>): PlayerView?
// fun setPlayerView(playerView: MutableState<PlayerView?>, view: PlayerView)
// fun savePlayback(player: ExoPlayer, store: CatalogStore, profileID: String, item: MutableState<Media>)
// fun readKeyHandler(keyHandler: State<(KeyEvent) -> Boolean>): (KeyEvent) -> Boolean
@OptIn(UnstableApi::class)
private fun createDockPlayerView(
    player: ExoPlayer,
    playerView: MutableState<PlayerView?>,
    ctx: Context,
): DockPlayerView {
    // TV builds construct the view directly; other builds inflate it from the player_texture
    // layout.
    val view =
        if (BuildConfig.TV) DockPlayerView(ctx)
        else LayoutInflater.from(ctx).inflate(R.layout.player_texture, null, false) as DockPlayerView
    view.player = player
    view.setShowSubtitleButton(true)
    // Next and previous are hidden; only the subtitle button is added to the controller.
    view.setShowNextButton(false)
    view.setShowPreviousButton(false)
    view.keepScreenOn = true
    if (BuildConfig.TV)
        // On TV the view takes focus so remote key events reach it.
        view.requestFocus()
    setPlayerView(playerView, view)
    return view
}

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
    // The handler is read through the State each time a key arrives, so the latest handler is the
    // one called.
    view.remoteKey = { event -> readKeyHandler(keyHandler)(event) }
    view.dockDrag = { distancePx, ended ->
        onDockDrag(distancePx, ended)
        if (ended) {
            // Only the end of a drag saves the position and releases the orientation lock;
            // intermediate distances just go to onDockDrag.
            savePlayback(player, store, profileID, item)
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
    }
    view.pinch = { scale ->
        when {
            // Pinch scales between 0.97 and 1.03 change nothing, so small finger jitter neither
            // fills nor unfills the video.
            scale > 1.03f -> {
                setFilled(fill, true)
                setFullscreen(fullscreen, true)
                onMinimize(false)
                // Spreading fills the video, enters fullscreen, leaves the dock and locks the
                // screen to landscape via the sensor.
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
            }
            scale < 0.97f -> {
                setFilled(fill, false)
                setFullscreen(fullscreen, false)
                onMinimize(false)
                // Pinching in reverses all of it and hands orientation back to the system.
                activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
    }
    // No touch controller on TV, during ad breaks, or while minimized or being docked.
    view.useController =
        !BuildConfig.TV && !isAdBreak(adBreak) && !minimized && dockProgress < 0.05f
    // Filled mode zooms and crops to cover the view; otherwise the whole frame fits with bars.
    view.resizeMode =
        if (isFilled(fill)) AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        else AspectRatioFrameLayout.RESIZE_MODE_FIT
    if (!BuildConfig.TV)
        // Keeps the controls state in step with the touch controller's own show and hide.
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
    // Unlike togglePlaybackWithInput, this does not record an input time.
    if (player.isPlaying) player.pause() else player.play()
}

@OptIn(UnstableApi::class)
@Composable
private fun PlayPauseIcon(isPlaying: MutableState<Boolean>) {
    Icon(
        if (readIsPlaying(isPlaying)) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
        "Pausar ou reproduzir",
        tint = cream,
    )
}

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

private fun incrementAdRetry(adRetry: MutableIntState) {
    setAdRetry(adRetry, readAdRetry(adRetry) + 1)
}

private fun resetStream(
    recovery: State<StreamRecovery>,
    reconnecting: MutableState<Boolean>,
    error: MutableState<String?>,
    recoveryRevision: MutableIntState,
) {
    // Recovery is reset before the reconnecting flag and error are cleared.
    readRecovery(recovery).reset()
    setReconnecting(reconnecting, false)
    setError(error, null)
    // Bumping the revision gives a new value even when the other state is already cleared.
    setRecoveryRevision(recoveryRevision, readRecoveryRevision(recoveryRevision) + 1)
}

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
    // Orientation is released after minimizing so the docked player follows the device.
    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
}

private fun toggleFilled(fill: MutableState<Boolean>) {
    setFilled(fill, !isFilled(fill))
}

private fun toggleFullscreen(
    activity: Activity?,
    fullscreen: MutableState<Boolean>,
) {
    setFullscreen(fullscreen, !isFullscreen(fullscreen))
    // Orientation follows the value just toggled: entering fullscreen locks to sensor landscape,
    // leaving unlocks.
    activity?.requestedOrientation =
        if (isFullscreen(fullscreen))
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        else ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
}

private fun programmeFraction(programme: Programme): Float =
    programme.fraction()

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

@OptIn(UnstableApi::class)
private fun seekBack(
    player: ExoPlayer,
    lastInput: MutableLongState,
) {
    setLastInput(lastInput, System.currentTimeMillis())
    // Clamps at the start of the stream, so seeking back from 4_000 ms lands on 0 rather than a
    // negative position.
    player.seekTo((player.currentPosition - 10_000L).coerceAtLeast(0L))
}

@OptIn(UnstableApi::class)
private fun seekForward(
    player: ExoPlayer,
    lastInput: MutableLongState,
    duration: MutableLongState,
) {
    setLastInput(lastInput, System.currentTimeMillis())
    // Ten seconds ahead, capped at the known duration: from 55_000 with a duration of 60_000 the
    // seek goes to 60_000. A duration of zero or less counts as unknown and leaves the target
    // uncapped.
    val base = player.currentPosition + 10_000L
    player.seekTo(
        base.coerceAtMost(
            if (readDuration(duration) > 0L) readDuration(duration)
            else Long.MAX_VALUE,
        ),
    )
}

private fun showAudioMenu(
    trackMenu: MutableState<String?>,
    lastInput: MutableLongState,
) {
    setTrackMenu(trackMenu, "Áudio")
    setLastInput(lastInput, System.currentTimeMillis())
}

private fun showSubtitleMenu(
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

private fun closeGuide(
    guideOpen: MutableState<Boolean>,
    controls: MutableState<Boolean>,
    lastInput: MutableLongState,
    playerView: MutableState<PlayerView?>,
) {
    setGuideOpen(guideOpen, false)
    setControlsVisible(controls, false)
    setLastInput(lastInput, System.currentTimeMillis())
    // Focus returns to the player view so later remote keys go to playback; nothing happens if no
    // view has been created yet.
    readPlayerView(playerView)?.requestFocus()
}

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
    // The channel change runs before the guide is closed here.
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
    // A null menu name hides the track menu; "Áudio" and "Legendas" open it.
    setTrackMenu(trackMenu, null)
    setLastInput(lastInput, System.currentTimeMillis())
}
