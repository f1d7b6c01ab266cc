/*
 * Parses M3U playlist text into Media entries, guesses each entry's kind, groups episode-like
 * titles into synthetic series, and ranks items for a profile. m3uLines reads the lines once. It
 * keeps the latest #EXTINF metadata and #EXTVLCOPT headers until the next non-comment address line
 * uses them. The collected items then go through organize and are returned together with the EPG
 * URL read from #EXTM3U. rank works on any list, including the output of organize.
 */
package br.garneza.player

import java.net.URI
import java.net.URLDecoder

object CatalogParser {
    /**
     * Group 1 is the key, and exactly one of groups 2–4 holds the double-quoted, single-quoted or
     * bare value; for example tvg-name="A B" yields "tvg-name" and "A B".
     */
    private val attrs = Regex("""([\w-]+)\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s"']+))""")
    /**
     * Groups 1–2 capture the S01E02 form and groups 3–4 the 1x02 form. Leading spaces, dots,
     * underscores and dashes are part of the match, so the text before the match already excludes
     * them.
     */
    private val suffix = Regex("""(?i)[\s._-]*\b(?:S(\d{1,3})\s*E(\d{1,4})|(\d{1,2})x(\d{1,3})\b)""")

    /**
     * URL path markers win over group text, and the group rules apply in order, so a group
     * starting with "tv" counts as live even if it also mentions series. Anything unmatched
     * defaults to live, and an unparseable URL leaves only the group to decide.
     */
    fun kind(url: String, group: String): String {
        val path = runCatching { URI(url).path.lowercase() }.getOrDefault("")
        val g = normalized(group)
        return when {
            "/series/" in path -> "series"
            "/movie/" in path -> "movie"
            "/live/" in path -> "live"
            Regex("""^(canais|channels|live|ao vivo|tv|pluto)\b""").containsMatchIn(g) -> "live"
            Regex("""\bseries?\b""").containsMatchIn(g) -> "series"
            "filme" in g || "movie" in g || Regex("""\.(mp4|mkv|avi|mov|m4v|wmv|webm)$""").containsMatchIn(path) -> "movie"
            else -> "live"
        }
    }

    fun m3u(text: String, list: Playlist): Pair<List<Media>, String> =
        m3uLines(text.lineSequence(), list)

    fun m3uLines(lines: Sequence<String>, list: Playlist): Pair<List<Media>, String> {
        var foundHeader = false
        var title = ""
        var metadata = emptyMap<String, String>()
        var pending = false
        var epg = ""
        // Each #EXTINF replaces this map, so #EXTVLCOPT lines only apply when they follow their
        // #EXTINF.
        var headers = mutableMapOf<String, String>()
        val items = mutableListOf<Media>()
        val seen = mutableSetOf<String>()
        for (raw in lines) {
            val line = raw.trim().removePrefix("\uFEFF")
            if (!foundHeader && line.isNotBlank()) {
                // Only the first non-blank line is checked; any later line may be arbitrary.
                if (!line.startsWith("#EXTM3U")) throw IllegalArgumentException("O endereço não retornou uma lista M3U válida.")
                foundHeader = true
            }
            // A repeated #EXTM3U line overwrites epg, so the last one wins.
            if (line.startsWith("#EXTM3U")) {
                val a = attributes(line)
                epg = a["url-tvg"] ?: a["x-tvg-url"] ?: ""
            } else if (line.startsWith("#EXTINF:")) {
                // Locate the first comma that is not inside a quoted attribute value
                var quote: Char? = null
                var separator = -1
                for ((index, c) in line.withIndex()) {
                    // A quote opens only when none is open and closes only on the same character,
                    // so in tvg-name="A, B's",Title the separator is the comma before Title.
                    if (c == '"' || c == '\'') quote = if (quote == c) null else quote ?: c
                    if (c == ',' && quote == null) { separator = index; break }
                }
                val inf = if (separator >= 0) line.take(separator) else line
                metadata = attributes(inf)
                title = if (separator >= 0) line.drop(separator + 1) else metadata["tvg-name"] ?: "Sem título"
                // Only the first address line after an #EXTINF becomes an item, and later bare
                // lines are ignored.
                pending = true
                headers = mutableMapOf()
            } else if (line.startsWith("#EXTVLCOPT:")) {
                val p = line.removePrefix("#EXTVLCOPT:").split('=', limit = 2)
                if (p.size == 2) when (p[0]) {
                    "http-user-agent" -> headers["User-Agent"] = p[1]
                    "http-referrer", "http-referer" -> headers["Referer"] = p[1]
                }
            } else if (line.isNotBlank() && !line.startsWith('#') && pending) {
                pending = false
                // Text after the first | is an &-separated list of header options.
                val p = line.split('|', limit = 2)
                // Relative addresses resolve against the playlist's own address; if resolution
                // throws, the raw text is used.
                val address = runCatching { URI(list.address).resolve(p[0]).toString() }.getOrDefault(p[0])
                // A rejected address still uses up the pending #EXTINF.
                if (!validAddress(address)) continue
                if (p.size == 2) {
                    for (s in p[1].split('&')) {
                        val kv = s.split('=', limit = 2)
                        // Only these four keys are recognized, case-insensitively, and they
                        // override VLC options with the same header name.
                        if (kv.size == 2) mapOf("user-agent" to "User-Agent", "referer" to "Referer", "origin" to "Origin", "cookie" to "Cookie")[kv[0].lowercase()]?.let { headers[it] = URLDecoder.decode(kv[1], "UTF-8") }
                    }
                }
                val id = "${list.id}:${digest(address)}"
                // The id depends on the list and the resolved address, so a repeated address keeps
                // only its first entry.
                if (!seen.add(id)) continue
                items += Media(id = id, title = title.ifBlank { metadata["tvg-name"] ?: "Sem título" }, kind = kind(address, metadata["group-title"] ?: "Geral"), group = metadata["group-title"] ?: "Geral", url = address, epgID = metadata["tvg-id"] ?: "", artwork = metadata["tvg-logo"] ?: "", playlistID = list.id, headers = headers.toMap())
            }
        }
        if (items.isEmpty()) throw IllegalArgumentException("A lista não contém conteúdo compatível.")
        return organize(items) to epg
    }

