package br.garneza.player

import java.net.ConnectException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

// Probes a stream address: an answer in 2xx/3xx is "ok", an HTTP error or an unreachable host is
// "failed" with the reason, anything slower or stranger is "inconclusive".
object ChannelValidator {
    private val http = OkHttpClient.Builder()
        .connectTimeout(6, TimeUnit.SECONDS)
        .readTimeout(8, TimeUnit.SECONDS)
        .callTimeout(12, TimeUnit.SECONDS)
        .build()

    suspend fun check(url: String, headers: Map<String, String>): ChannelCheck = withContext(Dispatchers.IO) {
        val address = url.toHttpUrlOrNull()
            ?: return@withContext ChannelCheck("inconclusive", "Este tipo de endereço não pode ser verificado.")
        try {
            // Only the status line is read; closing the response drops the stream body.
            val request = Request.Builder().url(address).header("User-Agent", "GarneZa/1.9 Android")
                .apply { headers.forEach { (name, value) -> header(name, value) } }
                .build()
            http.newCall(request).execute().use { response ->
                if (response.code in 200..399) ChannelCheck("ok", "")
                else ChannelCheck("failed", "O servidor respondeu ${response.code}. Confira o acesso à lista ou atualize-a.")
            }
        } catch (e: UnknownHostException) {
            ChannelCheck("failed", "Servidor não encontrado. Confira o endereço da lista.")
        } catch (e: ConnectException) {
            ChannelCheck("failed", "O servidor recusou a conexão. Ele pode estar fora do ar.")
        } catch (e: Exception) {
            ChannelCheck("inconclusive", "O canal não respondeu a tempo.")
        }
    }
}
