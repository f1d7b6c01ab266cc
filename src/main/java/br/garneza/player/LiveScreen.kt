/*
 * Renders the live-TV area: a channel list filtered by category chips, and a full-screen dialog
 * that pairs channels with their schedule. LiveScreen takes the live items from CatalogStore and
 * holds the chosen category, the guide toggle and the selected channel in Compose state. In guide
 * mode, tapping a channel opens LiveGuideDialog instead of playing it. Choosing a channel in the
 * dialog clears the selection and then calls onPlay. ChannelEntry and ProgrammeCard are shared by
 * both views. On TV builds the dialog splits into a focusable channel list and a preview pane, and
 * the pane's schedule is loaded each time focus moves to another channel.
 */
package br.garneza.player

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.runtime.withFrameNanos
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * A new formatter is built on every call and uses the device's default time zone, so 20:05 local
 * time becomes "20:05".
 */
fun guideTime(time: Long): String = SimpleDateFormat("HH:mm", Locale.forLanguageTag("pt-BR")).format(Date(time))

@Composable fun LiveScreen(store: CatalogStore, onPlay: (Media) -> Unit) {
    var cat by remember { mutableStateOf("Todos") }
    var guide by remember { mutableStateOf(true) }
    var selectedChannel by remember { mutableStateOf<Media?>(null) }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // The effect is keyed on Unit, so this loop starts once and runs until the screen leaves
    // composition. Updating now every 30 seconds refreshes the on-air flag and progress bar in the
    // cards.
    LaunchedEffect(Unit) { while (true) { delay(30_000); now = System.currentTimeMillis() } }
    val media = store.visible.filter { it.kind == "live" }
    // With "Favoritos" selected, a channel is kept if its id is in the profile favourites or if
    // its group is literally "Favoritos", because the last clause still applies.
    val list = media.filter { cat == "Todos" || (cat == "Favoritos" && store.profile.favorites.contains(it.id)) || it.group == cat }
    LazyColumn(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(if (BuildConfig.TV) 22.dp else 14.dp), contentPadding = PaddingValues(if (BuildConfig.TV) 36.dp else 20.dp)) {
        item { Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) { Column(Modifier.weight(1f)) { Text("TV ao vivo", fontSize = uiTextSize(36), fontWeight = FontWeight.Black); Text("Escolha um canal e assista na hora", color = muted, fontSize = uiTextSize(15)) }; Action(if(guide) "Ver canais" else "Ver guia") { guide = !guide }; Action("Atualizar guia") { store.refreshGuide() } } }
        // The two fixed chips come first, followed by the distinct group names in sorted order.
        item { LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) { items(listOf("Todos", "Favoritos") + media.map { it.group }.distinct().sorted()) { ChoiceChip(cat == it, { cat = it }, it) } } }
        if (list.isEmpty()) item { GuideUnavailable(Modifier.fillMaxWidth()) }
        // Keying by id keeps each row's remembered focus state attached to the same channel when
        // filtering changes. Ids must be unique, because LazyColumn rejects duplicate keys.
        items(list, key = { it.id }) { channel ->
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // In guide mode a click only selects the channel, which opens the dialog below.
                // Otherwise the click plays the channel at once.
                ChannelEntry(store, channel, selected = channel.id == selectedChannel?.id, onClick = { if (guide) selectedChannel = channel else onPlay(channel) })
                // The card appears only when the store reports a current programme for the
                // channel. Clicking it opens the dialog too.
                if (guide) store.current(channel)?.let { programme -> ProgrammeCard(programme, now, Modifier.fillMaxWidth()) { selectedChannel = channel } }
            }
        }
    }
    // The dialog stays open while selectedChannel is non-null. A choice clears the selection
    // before playback so the dialog closes.
    selectedChannel?.let { selected -> LiveGuideDialog(store, selected, onClose = { selectedChannel = null }, onSelect = { channel -> selectedChannel = null; onPlay(channel) }) }
}

/**
 * onFocus fires every time the row gains focus. The TV dialog uses this to move its preview.
 */
