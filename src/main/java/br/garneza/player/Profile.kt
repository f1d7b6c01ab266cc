/*
 * Holds one viewer profile as identity fields, written by json(), and viewing state, written by
 * stateJson(). decode rebuilds a profile from the two objects. The state object is optional and
 * defaults to empty, so a profile decoded from identity alone gets empty collections.
 */
package br.garneza.player

import java.util.Locale
import java.util.UUID

import org.json.JSONObject

/**
 * When no id is passed, each new Profile gets its own random UUID, upper-cased with Locale.ROOT so
 * the result does not depend on the device locale.
 */
data class Profile(
    val id: String = UUID.randomUUID().toString().uppercase(Locale.ROOT),
    val name: String = "Você",
    val avatar: String = "avatar1",
    val isKids: Boolean = false,
    val genres: Set<String> = emptySet(),
    val onboarding: Boolean = false,
    val favorites: Set<String> = emptySet(),
    val hidden: Set<String> = emptySet(),
    val watched: Set<String> = emptySet(),
    val progress: Map<String, Progress> = emptyMap(),
    val recent: List<String> = emptyList(),
    val playCounts: Map<String, Int> = emptyMap(),
) {
    /**
     * The symbol is worked out from isKids and is never stored; decode ignores it. onboarding is
     * written under the key onboardingComplete, which decode reads back.
     */
    fun json() = JSONObject()
        .put("id", id)
        .put("name", name)
        .put("avatar", avatar)
        .put("symbol", if (isKids) "face.smiling.fill" else "person.crop.circle.fill")
        .put("isKids", isKids)
        .put("genres", jsonArray(genres))
        .put("onboardingComplete", onboarding)

    /**
     * tags, categoryOrder, epgOverrides, queue and reminders are always written empty, and decode
     * reads none of them. Each progress entry is nested through Progress.json under its own key.
     */
    fun stateJson() = JSONObject()
        .put("favorites", jsonArray(favorites))
        .put("hidden", jsonArray(hidden))
        .put("watched", jsonArray(watched))
        .put("tags", JSONObject())
        .put("categoryOrder", org.json.JSONArray())
        .put("epgOverrides", JSONObject())
        .put("queue", org.json.JSONArray())
        .put("reminders", org.json.JSONArray())
        .put("recentPlays", jsonArray(recent))
        .put("playCounts", JSONObject(playCounts))
        .put("progress", JSONObject().also { out ->
            for ((key, value) in progress) out.put(key, value.json())
        })

    companion object {
        // A missing id makes getString throw, and a progress value that is not an object makes
        // getJSONObject throw. Absent fields fall back: optBoolean gives false and an absent array
        // gives an empty set. Non-numeric play counts become 0 through optInt. recentPlays stays a
        // list, keeping its order and duplicates, while the other arrays become sets and lose
        // duplicates.
        fun decode(j: JSONObject, s: JSONObject = JSONObject()) = Profile(
            id = j.getString("id"), name = text(j, "name", "Você"),
            avatar = text(j, "avatar", "avatar1"), isKids = j.optBoolean("isKids"),
            genres = j.optJSONArray("genres")?.strings()?.toSet() ?: emptySet(),
            onboarding = j.optBoolean("onboardingComplete"),
            favorites = s.optJSONArray("favorites")?.strings()?.toSet() ?: emptySet(),
            hidden = s.optJSONArray("hidden")?.strings()?.toSet() ?: emptySet(),
            watched = s.optJSONArray("watched")?.strings()?.toSet() ?: emptySet(),
            progress = s.optJSONObject("progress")?.let { o ->
                o.keys().asSequence().associateWith { Progress.decode(o.getJSONObject(it)) }
            } ?: emptyMap(),
            recent = s.optJSONArray("recentPlays")?.strings() ?: emptyList(),
            playCounts = s.optJSONObject("playCounts")?.let { o ->
                o.keys().asSequence().associateWith { o.optInt(it) }
            } ?: emptyMap(),
        )
    }
}
