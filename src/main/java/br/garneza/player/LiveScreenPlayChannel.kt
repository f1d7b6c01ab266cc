/*
 * A zero-argument action that passes its stored channel to onPlay when invoked.
 */
package br.garneza.player

private class LiveScreenPlayChannel(
    val onPlay: (Media) -> Unit,
    val channel: Media,
) : Function0<kotlin.Unit> {
    override fun invoke() {
        onPlay(channel)
    }
}
