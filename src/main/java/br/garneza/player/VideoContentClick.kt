/*
 * Handles a tap on a media row: a series without an episode goes to recommendedDetail, and
 * anything else becomes the current item.
 */
package br.garneza.player

import androidx.compose.runtime.MutableState

internal class VideoContentClick( val media : Media,  val recommendedDetail : MutableState<Media?>, val item : MutableState<Media>): Function0<Unit> {
    override fun invoke() {
        if (media.kind == "series") {
            if (media.episode == null) {
                recommendedDetail.value = media
            } else {
                item.value = media
            }
        } else {
            item.value = media
        }
    }
}
