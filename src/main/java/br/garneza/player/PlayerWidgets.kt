/*
 * Draws the overlays around the video player: a status message, the favourite, audio and subtitle
 * buttons, a banner for the current and next channel, and a horizontal strip of recommended media.
 * None of these composables keeps state of its own. Each one reads the values it is given and
 * reports taps through its callbacks, so the caller owns favourites, track menus and navigation.
 * PlayerControls places RecommendationStrip only in full screen, and it and ChannelBanner both
 * send the labels "Áudio" and "Legendas" to their callbacks. Text sizes go through uiTextSize, so
 * they grow on TV builds.
 */
package br.garneza.player

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Audiotrack
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material.icons.rounded.Subtitles
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.media3.exoplayer.ExoPlayer

/** A status line over the video: a strong one on a dark plate, a passing one as plain text. */
@Composable
internal fun PlayerMessage(text: String, strong: Boolean = true) {
    // The box fills the whole player and aligns its child to the bottom centre, so the message
    // sits 24dp above the lower edge whatever the video's size.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.BottomCenter) {
        // Background comes before padding in the chain, so the dark plate covers the 16 by 10dp
        // padding around the text. A weak message gets a transparent plate and normal weight,
        // which leaves only cream text.
        Text(
            text, Modifier.background(if (strong) Color.Black.copy(alpha = 0.72f) else Color.Transparent, RoundedCornerShape(12.dp)).padding(horizontal = 16.dp, vertical = 10.dp),
            color = cream, fontSize = uiTextSize(14), fontWeight = if (strong) FontWeight.Bold else FontWeight.Normal, textAlign = TextAlign.Center
        )
    }
}

/** The favourite and track buttons beside the video, and in full screen the next picks. */
@Composable
internal fun PlayerControls(
    profile: Profile, item: Media, channels: List<Media>, player: ExoPlayer, position: Long, duration: Long, isPlaying: Boolean,
    fill: Boolean, fullscreen: Boolean, onFill: () -> Unit, minimized: Boolean = false, onMinimize: () -> Unit = {},
    onClose: () -> Unit = {}, onSelectionRequest: (String) -> Unit = {}, recommendations: List<Media> = emptyList(),
    onRecommendation: (Media) -> Unit = {}, onRecommendationDetails: (Media) -> Unit = {}, onToggleFavorite: () -> Unit = {},
) {
    // While minimized the overlay draws nothing, so no other parameter matters in that state.
    if (minimized) return
    // The icon and its label change only when the caller passes a profile whose favourites now
    // include or drop this id.
    val favorite = item.id in profile.favorites
    // The three buttons are built once as a lambda, so the same set can go into either the column
    // or the row below.
    val buttons: @Composable () -> Unit = {
        IconAction(if (favorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder, if (favorite) "Remover da minha lista" else "Adicionar à minha lista", onToggleFavorite)
        IconAction(Icons.Rounded.Audiotrack, "Áudio") { onSelectionRequest("Áudio") }
        IconAction(Icons.Rounded.Subtitles, "Legendas") { onSelectionRequest("Legendas") }
    }
    // Children position themselves inside this 12dp-inset box through Modifier.align.
    Box(Modifier.fillMaxSize().padding(12.dp)) {
        // The phone's 16:9 player has no height for a column below its top row: the buttons sit in a row at the bottom.
        if (fullscreen || BuildConfig.TV) Column(Modifier.align(Alignment.CenterEnd), verticalArrangement = Arrangement.spacedBy(8.dp)) { buttons() }
        else Row(Modifier.align(Alignment.BottomStart), horizontalArrangement = Arrangement.spacedBy(8.dp)) { buttons() }
        // The strip is lifted 72dp so that it clears the bottom edge. Series without an episode go
        // to onRecommendationDetails, and everything else goes to onRecommendation.
        if (fullscreen) RecommendationStrip(recommendations, Modifier.align(Alignment.BottomStart).padding(bottom = 72.dp), onRecommendationDetails, onRecommendation)
    }
}

/** The channel on screen, the next one, and the menu it opens (guide for live, tracks otherwise). */
@Composable
internal fun ChannelBanner(item: Media, next: Media?, modifier: Modifier = Modifier, onMenu: (String) -> Unit) {
    Surface(modifier, shape = RoundedCornerShape(18.dp), color = Color.Black.copy(alpha = 0.78f)) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(item.title, color = cream, fontSize = uiTextSize(20), fontWeight = FontWeight.Bold, maxLines = 1)
            // When next is null the line is left out rather than drawn blank.
            next?.let { Text("Próximo: ${it.title}", color = muted, fontSize = uiTextSize(13), maxLines = 1) }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Live items offer only the guide. Every other kind offers the audio and subtitle
                // menus, passing the menu's label to onMenu.
                if (item.kind == "live") Action("Canais e guia") { onMenu("Guia") }
                else { Action("Áudio") { onMenu("Áudio") }; Action("Legendas") { onMenu("Legendas") } }
            }
        }
    }
}

/** A row of picks; a series without an episode opens its details, anything else plays. */
@Composable
internal fun RecommendationStrip(items: List<Media>, modifier: Modifier = Modifier, onDetails: (Media) -> Unit, onSelect: (Media) -> Unit) {
    // Returning before LazyRow means an empty list takes no space in the layout.
    if (items.isEmpty()) return
    LazyRow(modifier, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Keys tie each card to its media id across reorders, so ids must be unique in the list,
        // because LazyRow throws on duplicate keys.
        items(items, key = { it.id }) { media ->
            Column(Modifier.width(170.dp).clickable { if (media.kind == "series" && media.episode == null) onDetails(media) else onSelect(media) }, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each card is 170dp wide, with a 96dp art box across its width above a
                // single-line title.
                Art(media, Modifier.fillMaxWidth().height(96.dp))
                Text(media.title, color = cream, fontSize = uiTextSize(13), maxLines = 1)
            }
        }
    }
}
