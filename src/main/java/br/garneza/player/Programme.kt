/*
 * Holds one guide programme for a channel, with start and end times, and converts it to and from
 * JSON under five matching keys.
 */
package br.garneza.player

import org.json.JSONObject

data class Programme(val channel: String, val title: String, val detail: String, val start: Long, val end: Long) {
    fun json() = JSONObject().put("channel", channel).put("title", title).put("detail", detail).put("start", start).put("end", end)

    companion object {
        // Missing channel, start or end makes decode throw.
        fun decode(j: JSONObject) = Programme(j.getString("channel"), text(j, "title"),
            text(j, "detail"), j.getLong("start"), j.getLong("end"))
    }
}
