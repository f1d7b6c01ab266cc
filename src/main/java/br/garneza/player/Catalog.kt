/*
 * Shared catalog helpers: accent-insensitive text folding, null-tolerant reads from org.json
 * values, SHA-256 hex digests and an http(s) address check.
 */
package br.garneza.player

import java.net.URI
import java.security.MessageDigest
import java.text.Normalizer
import org.json.JSONArray
import org.json.JSONObject

const val APPLE_EPOCH = 978307200.0
val genres = listOf("Ação", "Comédia", "Drama", "Romance", "Terror", "Suspense", "Ficção científica", "Animação", "Família", "Documentário", "Esportes", "Notícias")
/**
 * Lowercases, splits letters from accents with NFD, then drops the combining marks, so "Ação"
 * becomes "acao".
 */
fun normalized(value: String) = Normalizer.normalize(value.lowercase(), Normalizer.Form.NFD).replace("\\p{M}".toRegex(), "")
/**
 * optString returns the literal text "null" for a JSON null, so that text is also replaced by the
 * fallback.
 */
fun JSONObject.text(key: String, fallback: String = ""): String = optString(key, fallback).takeIf { it != "null" } ?: fallback
fun JSONArray.objects(): List<JSONObject> = List(length()) { optJSONObject(it) }.filterNotNull()
@JvmName("textOf") fun text(obj: JSONObject, key: String, fallback: String = "") = obj.text(key, fallback)
@JvmName("objectsOf") fun objects(array: JSONArray) = array.objects()
/**
 * Every index yields a string: missing entries give "" and non-strings their toString form.
 */
fun JSONArray.strings(): List<String> = List(length(), ::optString)
fun jsonArray(values: Iterable<Any?>) = JSONArray(values.toList())
/**
 * Lowercase hex of the SHA-256 over the UTF-8 bytes, always 64 characters.
 */
fun digest(value: String) = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "%02x".format(it) }
/**
 * The scheme match is case-sensitive; a URI that fails to parse throws inside runCatching and
 * yields false.
 */
fun validAddress(value: String) = runCatching { URI(value).scheme in listOf("http", "https") && URI(value).host?.isNotEmpty() == true }.getOrDefault(false)
