/*
 * Draws the video surface of a player screen together with every overlay placed on top of it, for
 * both phone and TV builds. An AndroidView hosts a DockPlayerView whose role, width and controller
 * settings follow the minimized flag, dockProgress and the shared state holders. The Compose
 * layers above it read the same state: spinner, trial-expired card, error card, phone top bar, TV
 * zap banner, TV controls, live guide dialog and track menu. Buttons write back into that state
 * (fill, controls, guideOpen, trackMenu, adRetry, lastInput), and this redraws the other layers.
 * Every close path saves playback first, then stops the player, then calls onClose.
 */
package br.garneza.player

import android.app.Activity
import android.app.PictureInPictureParams
import android.view.KeyEvent
import android.view.WindowInsets
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AspectRatio
import androidx.compose.material.icons.rounded.Audiotrack
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Forward10
import androidx.compose.material.icons.rounded.Replay10
import androidx.compose.material.icons.rounded.Subtitles
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.media3.ui.PlayerView
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer

/**
 * Receives all of its state from the caller as holders, so the overlays here and the player code
 * outside share one source of truth; it owns no state of its own.
 */
@OptIn(UnstableApi::class)
@Composable
internal fun BoxWithConstraintsScope.playerOverlay(
    dockProgress: Float, player: ExoPlayer, keyHandler: State<((KeyEvent) -> Boolean)?>,
    onDockDrag: (Float) -> Unit, item: MutableState<Media>, store: CatalogStore,
    activity: Activity?, onMinimize: (Boolean) -> Unit, minimized: Boolean,
    playerView: MutableState<PlayerView?>, profileId: String,
    fill: MutableState<Boolean>, fullscreen: MutableState<Boolean>,
    adBreak: MutableState<Boolean>, controls: MutableState<Boolean>,
    onClose: () -> Unit, isPlaying: MutableState<Boolean>,
    loading: MutableState<Boolean>, showingAd: MutableState<Boolean>,
    error: MutableState<String?>, trialExpired: MutableState<Boolean>,
    reconnecting: MutableState<Boolean>, onPremium: () -> Unit,
    recovery: State<((((Boolean) -> Unit) -> Unit))?>, adRetry: MutableIntState,
    recoveryRevision: MutableIntState, zapVisible: MutableState<Boolean>,
    guideOpen: MutableState<Boolean>, trialRemaining: MutableDoubleState,
    duration: MutableLongState, position: MutableLongState,
    lastInput: MutableLongState, trackMenu: MutableState<String?>,
    viewUpdate: (DockPlayerView) -> Unit = {},
) {
    // The width moves linearly from the full maxWidth to 160dp as dockProgress goes from 0 to 1;
    // for example, maxWidth 400dp at 0.5 gives 200dp + 80dp = 280dp.
    AndroidView(
        factory = { createDockPlayerView(player, playerView, it).apply {
            // The factory publishes the new view through playerView, so the guide and track
            // dialogs can later hand focus back to it; onRelease clears it only if it still holds
            // this same instance.
            role = DockPlayerView.Role.FULL; this.player = player; playerView.value = this
        } },
        update = {
            it.role = if (minimized) DockPlayerView.Role.DOCK else DockPlayerView.Role.FULL
            it.dockFraction = dockProgress; it.onDockDrag = onDockDrag
            if (!minimized) {
                // In media3, ZOOM crops the video to cover the view and FIT letterboxes it; the
                // fill toggle switches between the two.
                it.resizeMode = if (fill.value) androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                else androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT
                // player.isPlaying is not Compose state. useController refreshes only when a state
                // read in this block changes, such as fill or adBreak; keepScreenOn reads the
                // isPlaying state, so it follows playback. The built-in controller is hidden only
                // while an ad break is actually playing.
                it.controllerAutoShow = false; it.controllerHideOnTouch = true; it.useController = !(adBreak.value && player.isPlaying)
                it.setShowSubtitleButton(true); it.keepScreenOn = isPlaying.value
                // When no handler is set, returning false leaves the key event unconsumed, so the
                // view's default key handling still runs.
                it.setOnKeyListener { _, _, event -> keyHandler.value?.invoke(event) ?: false }
            }
            viewUpdate(it)
        }, onRelease = { if (playerView.value === it) playerView.value = null; it.player = null }, modifier = Modifier.width(maxWidth * (1 - dockProgress) + 160.dp * dockProgress).fillMaxHeight()
    )
    // The start padding of 168dp is the 160dp docked view width plus an 8dp gap, so the row sits
    // beside the mini player.
    if (minimized) Row(Modifier.fillMaxSize().padding(start = 168.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // Tapping the title expands the player again by calling onMinimize(false).
        Text(item.value.title, color = cream, fontSize = 14.sp, maxLines = 2, modifier = Modifier.weight(1f).clickable { onMinimize(false) })
        // The action checks the player's live isPlaying, while the label uses the isPlaying state,
        // which is refreshed through Compose.
        IconButton({ if (player.isPlaying) player.pause() else player.play() }) { Text(if (isPlaying.value) "❚❚" else "▶") }
        IconButton({
            // Progress is saved before stop() so that the player still has the current item and
            // position when savePlayback runs.
            savePlayback(player, store, profileId, item)
            player.stop(); onClose()
        }) { Text("✕") }
    }
    // The spinner is hidden whenever an error or the trial-expired card is showing, so it never
    // draws on top of those cards.
    if ((loading.value || showingAd.value) && error.value == null && !trialExpired.value)
    Column(Modifier.align(Alignment.Center), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        CircularProgressIndicator(color = lime)
        // The reconnecting text appears only while a "Tentar novamente" recovery is running.
        if (reconnecting.value) Text("Reconectando ao canal…", color = cream, fontSize = if (BuildConfig.TV) 24.sp else 16.sp)
    }
    // free time spent: blocking card with the premium offer
    if (trialExpired.value) Column(
        Modifier.align(Alignment.Center).widthIn(max = 600.dp).background(ink, RoundedCornerShape(24.dp)).padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        // This card replaces all playback controls: the TV banners and controls below also check
        // trialExpired.
        Text("Sua hora gratuita terminou", color = cream, fontSize = 26.sp)
        Text("Continue assistindo sem anúncios e sem limite de duração com o IPTV Brasil Premium.", color = muted)
        Action("Conhecer o Premium", Modifier, true) { onPremium() }
        Action("Voltar ao catálogo") { onClose() }
    }
    // A non-null error message both shows this card and brings up the phone top bar below.
    error.value?.let { message ->
        Column(
            Modifier.align(Alignment.Center).widthIn(max = 600.dp).padding(30.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            Text(message, color = cream)
            // During an ad break with no ad on screen, the only forward action is to bump adRetry;
            // the code that watches this counter decides what to retry.
            if (adBreak.value && !showingAd.value) Action("Continuar após o anúncio", Modifier, true) {
                adRetry.intValue++
            }
            // Retry clears the error first, which removes this card, and marks reconnecting so the
            // spinner shows its message.
            if (!adBreak.value && !trialExpired.value) Action("Tentar novamente", Modifier, true) {
                error.value = null; reconnecting.value = true
                // The recovery function receives a callback with the result; on failure it bumps
                // recoveryRevision and drops the reconnecting flag, and on success it changes
                // nothing here.
                recovery.value?.invoke { ok -> if (!ok) { recoveryRevision.intValue++; reconnecting.value = false } }
            }
            // The third argument is false during an ad break, whereas the other primary buttons in
            // this function pass true.
            Action("Fechar player", Modifier, !adBreak.value) {
                savePlayback(player, store, profileId, item)
                player.stop(); onClose()
            }
        }
    }
    // The phone top bar is drawn only when the player is not minimized and either controls are
    // toggled on or an error is showing.
    if (!BuildConfig.TV && !minimized) { if (controls.value || error.value != null)
        Row(Modifier.align(Alignment.TopCenter).fillMaxWidth().safeDrawingPadding().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Picture-in-picture needs API 26 (O); on older devices the call is skipped, but
            // onMinimize(true) still runs.
            Action("⌄ Minimizar") { if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) activity?.enterPictureInPictureMode(PictureInPictureParams.Builder().build()); onMinimize(true) }
            Text(item.value.title, modifier = Modifier.weight(1f).padding(12.dp), color = cream, maxLines = 1)
            // The label names the mode the button will switch to, not the current mode.
            Action(if (fill.value) "Ajustar" else "Preencher") {
                fill.value = !fill.value
            }
            if (!BuildConfig.TV) Action("Tela cheia") {
                // API 30 and up hide the system bars through the insets controller; older versions
                // use the legacy systemUiVisibility flags with immersive sticky mode.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) activity!!.window.insetsController?.hide(WindowInsets.Type.systemBars())
                else @Suppress("DEPRECATION") activity!!.window.decorView.systemUiVisibility =
                    android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                // Only the fullscreen flag is set here; this block has no code that shows the bars
                // again.
                fullscreen.value = true
            }
        }
    }
    // TV zap banner for live channels: title, current programme and key hints
    if (BuildConfig.TV && item.value.kind == "live" && zapVisible.value && !controls.value && !guideOpen.value && error.value == null && !trialExpired.value) Column(
        Modifier.align(Alignment.BottomStart).fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.94f))))
            .padding(64.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The zap banner appears only on TV, for live items, when controls, the guide, errors and
        // the trial card are all absent.
        Text(item.value.title, color = cream, fontSize = 38.sp, fontWeight = FontWeight.Bold)
        // When store.current returns null, the fallback text is shown and the progress bar is left
        // out.
        val program = store.current(item.value)
        Text(
            program?.let { "${guideTime(it.start)} – ${guideTime(it.end)} • ${it.title}" }
                ?: "Programação não informada pelo provedor",
            color = cream, fontSize = 28.sp
        )
        // For a 20:00–21:00 programme at 20:15, the progress is 900000 / 3600000 = 0.25; the
        // elapsed time is clamped to at least 0 before the start, the length to at least 1 ms so
        // there is never a division by zero, and the result to 0..1.
        program?.let { current ->
            LinearProgressIndicator(
                progress = { ((System.currentTimeMillis() - current.start).coerceAtLeast(0) /
                    (current.end - current.start).coerceAtLeast(1).toFloat()).coerceIn(0f, 1f) },
                modifier = Modifier.width(600.dp), color = lime
            )
        }
        Text("↑ ↓ Mudar canal  •  OK Canais e programação", color = lime, fontSize = 26.sp)
    }
    // TV playback controls: title row, progress with times, action buttons
    if (BuildConfig.TV && controls.value && error.value == null && !trialExpired.value) Column(
        Modifier.align(Alignment.BottomCenter).fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.95f))))
            .padding(start = 70.dp, top = 90.dp, end = 70.dp, bottom = 50.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(item.value.title, color = cream, fontSize = 28.sp, maxLines = 1, modifier = Modifier.weight(1f))
            // trialRemaining holds seconds, and playbackTime takes milliseconds, so 90.5 becomes
            // 90500.
            if (!store.premium) Text("Grátis • ${playbackTime((trialRemaining.doubleValue * 1000).toLong())}", color = lime, modifier = Modifier.padding(end = 18.dp))
            if (item.value.kind == "live") Text("● AO VIVO", color = Color.Red)
        }
        // Live items and unknown durations get no progress bar, and the check that duration is
        // above 0 keeps the division below from dividing by zero.
        if (item.value.kind != "live" && duration.longValue > 0) {
            // A position of 30000 ms in a 120000 ms item draws a bar at 0.25.
            LinearProgressIndicator(progress = { position.longValue / duration.longValue.toFloat() }, modifier = Modifier.fillMaxWidth(), color = lime)
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
                Text(playbackTime(position.longValue), color = muted)
                Text(playbackTime(duration.longValue), color = muted)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Action(if (isPlaying.value) "Ⅱ Pausar" else "▶ Reproduzir", Modifier, true) {
                if (player.isPlaying) player.pause() else player.play()
                // Each TV action stamps lastInput with the current time to record the latest user
                // interaction.
                lastInput.longValue = System.currentTimeMillis()
            }
            // Live items have no seeking; the button opens the guide and hides the controls so
            // that the dialog takes over the screen.
            if (item.value.kind == "live") Action("Canais e guia") { guideOpen.value = true; controls.value = false }
            else {
                IconAction(Icons.Rounded.Replay10, "Voltar 10 segundos") { seekBack(player, lastInput) }
                IconAction(Icons.Rounded.Forward10, "Avançar 10 segundos") { seekForward(player, lastInput, duration) }
            }
            Spacer(Modifier.weight(1f))
            // This only sets trackMenu to "audio" or the subtitle type; the dialog itself is drawn
            // by the trackMenu block at the end.
            IconAction(Icons.Rounded.Audiotrack, "Áudio") { showAudioMenu(trackMenu, lastInput) }
            IconAction(Icons.Rounded.Subtitles, "Legendas") { showSubtitleMenu(trackMenu, lastInput) }
            IconAction(Icons.Rounded.AspectRatio, if (fill.value) "Ajustar" else "Preencher") { fill.value = !fill.value; lastInput.longValue = System.currentTimeMillis() }
            IconAction(Icons.Rounded.Close, "Sair") {
                savePlayback(player, store, profileId, item)
                // Same order as the other close paths: save, then stop, then onClose.
                player.stop(); onClose()
            }
        }
    }
    // Dismissing the guide brings the controls back and returns focus to the player view, so its
    // key listener gets D-pad events again.
    if (guideOpen.value) LiveGuideDialog(store, item.value, {
        guideOpen.value = false; controls.value = true; lastInput.longValue = System.currentTimeMillis()
        playerView.value?.requestFocus()
    }) {
        // Choosing a channel replaces item, which changes what this overlay shows; the zap banner
        // is turned on and the controls are hidden.
        item.value = it; guideOpen.value = false; zapVisible.value = true; controls.value = false
        lastInput.longValue = System.currentTimeMillis(); playerView.value?.requestFocus()
    }
    // Any non-null trackMenu value opens the dialog, and dismissing it sets the value back to
    // null.
    trackMenu.value?.let { type ->
        DialogPage(type, {
            trackMenu.value = null; lastInput.longValue = System.currentTimeMillis()
        }) {
            TrackMenuContent(type, player, trackMenu, lastInput)
        }
    }
}

