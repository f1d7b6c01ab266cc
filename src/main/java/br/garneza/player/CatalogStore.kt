package br.garneza.player

import android.app.Application
import android.net.Uri
import android.util.Base64
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.security.SecureRandom
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class CatalogStore(application: Application) : AndroidViewModel(application) {
    val vault = SecureVault(application)
    val cloud = CloudClient()
    val provider = ProviderClient()
    val mobileAds = MobileAdClock(vault)
    val tvTrial = TVTrial(vault)
    val deviceID: String = loadIdentity().getString("id")

    var items by mutableStateOf(Demo.items)
    var playlists by mutableStateOf(emptyList<Playlist>())
    var credentials by mutableStateOf(emptyMap<String, Map<String, String>>())
    var profiles by mutableStateOf(listOf(Profile()))
    var activeID by mutableStateOf(profiles.first().id)
    val profile: Profile get() = profiles.firstOrNull { it.id == activeID } ?: profiles.first()
    // Hidden items and, for a kids profile, adult items stay out of every screen.
    val visible: List<Media> by derivedStateOf { profile.let { p -> items.filter { it.id !in p.hidden && !(p.isKids && it.adult) } } }
    var message by mutableStateOf<String?>(null)
    var busy by mutableStateOf(false)
    var libraryDirty by mutableStateOf(false)
    var premium by mutableStateOf(false)
    var namespace by mutableStateOf("guest")
    val signedIn: Boolean get() = namespace != "guest"
    val channelChecks: SnapshotStateMap<String, ChannelCheck> = mutableStateMapOf()
    var isWatching by mutableStateOf(false)
    var validatingPlaylist by mutableStateOf<Playlist?>(null)
    var validationCompleted by mutableStateOf(0)
    var guideIndex by mutableStateOf(emptyMap<String, List<Programme>>())

    val continueWatching: List<Media>
        get() {
            val byID = visible.associateBy { it.id }
            return profile.progress.entries.sortedWith(RecentProgressComparator())
                .filter { (_, p) -> p.seconds > 0 && (p.duration <= 0 || p.seconds < p.duration * 0.95) }
                .mapNotNull { byID[it.key] }
        }
    val favorites: List<Media> get() = visible.filter { it.id in profile.favorites }

    internal val writer = Mutex()
    @Volatile internal var writeRevision = 0
    private var validationJob: Job? = null
    private var guideJob: Job? = null
    private var oauthPending = false
    private var savedSession: JSONObject? = null

    init {
        cloud.session = loadSession()
        savedSession = cloud.session
        val owner = cloud.owner
        showLibrary(owner ?: "guest", readLibrary(owner ?: "guest"))
        viewModelScope.launch {
            tvTrial.load()
            mobileAds.useAccount(owner)
            refreshGuide(false)
        }
    }

    // MARK: - Biblioteca

    fun importList(address: String, name: String, source: String, epg: String, user: String, password: String, token: String) {
        busy = true
        message = null
        val owner = namespace
        viewModelScope.launch { importPlaylist(this, address, name, source, epg, user, password, token, owner) }
    }

    fun persist() {
        keepSession()
        val version = ++writeRevision
        val data = snapshot()
        val owner = namespace
        // Not cancelled with the ViewModel, so closing the app does not drop the last change.
        viewModelScope.launch(Dispatchers.IO + NonCancellable) { persistSnapshot(version, owner, data) }
    }

    internal fun snapshot() = CatalogDiskSnapshot(
        JSONObject()
            .put("playlists", jsonArray(playlists.map(Playlist::json)))
            .put("credentials", JSONObject().also { out -> credentials.forEach { (id, c) -> out.put(id, JSONObject(c)) } })
            .put("profiles", jsonArray(profiles.map(Profile::json)))
            .put("profileStates", JSONObject().also { out -> profiles.forEach { out.put(it.id, it.stateJson()) } })
            .put("activeProfile", activeID),
        items,
    )

    internal fun writeSnapshot(namespace: String, data: CatalogDiskSnapshot) = vault.writeCatalog("catalog-$namespace", data)

    private fun readLibrary(ns: String) = Triple(vault.readCatalog("catalog-$ns"), vault.read("guide-$ns"), vault.read("channel-health-$ns"))

    private fun showLibrary(ns: String, library: Triple<CatalogDiskSnapshot?, String?, String?>) {
        val (data, guide, checks) = library
        val meta = data?.metadata ?: JSONObject()
        namespace = ns
        playlists = meta.optJSONArray("playlists")?.objects()?.map(Playlist::decode).orEmpty()
        credentials = meta.optJSONObject("credentials")?.let { all ->
            all.keys().asSequence().associateWith { id -> all.getJSONObject(id).let { c -> c.keys().asSequence().associateWith(c::getString) } }
        }.orEmpty()
        val states = meta.optJSONObject("profileStates") ?: JSONObject()
        profiles = meta.optJSONArray("profiles")?.objects()?.map { Profile.decode(it, states.optJSONObject(it.text("id")) ?: JSONObject()) }
            .orEmpty().ifEmpty { listOf(Profile()) }
        activeID = meta.text("activeProfile").takeIf { id -> profiles.any { it.id == id } } ?: profiles.first().id
        items = loadNamespace(data).ifEmpty { if (playlists.isEmpty()) Demo.items else emptyList() }
        guideIndex = runCatching { indexGuide(JSONArray(guide.orEmpty()).objects().map(Programme::decode)) }.getOrDefault(emptyMap())
        channelChecks.clear()
        runCatching {
            val saved = JSONObject(checks.orEmpty())
            saved.keys().forEach { id ->
                val c = saved.getJSONObject(id)
                channelChecks[id] = ChannelCheck(c.text("status"), c.text("reason"), c.optLong("checkedAt"))
            }
        }
        validatingPlaylist = null
        libraryDirty = false
    }

    fun startValidation(playlist: Playlist) {
        validationJob?.cancel()
        val channels = items.filter { it.playlistID == playlist.id && it.kind == "live" }
        val owner = namespace
        validatingPlaylist = playlist
        validationCompleted = 0
        validationJob = viewModelScope.launch { startValidation(channels, owner) }
    }

    internal fun saveChecks(owner: String) {
        if (owner != namespace) return
        val out = JSONObject()
        channelChecks.forEach { (id, c) -> out.put(id, JSONObject().put("status", c.status).put("reason", c.reason).put("checkedAt", c.checkedAt)) }
        vault.write("channel-health-$owner", out.toString())
    }

    // MARK: - Guia

    private fun guideKey(channel: Media) = if (channel.epgID.isBlank()) channel.id else "${channel.playlistID}:${channel.epgID}"

    fun refreshGuide(force: Boolean = true) {
        val owner = namespace
        val now = System.currentTimeMillis()
        // Without force, only lists whose guide is missing or already over are loaded.
        val lists = playlists.filter { list ->
            list.epgURL.isNotBlank() && (force || guideIndex.none { (key, p) -> key.startsWith("${list.id}:") && p.last().end > now })
        }
        if (lists.isEmpty()) {
            if (force) message = "Nenhuma lista tem guia de programação."
            return
        }
        guideJob?.cancel()
        guideJob = viewModelScope.launch {
            val loaded = mutableListOf<Programme>()
            val failed = mutableListOf<Playlist>()
            for (list in lists) {
                try {
                    loaded += provider.guide(list)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    failed += list
                }
            }
            if (owner != namespace) return@launch
            val refreshed = (lists - failed.toSet()).map { it.id }.toSet()
            val all = guideIndex.filterKeys { it.substringBefore(':') !in refreshed }.values.flatten() + loaded
            guideIndex = indexGuide(all)
            withContext(Dispatchers.IO) { writeGuide(owner, all) }
            if (force) message = if (failed.isEmpty()) "Guia atualizado." else "Não foi possível carregar o guia de ${failed.joinToString { it.name }}."
        }
    }

    fun current(channel: Media): Programme? = guide(channel).firstOrNull { it.isOnAir() }

    fun guide(channel: Media): List<Programme> = guideIndex[guideKey(channel)].orEmpty()

    suspend fun loadChannelGuide(media: Media) {
        val list = playlists.firstOrNull { it.id == media.playlistID } ?: return
        val owner = namespace
        val rows = try {
            provider.channelGuide(media, list, credentials[list.id].orEmpty())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            emptyList()
        }
        if (rows.isEmpty() || owner != namespace) return
        val key = guideKey(media)
        guideIndex = guideIndex + indexGuide(guide(media) + rows.map { it.copy(channel = key) })
    }

    // MARK: - Reprodução

    suspend fun playbackURL(item: Media): String =
        provider.resolve(item, playlists.firstOrNull { it.id == item.playlistID }, credentials[item.playlistID].orEmpty())

    fun playbackRecommendations(item: Media): List<Media> = recommendationsForPlayback(item, CatalogParser.rank(visible, profile))

    suspend fun episodes(series: Media): List<Media> {
        val list = playlists.firstOrNull { it.id == series.playlistID }
        val remote = if (list?.source == "xtream") provider.episodes(series, list, credentials[list.id].orEmpty()) else emptyList()
        val found = remote.ifEmpty { visible.filter { series.seriesID != null && it.seriesID == series.seriesID && it.episode != null } }
        return found.sortedWith(EpisodeThenComparator(EpisodeSeasonComparator()))
    }

    private fun changeProfile(id: String, change: (Profile) -> Profile) {
        profiles = profiles.map { if (it.id == id) change(it) else it }
        persist()
    }

    fun saveProgress(profileID: String, item: Media, positionMs: Long, durationMs: Long) {
        if (item.kind == "live" || positionMs < 0) return
        val progress = Progress(positionMs / 1000.0, if (durationMs > 0) durationMs / 1000.0 else 0.0)
        val finished = progress.duration > 0 && progress.seconds >= progress.duration * 0.95
        changeProfile(profileID) {
            it.copy(progress = it.progress + (item.id to progress), watched = if (finished) it.watched + item.id else it.watched)
        }
    }

    fun recordPlay(item: Media) = changeProfile(activeID) {
        it.copy(recent = (listOf(item.id) + it.recent.filter { id -> id != item.id }).take(100), playCounts = it.playCounts + (item.id to (it.playCounts[item.id] ?: 0) + 1))
    }

    fun setFavorite(item: Media, favorite: Boolean) = changeProfile(activeID) {
        it.copy(favorites = if (favorite) it.favorites + item.id else it.favorites - item.id)
    }

    // MARK: - Perfis

    fun addProfile(name: String, avatar: String, kids: Boolean) {
        profiles = profiles + Profile(name = name.trim().ifEmpty { "Perfil ${profiles.size + 1}" }, avatar = avatar, isKids = kids)
        persist()
    }

    fun chooseProfile(id: String) {
        if (profiles.none { it.id == id }) return
        activeID = id
        persist()
    }

    fun updateProfile(profile: Profile) = changeProfile(profile.id) { profile }

    // MARK: - Conta

    // Saves or drops the session, then opens the library, ad clock and premium state of the account.
    private suspend fun accountChanged() {
        val session = cloud.session
        val owner = cloud.owner
        val ns = owner ?: "guest"
        withContext(Dispatchers.IO) { if (session != null) vault.write("session", session.toString()) else vault.delete("session") }
        savedSession = session
        premium = false
        if (ns != namespace) {
            validationJob?.cancel()
            guideJob?.cancel()
            val library = withContext(Dispatchers.IO) { readLibrary(ns) }
            if (cloud.owner != owner) return
            showLibrary(ns, library)
        }
        mobileAds.useAccount(owner)
        refreshGuide(false)
    }

    private fun account(failure: String, action: suspend () -> String) {
        busy = true
        message = null
        viewModelScope.launch {
            try {
                message = commitAccountLogin(viewModelScope) { action() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                message = e.localizedMessage ?: failure
            } finally {
                busy = false
            }
        }
    }

    fun login(email: String, password: String) = account("Não foi possível entrar. Tente novamente.") {
        if (!cloud.login(email, password, false, null)) throw IllegalStateException("Não foi possível entrar. Tente novamente.")
        accountChanged()
        "Você entrou na sua conta."
    }

    fun signup(email: String, password: String, name: String) = account("Não foi possível criar a conta. Tente novamente.") {
        if (cloud.login(email, password, true, name.trim().ifEmpty { null })) {
            accountChanged()
            "Conta criada. Você já está conectado."
        } else "Conta criada. Confirme seu e-mail para entrar."
    }

    fun resetPassword(email: String) = account("Não foi possível enviar o e-mail. Tente novamente.") {
        require(email.contains('@')) { "Informe o e-mail da sua conta." }
        cloud.resetPassword(email.trim())
        "Enviamos um link para redefinir a senha para ${email.trim()}."
    }

    fun signOut() {
        cloud.session = null
        viewModelScope.launch {
            accountChanged()
            message = "Você saiu da conta."
        }
    }

    fun startOauth(provider: String, openURL: (String) -> Unit) {
        try {
            val bytes = ByteArray(32).also(SecureRandom()::nextBytes)
            val verifier = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            saveOauthVerifier(verifier)
            val url = cloud.oauth(provider, verifier)
            busy = true
            oauthPending = true
            openURL(url)
        } catch (e: Exception) {
            busy = false
            oauthPending = false
            message = e.localizedMessage ?: "Não foi possível abrir a entrada pelo navegador."
        }
    }

    fun callback(uri: Uri) {
        if (uri.scheme != "garneza" || uri.host != "auth") return
        oauthPending = false
        val code = uri.getQueryParameter("code")
        val verifier = readOauth()
        if (code.isNullOrBlank() || verifier == null) {
            busy = false
            message = uri.getQueryParameter("error_description") ?: "Não foi possível concluir a entrada. Tente novamente."
            return
        }
        account("Não foi possível concluir a entrada. Tente novamente.") {
            try {
                cloud.callback(code, verifier)
            } finally {
                clearOauth()
            }
            accountChanged()
            "Você entrou na sua conta."
        }
    }

    // Back from the browser without a callback: the sign-in was abandoned.
    fun onAuthResume() {
        keepSession()
        if (!oauthPending) return
        oauthPending = false
        busy = false
    }

    fun finishTVLogin(session: JSONObject) {
        cloud.session = session
        viewModelScope.launch {
            accountChanged()
            message = "TV conectada à sua conta."
        }
    }

    // Throws when the cloud does not confirm the purchase, so PlaySubscriptions neither acknowledges it nor reports it.
    suspend fun verifyPlayPurchase(token: String) {
        premium = JSONObject(cloud.function("verify-play-purchase", JSONObject().put("purchaseToken", token))).optBoolean("premium")
        check(premium) { "A assinatura não foi confirmada." }
    }

    // A session the cloud refreshed since the last sign-in is kept for the next start.
    private fun keepSession() {
        val session = cloud.session ?: return
        if (session === savedSession || session.optJSONObject("user")?.text("id") != namespace) return
        savedSession = session
        vault.write("session", session.toString())
    }

    override fun onCleared() = keepSession()
}
