/*
 * Actions a remote key can trigger during live playback; NONE means ignore it.
 */
package br.garneza.player

internal enum class LiveRemoteCommand { PREVIOUS, NEXT, GUIDE, NONE }
