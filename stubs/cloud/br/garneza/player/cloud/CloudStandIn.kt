// Stand-in for the app's cloud backend (Supabase-style auth, rest/v1/rpc, functions/v1), in memory, for tests.
package br.garneza.player.cloud

import br.garneza.player.BuildConfig
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.concurrent.Executors
import java.util.function.BiConsumer
import org.json.JSONObject

object CloudStandIn {
    const val ADDRESS = "http://127.0.0.1:54321"
    // Robolectric may load this object once per sandbox: the running server's hooks and the updates
    // file live in the JVM-wide system properties, so every copy reaches the one server.
    private const val HOOKS = "br.garneza.player.cloud.hooks"
    private const val UPDATES = "br.garneza.player.cloud.updates"

    var updatesFile: File
        get() = File(System.getProperty(UPDATES, "stubs/cloud/app-info.json"))
        set(value) { System.setProperty(UPDATES, value.path) }

    private class User(val id: String, val email: String, val password: String)
    private class Access(val user: User, val expiresAt: Long)
    private class Lease(val user: String, val device: String, var beat: Long)
    private class Ticket(val secret: String, val created: Long, var email: String? = null)
    private class Failure(val code: Int, message: String) : Exception(message)

    /**
     * Accounts and tokens live only in these maps for the life of the JVM, unlike Supabase, which
     * keeps them in its database.
     */
    private val users = HashMap<String, User>()
    private val accessTokens = HashMap<String, Access>()
    private val refreshTokens = HashMap<String, User>()
    private val authCodes = HashMap<String, Pair<String, User>>()
    private val leases = HashMap<String, Lease>()
    /** The TV trial seconds each account has played, and the total each device last reported. */
    private val trialSeconds = HashMap<String, Double>()
    private val trialReported = HashMap<String, Double>()
    private val tickets = HashMap<String, Ticket>()
    private val paidPurchases = HashMap<String, String>()
    private val random = SecureRandom()

