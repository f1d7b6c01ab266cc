/*
 * Holds a saved playlist and converts it to and from JSONObject, with json() writing the same keys
 * that decode reads.
 */
package br.garneza.player

import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

/** Playlist cadastrada. */
data class Playlist(
    val id: String = UUID.randomUUID().toString().uppercase(),
    val name: String, val source: String, val address: String,
    val epgURL: String = "",
    // Segundos desde 2001-01-01 UTC (978307200 s após a época Unix)
    val updated: Double = System.currentTimeMillis() / 1000.0 - APPLE_EPOCH
) {
    /**
     * All fields are written, including id, so decoding the result keeps the same id instead of
     * generating a new UUID.
     */
    @Throws(JSONException::class)
    fun json(): JSONObject = JSONObject().put("id", id).put("name", name)
        .put("source", source).put("address", address)
        .put("epgURL", epgURL).put("updated", updated)

    companion object {
        // A missing id makes getString throw JSONException, while a missing updated becomes 0.0,
        // which is the reference instant itself.
        @Throws(JSONException::class)
        fun decode(j: JSONObject): Playlist = Playlist(
            id = j.getString("id"), name = j.text("name"), source = j.text("source"),
            address = j.text("address"), epgURL = j.text("epgURL"),
            updated = j.optDouble("updated", 0.0)
        )
    }
}
