/*
 * Fills a lazy row with one channel's programme cards, each 400 dp wide, and ends it with a
 * full-guide action. On each card click, the current value of now decides what happens: the click
 * either plays the channel through onPlay or stores the channel in selected, which the trailing
 * action also sets.
 */
package br.garneza.player

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class LiveScreenFirstRow(
    val programmes: List<Programme>,
    val onPlay: (Media) -> Unit,
    val channel: Media,
    val now: MutableLongState,
    val selected: MutableState<Media?>,
) : Function1<androidx.compose.foundation.lazy.LazyListScope, kotlin.Unit> {
    override fun invoke(row: androidx.compose.foundation.lazy.LazyListScope) {
        // When the list is empty, a notice is shown; the items call below then adds nothing, and
        // the guide action still follows.
        if (programmes.isEmpty()) {
            row.item { androidx.compose.material3.Text("Programação indisponível", Modifier.padding(8.dp).padding(0.dp, 12.dp), color = Color(0xff, 0xff, 0xff, 0xb3), fontSize = 12.sp, lineHeight = TextUnit(50f, TextUnitType.Sp)); }
        }
        // No key is given, so list positions act as keys, and every content type is null.
        row.items(
            count = programmes.size,
            key = null,
            contentType = { index: Int -> LiveScreenNullContentType(programmes[index]) },
            itemContent = { index: Int ->
                val item = programmes.get(index);
                    ProgrammeCard(item, now.longValue, Modifier.width(400.dp)) {
                            // Programmes on air start playback; others open the full guide
                            if (isOnAir(item, now.longValue)) onPlay(channel)
                            else { selected.value = channel };
                        };
            },
        )
        // This is appended after the cards in every case.
        row.item { Action("Grade completa") { selected.value = channel }; };
    }
}