    fun start() { synchronized(System.getProperties()) {
        if (System.getProperties()[HOOKS] != null) return
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 54321), 0)
        server.createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
        server.executor = Executors.newCachedThreadPool { Thread(it, "cloud-stand-in").apply { isDaemon = true } }
        server.start()
        System.getProperties()[HOOKS] = BiConsumer<String, Array<String>> { action, args ->
            synchronized(this) {
                when (action) {
                    "paid" -> paidPurchases[args[1]] = args[0].trim().lowercase()
                    "confirm" -> {
                        val ticket = tickets[args[0]]?.takeIf { now() - it.created <= 300_000 } ?: throw IllegalStateException("no live ticket ${args[0]}")
                        ticket.email = users[args[1].trim().lowercase()]?.email ?: throw IllegalStateException("no user ${args[1]}")
                    }
                }
            }
        }
    } }

    /** Returns once listening; the server's own dispatcher thread keeps a JVM started here alive. */
    @JvmStatic fun main(args: Array<String>) = start()

    /** Makes [token] a paid purchase of the account [email]; only a test calls this. */
    fun registerPaidPurchase(email: String, token: String) = hook("paid", email, token)

    /** The signed-in user [email] confirms the TV ticket [id] at its url. */
    fun confirmTvTicket(id: String, email: String) = hook("confirm", id, email)

    @Suppress("UNCHECKED_CAST")
    private fun hook(action: String, vararg args: String) {
        start()
        (System.getProperties()[HOOKS] as BiConsumer<String, Array<String>>).accept(action, arrayOf(*args))
    }

    private fun now() = System.currentTimeMillis()

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        try {
            if (path != "/auth/v1/authorize" && path != "/functions/v1/app-info" && exchange.requestHeaders.getFirst("apikey") != BuildConfig.SUPABASE_KEY) throw Failure(401, "Invalid API key")
            val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = if (text.isBlank()) JSONObject() else JSONObject(text)
            val answer = synchronized(this) { route(exchange, "${exchange.requestMethod} $path", query, body) }
            when {
                exchange.responseHeaders.containsKey("Location") -> exchange.sendResponseHeaders(302, -1)
                answer == null -> exchange.sendResponseHeaders(204, -1)
                else -> send(exchange, 200, answer)
            }
        } catch (failure: Failure) {
            send(exchange, failure.code, JSONObject().put("msg", failure.message).toString())
        } catch (error: Exception) {
            send(exchange, 400, JSONObject().put("msg", "Invalid request: ${error.message}").toString())
        }
    }

    private fun bearer(exchange: HttpExchange): User {
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        return accessTokens[token]?.takeIf { it.expiresAt > now() / 1000 }?.user ?: throw Failure(401, "Sessão expirada. Entre novamente.")
    }

    private fun s256(verifier: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray()))

    private fun session(user: User): String {
        // Access tokens here are random UUIDs checked by lookup in accessTokens, unlike Supabase,
        // whose access tokens are signed JWTs.
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        val expiresAt = now() / 1000 + 3600
        accessTokens[access] = Access(user, expiresAt)
        refreshTokens[refresh] = user
        return JSONObject().put("access_token", access).put("token_type", "bearer").put("expires_in", 3600).put("expires_at", expiresAt)
            .put("refresh_token", refresh).put("user", JSONObject().put("id", user.id).put("email", user.email)).toString()
    }

    private fun send(exchange: HttpExchange, code: Int, text: String) {
        val bytes = text.toByteArray()
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun route(exchange: HttpExchange, call: String, query: Map<String, String>, body: JSONObject): String? = when (call) {
        "POST /auth/v1/signup" -> {
            val email = body.optString("email").trim()
            if ('@' !in email || body.optString("password").length < 8) throw Failure(422, "Informe um e-mail válido e uma senha com pelo menos 8 caracteres.")
            if (users.containsKey(email.lowercase())) throw Failure(422, "Este e-mail já tem uma conta.")
            session(User(UUID.randomUUID().toString(), email, body.optString("password")).also { users[email.lowercase()] = it })
        }
        "POST /auth/v1/token" -> when (query["grant_type"]) {
            "password" -> session(users[body.optString("email").trim().lowercase()]?.takeIf { it.password == body.optString("password") }
                ?: throw Failure(400, "E-mail ou senha incorretos."))
            "refresh_token" -> session(refreshTokens.remove(body.optString("refresh_token")) ?: throw Failure(400, "Sessão inválida. Entre novamente."))
            "pkce" -> {
                val (challenge, user) = authCodes.remove(body.optString("auth_code")) ?: throw Failure(400, "Código de login inválido ou já usado.")
                if (challenge != s256(body.optString("code_verifier"))) throw Failure(400, "O código de verificação não confere.")
                session(user)
            }
            else -> throw Failure(400, "Unsupported grant_type")
        }
        "GET /auth/v1/authorize" -> {
            val provider = query["provider"].orEmpty()
            val redirect = query["redirect_to"].orEmpty()
            val challenge = query["code_challenge"].orEmpty()
            if (provider.isBlank() || redirect.isBlank() || challenge.isBlank() || !query["code_challenge_method"].equals("s256", true)) throw Failure(400, "provider, redirect_to and an S256 code_challenge are required")
            // The sign-in provider is a stand-in that approves its one user.
            val email = "$provider-user@example.com"
            val user = users.getOrPut(email.lowercase()) { User(UUID.randomUUID().toString(), email, UUID.randomUUID().toString()) }
            val code = UUID.randomUUID().toString()
            authCodes[code] = challenge to user
            // Supabase would first send the browser to the provider's own sign-in page. Here the
            // redirect goes straight back to redirect_to with a fresh code.
            exchange.responseHeaders.set("Location", redirect + (if ('?' in redirect) "&" else "?") + "code=" + code)
            null
        }
        "POST /auth/v1/recover" -> {
            // Only checks for an '@' and answers {}. No recovery e-mail is sent and the address
            // need not belong to an account, whereas Supabase mails a recovery link to a
            // registered address.
            if ('@' !in body.optString("email")) throw Failure(422, "Informe um e-mail válido.")
            "{}"
        }
        "POST /rest/v1/rpc/acquire_playback", "POST /rest/v1/rpc/heartbeat_playback", "POST /rest/v1/rpc/release_playback", "POST /rest/v1/rpc/tv_trial_usage" -> {
            val user = bearer(exchange)
            val lease = body.optString("p_session")
            val device = body.optString("p_device")
            if (device.isBlank()) throw Failure(400, "p_device is required")
            val now = now()
            leases.values.removeIf { now - it.beat > 65_000 }
            when (call.substringAfterLast('/')) {
                "acquire_playback" -> {
                    if (lease.isBlank() || leases[lease]?.let { it.user != user.id } == true) throw Failure(400, "Invalid p_session")
                    val allowed = leases.count { it.value.user == user.id && it.key != lease } < 2
                    if (allowed) leases[lease] = Lease(user.id, device, now)
                    JSONObject().put("allowed", allowed).put("limit", 2).toString()
                }
                "heartbeat_playback" -> leases[lease]?.takeIf { it.user == user.id && it.device == device }?.let { it.beat = now; "true" } ?: "false"
                "release_playback" -> { if (leases[lease]?.user == user.id) leases.remove(lease); null }
                else -> {
                    // The account is charged the growth of the device's total; a lower total (data cleared) counts from zero.
                    val reported = body.optDouble("p_played_seconds", 0.0).takeIf { !it.isNaN() }?.coerceAtLeast(0.0) ?: 0.0
                    val last = trialReported.put(device, reported) ?: 0.0
                    val spent = (trialSeconds[user.id] ?: 0.0) + if (reported < last) reported else reported - last
                    trialSeconds[user.id] = spent
                    JSONObject().put("remainingSeconds", maxOf(0.0, 3600.0 - spent)).toString()
                }
            }
        }
        "POST /functions/v1/tv-auth" -> when (body.optString("action")) {
            "create" -> {
                if (body.optString("secret").isBlank()) throw Failure(400, "secret is required")
                val id = UUID.randomUUID().toString()
                tickets[id] = Ticket(body.optString("secret"), now())
                val code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"[random.nextInt(32)] }.joinToString("")
                JSONObject().put("id", id).put("url", "$ADDRESS/functions/v1/tv-auth?ticket=$id").put("code", code).toString()
            }
            "poll" -> {
                val id = body.optString("id")
                val ticket = tickets[id]?.takeIf { it.secret == body.optString("secret") } ?: throw Failure(404, "Código não encontrado.")
                val status = JSONObject()
                when {
                    now() - ticket.created > 300_000 -> { tickets.remove(id); status.put("status", "expired") }
                    ticket.email != null -> { tickets.remove(id); status.put("status", "complete").put("session", JSONObject(session(users.getValue(ticket.email!!.lowercase())))) }
                    else -> status.put("status", "pending")
                }.toString()
            }
            else -> throw Failure(400, "Unknown action")
        }
        "POST /functions/v1/verify-play-purchase" -> {
            val user = bearer(exchange)
            val token = body.optString("purchaseToken")
            if (token.isBlank()) throw Failure(400, "purchaseToken is required")
            JSONObject().put("premium", paidPurchases[token] == user.email.lowercase()).toString()
        }
        "GET /functions/v1/app-info" -> {
            val file = updatesFile
            if (query["page"] != "updates" || !file.isFile) throw Failure(404, "Not found")
            JSONObject(file.readText()).toString()
        }
        else -> throw Failure(404, "Not found")
    }
}
