/*
 * Behaves like LiveScreenPlayChannel: invoking it calls onPlay with the stored channel.
 */
package br.garneza.player

private class LiveScreenPlayChannelAlt(
    val onPlay: (Media) -> Unit,
    val channel: Media,
) : Function0<kotlin.Unit> {
    override fun invoke() {
        onPlay(channel)
    }
}
