/*
 * Downloads catalogs, episode lists, playback links and programme guides from four kinds of
 * provider: an Xtream-style player_api.php, a portal load.php endpoint, Plex, or an M3U address.
 * It maps their JSON into Media and Programme rows. Every request goes through stream, which
 * checks the address, sends a User-Agent plus the caller's headers, rejects unsuccessful replies,
 * gunzips compressed bodies and passes the body to a callback while the response is still open.
 * get reads that body into a string, and streamRows parses a top-level JSON array one object at a
 * time. Portal keeps a session token that each of its public methods renews through handshake
 * before it makes further calls.
 */
package br.garneza.player

import com.google.gson.stream.JsonReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.PushbackInputStream
import java.net.URI
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class ProviderClient {
    /**
     * Connect and read timeouts bound each wait, and callTimeout caps a whole request, including a
     * slow catalog download, at 240 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(35, TimeUnit.SECONDS)
        .callTimeout(240, TimeUnit.SECONDS)
        .build()

    /**
     * Moves the blocking OkHttp call off the caller's dispatcher and buffers the whole body as
     * UTF-8 text, so it suits small JSON or XML replies rather than large arrays.
     */
    suspend fun get(url: String, headers: Map<String, String> = emptyMap()): String =
        withContext(Dispatchers.IO) { stream(url, headers) { input -> input.readBytes().toString(Charsets.UTF_8) } }

    private fun <T> stream(url: String, headers: Map<String, String> = emptyMap(), block: (InputStream) -> T): T {
        // The address is checked before any request is built, so a rejected address throws
        // IllegalArgumentException without touching the network.
        require(validAddress(url)) { "Endereço inválido." }
        val request = Request.Builder().url(url).header("User-Agent", "GarneZa/1.9 Android").apply {
            headers.forEach { header(it.key, it.value) }
        }.build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalArgumentException("O provedor respondeu ${response.code}. Verifique seu acesso.")
            // The pushback buffer of 2 holds exactly the two bytes peeked below, and a missing
            // body fails with IllegalStateException.
            val raw = PushbackInputStream(response.body?.byteStream() ?: error("Lista vazia."), 2)
            // Pushback is last-in first-out, so the second byte is unread before the first to
            // restore the original order; a byte that read as -1 at end of stream is not pushed
            // back.
            val first = raw.read(); val second = raw.read(); if (second >= 0) raw.unread(second); if (first >= 0) raw.unread(first)
            // Gzip data starts with 0x1F 0x8B, so only bodies carrying that header are wrapped in
            // GZIPInputStream, whatever the response headers say.
            val source: InputStream = if (first == 0x1F && second == 0x8B) GZIPInputStream(raw) else raw
            // The block runs inside use, so it must finish reading before the response closes; any
            // lazy sequence it returns must be consumed here.
            return block(BoundedPlaylistStream(source))
        }
    }

    /**
     * Parses the array incrementally so a large stream list is never held as one string; a reply
     * that is not a JSON array makes beginArray throw.
     */
    private fun streamRows(url: String, consume: (JSONObject) -> Unit) = stream(url) { input ->
        JsonReader(InputStreamReader(input, Charsets.UTF_8)).use { reader ->
            reader.beginArray()
            while (reader.hasNext()) consume(CatalogDiskCodec.readObject(reader))
            reader.endArray()
        }
    }

    /**
     * URLEncoder uses form encoding, so a space becomes "+" and ":" becomes "%3A".
     */
    private fun encode(value: String) = URLEncoder.encode(value, "UTF-8")
    private fun query(base: String, params: Map<String, String>): String {
        val uri = URI(base)
        return "${uri.scheme}://${uri.rawAuthority}${uri.rawPath}?" + params.entries.joinToString("&") { "${encode(it.key)}=${encode(it.value)}" }
    }

    private fun base(address: String) = address.trimEnd('/').replace(Regex("/+(?:player_api\\.php|get\\.php).*$"), "")

    /**
     * Any source other than plex, portal or m3u is treated as Xtream.
     */
    suspend fun import(list: Playlist, credentials: Map<String, String>) = withContext(Dispatchers.IO) {
        when (list.source) {
            "plex" -> plex(list, credentials)
            "portal" -> Portal(this@ProviderClient, list, credentials["username"].orEmpty()).channels()
            "m3u" -> stream(list.address) { input -> CatalogParser.m3uLines(input.bufferedReader().lineSequence(), list) }
            else -> xtream(list, credentials)
        }
    }

    /**
     * Logs in, then makes two requests per content kind: a category lookup and the row stream. It
     * returns every item paired with the provider's XMLTV address.
     */
    private suspend fun xtream(list: Playlist, credentials: Map<String, String>): Pair<List<Media>, String> {
        val root = base(list.address)
        val auth = mapOf("username" to credentials["username"].orEmpty(), "password" to credentials["password"].orEmpty())
        val login = JSONObject(get(query("$root/player_api.php", auth)))
        // A missing user_info makes the left side null, which is not 1, so it also throws.
        if (login.optJSONObject("user_info")?.optInt("auth") != 1) throw IllegalArgumentException("O provedor não autorizou este usuário e senha.")
        val all = mutableListOf<Media>()
        // The category actions come out as get_live_categories, get_vod_categories and
        // get_series_categories.
        sequenceOf("live" to "get_live", "movie" to "get_vod", "series" to "get_series").forEach { (kind, action) ->
            val categoriesJson = get(query("$root/player_api.php", auth + mapOf("action" to "${action}_categories")))
            val categories = objects(JSONArray(categoriesJson)).associate { text(it, "category_id") to text(it, "category_name") }
            // Series rows use get_series; the others use get_live_streams or get_vod_streams.
            val streamsUrl = query("$root/player_api.php", auth + mapOf("action" to if (kind == "series") "get_series" else "${action}_streams"))
            streamRows(streamsUrl) { item ->
                val id = if (kind == "series") text(item, "series_id") else text(item, "stream_id")
                // Live rows fall back to the "ts" extension and movies and series to "mp4".
                val extension = text(item, "container_extension", if (kind == "live") "ts" else "mp4")
                val type = when (kind) {
                    "movie" -> "movie"
                    "live" -> "live"
                    else -> "series"
                }
                val url = if (kind == "series") "" else "$root/${if (type == "series") "series" else type}/${encode(auth.getValue("username"))}/${encode(auth.getValue("password"))}/$id.$extension"
                // Ids take the form "<playlist>:<kind>:<provider id>", for example "7:live:123",
                // and rows whose category id is unknown go to "Geral".
                all.add(
                    Media(
                        "${list.id}:$kind:$id",
                        text(item, "name"),
                        kind,
                        categories[text(item, "category_id")] ?: "Geral",
                        url,
                        if (kind == "series") text(item, "cover") else text(item, "stream_icon"),
                        summary = text(item, "plot"),
                        epgID = text(item, "epg_channel_id"),
                        playlistID = list.id,
                        year = text(item, "year"),
                        rating = text(item, "rating"),
                        seriesID = if (kind == "series") id else null,
                    ),
                )
            }
        }
        return all to root + "/xmltv.php?username=" + encode(auth.getValue("username")) + "&password=" + encode(auth.getValue("password"))
    }

    /**
     * Only xtream lists have episodes here. The show's seriesID is sent as series_id, and a
     * missing "episodes" object yields an empty list.
     */
    suspend fun episodes(show: Media, list: Playlist, credentials: Map<String, String>): List<Media> {
        if (list.source != "xtream") return emptyList()
        val auth = mapOf("username" to credentials["username"].orEmpty(), "password" to credentials["password"].orEmpty())
        val root = base(list.address)
        val json = JSONObject(get(query("$root/player_api.php", auth + mapOf("action" to "get_series_info", "series_id" to show.seriesID.orEmpty()))))
        val groups = json.optJSONObject("episodes") ?: return emptyList()
        // "episodes" maps season keys to arrays; a key that is not an integer gives a null season,
        // which compareBy sorts before numbered seasons.
        return groups.keys().asSequence().flatMap { season ->
            objects(groups.optJSONArray(season) ?: JSONArray()).asSequence().map { item ->
                val id = text(item, "id")
                val info = item.optJSONObject("info") ?: JSONObject()
                // An episode inherits the show's group, uses the show's artwork when info has no
                // movie_image, and defaults to episode number 1.
                Media(
                    "${list.id}:episode:$id",
                    text(item, "title", "Episódio"),
                    "series",
                    show.group,
                    "$root/series/${encode(auth.getValue("username"))}/${encode(auth.getValue("password"))}/$id.${text(item, "container_extension", "mp4")}",
                    text(info, "movie_image", show.artwork),
                    summary = text(info, "plot"),
                    playlistID = list.id,
                    duration = text(info, "duration"),
                    seriesID = show.seriesID,
                    season = season.toIntOrNull(),
                    episode = item.optInt("episode_num", 1),
                )
            }
        }.sortedWith(compareBy<Media> { it.season }.thenBy { it.episode }).toList()
    }

    /**
     * Reads every movie and show section, adds one entry per playable item, then adds one
     * synthesized show entry per series; the guide address is empty.
     */
    private suspend fun plex(list: Playlist, credentials: Map<String, String>): Pair<List<Media>, String> {
        val root = base(list.address); val token = credentials["token"].orEmpty()
        val headers = mapOf("X-Plex-Token" to token, "Accept" to "application/json")
        val sectionJson = JSONObject(get("$root/library/sections", headers))
        // Only sections whose type is movie or show are read; music and photo sections are
        // skipped.
        val sections = objects(sectionJson.getJSONObject("MediaContainer").optJSONArray("Directory") ?: JSONArray()).filter { text(it, "type") in listOf("movie", "show") }
        val result = mutableListOf<Media>()
        sections.forEach { section ->
            val type = text(section, "type") // Plex usa 1 para filmes e 4 para episódios.
            val url = "$root/library/sections/${text(section, "key")}/all?type=${if (type == "show") 4 else 1}"
            val sectionResponse = JSONObject(get(url, headers))
            val items = objects(sectionResponse.getJSONObject("MediaContainer").optJSONArray("Metadata") ?: JSONArray())
            items.forEach { item ->
                val media = item.optJSONArray("Media")?.optJSONObject(0)
                val part = media?.optJSONArray("Part")?.optJSONObject(0)
                val key = part?.let { text(it, "key") }.orEmpty()
                // Items without a first Media/Part key have nothing to play and are left out.
                if (key.isEmpty()) return@forEach
                val itemType = text(item, "type")
                // The token headers travel with each Media for playback, and artwork URLs carry
                // the token as a query parameter.
                result.add(
                    Media(
                        "${list.id}:plex:${text(item, "ratingKey")}",
                        text(item, "title"),
                        if (itemType == "episode") "series" else "movie",
                        if (itemType == "episode") text(item, "grandparentTitle", text(section, "title")) else text(section, "title"),
                        "$root$key",
                        if (text(item, "thumb").isEmpty()) "" else "$root${text(item, "thumb")}?X-Plex-Token=${encode(token)}",
                        summary = text(item, "summary"),
                        playlistID = list.id,
                        year = text(item, "year"),
                        rating = text(item, "rating"),
                        seriesID = text(item, "grandparentRatingKey").ifEmpty { null },
                        season = if (itemType == "episode") item.optInt("parentIndex", 1) else null,
                        episode = if (itemType == "episode") item.optInt("index", 1) else null,
                        headers = headers,
                    ),
                )
            }
        }
        // Groups episodes by grandparentRatingKey and copies the first episode into a show entry
        // with an empty URL, no season or episode, and the show title taken from group.
        val series = result.filter { it.seriesID != null }.groupBy { it.seriesID }.map { it.value.first().copy(id="${list.id}:plex-show:${it.key}", title=it.value.first().group, url="", season=null, episode=null) }
        return (result + series) to ""
    }

    /**
     * Only portal items need a fresh link per playback; every other source plays the stored URL.
     */
    suspend fun resolve(item: Media, list: Playlist?, credentials: Map<String, String>): String =
        if (list?.source == "portal") Portal(this, list, credentials["username"].orEmpty()).resolve(item) else item.url

    suspend fun channelGuide(item: Media, list: Playlist, credentials: Map<String, String>): List<Programme> {
        // The provider id is the last segment of the Media id, so "7:live:123" gives "123"; ids
        // whose last segment is not all digits get no guide.
        val providerId = item.id.substringAfterLast(':')
        if (!providerId.matches(Regex("[0-9]+"))) return emptyList()
        return when (list.source) {
            "xtream" -> {
                val root = base(list.address)
                val url = query("$root/player_api.php", mapOf("username" to credentials["username"].orEmpty(), "password" to credentials["password"].orEmpty(), "action" to "get_short_epg", "stream_id" to providerId, "limit" to "24"))
                GuideParser.providerRows(JSONObject(get(url)).optJSONArray("epg_listings") ?: JSONArray(), item.id, true)
            }
            "portal" -> Portal(this, list, credentials["username"].orEmpty()).guide(item, providerId)
            else -> emptyList()
        }
    }

    /**
     * The whole XMLTV document is downloaded as a string before parsing, and a blank epgURL skips
     * the request.
     */
    suspend fun guide(list: Playlist): List<Programme> {
        if (list.epgURL.isBlank()) return emptyList()
        val xml = get(list.epgURL)
        return withContext(Dispatchers.IO) { GuideParser.parse(xml, list.id) }
    }

    /**
     * The nested class reaches ProviderClient's private encode and query, and mac is the value
     * stored in credentials["username"].
     */
    class Portal(private val provider: ProviderClient, private val list: Playlist, private val mac: String) {
        /**
         * Empty until handshake succeeds; later calls then send it as a Bearer token.
         */
        private var token = ""
        private val endpoint: String by lazy {
            val uri = URI(list.address)
            val path = uri.path.trimEnd('/')
            URI(uri.scheme, uri.authority, if (path.endsWith(".php")) path else "${if (path.endsWith("/c")) path.removeSuffix("/c") else path}/server/load.php", null, null).toString()
        }

        private suspend fun call(type: String, action: String, extra: Map<String, String> = emptyMap()): Any? {
            // Six colon-separated hex pairs are required in any letter case, for example
            // "00:1a:79:00:00:01".
            require(mac.matches(Regex("(?i)([0-9a-f]{2}:){5}[0-9a-f]{2}"))) { "Informe o MAC que seu provedor autorizou." }
            val headers = mutableMapOf("Cookie" to "mac=${provider.encode(mac.uppercase())}; stb_lang=pt; timezone=America%2FSao_Paulo", "User-Agent" to "GarneZa/1.4 Android")
            if (token.isNotEmpty()) headers["Authorization"] = "Bearer $token"
            val response = provider.get(provider.query(endpoint, mapOf("type" to type, "action" to action, "JsHttpRequest" to "1-xml") + extra), headers)
            // The payload under "js" may be an object, an array or absent, so callers test its
            // type.
            return JSONObject(response).opt("js")
        }

        private suspend fun handshake() {
            // Each handshake replaces the previous token, so every public method starts a fresh
            // session.
            token = (call("stb", "handshake") as? JSONObject)?.let { text(it, "token") }.orEmpty()
            require(token.isNotEmpty()) { "O portal não autorizou este dispositivo." }
            val profile = call("stb", "get_profile", mapOf("ver" to "GarneZa")) as? JSONObject
            // A missing or non-object profile passes both checks and does not block.
            if (profile?.optInt("blocked", 0) == 1 || profile?.optInt("status", 0) == 1) throw IllegalArgumentException("Este dispositivo está bloqueado no provedor.")
        }

        suspend fun channels(): Pair<List<Media>, String> {
            handshake()
            val categories = (call("itv", "get_genres") as? JSONArray)?.let { objects(it) }?.associate { text(it, "id") to text(it, "title") }.orEmpty()
            // Portals return the channel list either directly or under "data"; any other shape is
            // treated as no channels.
            val response = when (val value = call("itv", "get_all_channels")) { is JSONArray -> value; is JSONObject -> value.optJSONArray("data") ?: JSONArray(); else -> JSONArray() }
            val channels = objects(response).map { item ->
                Media(
                    "${list.id}:portal:${text(item, "id")}",
                    text(item, "name"),
                    "live",
                    categories[text(item, "tv_genre_id")] ?: "Canais",
                    artwork = text(item, "logo"),
                    epgID = text(item, "xmltv_id"),
                    playlistID = list.id,
                    portalCommand = text(item, "cmd"),
                )
            }
            // An empty channel list is reported as an error rather than imported.
            require(channels.isNotEmpty()) { "O portal não retornou canais autorizados." }
            return channels to ""
        }

        suspend fun guide(item: Media, streamID: String): List<Programme> {
            handshake()
            val response = when (val value = call("itv", "get_short_epg", mapOf("ch_id" to streamID, "size" to "24"))) {
                is JSONArray -> value; is JSONObject -> value.optJSONArray("data") ?: JSONArray(); else -> JSONArray()
            }
            return GuideParser.providerRows(response, item.id)
        }

        suspend fun resolve(item: Media): String {
            handshake()
            val response = call("itv", "create_link", mapOf("cmd" to item.portalCommand.orEmpty(), "forced_storage" to "undefined", "disable_ad" to "0")) as? JSONObject
            // The first http or https URL in the returned cmd is taken, and any text around it is
            // discarded.
            val url = Regex("https?://\\S+").find(response?.let { text(it, "cmd") }.orEmpty())?.value.orEmpty()
            require(validAddress(url) && URI(url).host !in listOf("localhost", "127.0.0.1")) { "O portal não forneceu um link válido para este canal." }
            return url
        }
    }
}
