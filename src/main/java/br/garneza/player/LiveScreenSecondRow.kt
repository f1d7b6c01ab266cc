/*
 * Builds the same lazy-row content as the first row, but with narrower 238 dp programme cards. A
 * card click reads now when it happens, not when the card was composed. A click on an on-air
 * programme calls onPlay with channel; any other click sets selected to channel.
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

private class LiveScreenSecondRow(
    val programmes: List<Programme>,
    val onPlay: (Media) -> Unit,
    val channel: Media,
    val now: MutableLongState,
    val selected: MutableState<Media?>,
) : Function1<androidx.compose.foundation.lazy.LazyListScope, kotlin.Unit> {
    override fun invoke(row: androidx.compose.foundation.lazy.LazyListScope) {
        // With no programmes, a dimmed white notice (alpha 0xb3 of 0xff, about 70%) is the only
        // item before the guide action.
        if (programmes.isEmpty()) {
            row.item { androidx.compose.material3.Text("Programação indisponível", Modifier.padding(8.dp).padding(0.dp, 12.dp), color = Color(0xff, 0xff, 0xff, 0xb3), fontSize = 12.sp, lineHeight = TextUnit(50f, TextUnitType.Sp)); }
        }
        // Keys fall back to list positions, and LiveScreenNullContentType makes every content type
        // null.
        row.items(
            count = programmes.size,
            key = null,
            contentType = { index: Int -> LiveScreenNullContentType(programmes[index]) },
            itemContent = { index: Int ->
                val item = programmes.get(index);
                ProgrammeCard(item, now.longValue, Modifier.width(238.dp)) {
                        // Programmes on air start playback; others open the full guide
                        if (isOnAir(item, now.longValue)) onPlay(channel)
                        else { selected.value = channel };
                    };
            },
        )
        // This is added whether or not the list is empty.
        row.item { Action("Grade completa") { selected.value = channel }; };
    }
}
