/*
 * Checks the parsing and ranking helpers with inline inputs, so each expected value doubles as a
 * worked example of its rule. The helpers covered are CatalogParser typing, M3U reading, series
 * grouping and ranking, GuideParser reading of XMLTV and provider JSON, guide indexing, artwork
 * address and header rules, and JSON round trips of Media and Profile. The fixed Playlist L gives
 * the id prefix and the base address that relative links resolve against.
 */
package br.garneza.player

import java.time.Instant
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ParserRulesTest {
    private val list = Playlist(id = "L", name = "Lista", source = "m3u", address = "http://127.0.0.1:8080/dir/lista.m3u")
    private fun ms(iso: String) = Instant.parse(iso).toEpochMilli()
    /**
     * Provider rows count in seconds; this turns an ISO instant into that unit.
     */
    private fun sec(iso: String) = ms(iso) / 1000
    private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())

    /**
     * A path segment beats the group, and the group beats the file extension: /series/ in the path
     * wins over a Filmes group. Only with no hint in path or group does .mkv mean movie and .ts
     * mean live.
     */
    @Test fun kindTakesPathThenGroupThenExtension() {
        val cases = listOf(
            Triple("http://h.test/series/u/p/1.mkv", "Filmes", "series"),
            Triple("http://h.test/movie/u/p/1.ts", "Canais", "movie"),
            Triple("http://h.test/live/u/p/1.mp4", "Filmes", "live"),
            Triple("http://h.test/a.mp4", "Canais | Filmes", "live"),
            Triple("http://h.test/a.mp4", "Ao Vivo: Esportes", "live"),
            Triple("http://h.test/a.ts", "Séries Netflix", "series"),
            Triple("http://h.test/a.ts", "FILMES 4K", "movie"),
            Triple("http://h.test/v/a.MKV?token=1", "Geral", "movie"),
            Triple("http://h.test/v/a.ts", "Geral", "live"),
            Triple("not a url", "Geral", "live"),
        )
        for ((url, group, kind) in cases) assertEquals("$url / $group", kind, CatalogParser.kind(url, group))
    }

    /**
     * Reads a list with a byte-order mark, mixed quoting and entries that must be dropped, then
     * checks title, attributes, headers and guide address of the two survivors.
     */
    @Test fun m3uReadsAttributesHeadersAndGuideAddress() {
        val text = """
            |${'\uFEFF'}#EXTM3U x-tvg-url="http://127.0.0.1:8080/guia.xml"
            |#EXTINF:-1 tvg-id="globo.br" tvg-name='Globo SP' tvg-logo="http://img.test/globo.png" group-title="Canais, Abertos",Globo, São Paulo
            |#EXTVLCOPT:http-user-agent=VLC/3
            |#EXTVLCOPT:http-referrer=http://ref.test/
            |http://127.0.0.1:8080/live/1.ts
            |#EXTINF:-1 TVG-ID=sbt.br tvg-name="Filme X" group-title=Filmes
            |filme.mp4|User-Agent=Mozilla%2F5.0&Referer=http%3A%2F%2Fr.test%2F&X-Other=1
            |#EXTINF:-1,Duplicado
            |http://127.0.0.1:8080/live/1.ts
            |#EXTINF:-1,Ruim
            |ftp://x.test/a.ts
            |http://127.0.0.1:8080/orphan.ts
        """.trimMargin()
        val (items, epg) = CatalogParser.m3u(text, list)
        assertEquals("http://127.0.0.1:8080/guia.xml", epg)
        assertEquals(2, items.size)
        val (globo, filme) = items
        assertEquals("Globo, São Paulo", globo.title)
        assertEquals("Canais, Abertos", globo.group)
        assertEquals("live", globo.kind)
        assertEquals("globo.br", globo.epgID)
        assertEquals("http://img.test/globo.png", globo.artwork)
        assertEquals(mapOf("User-Agent" to "VLC/3", "Referer" to "http://ref.test/"), globo.headers)
        assertEquals("Filme X", filme.title)
        assertEquals("Filmes", filme.group)
        assertEquals("movie", filme.kind)
        assertEquals("sbt.br", filme.epgID)
        assertEquals("http://127.0.0.1:8080/dir/filme.mp4", filme.url)
        assertEquals(mapOf("User-Agent" to "Mozilla/5.0", "Referer" to "http://r.test/"), filme.headers)
        assertTrue(items.all { it.id.startsWith("L:") && it.playlistID == "L" })
        assertTrue(globo.id != filme.id)

        // With both attributes present, url-tvg is taken.
        val both = "#EXTM3U url-tvg=\"http://a.test/1.xml\" x-tvg-url=\"http://b.test/2.xml\"\n#EXTINF:-1,A\nhttp://h.test/a.ts"
        assertEquals("http://a.test/1.xml", CatalogParser.m3u(both, list).second)
    }

    /**
     * Both cases throw IllegalArgumentException with a user message. Blank lines before #EXTM3U
     * are allowed, and A, which has no address line before the next EXTINF, is not kept.
     */
    @Test fun m3uRejectsOtherBodiesAndEmptyLists() {
        val notList = assertThrows(IllegalArgumentException::class.java) { CatalogParser.m3u("<html><body>login</body></html>", list) }
        assertEquals("O endereço não retornou uma lista M3U válida.", notList.message)
        val empty = assertThrows(IllegalArgumentException::class.java) { CatalogParser.m3u("\n\n#EXTM3U\n#EXTINF:-1,A\n#EXTINF:-1,B\nrtsp://h.test/b\n", list) }
        assertEquals("A lista não contém conteúdo compatível.", empty.message)
    }

    /**
     * Episode-like titles become episodes of a generated series entry only outside live groups,
     * and organize returns an organised list unchanged.
     */
    @Test fun seriesAreGroupedBySeasonAndEpisodeAndRegroupingChangesNothing() {
        val text = """
            |#EXTM3U
            |#EXTINF:-1 group-title="Séries | Lost",Lost S01E02
            |http://h.test/s/lost-102.mkv
            |#EXTINF:-1 group-title="Séries | Lost",lost.s01e01
            |http://h.test/s/lost-101.mkv
            |#EXTINF:-1 group-title="Séries | Lost",S02E10 - Volta
            |http://h.test/s/lost-210.mkv
            |#EXTINF:-1 group-title="Filmes",Dark 1x03
            |http://h.test/v/dark.mp4
            |#EXTINF:-1 group-title="Canais",Jornal S01E01
            |http://h.test/live/j.ts
            |#EXTINF:-1 group-title="Filmes",Matrix 1999
            |http://h.test/v/matrix.mp4
        """.trimMargin()
        // Six entries give eight items: two generated show entries with an empty url, plus the six
        // originals.
        val items = CatalogParser.m3u(text, list).first
        assertEquals(8, items.size)
        val shows = items.filter { it.url.isEmpty() }
        // The first show takes its name from the group after "Séries |", so "S02E10 - Volta" joins
        // it; the second comes from the 1x03 pattern even in a Filmes group.
        assertEquals(listOf("Lost", "Dark"), shows.map { it.title })
        for (show in shows) {
            assertEquals("series", show.kind)
            assertEquals(show.id, show.seriesID)
            assertTrue(show.id.startsWith("L:m3u-series:"))
            assertNull(show.season)
            assertNull(show.episode)
        }
        val (lost, dark) = shows
        val episodes = items.filter { it.url.isNotEmpty() && it.seriesID != null }
        // Episodes keep list order and are not sorted: 1x2, 1x1, 2x10, then 1x3; the lower-case
        // s01e01 still counts.
        assertEquals(
            listOf(Triple(lost.id, 1, 2), Triple(lost.id, 1, 1), Triple(lost.id, 2, 10), Triple(dark.id, 1, 3)),
            episodes.map { Triple(it.seriesID, it.season, it.episode) },
        )
        assertTrue(episodes.all { it.kind == "series" })
        // S01E01 in a live group stays a plain channel.
        val jornal = items.single { it.title == "Jornal S01E01" }
        assertEquals("live", jornal.kind)
        assertNull(jornal.seriesID)
        // A trailing year is not read as an episode number.
        val matrix = items.single { it.title == "Matrix 1999" }
        assertEquals("movie", matrix.kind)
        assertNull(matrix.seriesID)
        // Running organize again adds no show entries and changes no item.
        assertEquals(items, CatalogParser.organize(items))
        // Season suffixes such as "- Temporada 1" and "T2" are stripped, so both entries join one
        // show.
        val seasons = CatalogParser.m3u("#EXTM3U\n#EXTINF:-1 group-title=\"Séries | Sob Pressão - Temporada 1\",S01E01\nhttp://h.test/p1.mkv\n#EXTINF:-1 group-title=\"Séries | Sob Pressão T2\",S02E01\nhttp://h.test/p2.mkv\n", list).first
        assertEquals(listOf("Sob Pressão"), seasons.filter { it.url.isEmpty() }.map { it.title })
    }

    @Test fun rankWeighsGenresAffinityRatingAndWatched() {
        fun m(id: String, group: String, rating: String = "", kind: String = "movie", episode: Int? = null) =
            Media(id = id, title = id, kind = kind, group = group, rating = rating, episode = episode)
        val items = listOf(
            m("acao", "Filmes de Ação", "6"),
            m("action", "Action Movies", "9,5"),
            m("drama1", "Drama", "8"),
            m("drama2", "Drama", "11"),
            m("comedia", "Comédia", "9"),
            m("ep", "Filmes de Ação", "10", episode = 1),
            m("kids1", "Kids"), m("kids2", "Kids"), m("kids3", "Kids"),
            m("a-live", "Notícias", kind = "live"),
            m("z-movie", "Notícias"),
        )
        val profile = Profile(
            genres = setOf("Ação"),
            favorites = setOf("drama1", "kids1", "kids2", "kids3"),
            playCounts = mapOf("drama1" to 10, "kids1" to 5, "kids2" to 5, "kids3" to 5),
            watched = setOf("comedia"),
        )
        // Both genre matches lead, with the comma rating 9,5 above 6. The three Kids favourites
        // outrank drama1 despite its 10 plays, and drama2 follows its group's favourite. z-movie
        // comes before the live a-live of the same group, watched comedia is last, and the episode
        // row ep is not returned.
        assertEquals(
            listOf("action", "acao", "kids1", "kids2", "kids3", "drama1", "drama2", "z-movie", "a-live", "comedia"),
            CatalogParser.rank(items, profile).map { it.id },
        )
    }

    /**
     * Covers times with and without offset, preferred title language, entity text and the dropping
     * of empty or unparsable ranges.
     */
    @Test fun guideReadsTimesPreferredTitlesAndDropsBadRanges() {
        val xml = """
            <?xml version="1.0" encoding="UTF-8"?>
            <!DOCTYPE tv SYSTEM "file:///nonexistent/xmltv.dtd">
            <tv><channel id="globo.br"><display-name>Globo</display-name></channel>
            <programme start="20260101120000 +0000" stop="20260101150000 +0200" channel="globo.br">
              <title lang="en">News</title><title lang="pt-BR">Jornal</title><desc>Notícias &amp; mais</desc></programme>
            <programme start="20260101130000" stop="20260101140000" channel="globo.br">
              <title lang="pt">Novela</title><title lang="es">Telenovela</title></programme>
            <programme start="20260101140000 +0000" stop="20260101140000 +0000" channel="globo.br"><title>Zero</title></programme>
            <programme start="amanhã" stop="20260101150000 +0000" channel="globo.br"><title>Ruim</title></programme>
            <programme start="20260101140000 -0300" stop="20260101150000 -0300" channel="sbt.br"><title>Sem idioma</title></programme>
            </tv>
        """.trimIndent()
        assertEquals(
            listOf(
                Programme("L:globo.br", "Jornal", "Notícias & mais", ms("2026-01-01T12:00:00Z"), ms("2026-01-01T13:00:00Z")),
                Programme("L:globo.br", "Novela", "", ms("2026-01-01T13:00:00Z"), ms("2026-01-01T14:00:00Z")),
                Programme("L:sbt.br", "Sem idioma", "", ms("2026-01-01T17:00:00Z"), ms("2026-01-01T18:00:00Z")),
            ),
            GuideParser.parse(xml, "L"),
        )
        // Surrounding spaces are trimmed; null and ISO 8601 text both give 0.
        assertEquals(ms("2026-01-01T12:00:00Z"), GuideParser.time(" 20260101120000 "))
        assertEquals(0L, GuideParser.time(null))
        assertEquals(0L, GuideParser.time("2026-01-01T12:00:00Z"))
    }

    @Test fun guideRejectsEntityDeclarations() {
        val xml = """<?xml version="1.0"?><!DOCTYPE tv [<!ENTITY x SYSTEM "file:///etc/hostname">]>""" +
            """<tv><programme start="20260101120000 +0000" stop="20260101130000 +0000" channel="c"><title>&x;</title></programme></tv>"""
        // The whole guide is refused when its DOCTYPE declares an entity.
        val error = assertThrows(IllegalArgumentException::class.java) { GuideParser.parse(xml, "L") }
        assertEquals("O guia contém declarações de entidade não suportadas.", error.message)
    }

    /**
     * With the decode flag, titles and descriptions are base64. Timestamps may be numbers or
     * strings, and stop may come from stop_timestamp, end or duration.
     */
    @Test fun providerRowsDecodeXtreamAndPortalForms() {
        val jornal = JSONObject().put("title", b64("Jornal")).put("description", b64("Notícias"))
            .put("start_timestamp", sec("2026-01-01T12:00:00Z")).put("end", sec("2026-01-01T13:00:00Z"))
        val xtream = JSONArray()
            .put(JSONObject().put("title", b64("Futebol")).put("description", b64("Ao vivo")).put("start", "2026-01-01 13:00:00")
                .put("start_timestamp", sec("2026-01-01T13:00:00Z").toString()).put("stop_timestamp", sec("2026-01-01T14:00:00Z").toString()))
            .put(jornal).put(JSONObject(jornal.toString()))
            .put(JSONObject().put("title", "Sessão da tarde").put("start_timestamp", ms("2026-01-01T14:00:00Z")).put("duration", 1800))
            .put(JSONObject().put("title", b64(" ")).put("start_timestamp", 1).put("duration", 60))
            .put(JSONObject().put("title", b64("Invertido")).put("start_timestamp", 200).put("stop_timestamp", 100))
            .put("not an object")
        // Output is sorted by start: Jornal at 12:00 comes before Futebol even though it was added
        // later.
        assertEquals(
            listOf(
                Programme("C", "Jornal", "Notícias", ms("2026-01-01T12:00:00Z"), ms("2026-01-01T13:00:00Z")),
                Programme("C", "Futebol", "Ao vivo", ms("2026-01-01T13:00:00Z"), ms("2026-01-01T14:00:00Z")),
                Programme("C", "Sessão da tarde", "", ms("2026-01-01T14:00:00Z"), ms("2026-01-01T14:30:00Z")),
            ),
            GuideParser.providerRows(xtream, "C", true),
        )
        // Without the flag, name is kept as sent, still base64, and descr is the description.
        val portal = JSONArray().put(JSONObject().put("name", b64("Jornal")).put("descr", "Hoje")
            .put("start_timestamp", sec("2026-01-01T12:00:00Z")).put("stop_timestamp", sec("2026-01-01T13:00:00Z")))
        assertEquals(
            listOf(Programme("C", b64("Jornal"), "Hoje", ms("2026-01-01T12:00:00Z"), ms("2026-01-01T13:00:00Z"))),
            GuideParser.providerRows(portal, "C"),
        )
        val many = JSONArray((0 until 70).map { JSONObject().put("name", "P$it").put("start", 1_767_268_800L + it * 60).put("duration", 60) })
        // Seventy one-minute rows give 64, so the result is capped there.
        assertEquals(64, GuideParser.providerRows(many, "C").size)
    }

    /**
     * isOnAir covers start up to but not including stop. fraction is clamped to 0..1: 1250 within
     * 1000..2000 gives 0.25, and a zero-length programme gives 0.
     */
    @Test fun guideIndexAndOnAirProgress() {
        val a = Programme("L:c1", "A", "", 1000, 2000)
        val b = Programme("L:c1", "B", "", 3000, 4000)
        val c = Programme("L:c2", "C", "", 1500, 2500)
        assertTrue(a.isOnAir(1000))
        assertTrue(a.isOnAir(1999))
        assertFalse(a.isOnAir(2000))
        assertFalse(a.isOnAir(999))
        assertEquals(0f, a.fraction(500), 0f)
        assertEquals(0.25f, a.fraction(1250), 0.0001f)
        assertEquals(1f, a.fraction(5000), 0f)
        assertEquals(0f, Programme("L:c1", "Z", "", 2000, 2000).fraction(2000), 0f)
        // indexGuide groups by channel and sorts by start. It drops the repeated a and the
        // zero-length and inverted programmes, so c3 has no entry.
        val index = indexGuide(listOf(b, a, c, a, Programme("L:c1", "Z", "", 5000, 5000), Programme("L:c3", "X", "", 9, 1)))
        assertEquals(mapOf("L:c1" to listOf(a, b), "L:c2" to listOf(c)), index)
    }

    /**
     * Trims, turns &amp; into &, and resolves relative, root-relative and scheme-relative forms
     * against the list address. It returns null for NULL in any case, for empty text, for a
     * relative path without a base and for a non-http scheme.
     */
    @Test fun artworkAddressResolvesAgainstTheListAndDropsNothingValues() {
        val base = "http://127.0.0.1:8080/dir/lista.m3u"
        assertEquals("https://img.test/a.png?w=1&h=2", artworkAddress(" https://img.test/a.png?w=1&amp;h=2 ", base))
        assertEquals("http://127.0.0.1:8080/dir/logos/a.png", artworkAddress("logos/a.png", base))
        assertEquals("http://127.0.0.1:8080/a.png", artworkAddress("/a.png", base))
        // A scheme-relative address takes http from the list address.
        assertEquals("http://cdn.test/a.png", artworkAddress("//cdn.test/a.png", base))
        assertNull(artworkAddress("  NULL ", base))
        assertNull(artworkAddress("", base))
        assertNull(artworkAddress("logos/a.png", ""))
        assertNull(artworkAddress("ftp://x.test/a.png", base))
    }

    @Test fun artworkHeadersSendProvidedHeadersOnlyToTheSameSource() {
        val provided = mapOf("User-Agent" to "VLC/3", "Referer" to "http://ref.test/", "Cookie" to "s=1", "Accept" to "*/*", "host" to "x", "Content-Type" to "a")
        val stream = "http://127.0.0.1:8080/live/1.ts"
        val base = "http://127.0.0.1:8080/dir/lista.m3u"
        val onlyAgent = mapOf("User-Agent" to "VLC/3", "Accept" to "image/*")
        // Host and Content-Type are dropped even for the same source.
        assertEquals(
            mapOf("User-Agent" to "VLC/3", "Referer" to "http://ref.test/", "Cookie" to "s=1", "Accept" to "image/*"),
            artworkHeaders("http://127.0.0.1:8080/logo.png", stream, "", provided),
        )
        // Another host, another port and another scheme each keep only User-Agent.
        assertEquals(onlyAgent, artworkHeaders("http://img.test/logo.png", stream, base, provided))
        assertEquals(onlyAgent, artworkHeaders("http://127.0.0.1:9090/logo.png", stream, base, provided))
        assertEquals(onlyAgent, artworkHeaders("https://127.0.0.1:8080/logo.png", stream, base, provided))
        assertEquals(
            mapOf("Referer" to "r", "User-Agent" to "GarneZa/1.6 Android", "Accept" to "image/*"),
            artworkHeaders("http://127.0.0.1:8080/l.png", "rtmp://127.0.0.1/x", base, mapOf("Referer" to "r")),
        )
        // A relative image address gets no headers at all.
        assertEquals(emptyMap<String, String>(), artworkHeaders("logo.png", stream, base, provided))
    }

    /**
     * Media and Profile must survive a JSON write and read unchanged; Profile is split across json
     * and stateJson, and both are needed to decode it.
     */
    @Test fun savedItemsAndProfilesReadBackUnchanged() {
        val media = Media(
            id = "L:1", title = "Lost S01E02", kind = "series", group = "Séries", url = "http://h.test/1.mkv",
            seriesID = "L:m3u-series:x", season = 1, episode = 2, headers = mapOf("User-Agent" to "VLC"),
            portalCommand = "ffrt http://h.test/ch/1", extras = mapOf("catchupDays" to 3),
        )
        assertEquals(media, Media.decode(JSONObject(media.json().toString())))
        val profile = Profile(
            name = "Ana", avatar = "avatar7", isKids = true, genres = setOf("Ação"), onboarding = true,
            favorites = setOf("a"), hidden = setOf("h"), watched = setOf("w"),
            progress = mapOf("a" to Progress(10.0, 100.0, 5.0)), recent = listOf("a", "b", "a"), playCounts = mapOf("a" to 2),
        )
        // recent holds a repeated a, so the round trip keeps order and duplicates.
        assertEquals(profile, Profile.decode(JSONObject(profile.json().toString()), JSONObject(profile.stateJson().toString())))
    }
}
