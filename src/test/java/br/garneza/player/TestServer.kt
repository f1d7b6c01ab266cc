package br.garneza.player

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** A local HTTP server for the tests' lists, guides, provider answers and streams. */
class TestServer : AutoCloseable {
    class Answer(val status: Int, val body: ByteArray, val headers: Map<String, String> = emptyMap())
    /** Path with query, and the request headers (names in lower case), in the order they came. */
    val requests = CopyOnWriteArrayList<Pair<String, Map<String, String>>>()
    private val routes = ConcurrentHashMap<String, (String) -> Answer>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val query = exchange.requestURI.rawQuery.orEmpty()
            requests += (exchange.requestURI.rawPath + if (query.isEmpty()) "" else "?$query") to
                exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.joinToString(",") }
            val answer = routes[exchange.requestURI.rawPath]?.invoke(query) ?: Answer(404, "not found".toByteArray())
            answer.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            exchange.sendResponseHeaders(answer.status, if (answer.body.isEmpty()) -1 else answer.body.size.toLong())
            exchange.responseBody.use { it.write(answer.body) }
        }
        start()
    }
    val url get() = "http://127.0.0.1:${server.address.port}"

    /** Answers [path] (any query) with what [body] gives for the query string. */
    fun route(path: String, status: Int = 200, body: (String) -> String) { routes[path] = { Answer(status, body(it).toByteArray()) } }
    fun answer(path: String, answer: (String) -> Answer) { routes[path] = answer }

    override fun close() = server.stop(0)
}
