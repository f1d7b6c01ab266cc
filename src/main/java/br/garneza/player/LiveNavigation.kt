/*
 * Pure helpers for live TV that check a Programme against the clock, index the guide by channel,
 * step through channels with wrap-around and map remote keys to live commands.
 */
package br.garneza.player

import android.view.KeyEvent

internal fun Programme.isOnAir(now: Long = System.currentTimeMillis()): Boolean =
    start <= now && end > now

/**
 * Gives the elapsed share clamped to 0..1, so start 0, end 100 and now 25 gives 0.25; empty slots
 * give 0.
 */
internal fun Programme.fraction(now: Long = System.currentTimeMillis()): Float =
    if (end > start) {
        ((now - start).toDouble() / (end - start).toDouble()).toFloat().coerceIn(0f, 1f)
    } else {
        0f
    }

/**
 * JvmName is needed because the extensions compile to the same JVM signature.
 */
@JvmName("isOnAirAt") internal fun isOnAir(p: Programme, now: Long = System.currentTimeMillis()) = p.isOnAir(now)
@JvmName("fractionAt") internal fun fraction(p: Programme, now: Long = System.currentTimeMillis()) = p.fraction(now)

/**
 * Drops empty slots and duplicates, then sorts each channel by start.
 */
internal fun indexGuide(programmes: List<Programme>): Map<String, List<Programme>> =
    programmes.filter { it.end > it.start }
        .groupBy { it.channel }
        .mapValues { (_, items) -> items.distinct().sortedBy { it.start } }

internal fun adjacentChannel(channels: List<Media>, currentID: String, direction: Int): Media? {
    if (channels.isEmpty()) return null
    val index = channels.indexOfFirst { it.id == currentID }
    // An unknown id falls back to the first channel; floorMod wraps, so index 0, direction -1,
    // size 5 gives 4.
    if (index < 0) return channels.first()
    return channels[Math.floorMod(index + direction, channels.size)]
}

internal fun liveRemoteCommand(code: Int, live: Boolean, blocked: Boolean): LiveRemoteCommand = when {
    // Every key is ignored when not live or when blocked.
    !live || blocked -> LiveRemoteCommand.NONE
    code == KeyEvent.KEYCODE_DPAD_UP -> LiveRemoteCommand.PREVIOUS
    code == KeyEvent.KEYCODE_DPAD_DOWN -> LiveRemoteCommand.NEXT
    code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER || code == KeyEvent.KEYCODE_BUTTON_A -> LiveRemoteCommand.GUIDE
    else -> LiveRemoteCommand.NONE
}
