/*
 * Drives MainActivity end to end under Robolectric. The tests find Compose nodes by their visible
 * text and read the CatalogStore view model straight from the activity. They cover home row
 * ranking and continue watching, accent-insensitive search, favourites, kids profiles, account
 * sign-up and login with token refresh, an OAuth return through a deep link, TV pairing, premium
 * purchase checks, update checks, and CloudClient's refresh and error handling. Each test starts
 * CloudStandIn and clears androidx's cached view model factory first. Lists come from an M3U file
 * served by the test's own TestServer, which is closed afterwards.
 */
package br.garneza.player

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import br.garneza.player.cloud.CloudStandIn
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The helpers never scroll, so the tall screen qualifier gives lazy lists room to compose the rows
 * and items the text lookups and bounds checks need.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1800dp")
class AccountJobsTest {
    /**
     * An empty rule attaches to whatever activity ActivityScenario launches, which lets one test
     * launch MainActivity twice.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * JUnit builds a new instance per test, so each test gets its own server, and close() shuts it
     * down after the test.
     */
    private val server = TestServer()
    /**
     * A random address per instance means each test signs up a new account.
     */
    private val email = "${UUID.randomUUID()}@t.com"
    @Before fun cloud() {
        // The reflective reset below makes the next AndroidViewModelFactory bind to this test's
        // Application instead of an earlier one.
        CloudStandIn.start()
        // androidx caches the first test's Application in a static factory; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }
    @After fun close() = server.close()

    private fun launch() = ActivityScenario.launch(MainActivity::class.java)
    /**
     * ViewModelProvider returns the instance the activity already holds, so changes made through
     * this store show in the UI.
     */
    private val ActivityScenario<MainActivity>.store: CatalogStore
        get() { lateinit var store: CatalogStore; onActivity { store = ViewModelProvider(it)[CatalogStore::class.java] }; return store }
    /**
     * Each poll first drains the main looper, because Robolectric leaves posted work queued there
     * until it is idled. The wait gives up after 10 seconds.
     */
    private fun await(check: () -> Boolean) = compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); check() }
    private fun see(text: String) = await { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Checks at once without waiting, so it is meaningful only after a see() has let the UI
     * settle.
     */
    private fun absent(text: String) = assertTrue(compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty())
    /**
     * Waits for each text in turn and clicks the first match when several nodes share it.
     */
    private fun click(vararg texts: String) = texts.forEach { see(it); compose.onAllNodesWithText(it)[0].performClick(); compose.waitForIdle() }
    /**
     * Matches the field through its label text and replaces the whole value rather than appending
     * to it.
     */
    private fun type(label: String, value: String) = compose.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)
    private fun bounds(text: String) = compose.onAllNodesWithText(text)[0].fetchSemanticsNode().boundsInRoot

    private fun import(store: CatalogStore, vararg entries: Pair<String, String>) {
        // Each pair becomes one EXTINF entry whose group-title is the second element and whose
        // path is /v0.mp4, /v1.mp4 and so on by index.
        server.route("/list.m3u") { "#EXTM3U\n" + entries.mapIndexed { i, (title, group) -> "#EXTINF:-1 group-title=\"$group\",$title\n/v$i.mp4" }.joinToString("\n") }
        store.importList("${server.url}/list.m3u", "Teste", "m3u", "", "", "", "")
        // The import runs in the background, and busy drops when it ends.
        await { !store.busy }
        // Three pairs must give "3 conteúdos adicionados.", so a partial or failed import fails
        // here.
        assertEquals("${entries.size} conteúdos adicionados.", store.message)
    }

    /**
     * The !! fails the test if the login leaves no session.
     */
    private fun account(mail: String) = runBlocking { CloudClient().apply { login(mail, "segredo123", true, null) }.session!! }

    @Test fun homeRanksRowsAndContinueWatching() = launch().use { scenario ->
        val store = scenario.store
        import(store, "Drama Um" to "Filmes Drama", "Comédia Um" to "Filmes Comédia", "Terror Um" to "Filmes Terror")
        // Making Terror the profile's only genre should lift the Terror row above the other genre
        // rows.
        store.updateProfile(store.profile.copy(genres = setOf("Terror")))
        val (drama, comedy, horror) = listOf("Drama Um", "Comédia Um", "Terror Um").map { t -> store.items.first { it.title == t } }
        // Drama is 60,000 of 3,600,000 ms in, horror is 30,000 ms in, and comedy is 3,500,000 ms
        // in, about 97%.
        store.saveProgress(store.activeID, drama, 60_000, 3_600_000)
        Thread.sleep(5) // Progress is stamped with the wall clock, which Robolectric's SystemClock does not move.
        store.saveProgress(store.activeID, horror, 30_000, 3_600_000)
        store.saveProgress(store.activeID, comedy, 3_500_000, 3_600_000)
        // Comedy, near its end, is left out. Terror comes first because its progress is newer, so
        // the order is most recent first.
        assertEquals(listOf("Terror Um", "Drama Um"), store.continueWatching.map { it.title })
        see("Continuar assistindo")
        assertTrue(bounds("Terror Um").left < bounds("Drama Um").left)
        // Comparing the headers' tops with their sorted copy fails unless the rows run top to
        // bottom in exactly this order.
        val rows = listOf("Continuar assistindo", "Filmes Terror", "Filmes Drama", "Filmes Comédia").map { bounds(it).top }
        assertEquals(rows.sorted(), rows)
    }

    @Test fun searchIsNormalized() = launch().use { scenario ->
        import(scenario.store, "Ação Total" to "Filmes", "Drama Um" to "Filmes")
        click("Buscar")
        // The unaccented "acao" must still match "Ação Total".
        type("Título", "acao")
        see("Ação Total")
        absent("Drama Um")
        type("Título", "xyz")
        see("Nada encontrado para “xyz”.")
    }

    @Test fun favouriteFromDetailShowsInMyList() = launch().use { scenario ->
        click("Buscar")
        // The item is found without any import, and its id is asserted as demo:series:sertao
        // below.
        type("Título", "sertao")
        click("Histórias do Sertão", "Adicionar à minha lista")
        see("Remover da minha lista")
        // Closes the details and opens the list screen.
        click("Fechar", "Minha lista")
        see("Histórias do Sertão")
        absent("Nada salvo ainda. Abra uma série e adicione à sua lista.")
        assertEquals(listOf("demo:series:sertao"), scenario.store.favorites.map { it.id })
    }

    @Test fun kidsProfileHidesAdultAndKeepsGenres() = launch().use { scenario ->
        val store = scenario.store
        import(store, "Noite xxx" to "Filmes", "Noite Livre" to "Filmes")
        click("Ajustes", "Perfis", "Novo perfil")
        type("Nome do perfil", "Pequenos")
        compose.onNodeWithContentDescription("avatar3").performClick()
        // onNode demands a single match, so the new-profile form must show exactly one toggleable
        // control.
        compose.onNode(isToggleable()).performClick()
        click("Salvar", "Pequenos")
        see("Em uso • Infantil")
        assertEquals(Triple("Pequenos", "avatar3", true), store.profile.run { Triple(name, avatar, isKids) })
        click("Buscar")
        type("Título", "noite")
        see("Noite Livre")
        absent("Noite xxx")
        click("Ajustes")
        // Taps the second Editar on the settings screen.
        compose.onAllNodesWithText("Editar")[1].performClick()
        click("Comédia", "Salvar")
        // Editing the kids profile keeps the genre that was picked.
        assertEquals(setOf("Comédia"), store.profile.genres)
    }

    @Test fun cloudAccountFromSettings() {
        launch().use { scenario ->
            click("Ajustes", "Conta")
            type("E-mail", email)
            type("Senha", "segredo123")
            click("Criar conta")
            see("Conta criada. Você já está conectado.")
            see(email)
            click("Sair")
            see("Você saiu da conta.")
            click("Esqueci a senha")
            see("Enviamos um link para redefinir a senha para $email.")
            type("Senha", "errada00")
            click("Entrar")
            see("E-mail ou senha incorretos.")
            type("Senha", "segredo123")
            click("Entrar")
            see("Você entrou na sua conta.")
            val store = scenario.store
            // The vault keeps the session as its JSON text.
            assertEquals(store.cloud.session.toString(), store.vault.read("session"))
            // Moving expiry to 30 seconds from now makes the next rpc refresh first. Afterwards
            // the token must differ and the new session must last beyond a minute.
            val old = JSONObject(store.cloud.session.toString()).put("expires_at", System.currentTimeMillis() / 1000 + 30)
            store.cloud.session = old
            runBlocking { store.cloud.rpc("tv_trial_usage", JSONObject().put("p_device", store.deviceID)) }
            assertNotEquals(old.getString("access_token"), store.cloud.session!!.getString("access_token"))
            assertTrue(store.cloud.session!!.getLong("expires_at") > System.currentTimeMillis() / 1000 + 60)
        }
        // A fresh activity must restore the signed-in session from the vault with the same access
        // token.
        launch().use { scenario ->
            val store = scenario.store
            assertTrue(store.signedIn)
            assertEquals(JSONObject(store.vault.read("session")!!).getString("access_token"), store.cloud.session!!.getString("access_token"))
            click("Ajustes", "Conta")
            see(email)
        }
    }

    @Test fun oauthRoundTripThroughDeepLink() = launch().use { scenario ->
        val store = scenario.store
        click("Ajustes", "Conta", "Entrar com Google")
        // Reads the URL the app handed to the browser intent.
        val url = shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).nextStartedActivity.data.toString()
        assertTrue(url.startsWith("${CloudStandIn.ADDRESS}/auth/v1/authorize?provider=google"))
        // A pending "oauth" entry is stored while the login is under way.
        assertTrue(store.vault.read("oauth")!!.isNotBlank())
        // Requests the authorize URL with redirects off, so the Location header exposes the deep
        // link the app would receive.
        val location = (URL(url).openConnection() as HttpURLConnection).run { instanceFollowRedirects = false; getHeaderField("Location").also { disconnect() } }
        assertTrue(location.startsWith("garneza://auth/callback?code="))
        // ActivityScenario follows the activity by its launch intent, which onNewIntent replaces.
        scenario.onActivity { val launched = it.intent; InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(location))); it.intent = launched }
        see("Você entrou na sua conta.")
        assertEquals("google-user@example.com", store.cloud.email)
        // The pending entry is removed once the callback is handled.
        assertNull(store.vault.read("oauth"))
    }

    @Test fun tvPairingProtocol() = launch().use { scenario ->
        val store = scenario.store
        account(email)
        // The same secret goes with both create and poll.
        val secret = UUID.randomUUID().toString()
        // put mutates the action object, so poll carries the secret on every call.
        fun tv(action: JSONObject) = JSONObject(runBlocking { store.cloud.request("/functions/v1/tv-auth", action.put("secret", secret), authenticated = false) })
        val ticket = tv(JSONObject().put("action", "create").put("provider", "google"))
        val poll = JSONObject().put("action", "poll").put("id", ticket.getString("id"))
        // Until the ticket is confirmed the poll reports pending.
        assertEquals("pending", tv(poll).getString("status"))
        CloudStandIn.confirmTvTicket(ticket.getString("id"), email)
        val done = tv(poll)
        assertEquals("complete", done.getString("status"))
        // The session from the completed poll is handed to the store, which must persist it.
        store.finishTVLogin(done.getJSONObject("session"))
        await { store.message == "TV conectada à sua conta." }
        assertEquals(email, store.cloud.email)
        assertEquals(store.cloud.session.toString(), store.vault.read("session"))
    }

    @Test fun premiumNeedsAccountAndServerVerification() = launch().use { scenario ->
        val store = scenario.store
        lateinit var subscriptions: PlaySubscriptions
        // The billing wrapper is a private field, so it is read through reflection.
        scenario.onActivity { subscriptions = MainActivity::class.java.getDeclaredField("subscriptions").apply { isAccessible = true }.get(it) as PlaySubscriptions }
        click("Ajustes", "Premium")
        await { compose.onAllNodes(hasText("Não foi possível c", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        see("R$ 14,90")
        // Buying before sign-in is refused with the account message.
        subscriptions.purchase(false)
        assertEquals("Entre na sua conta para assinar e usar o Premium em todos os seus aparelhos.", subscriptions.message)
        store.signup(email, "segredo123", "")
        await { store.signedIn }
        val token = UUID.randomUUID().toString()
        // A random token keeps this purchase unknown to CloudStandIn until it is registered below.
        val purchase = Purchase("""{"productId":"${PlaySubscriptions.MONTHLY}","purchaseToken":"$token","purchaseState":0,"acknowledged":true}""", "")
        val ok = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()
        // Delivers the purchase as the billing callback would.
        subscriptions.onPurchasesUpdated(ok, listOf(purchase))
        await { !subscriptions.busy }
        // Without server confirmation premium stays off and the user is told to restore purchases.
        assertFalse(store.premium)
        assertEquals("Não foi possível validar sua assinatura. Verifique a conexão e tente Restaurar compras.", subscriptions.message)
        see("Você está no plano gratuito")
        // After the token is registered as paid, the same purchase must unlock premium.
        CloudStandIn.registerPaidPurchase(email, token)
        subscriptions.onPurchasesUpdated(ok, listOf(purchase))
        await { store.premium }
        see("Premium ativo na sua conta")
    }

    @Test fun updateCheckOnOpen() {
        launch().use {
            click("Ajustes", "Atualização")
            see("Você está usando a versão 1.12")
        }
        val previous = CloudStandIn.updatesFile
        // The update file now advertises version 1.13, yet the screen must show the fetch failure
        // and no offer of the new version.
        CloudStandIn.updatesFile = File.createTempFile("app-info", ".json").apply {
            writeText("""{"androidMobile":{"version":"1.13","code":100020,"storeCode":100020,"apk":"${CloudStandIn.ADDRESS}/storage/v1/object/public/app-releases/iptv-100020.apk","sha256":"${"a".repeat(64)}"}}""")
        }
        try {
            launch().use {
                click("Ajustes", "Atualização")
                see("Não foi possível buscar a atualização. Tente novamente mais tarde.")
                absent("Nova versão 1.13")
            }
        } finally { CloudStandIn.updatesFile = previous }
    }

    private fun CloudClient.intercept(answer: (Interceptor.Chain) -> Response) = apply {
        // Replaces the private http client, so every request is answered by the given function.
        CloudClient::class.java.getDeclaredField("http").apply { isAccessible = true }.set(this, OkHttpClient.Builder().addInterceptor { answer(it) }.build())
    }

    @Test fun cloudClientRefreshOwnerAndErrorText() = runBlocking {
        val a = account(email)
        val b = account("${UUID.randomUUID()}@t.com")
        val fresh = CloudClient().also { it.session = a }
        fresh.rpc("tv_trial_usage", JSONObject().put("p_device", "d"))
        // The rpc leaves the very same session object in place.
        assertSame(a, fresh.session)
        // A request made for another expected owner fails with the account-changed message.
        assertEquals("A conta mudou. Tente novamente.", runCatching { fresh.request("/rest/v1/rpc/tv_trial_usage", JSONObject(), expectedOwner = "outro") }.exceptionOrNull()?.message)
        val swapped = CloudClient().also { it.session = JSONObject(a.toString()).put("expires_at", 0) }
        // An expired session forces a refresh, and during that refresh the interceptor swaps in
        // account b's session.
        swapped.intercept { chain -> if ("refresh_token" in chain.request().url.toString()) swapped.session = b; chain.proceed(chain.request()) }
        assertEquals("A sessão mudou. Entre novamente.", runCatching { swapped.rpc("tv_trial_usage", JSONObject().put("p_device", "d")) }.exceptionOrNull()?.message)
        // The swap is kept and the call fails instead of overwriting it.
        assertSame(b, swapped.session)
        // Account a's token paired with b's refresh token yields another user on refresh, so the
        // call fails and the session stays untouched.
        val mixed = JSONObject(a.toString()).put("expires_at", 0).put("refresh_token", b.getString("refresh_token"))
        val other = CloudClient().also { it.session = mixed }
        assertEquals("A sessão mudou. Entre novamente.", runCatching { other.rpc("tv_trial_usage", JSONObject().put("p_device", "d")) }.exceptionOrNull()?.message)
        assertSame(mixed, other.session)
        fun failure(code: Int, body: String) = runCatching {
            runBlocking { CloudClient().intercept { Response.Builder().request(it.request()).protocol(Protocol.HTTP_1_1).code(code).message("x").body(body.toResponseBody()).build() }.request("/x", authenticated = false) }
        }.exceptionOrNull() as CloudException
        // The error text prefers msg, then message, then error.
        assertEquals("a", failure(400, """{"msg":"a","message":"b","error":"c"}""").message)
        assertEquals("b", failure(400, """{"message":"b","error":"c"}""").message)
        // The HTTP status is kept on the exception.
        assertEquals(502, failure(502, """{"error":"c"}""").run { assertEquals("c", message); code })
        // A body that is not JSON gives the generic connection message.
        assertEquals("Não foi possível conectar à conta. Tente novamente.", failure(500, "<html>erro</html>").message)
        // Long server messages are cut to 250 characters.
        assertEquals(250, failure(400, JSONObject().put("msg", "x".repeat(300)).toString()).message!!.length)
    }
}
