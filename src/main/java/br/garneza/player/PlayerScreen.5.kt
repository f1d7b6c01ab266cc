package br.garneza.player

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer

@Composable
fun ColumnScope.TrackMenuContent(
    title: String,
    player: ExoPlayer,
    trackMenu: MutableState<String?>,
    lastInput: MutableLongState
) {
    // Media3 track types: 1 = audio, 3 = text (subtitles)
    val type = if (title == "Áudio") 1 else 3
    // Only subtitles get an off option. Audio can only be switched to another track.
    if (type == 3) {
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

    // Flattens into (group, index) pairs and drops unsupported tracks. With no matching groups,
    // nothing is listed.
    val tracks = player.currentTracks.groups.filter { it.type == type }
        .flatMap { group ->
            (0 until group.length)
                .filter(group::isTrackSupported)
                .map { group to it }
        }
    
    tracks.forEach { (group, trackIndex) ->
        val trackFormat = group.getTrackFormat(trackIndex)
        // Falls back from label to language to a 1-based position, so index 0 becomes "Faixa 1".
        val label = trackFormat.label ?: trackFormat.language ?: "Faixa ${trackIndex + 1}"
        val selected = group.isTrackSelected(trackIndex)
        val onClick = remember(player, type, group, trackIndex) {
            {
                // Re-enables the track type before overriding it, so that choosing a track after
                // "Desativadas" takes effect.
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

fun LazyListScope.recommendedItems(
    recommended: List<Media>,
    item: MutableState<Media>,
    recommendedDetail: MutableState<Media?>,
    store: CatalogStore
) {
    item {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(item.value.title, color = cream, fontSize = 20.sp, fontWeight = FontWeight.Bold)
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
    // Lazy list keys must be unique, so duplicate ids in recommended would fail.
    items(recommended.count(), key = { recommended[it].id }) { index ->
        recommendedItemContent(recommended, item, recommendedDetail, store)(index)
    }
}

fun dismissRecommendedDetail(recommendedDetail: MutableState<Media?>) {
    recommendedDetail.value = null
}

fun selectRecommended(recommendedDetail: MutableState<Media?>, item: MutableState<Media>, selected: Media) {
    // Clears the open detail before switching to the selected item.
    recommendedDetail.value = null
    item.value = selected
}

fun closeAndSave(onClose: () -> Unit, player: ExoPlayer, store: CatalogStore, profileID: String, item: MutableState<Media>) : Unit {
    // Saves the player state before the caller's close logic runs.
    savePlayerState(player, store, profileID, item)
    onClose()
}

@Composable
fun PlayerVideoContent(videoContent: @Composable () -> Unit) = videoContent()

/**
 * Sub-second remainders are dropped. For example, 3725000 ms gives "1:02:05" and 125000 ms gives
 * "2:05". Hours appear only from 3600 s up.
 */
private fun playbackTime(ms: Long): String {
    val total = ms / 1000
    return if (total >= 3600) {
        String.format("%d:%02d:%02d", total / 3600, (total % 3600) / 60, total % 60)
    } else {
        String.format("%d:%02d", total / 60, total % 60)
    }
}
