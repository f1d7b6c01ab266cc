/*
 * Drives the app end to end under Robolectric. Each test starts MainActivity through a compose
 * rule, serves lists and provider APIs from a local TestServer, and imports them through the
 * shared CatalogStore view model. It then checks the resulting items, playlists, vault files and
 * screens. The import helper calls importList and waits on the store's busy flag, so each
 * assertion reads the message and items of a finished job. Recorded server requests prove which
 * calls an import made or skipped.
 */
package br.garneza.player

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import br.garneza.player.cloud.CloudStandIn
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import java.net.URLDecoder
import java.time.Duration
import java.util.UUID
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w420dp-h1400dp")
class LibraryJobsTest {
    /**
     * CloudStandIn is started in the constructor, so it runs before any rule or test body of each
     * instance.
     */
    init { CloudStandIn.start() }

    /**
     * Not a rule on its own: chain wraps it, so the factory reset below always runs first.
     */
    val compose = createAndroidComposeRule<MainActivity>()
    // Robolectric makes an Application per test, but lifecycle keeps the first one in a static factory.
    @get:Rule val chain: RuleChain = RuleChain.outerRule { base, _ ->
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        // Returning base unchanged means the outer rule only clears the static field, then lets
        // the compose rule and the test run.
        base
    }.around(compose)
    /**
     * One server per test instance; the After method closes it.
     */
    private val server = TestServer()
    /**
     * Read once, so list bodies and expected URLs share the same scheme, host and port.
     */
    private val base = server.url
    /**
     * A getter, not a stored value: each read asks the provider for the activity's CatalogStore,
     * which stays the same instance while that activity lives.
     */
    private val store get() = ViewModelProvider(compose.activity)[CatalogStore::class.java]

    @After fun close() = server.close()