@Composable fun ChannelEntry(store: CatalogStore, channel: Media, modifier: Modifier = Modifier, selected: Boolean = false, onFocus: () -> Unit = {}, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(18.dp)
    // clickable makes the row focusable, and onFocusChanged placed ahead of it observes that
    // focus. The fill gives priority to focused over selected over plain.
    Row(
        modifier.onFocusChanged { focused = it.isFocused; if (it.isFocused) onFocus() }.clip(shape).background(if (focused) lime.copy(alpha=.18f) else if (selected) lime.copy(alpha=.08f) else panel).border(if(focused) 3.dp else 1.dp, if(focused) lime else if(selected) lime.copy(alpha=.5f) else muted.copy(alpha=.15f), shape).clickable(onClick = onClick).padding(if (BuildConfig.TV) 18.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Art(channel, Modifier.size(if (BuildConfig.TV) 100.dp else 64.dp).clip(RoundedCornerShape(12.dp)), store = store)
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // A warning appears only when the channel's check entry has status "failed".
            store.channelChecks[channel.id]?.takeIf { it.status == "failed" }?.let { failed ->
                Text("⚠ ${failed.reason}", color = Color(0xFFFFB96B), fontSize = uiTextSize(14))
            }
            Text(channel.title, fontSize = uiTextSize(23), fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Shows the current programme's title, or a fixed notice when there is none.
            Text(store.current(channel)?.title ?: "Programação não disponível", color = muted, fontSize = uiTextSize(13), maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable internal fun ProgrammeCard(programme: Programme, now: Long, modifier: Modifier, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // The active flag controls the tint, the " • AGORA" suffix and the progress bar.
    val active = isOnAir(programme, now)
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier
            .height(if (BuildConfig.TV) 156.dp else 108.dp)
            .onFocusChanged { focused = it.isFocused }
            .clip(shape)
            .background(if (active) lime.copy(alpha = .10f) else panel)
            .border(
                if (focused) 3.dp else 1.dp,
                if (focused) lime else muted.copy(alpha = .15f),
                shape
            )
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // For example, a programme from 20:00 to 21:30 that is on air shows "20:00 – 21:30 •
        // AGORA".
        Text("${guideTime(programme.start)} – ${guideTime(programme.end)}${if(active) " • AGORA" else ""}", color = if(active) lime else muted, fontSize = uiTextSize(12))
        Text(programme.title, fontSize = uiTextSize(18), fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // The lambda overload reads the fraction when it draws, using the now passed in by the
        // caller.
        if (active) LinearProgressIndicator({ fraction(programme, now) }, Modifier.fillMaxWidth().height(4.dp), color = lime)
    }
}

@Composable private fun GuideUnavailable(modifier: Modifier = Modifier) {
    Text("O provedor não informou a programação deste canal. Você pode assistir normalmente.", modifier.padding(20.dp), color = muted, fontSize = uiTextSize(16))
}

@Composable fun LiveGuideDialog(store: CatalogStore, current: Media, onClose: () -> Unit, onSelect: (Media) -> Unit) {
    // Keyed on current.id, so the preview resets to the opened channel whenever a different
    // channel is passed in.
    var preview by remember(current.id) { mutableStateOf(current) }
    val channels = store.visible.filter { it.kind == "live" }
    // This is -1 when the channel is not in the list, and the next line clamps it to 0.
    val index = channels.indexOfFirst { it.id == current.id }
    // The initial index only applies the first time the list state is created.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = index.coerceAtLeast(0))
    // Read once per recomposition, so unlike LiveScreen this value does not tick on its own.
    val now = System.currentTimeMillis()
    // Loading restarts whenever the previewed channel changes, and the previous load is cancelled.
    LaunchedEffect(preview.id) { store.loadChannelGuide(preview) }
    val firstFocus = remember { FocusRequester() }
    // On TV, wait one frame so the list is laid out before moving focus to the current channel
    LaunchedEffect(Unit) {
        if (BuildConfig.TV && channels.isNotEmpty()) {
            withFrameNanos { }
            // requestFocus throws if the requester is not attached, for example when the current
            // channel is not composed. runCatching discards that.
            runCatching { firstFocus.requestFocus() }
        }
    }
    // Turning off the platform width lets the Surface take 94% of the screen width.
    Dialog(onDismissRequest = onClose, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth(.94f).fillMaxHeight(.90f), shape = RoundedCornerShape(28.dp), color = ink) {
            Column(Modifier.padding(if (BuildConfig.TV) 36.dp else 18.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Canais e programação", Modifier.weight(1f), fontSize = uiTextSize(30), fontWeight = FontWeight.Bold)
                    Action("Voltar") { onClose() }
                }
                if (BuildConfig.TV) {
                    Text("↑ ↓ Navegar  •  OK Assistir  •  Voltar Fecha o guia", color = muted, fontSize = 24.sp)
                    Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(32.dp), verticalAlignment = Alignment.Top) {
                        LazyColumn(Modifier.weight(.46f), state = listState, verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // Only the opened channel's row carries the focus requester. Focusing
                            // a row previews it, and clicking plays it.
                            items(channels, key = { it.id }) { channel ->
                                ChannelEntry(store, channel, modifier = if (channel.id == current.id) Modifier.focusRequester(firstFocus) else Modifier, selected = channel.id == preview.id, onFocus = { preview = channel }) { onSelect(channel) }
                            }
                        }
                        Column(Modifier.weight(.54f).fillMaxHeight().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                            Text(preview.title, fontSize = 34.sp, fontWeight = FontWeight.Bold)
                            // Programmes that have already ended are dropped and at most 24 are
                            // shown. A show that ended at 19:00 is skipped when it is 19:05.
                            val programmes = store.guide(preview).filter { it.end > now }.take(24)
                            if (programmes.isEmpty()) GuideUnavailable()
                            programmes.forEach { programme ->
                                Column(Modifier.fillMaxWidth().background(panel, RoundedCornerShape(18.dp)).padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                                    Text("${guideTime(programme.start)} – ${guideTime(programme.end)}${if(isOnAir(programme, now)) " • AGORA" else ""}", color = lime, fontSize = 24.sp)
                                    Text(programme.title, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                                    // Detail text appears only when it contains non-blank text.
                                    if (programme.detail.isNotBlank()) Text(programme.detail, color = muted, fontSize = 26.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
                                }
                            }
                        }
                    }
                } else {
                    // Without a TV build there is no preview pane. The opened channel is
                    // highlighted and every row shows its current programme.
                    LazyColumn(Modifier.weight(1f), state = listState, verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        items(channels, key = { it.id }) { channel ->
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                ChannelEntry(store, channel, selected = channel.id == current.id) { onSelect(channel) }
                                // Here the programme card plays the channel directly instead of
                                // reopening the guide.
                                store.current(channel)?.let { programme -> ProgrammeCard(programme, now, Modifier.fillMaxWidth()) { onSelect(channel) } }
                            }
                        }
                    }
                }
            }
        }
    }
}