/** Track choices as a flat list: off first, then the first track of each group of the type. */
@Composable
private fun TrackChoices(type: String, player: ExoPlayer, trackMenu: MutableState<String?>, lastInput: MutableLongState) {
    // Any type string other than "audio" is treated as text tracks.
    val trackType = if (type == "audio") C.TRACK_TYPE_AUDIO else C.TRACK_TYPE_TEXT
    // "off" comes first, then the tracks of the chosen type
    (listOf(-1 to "Desligada") + player.currentTracks.groups.mapIndexedNotNull { index, group ->
        if (group.type != trackType) null
        else index to (group.getTrackFormat(0).language ?: "Faixa ${index + 1}")
    }).forEachIndexed { n, (index, label) ->
        DialogChoice(label, selected = if (index < 0)
            player.currentTracks.groups.none { it.type == trackType && it.isSelected }
        else player.currentTracks.groups.getOrNull(index)?.isSelected == true, focusRequester = n == 0) {
            // Choosing "off" disables the whole track type; choosing a track enables the type
            // again and overrides it to track 0 of that group, replacing any earlier override for
            // the same type.
            player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
                .setTrackTypeDisabled(trackType, index < 0)
                .let { p -> if (index >= 0) p.setOverrideForType(TrackSelectionOverride(player.currentTracks.groups[index].mediaTrackGroup, 0)) else p }
                .build()
            // The menu closes right after a choice, and lastInput records the interaction.
            trackMenu.value = null; lastInput.longValue = System.currentTimeMillis()
        }
    }
}
