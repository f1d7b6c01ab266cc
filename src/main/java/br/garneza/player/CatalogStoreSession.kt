/*
 * Parses the stored session JSON, returning null when no session exists.
 */
package br.garneza.player

import org.json.JSONObject

internal fun CatalogStore.loadSession(): JSONObject? = vault.read("session")?.let(::JSONObject)
