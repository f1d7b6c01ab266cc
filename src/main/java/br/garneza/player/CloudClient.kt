/*
 * Wraps a Supabase backend, configured through BuildConfig, for sign-in, RPC calls, edge functions
 * and playback screen leases. Every network call goes through request, which for authenticated
 * calls first runs ensureSession to refresh the token under a mutex, then checks that the
 * signed-in user has not changed. The shared session field holds the raw auth response; login and
 * callback set it, ensureSession replaces it, and owner, email and the bearer token are read from
 * it. Playback calls acquire, heartbeat and release with the same lease and device identifiers.
 */
package br.garneza.player

import android.util.Base64
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class CloudClient {
    /**
     * callTimeout caps the whole call at 15 seconds, including connect and read.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .callTimeout(15, TimeUnit.SECONDS)
        .build()

    /**
     * Volatile so that a session replaced by one coroutine is seen by requests running on IO
     * threads.
     */
    @Volatile var session: JSONObject? = null
    private val refreshMutex = Mutex()
    val configured: Boolean get() = BuildConfig.SUPABASE_URL.isNotBlank() && BuildConfig.SUPABASE_KEY.isNotBlank()
    val owner: String? get() = session?.optJSONObject("user")?.text("id")
    val email: String get() = session?.optJSONObject("user")?.text("email").orEmpty()

    /**
     * The default expectedOwner is read when the call starts, before any refresh, so the call
     * fails if the account switches while it waits.
     */
    suspend fun request(path: String, body: JSONObject? = null, method: String = if (body == null) "GET" else "POST", authenticated: Boolean = true, expectedOwner: String? = if (authenticated) owner else null): String = withContext(Dispatchers.IO) {
        if (!configured) throw IllegalArgumentException("A conta na nuvem está sendo ativada. Continue neste dispositivo para testar.")
        if (authenticated) {
            ensureSession()
            if (expectedOwner == null || expectedOwner != owner) throw IllegalArgumentException("A conta mudou. Tente novamente.")
        }
        // The snapshot keeps the owner check and the bearer token on the same session object, even
        // if another coroutine replaces session in between.
        val authSnapshot = if (authenticated) session else null
        if (authenticated && authSnapshot?.optJSONObject("user")?.text("id") != expectedOwner) {
            throw IllegalArgumentException("A conta mudou. Tente novamente.")
        }
        val request = Request.Builder()
            .url(BuildConfig.SUPABASE_URL + path)
            .header("apikey", BuildConfig.SUPABASE_KEY)
            .header("Content-Type", "application/json")
        // Without a non-blank token only the apikey header is sent.
        authSnapshot?.text("access_token")?.takeIf(String::isNotBlank)?.let {
            request.header("Authorization", "Bearer $it")
        }
        // Any non-GET method always sends a body, an empty JSON object when none is given; a body
        // passed with GET is dropped.
        if (method != "GET") request.method(method, (body ?: JSONObject()).toString().toRequestBody("application/json".toMediaType()))
        val response = http.newCall(request.build()).execute()
        response.use { result ->
        val text = result.body?.string().orEmpty()
        if (!result.isSuccessful) {
            // Takes the error text from msg, then message, then error; a non-JSON body yields
            // null, so the generic message is used, cut to 250 characters.
            val reason = runCatching {
                val json = JSONObject(text)
                json.text("msg").ifBlank {
                    json.text("message").ifBlank { json.text("error") }
                }
            }.getOrNull().orEmpty()
            throw CloudException(result.code, reason.ifBlank { "Não foi possível conectar à conta. Tente novamente." }.take(250))
        }
        text
        }
    }

    private suspend fun ensureSession() {
        // The Mutex is not reentrant, so the refresh request below uses authenticated = false to
        // avoid calling ensureSession again and deadlocking.
        refreshMutex.withLock {
            val current = session ?: throw IllegalStateException("Entre na sua conta para sincronizar.")
            val expiresAt = current.optLong("expires_at", 0)
            // expires_at is in seconds and refresh starts 60 seconds early: with now at 1000 and
            // expires_at at 1050, 1050 > 1060 fails and a refresh runs. A missing expires_at reads
            // as 0 and always refreshes.
            if (expiresAt > System.currentTimeMillis() / 1000 + 60) return
            val response = request("/auth/v1/token?grant_type=refresh_token", JSONObject().put("refresh_token", current.text("refresh_token")), authenticated = false)
            val renewed = JSONObject(response)
            // Rejects the renewal if it belongs to another user or if session was replaced while
            // the refresh ran, such as by a new login.
            if (renewed.optJSONObject("user")?.text("id") != current.optJSONObject("user")?.text("id") || session !== current) {
            throw IllegalArgumentException("A sessão mudou. Entre novamente.")
        }
        session = renewed
        }
    }

    suspend fun login(email: String, password: String, signup: Boolean, name: String?): Boolean {
        // Signup needs at least 8 characters; sign-in only needs a non-empty password.
        if (password.length < (if (signup) 8 else 1) || !email.contains('@')) throw IllegalArgumentException("Informe e-mail e uma senha válida, com pelo menos 8 caracteres ao criar conta.")
        val path = if (signup) "/auth/v1/signup" else "/auth/v1/token?grant_type=password"
        val body = JSONObject().put("email", email.trim()).put("password", password).put("data", JSONObject().put("display_name", name))
        val json = JSONObject(request(path, body, authenticated = false))
        val token = json.text("access_token")
        // A response without access_token leaves session unchanged and returns false.
        return token?.isNotEmpty() == true && json.also { session = it } != null
    }

    fun oauth(provider: String, verifier: String): String {
        if (!configured) throw IllegalArgumentException("A conta na nuvem está sendo ativada. Continue neste dispositivo para testar.")
        // The PKCE challenge is the SHA-256 of the verifier, Base64url-encoded without padding;
        // callback must receive the same verifier.
        val challenge = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()).let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }
        val redirect = URLEncoder.encode("garneza://auth/callback", "UTF-8")
        return "${BuildConfig.SUPABASE_URL}/auth/v1/authorize?provider=$provider&redirect_to=$redirect&code_challenge=$challenge&code_challenge_method=s256"
    }

    /**
     * Replaces session with the token response as is.
     */
    suspend fun callback(code: String, verifier: String) { session = JSONObject(request("/auth/v1/token?grant_type=pkce", JSONObject().put("auth_code", code).put("code_verifier", verifier), authenticated = false)) }
    suspend fun resetPassword(email: String) { request("/auth/v1/recover", JSONObject().put("email", email).put("redirect_to", "garneza://auth/callback"), authenticated = false) }
    suspend fun rpc(name: String, body: JSONObject = JSONObject()) = request("/rest/v1/rpc/$name", body)
    suspend fun function(name: String, body: JSONObject = JSONObject()) = request("/functions/v1/$name", body)
    suspend fun acquire(profile: String, item: String, device: String, lease: String): Boolean {
        val result = JSONObject(rpc("acquire_playback", JSONObject().put("p_session", lease).put("p_device", device).put("p_profile", profile).put("p_item", item)))
        // acquire either returns true or throws, with the account's screen limit in the message.
        if (!result.optBoolean("allowed")) throw IllegalStateException("As ${result.optInt("limit")} telas da sua conta já estão em uso. Encerre uma reprodução para assistir aqui.")
        return true
    }
    /**
     * True only when the raw response body, trimmed, is exactly true.
     */
    suspend fun heartbeat(device: String, lease: String): Boolean = rpc("heartbeat_playback", JSONObject().put("p_session", lease).put("p_device", device)).trim() == "true"
    /**
     * The response is ignored; only HTTP failures surface, as CloudException.
     */
    suspend fun release(device: String, lease: String) { rpc("release_playback", JSONObject().put("p_session", lease).put("p_device", device)) }
}
