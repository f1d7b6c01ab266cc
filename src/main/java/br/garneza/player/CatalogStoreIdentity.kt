/*
 * Returns the device identity JSON from the vault, creating and persisting one on the first call.
 */
package br.garneza.player

import java.security.SecureRandom
import java.util.UUID
import org.json.JSONObject

internal fun CatalogStore.loadIdentity(): JSONObject =
    vault.read("identity")?.let(::JSONObject) ?: JSONObject().put("id", UUID.randomUUID().toString()).also {
        val b = ByteArray(16)
        SecureRandom().nextBytes(b)
        // The 16 random bytes become a 32-character lowercase hex string, two digits per byte.
        it.put("key", b.joinToString("") { v -> "%02x".format(v) })
        vault.write("identity", it.toString())
    }
