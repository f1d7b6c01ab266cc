/*
 * Renders one list row for the media at the given index, showing artwork, title, group and, for
 * live channels, the programme that store.current returns. Tapping the row runs a
 * VideoContentClick that writes the shared item or recommendedDetail state, so the row keeps no
 * state of its own.
 */
package br.garneza.player

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Linha de item da lista exibida junto ao player. */
internal class PlayerItemContent(
    val items: List<Media>,
    val item: MutableState<Media>,
    private val recommendedDetail: MutableState<Media?>,
    val store: CatalogStore,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws IndexOutOfBoundsException.
        val media = items[index]
        // The click handler is remembered with media and item as keys, so a new VideoContentClick
        // is built only when those change, not on every recomposition.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(media, item) { VideoContentClick(media, recommendedDetail, item) }),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Live channels get a 120x72 dp box and every other kind gets 120x92 dp.
            Art(media, Modifier.width(120.dp).height(if (media.kind == "live") 72.dp else 92.dp), true, store)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(media.title, color = cream, fontSize = 15.sp, maxLines = 2)
                Text(media.group, color = muted, fontSize = 12.sp, maxLines = 1)
                // Only live entries can have a third line, and only when store.current returns a
                // programme.
                if (media.kind == "live") {
                    // Programa em exibição no canal, se houver guia
                    store.current(media)?.let { programme ->
                        Text(programme.title, color = muted, fontSize = 12.sp, maxLines = 1)
                    }
                }
            }
            // The icon has no click handler of its own, because the whole Row is the tap target.
            Icon(Icons.Rounded.PlayCircle, "Assistir", tint = lime)
        }
    }
}
