/*
 * Turns a raw artwork value into an absolute URL, resolving relative paths against a base address,
 * and builds the headers for fetching that image. Caller headers are forwarded only when the image
 * shares scheme, host and port with the stream or base address; User-Agent is the exception and is
 * always kept.
 */
package br.garneza.player

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

fun artworkAddress(value: String, base: String): String? {
    val trimmed = value.trim().replace("&amp;", "&")
    if (trimmed.isBlank() || trimmed.equals("null", ignoreCase = true)) return null
    return trimmed.toHttpUrlOrNull()?.toString()
        ?: base.toHttpUrlOrNull()?.resolve(trimmed)?.toString()
}

fun artworkHeaders(url: String, stream: String, base: String, provided: Map<String, String>): Map<String, String> {
    val art = url.toHttpUrlOrNull() ?: return emptyMap()
    val sameSource = listOfNotNull(stream.toHttpUrlOrNull(), base.toHttpUrlOrNull()).any {
        it.scheme == art.scheme && it.host == art.host && it.port == art.port
    }
    val headers = provided
        .filterKeys {
            !it.equals("Accept", ignoreCase = true) &&
            !it.equals("Host", ignoreCase = true) &&
            !it.equals("Content-Type", ignoreCase = true) &&
            (it.equals("User-Agent", ignoreCase = true) || sameSource)
        }
        .toMutableMap()
    // The caller's User-Agent wins, matched case-insensitively; the built-in agent is used only
    // when none was given.
    headers["User-Agent"] = provided.entries.firstOrNull { it.key.equals("User-Agent", ignoreCase = true) }?.value ?: "GarneZa/1.6 Android"
    headers["Accept"] = "image/*"
    return headers
}
