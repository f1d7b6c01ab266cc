/*
 * Media holds one catalog item and converts to and from JSON. json() builds a JSONObject from its
 * fields, and decode rebuilds a Media from the keys json() writes. Optional keys left out on
 * output fall back to decode's defaults on input.
 */
package br.garneza.player

import org.json.JSONObject

/** Content item of the catalog. */
data class Media(
    val id: String, val title: String, val kind: String, val group: String = "Geral",
    val url: String = "", val artwork: String = "", val backdrop: String = "",
    val summary: String = "", val epgID: String = "", val playlistID: String = "",
    val year: String = "", val rating: String = "", val duration: String = "",
    val seriesID: String? = null, val season: Int? = null, val episode: Int? = null,
    val headers: Map<String, String> = emptyMap(), val portalCommand: String? = null,
    val addedAt: Double = System.currentTimeMillis() / 1000.0 - APPLE_EPOCH,
    val isDemo: Boolean = false, val extras: Map<String, Any> = emptyMap(),
) {
    // Flags adult content by keywords in the normalized title and group.
    val adult = listOf("adult", "xxx", "+18", "porn", "erotic").any { normalized(title + " " + group).contains(it) }

    /**
     * Fields that are empty or null are skipped: url, seriesID, season, episode, httpHeaders and
     * portalCommand. When read back, decode maps the missing ones to "" or null.
     */
    fun json() = JSONObject().apply {
        put("id", id); put("title", title); put("kind", kind); put("group", group)
        put("artwork", artwork); put("backdrop", backdrop); put("summary", summary)
        put("epgID", epgID); put("playlistID", playlistID); put("year", year)
        put("rating", rating); put("duration", duration); put("isDemo", isDemo); put("addedAt", addedAt)
        if (url.isNotEmpty()) put("url", url)
        seriesID?.let { put("seriesID", it) }
        season?.let { put("season", it) }
        episode?.let { put("episode", it) }
        // Extras are put after the fixed keys, so an extras key such as "title" overwrites that
        // field in the output.
        extras.forEach { (key, value) -> put(key, value) }
        if (headers.isNotEmpty()) put("httpHeaders", JSONObject(headers))
        portalCommand?.let { put("portalCommand", it) }
    }

    companion object {
        /**
         * The id is required, since getString throws a JSONException when it is missing. Season
         * and episode stay null unless their keys are present. A missing addedAt becomes 0.0
         * rather than the current time. Only the five listed extras keys are kept, and only when
         * they are non-null; other extras written by json() are dropped.
         */
        fun decode(j: JSONObject) = Media(
            j.getString("id"), j.text("title"), j.text("kind", "live"), j.text("group", "Geral"), j.text("url"),
            j.text("artwork"), j.text("backdrop"), j.text("summary"), j.text("epgID"), j.text("playlistID"),
            j.text("year"), j.text("rating"), j.text("duration"), j.text("seriesID").ifEmpty { null },
            if (j.has("season")) j.optInt("season") else null, if (j.has("episode")) j.optInt("episode") else null,
            j.optJSONObject("httpHeaders")?.let { h -> h.keys().asSequence().associateWith { h.getString(it) } } ?: emptyMap(),
            j.text("portalCommand").ifEmpty { null }, j.optDouble("addedAt", 0.0), j.optBoolean("isDemo"),
            listOf("catchupTemplate", "catchupDays", "introEndSeconds", "cast", "customMetadata")
                .filter { j.has(it) && !j.isNull(it) }.associateWith { j.get(it) },
        )
    }
}
