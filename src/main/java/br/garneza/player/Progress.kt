/*
 * Holds a playback position, the total duration and an update time for one item, and converts them
 * to and from JSON under matching keys.
 */
package br.garneza.player

import org.json.JSONObject

// Default timestamp is seconds since 2001-01-01T00:00:00Z.
data class Progress(val seconds: Double, val duration: Double, val updated: Double = System.currentTimeMillis() / 1000.0 - APPLE_EPOCH) {
    fun json() = JSONObject().put("seconds", seconds).put("duration", duration).put("updated", updated)

    companion object {
        // Missing fields decode as 0.0. This includes updated, which does not get the current-time
        // default.
        fun decode(j: JSONObject) = Progress(j.optDouble("seconds", 0.0), j.optDouble("duration", 0.0), j.optDouble("updated", 0.0))
    }
}