    private fun attributes(line: String): Map<String, String> = buildMap {
        // Keys are lowercased, a repeated key keeps its last value, and an empty quoted value
        // gives "".
        for (m in attrs.findAll(line)) put(m.groupValues[1].lowercase(), m.groupValues.drop(2).firstOrNull { it.isNotEmpty() } ?: "")
    }

    /**
     * For example, "Dark S01E02" becomes kind series with season 1 and episode 2 under an id
     * derived from "Dark". One parent entry per show, with an empty url, is appended after all
     * items.
     */
    fun organize(source: List<Media>): List<Media> {
        val shows = linkedMapOf<String, Media>()
        val existing = source.map { it.id }.toSet()
        val direct = source.map { item ->
            if (item.kind == "live" || item.seriesID != null) return@map item
            val m = suffix.find(item.title) ?: return@map item
            // When nothing precedes the marker, the name comes from the group. For example,
            // "Séries | Dark Temporada 1" gives "Dark", while a group that no stripping changes
            // yields a blank name.
            val name = item.title.take(m.range.first).trim().ifBlank {
                item.group.replace(Regex("""(?i)^(?:s[eé]ries?|reality)\s*[|:–-]\s*"""), "")
                    .replace(Regex("""(?i)\s*[|:–-]?\s*\b(?:(?:temporada|season|t|s)\s*\d+|\d+\s*[ªº]?\s*temporada)\b.*$"""), "")
                    .trim().takeIf { it != item.group } ?: ""
            }
            if (name.isBlank()) return@map item
            val sid = "${item.playlistID}:m3u-series:${digest(normalized(name))}"
            val season = m.groupValues[1].ifEmpty { m.groupValues[3] }.toIntOrNull()
            val episode = m.groupValues[2].ifEmpty { m.groupValues[4] }.toIntOrNull()
            // No parent is added when its id is already in the source, so organizing an organized
            // list adds nothing twice.
            if (sid !in existing) shows.putIfAbsent(sid, item.copy(id = sid, title = name, kind = "series", url = "", seriesID = sid, season = null, episode = null))
            item.copy(kind = "series", seriesID = sid, season = season, episode = episode)
        }
        return direct + shows.values
    }

    /**
     * Episodes are dropped. The score is 30 per matching genre preference plus group affinity plus
     * rating, minus 35 if watched, and ties put non-live items first, then sort by id.
     */
    fun rank(items: List<Media>, profile: Profile): List<Media> {
        val aliases = mapOf("acao" to listOf("acao","action","aventura"), "comedia" to listOf("comedia","comedy"), "ficcao cientifica" to listOf("ficcao","sci-fi"), "animacao" to listOf("animacao","anime","desenho"), "familia" to listOf("familia","family","infantil","kids"), "esportes" to listOf("esport","sport","futebol"), "noticias" to listOf("noticia","news","jornal"), "documentario" to listOf("document","natureza"), "terror" to listOf("terror","horror"))
        val preferences = profile.genres.map { val s = normalized(it); aliases[s] ?: listOf(s) }
        val affinity = linkedMapOf<String, Int>()
        // Each favorited or played item adds min(plays, 5) plus 3 if favorited. For example, two
        // items with 4 plays, one of them favorited, give 4 + 7 = 11, and each group is capped at
        // 20.
        for (m in items) if (m.id in profile.favorites || (profile.playCounts[m.id] ?: 0) > 0) affinity[m.group] = ((affinity[m.group] ?: 0) + minOf(5, profile.playCounts[m.id] ?: 0) + if (m.id in profile.favorites) 3 else 0).coerceAtMost(20)
        // Each matched genre preference is worth 30 points, plus the group's viewing affinity
        val groupScores = items.map { it.group }.distinct().associateWith { group ->
            val name = normalized(group)
            preferences.count { tokens -> tokens.any { name.contains(it) } } * 30 + (affinity[group] ?: 0)
        }
        return items.asSequence()
            .filter { it.episode == null }
            .map { item ->
                val genre = groupScores[item.group] ?: 0
                // "7,5" becomes 7.5, while unparseable or out-of-range ratings count as 0.
                val r = item.rating.replace(',', '.').toDoubleOrNull()?.takeIf { it in 0.0..10.0 } ?: 0.0
                val viewed = if (item.id in profile.watched) 35 else 0
                item to (genre + r - viewed)
            }
            .sortedWith(compareByDescending<Pair<Media, Double>> { it.second }.thenBy { it.first.kind == "live" }.thenBy { it.first.id })
            .map { it.first }
            .toList()
    }
}