    /**
     * Each poll first advances the paused main looper by one 16 ms frame so that posted store
     * updates run, then checks; waitUntil fails the test after 10 seconds.
     */
    private fun await(check: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16)); check() }

    /**
     * Skips the form and returns the store's message once busy drops, such as "3 conteúdos
     * adicionados." or a refusal text.
     */
    private fun import(source: String, address: String, user: String = "", password: String = "", token: String = "", epg: String = ""): String? {
        // The argument order differs from this helper's: the name goes second as an empty string,
        // and epg comes before the credentials.
        store.importList(address, "", source, epg, user, password, token)
        await { !store.busy }
        return store.message
    }

    /**
     * Decodes each key=value pair of a query; a repeated key keeps its last value because
     * associate overwrites earlier entries.
     */
    private fun params(query: String) = query.split('&').associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    /**
     * Registers a player_api.php stub that answers by action, so several tests can add the same
     * account provider.
     */
    private fun xtream() = server.route("/player_api.php") { q ->
        val p = params(q)
        // Any other credentials get an auth 0 body, which the import turns into its refusal
        // message; only u1 with p@ss, decoded from p%40ss, passes.
        if (p["username"] != "u1" || p["password"] != "p@ss") """{"user_info":{"auth":0}}""" else when (p["action"]) {
            // No action means the login check; the catalogue requests each carry an action.
            null -> """{"user_info":{"auth":1}}"""
            "get_live_categories" -> """[{"category_id":"1","category_name":"Notícias"}]"""
            "get_live_streams" -> """[{"stream_id":101,"name":"Jornal 24h","category_id":"1","stream_icon":"$base/j.png","epg_channel_id":"jornal.br"}]"""
            "get_vod_categories" -> """[{"category_id":"2","category_name":"Cinema"}]"""
            "get_vod_streams" -> """[{"stream_id":202,"name":"Auto da Compadecida","category_id":"2","rating":"8.9"}]"""
            "get_series_categories" -> """[{"category_id":"3","category_name":"Novelas"}]"""
            "get_series" -> """[{"series_id":303,"name":"Os Sertões","category_id":"3"}]"""
            "get_series_info" -> """{"episodes":{"2":[{"id":"901","episode_num":1,"title":"Volta"}],"1":[{"id":"802","episode_num":2,"title":"Chegada"},{"id":"801","episode_num":1,"title":"Partida","container_extension":"mkv"}]}}"""
            else -> "[]"
        }
    }

    /**
     * A fresh activity must show the built-in Demo catalogue; each tab is tapped and a text unique
     * to its screen is checked, then Ao vivo lists a demo channel.
     */
    @Test fun startShowsDemoCatalogueAndTabs() {
        assertEquals(Demo.items, store.items)
        compose.onNodeWithText("Histórias do Sertão").assertIsDisplayed()
        listOf("Ao vivo" to "TV ao vivo", "Buscar" to "Encontre filmes, séries e canais", "Minha lista" to "Seus favoritos", "Ajustes" to "Configurações", "Início" to "Rio ao Entardecer").forEach { (tab, shown) ->
            compose.onNodeWithText(tab).performClick()
            compose.onNodeWithText(shown).assertIsDisplayed()
        }
        compose.onNodeWithText("Ao vivo").performClick()
        compose.onNodeWithText("Notícias 24h").assertIsDisplayed()
    }

    /**
     * Fills the list form as a user would, with a gzip body, then checks how the five entries were
     * typed and parsed and that three refused imports add no playlist.
     */
    @Test fun importsGzipM3uTypedInListsForm() {
        val list = """#EXTM3U url-tvg="epg.xml"
            |#EXTINF:-1 tvg-id="globo.br" tvg-name="Globo" tvg-logo="$base/globo.png" group-title="Canais Abertos",Globo HD
            |#EXTVLCOPT:http-user-agent=VLC/3.0
            |$base/live/globo.ts
            |#EXTINF:-1 tvg-name="SBT" group-title="Canais Abertos",
            |$base/live/sbt.ts|User-Agent=x
            |#EXTINF:-1 group-title="Cinema",Central do Brasil
            |$base/vod/central.mp4
            |#EXTINF:-1 group-title="Séries",Cidade Invisível S01E02
            |$base/vod/cidade-2.mkv
            |#EXTINF:-1 group-title="Séries",Cidade Invisível S01E01
            |$base/vod/cidade-1.mkv
            |""".trimMargin()
        // Compressing into a byte array lets the server send raw gzip bytes rather than text.
        val gzip = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(list.toByteArray()) } }.toByteArray()
        server.answer("/list.m3u") { TestServer.Answer(200, gzip) }
        compose.onNodeWithText("Ajustes").performClick()
        compose.onNodeWithText("Endereço").performTextInput("$base/list.m3u")
        compose.onNodeWithText("Nome").performTextInput("Casa")
        compose.onNodeWithText("Adicionar lista").performScrollTo().performClick()
        // Five entries yield six items, because the two Cidade Invisível episodes also produce one
        // series entry with that title and an empty url.
        await { compose.onAllNodesWithText("6 conteúdos adicionados.").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("M3U • $base/list.m3u").assertExists()
        val playlist = store.playlists.single()
        // The relative url-tvg "epg.xml" is resolved against the list address, giving
        // $base/epg.xml.
        assertEquals("Casa" to "$base/epg.xml", playlist.name to playlist.epgURL)
        val items = store.items.associateBy { it.title }
        assertEquals(setOf("Globo HD", "SBT", "Central do Brasil", "Cidade Invisível S01E02", "Cidade Invisível S01E01", "Cidade Invisível"), items.keys)
        // The EXTVLCOPT user agent line becomes a User-Agent header on the entry that follows it.
        items.getValue("Globo HD").run { assertEquals(listOf("live", "Canais Abertos", "globo.br", "$base/globo.png", mapOf("User-Agent" to "VLC/3.0")), listOf(kind, group, epgID, artwork, headers)) }
        // The second entry has nothing after the comma, so its title comes from tvg-name; the text
        // after '|' in its address becomes a header.
        items.getValue("SBT").run { assertEquals(listOf("live", "$base/live/sbt.ts", mapOf("User-Agent" to "x")), listOf(kind, url, headers)) }
        assertEquals("movie", items.getValue("Central do Brasil").kind)
        val show = items.getValue("Cidade Invisível")
        // The series entry has no address of its own; its episodes are looked up through
        // store.episodes.
        assertEquals("series" to "", show.kind to show.url)
        // Listed S01E02 then S01E01, the episodes come back ordered by season and episode.
        assertEquals(listOf(1 to 1, 1 to 2), runBlocking { store.episodes(show) }.map { it.season to it.episode })

        server.route("/page.html") { "<html><body>oi</body></html>" }
        server.route("/empty.m3u") { "#EXTM3U\n#EXTINF:-1,Sem endereço\nrtmp://127.0.0.1/x\n" }
        // Only http and https addresses are accepted; ftp gets this message.
        assertEquals("Informe o endereço HTTP ou HTTPS da lista ou servidor.", import("m3u", "ftp://127.0.0.1/x.m3u"))
        assertEquals("O endereço não retornou uma lista M3U válida.", import("m3u", "$base/page.html"))
        // The only entry uses rtmp, so nothing compatible is left.
        assertEquals("A lista não contém conteúdo compatível.", import("m3u", "$base/empty.m3u"))
        compose.onNodeWithText("A lista não contém conteúdo compatível.").assertExists()
        // None of the three failures added a playlist.
        assertEquals(1, store.playlists.size)
    }

    /**
     * A wrong password is refused; the right one builds live, movie and series entries whose
     * addresses and guide URL embed the percent-encoded credentials.
     */
    @Test fun importsXtreamAccount() {
        xtream()
        assertEquals("O provedor não autorizou este usuário e senha.", import("xtream", base, "u1", "errada"))
        assertEquals("3 conteúdos adicionados.", import("xtream", "$base/player_api.php?username=u1", "u1", "p@ss"))
        val list = store.playlists.single()
        // Item ids are the playlist id, a colon, then kind:provider id, so stripping the prefix
        // leaves for example live:101.
        val items = store.items.associateBy { it.id.removePrefix("${list.id}:") }
        assertEquals(setOf("live:101", "movie:202", "series:303"), items.keys)
        // Live streams get /live/user/password/id.ts, with @ in p@ss written as %40.
        items.getValue("live:101").run { assertEquals(listOf("live", "Jornal 24h", "Notícias", "$base/live/u1/p%40ss/101.ts", "jornal.br", "$base/j.png"), listOf(kind, title, group, url, epgID, artwork)) }
        // The stub movie row has no extension field and its url ends in .mp4; the rating string is
        // kept as sent.
        items.getValue("movie:202").run { assertEquals(listOf("movie", "Cinema", "$base/movie/u1/p%40ss/202.mp4", "8.9"), listOf(kind, group, url, rating)) }
        items.getValue("series:303").run { assertEquals(listOf("series", "Os Sertões", "Novelas", "303"), listOf(kind, title, group, seriesID)) }
        assertEquals("$base/xmltv.php?username=u1&password=p%40ss", list.epgURL)
        // Proves that the catalogue calls send the credentials in this order, with the password
        // encoded as in the URLs.
        assertTrue(server.requests.any { it.first == "/player_api.php?username=u1&password=p%40ss&action=get_series" })
    }

    /**
     * Imports a media-server library with a token. The artist section adds nothing and a movie
     * without a Media part is skipped, leaving 5 items.
     */
    @Test fun importsPlexServer() {
        server.route("/library/sections") { """{"MediaContainer":{"Directory":[{"key":"1","type":"movie","title":"Filmes"},{"key":"2","type":"show","title":"Séries"},{"key":"3","type":"artist","title":"Música"}]}}""" }
        server.route("/library/sections/1/all") { """{"MediaContainer":{"Metadata":[{"ratingKey":"10","type":"movie","title":"Bacurau","year":2019,"Media":[{"Part":[{"key":"/library/parts/10/f.mkv"}]}]},{"ratingKey":"11","type":"movie","title":"Sem arquivo"}]}}""" }
        server.route("/library/sections/2/all") {
            // Episodes are served out of order, season 2 first, so that sorting can be checked
            // later.
            fun episode(key: Int, season: Int, number: Int) = """{"ratingKey":"$key","type":"episode","title":"Ep $key","grandparentTitle":"Irmandade","grandparentRatingKey":"20","parentIndex":$season,"index":$number,"Media":[{"Part":[{"key":"/library/parts/$key/f.mkv"}]}]}"""
            """{"MediaContainer":{"Metadata":[${episode(23, 2, 1)},${episode(22, 1, 2)},${episode(21, 1, 1)}]}}"""
        }
        // The trailing slash in the address does not double up in item URLs, as the movie's url
        // shows.
        assertEquals("5 conteúdos adicionados.", import("plex", "$base/", token = "tok"))
        val id = store.playlists.single().id
        val items = store.items.associateBy { it.id.removePrefix("$id:") }
        // Three episodes sharing grandparentRatingKey 20 add one plex-show:20 entry; with the
        // movie that makes 5.
        assertEquals(setOf("plex:10", "plex:21", "plex:22", "plex:23", "plex-show:20"), items.keys)
        // The token is not put into the URL; it is carried as a header on the item.
        items.getValue("plex:10").run { assertEquals(listOf("movie", "Bacurau", "Filmes", "$base/library/parts/10/f.mkv", "2019", "tok"), listOf(kind, title, group, url, year, headers["X-Plex-Token"])) }
        val show = items.getValue("plex-show:20")
        // The grouped show has no address, season or episode.
        assertEquals(listOf("series", "Irmandade", "", null, null), listOf(show.kind, show.title, show.url, show.season, show.episode))
        // Episodes come back as (1,1), (1,2), (2,1): Ep 21, Ep 22, Ep 23.
        assertEquals(listOf("Ep 21", "Ep 22", "Ep 23"), runBlocking { store.episodes(show) }.map { it.title })
        // Section 2 is fetched with type=4 and the token header; recorded headers are looked up by
        // lower-case name.
        assertTrue(server.requests.any { it.first == "/library/sections/2/all?type=4" && it.second["x-plex-token"] == "tok" })
    }

    /**
     * Channels are imported without links, and a stream link is requested only when playbackURL
     * runs.
     */
    @Test fun importsPortalAndMakesLinkAtPlayTime() {
        server.route("/stalker_portal/server/load.php") { q ->
            val p = params(q)
            "{\"js\":" + when (p["action"]) {
                "handshake" -> """{"token":"T1"}"""
                "get_profile" -> """{"status":0}"""
                "get_genres" -> """[{"id":"5","title":"Esportes"}]"""
                "get_all_channels" -> """{"data":[{"id":"7","name":"Canal Sete","tv_genre_id":"5","cmd":"ffrt http://localhost/ch/7","xmltv_id":"c7"},{"id":"8","name":"Canal Oito","tv_genre_id":"9","cmd":"ffrt http://localhost/ch/8"}]}"""
                "create_link" -> """{"cmd":"ffmpeg ${if (p["cmd"]!!.endsWith("/7")) "http://stream.test/live/7.ts?play_token=abc" else "http://localhost/ch/8"}"}"""
                else -> "null"
            } + "}"
        }
        // Validation resolves links on a host outside 127.0.0.1; keep it paused as during playback.
        store.isWatching = true
        // The /c/ page address still leads to server/load.php; the MAC is passed as the user
        // field.
        assertEquals("2 conteúdos adicionados.", import("portal", "$base/stalker_portal/c/", user = "00:1a:79:12:34:56"))
        val items = store.items.associateBy { it.title }
        // Portal channels keep the raw cmd and an empty url until play time.
        items.getValue("Canal Sete").run { assertEquals(listOf("live", "Esportes", "c7", "ffrt http://localhost/ch/7", ""), listOf(kind, group, epgID, portalCommand, url)) }
        // Genre 9 is not among the genres served, so the channel falls back to Canais.
        assertEquals("Canais", items.getValue("Canal Oito").group)
        assertTrue(server.requests.none { "create_link" in it.first })
        assertEquals("http://stream.test/live/7.ts?play_token=abc", runBlocking { store.playbackURL(items.getValue("Canal Sete")) })
        val link = server.requests.last { "create_link" in it.first }
        // The stored command is sent form-encoded in the cmd parameter.
        assertTrue(link.first.contains("cmd=ffrt+http%3A%2F%2Flocalhost%2Fch%2F7"))
        assertEquals("Bearer T1", link.second["authorization"])
        // The MAC goes into a mac cookie, upper-cased and percent-encoded, first among the cookie
        // values.
        assertTrue(link.second["cookie"]!!.startsWith("mac=00%3A1A%3A79%3A12%3A34%3A56;"))
        // This channel's create_link reply keeps the localhost address from its command, and
        // playbackURL throws instead of returning it.
        val refused = runCatching { runBlocking { store.playbackURL(items.getValue("Canal Oito")) } }.exceptionOrNull()
        assertEquals("O portal não forneceu um link válido para este canal.", refused?.message)
    }

    /**
     * The guest library is saved under catalog-guest, read back by a new store, not readable as
     * plain text on disk, and swapped out while an account is signed in.
     */
    @Test fun libraryPersistsPerNamespaceEncrypted() {
        val s = store
        // A favorite change triggers the first save; the demo catalogue is not stored, so the
        // saved items list is empty.
        s.setFavorite(Demo.items[0], true)
        await { s.vault.readCatalog("catalog-guest") != null }
        assertEquals(emptyList<Media>(), s.vault.readCatalog("catalog-guest")!!.items)
        server.route("/l.m3u") { "#EXTM3U\n#EXTINF:-1 group-title=\"Canais\",Canal Persistido\n#EXTVLCOPT:http-referrer=$base/\n$base/live/p.ts\n" }
        assertEquals("1 conteúdos adicionados.", import("m3u", "$base/l.m3u"))
        await { s.vault.readCatalog("catalog-guest")?.items?.isNotEmpty() == true }
        // Taking and releasing the writer lock waits for any save still running before a second
        // store reads the vault.
        runBlocking { s.writer.withLock {} }
        // A new CatalogStore on the same application reads the vault, not the first store's
        // memory.
        val fresh = CatalogStore(compose.activity.application)
        assertEquals(s.items, fresh.items)
        assertEquals(s.playlists, fresh.playlists)
        assertEquals(setOf(Demo.items[0].id), fresh.profile.favorites)
        val files = File(compose.activity.filesDir, "vault").listFiles()!!
        assertTrue(files.any { it.name == "catalog-guest" })
        // Reading bytes as ISO-8859-1 maps each byte to one char, so a plain copy of the title,
        // file name or group would show up.
        files.forEach { file -> listOf("Canal Persistido", "l.m3u", "Canais").forEach { assertFalse("${file.name}: $it", it in file.readBytes().toString(Charsets.ISO_8859_1)) } }

        // A random address gives each run a new account.
        s.signup("${UUID.randomUUID()}@t.com", "senha-forte-1", "Ana")
        await { s.signedIn && !s.busy }
        // A new account starts with the demo catalogue and no playlists, not the guest library.
        assertEquals(Demo.items to emptyList<Playlist>(), s.items to s.playlists)
        s.signOut()
        await { !s.signedIn }
        // Signing out restores the guest library saved earlier.
        assertEquals(fresh.items, s.items)
    }

    /**
     * Validation waits while isWatching is set. It then marks the served channel ok and the
     * missing one failed, shows one warning and keeps the verdict on disk.
     */
    @Test fun failedChannelShowsItsWarning() {
        server.route("/live/boa.ts") { "TS" }
        server.route("/l.m3u") { "#EXTM3U\n#EXTINF:-1 group-title=\"Canais\",Canal Bom\n$base/live/boa.ts\n#EXTINF:-1 group-title=\"Canais\",Canal Ruim\n$base/live/ruim.ts\n" }
        val s = store
        s.isWatching = true
        assertEquals("2 conteúdos adicionados.", import("m3u", "$base/l.m3u"))
        // Five seconds of looper time plus a real pause give any validation job the chance to
        // start; none may have sent a request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(s.channelChecks.isEmpty() && server.requests.none { it.first.startsWith("/live/") })
        s.isWatching = false
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        await { s.validatingPlaylist == null }
        val ruim = s.items.first { it.title == "Canal Ruim" }
        // Canal Ruim is not routed, so the server answers 404 and the reason quotes that code.
        assertEquals(listOf("ok", "failed"), s.items.map { s.channelChecks[it.id]?.status })
        compose.onNodeWithText("Ao vivo").performClick()
        compose.onNode(hasText("Canal Ruim") and hasText("⚠ O servidor respondeu 404. Confira o acesso à lista ou atualize-a.")).assertIsDisplayed()
        compose.onAllNodesWithText("⚠", substring = true).assertCountEquals(1)
        // A new store sees the failed verdict, so checks are saved.
        assertEquals("failed", CatalogStore(compose.activity.application).channelChecks[ruim.id]?.status)
    }

    /**
     * A searched series lists its episodes by season and number with T/E labels, and tapping one
     * opens the player and requests its file. Remote episode order and addresses are checked after
     * that.
     */
    @Test fun seriesOpensEpisodesInOrderAndPlaysOne() {
        // Builds entries in the order S02E01, S01E02, S01E01, with files mar-21, mar-12 and
        // mar-11.
        server.route("/s.m3u") { listOf("2" to "1", "1" to "2", "1" to "1").joinToString("", "#EXTM3U\n") { (season, number) -> "#EXTINF:-1 group-title=\"Séries\",Mar Aberto S0${season}E0$number\n$base/vod/mar-$season$number.mp4\n" } }
        import("m3u", "$base/s.m3u")
        compose.onNodeWithText("Buscar").performClick()
        compose.onNodeWithText("Título").performTextInput("mar aberto")
        compose.onNodeWithText("Mar Aberto").performClick()
        // Episode rows are the nodes whose text contains " · "; their text parts are joined for
        // comparison.
        val episodes = { compose.onAllNodes(hasText(" · ", substring = true)).fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString { t -> t.text } } }
        await { episodes().isNotEmpty() }
        assertEquals(listOf("T1 E1 · Mar Aberto S01E01", "T1 E2 · Mar Aberto S01E02", "T2 E1 · Mar Aberto S02E01"), episodes())
        compose.onNodeWithText("T1 E1 · Mar Aberto S01E01").performClick()
        await { store.isWatching }
        compose.onNodeWithText("⌄ Minimizar").assertExists()
        // The player requests S01E01's file, mar-11.mp4.
        await { server.requests.any { it.first == "/vod/mar-11.mp4" } }

        xtream()
        import("xtream", base, "u1", "p@ss")
        val show = store.items.first { it.title == "Os Sertões" }
        val remote = runBlocking { store.episodes(show) }
        // Season keys arrive 2 then 1, and episodes 802 before 801; the result is Partida (1,1),
        // Chegada (1,2), Volta (2,1).
        assertEquals(listOf("Partida", "Chegada", "Volta"), remote.map { it.title })
        // Episode 801 keeps its mkv container_extension, while 802 has none and ends in .mp4.
        assertEquals(listOf("$base/series/u1/p%40ss/801.mkv", "$base/series/u1/p%40ss/802.mp4"), remote.take(2).map { it.url })
        assertEquals(listOf(1 to 1, 1 to 2, 2 to 1), remote.map { it.season to it.episode })
    }

    /**
     * A failed import leaves the library untouched, a typed guide address is trimmed and overrides
     * the list's url-tvg, and importing one address twice adds two playlists.
     */
    @Test fun importRulesKeepLibraryAndTypedGuide() {
        server.route("/a.m3u") { "#EXTM3U url-tvg=\"$base/lista.xml\"\n#EXTINF:-1,Canal A\n$base/live/a.ts\n" }
        // /nada.m3u is not routed, so the 404 becomes this refusal.
        assertEquals("O provedor respondeu 404. Verifique seu acesso.", import("m3u", "$base/nada.m3u"))
        assertEquals(Demo.items to emptyList<Playlist>(), store.items to store.playlists)
        import("m3u", "$base/a.m3u", epg = " $base/meu.xml ")
        import("m3u", "$base/a.m3u")
        // With no name given, each playlist is called Minha lista; only the first has the typed
        // guide, and the second uses the list's url-tvg.
        assertEquals(listOf("Minha lista" to "$base/meu.xml", "Minha lista" to "$base/lista.xml"), store.playlists.map { it.name to it.epgURL })
        // Each list here has one item, so items line up with playlists in the same order.
        assertEquals(store.playlists.map { it.id }, store.items.map { it.playlistID })
    }

    /**
     * Four refusals: a malformed MAC, a handshake without a token, a blocked profile and an empty
     * channel list.
     */
    @Test fun portalRefusals() {
        // The route closure captures this variable, so changing mode changes later replies.
        var mode = "no-token"
        server.route("/portal.php") { q ->
            when (params(q)["action"]) {
                "handshake" -> if (mode == "no-token") """{"js":{}}""" else """{"js":{"token":"T"}}"""
                "get_profile" -> """{"js":{"blocked":${if (mode == "blocked") 1 else 0}}}"""
                else -> """{"js":[]}"""
            }
        }
        val mac = "00:1A:79:00:00:01"
        // A MAC with only three dash-separated parts is refused.
        assertEquals("Informe o MAC que seu provedor autorizou.", import("portal", "$base/portal.php", user = "00-1A-79"))
        assertEquals("O portal não autorizou este dispositivo.", import("portal", "$base/portal.php", user = mac))
        mode = "blocked"
        assertEquals("Este dispositivo está bloqueado no provedor.", import("portal", "$base/portal.php", user = mac))
        mode = "open"
        // Handshake and profile pass, but every other action returns an empty js array.
        assertEquals("O portal não retornou canais autorizados.", import("portal", "$base/portal.php", user = mac))
        // The address is used as the endpoint as given, with the query starting at type=.
        assertTrue(server.requests.isNotEmpty() && server.requests.all { it.first.startsWith("/portal.php?type=") })
        assertTrue(store.playlists.isEmpty())
    }

    /**
     * Calls ChannelValidator.check directly for a redirect, a server error, a refused connection
     * and a scheme it does not probe.
     */
    @Test fun channelValidatorVerdicts() = runBlocking {
        server.route("/live/ok.ts") { "TS" }
        // The 302 points to the ok route, so following it ends in a 200 body.
        server.answer("/moved") { TestServer.Answer(302, ByteArray(0), mapOf("Location" to "/live/ok.ts")) }
        server.route("/broken", 500) { "" }
        // Binding port 0 and closing at once yields a local port that is now closed.
        val closed = ServerSocket(0).use { it.localPort }
        assertEquals("ok" to "", ChannelValidator.check("$base/moved", mapOf("User-Agent" to "VLC/3.0")).let { it.status to it.reason })
        // The first recorded request carries the caller's User-Agent.
        assertEquals("VLC/3.0", server.requests.first().second["user-agent"])
        assertEquals("failed" to "O servidor respondeu 500. Confira o acesso à lista ou atualize-a.", ChannelValidator.check("$base/broken", emptyMap()).let { it.status to it.reason })
        assertEquals("failed" to "O servidor recusou a conexão. Ele pode estar fora do ar.", ChannelValidator.check("http://127.0.0.1:$closed/x", emptyMap()).let { it.status to it.reason })
        assertEquals("inconclusive" to "Este tipo de endereço não pode ser verificado.", ChannelValidator.check("rtsp://127.0.0.1/x", emptyMap()).let { it.status to it.reason })
    }
}
