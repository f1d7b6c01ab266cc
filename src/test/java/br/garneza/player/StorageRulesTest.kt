/*
 * Checks storage rules on in-memory data: FramedVaultCodec sealing and opening a stream under an
 * AES key and a name, CatalogDiskCodec writing and reading a catalog as JSON text, and
 * BoundedPlaylistStream's size cap. The helpers seal, open and failure let the tests compare exact
 * sealed sizes and the exception class a damaged file gives.
 */
package br.garneza.player

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.StringReader
import java.io.StringWriter
import javax.crypto.AEADBadTagException
import javax.crypto.KeyGenerator
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

class StorageRulesTest {
    /**
     * A new random 256-bit key per test, since JUnit builds a fresh instance for each test method.
     */
    private val key = KeyGenerator.getInstance("AES").apply { init(256) }.generateKey()
    /**
     * Bytes one full frame occupies: 1 + 12 + 4 + 16 bytes of framing around a 65536-byte payload,
     * 65569 in all. Sealed files are cut and spliced at multiples of it after the 6-byte header.
     */
    private val frame = 1 + 12 + 4 + 65536 + 16

    private fun seal(payload: ByteArray, name: String = "catalog-a") = ByteArrayOutputStream().also { out ->
        FramedVaultCodec.output(out, name, key).use { vault ->
            val split = minOf(70_000, payload.size)
            for (i in 0 until split) vault.write(payload[i].toInt())
            vault.write(payload, split, payload.size - split)
        }
    }.toByteArray()

    private fun open(bytes: ByteArray, name: String = "catalog-a") =
        FramedVaultCodec.input(bytes.inputStream(), name, key).use { it.readBytes() }

    private fun failure(bytes: ByteArray, name: String = "catalog-a") = runCatching { open(bytes, name) }.exceptionOrNull()

    @Test fun framedVaultRoundTripsInFramesEndedByATerminalOne() {
        val payload = Random.nextBytes(150_000)
        val sealed = seal(payload)
        // 150,000 bytes make two full frames (131,072) plus a short frame of 18,928 + 33 bytes,
        // then a 33-byte terminal frame with no payload: 6 + 131,138 + 18,961 + 33 = 150,138.
        assertEquals(6 + 2 * frame + 17 + (150_000 - 2 * 65536 + 16) + 17 + 16, sealed.size)
        assertArrayEquals(payload, open(sealed))
        FramedVaultCodec.input(sealed.inputStream(), "catalog-a", key).use {
            assertEquals(payload[0].toInt() and 255, it.read())
            assertEquals(payload.size - 1, it.readBytes().size)
            assertEquals(-1, it.read())
        }
        val empty = seal(ByteArray(0))
        assertEquals(6 + 17 + 16, empty.size)
        assertEquals(0, open(empty).size)

        val out = ByteArrayOutputStream()
        val vault = FramedVaultCodec.output(out, "catalog-a", key)
        vault.write(1); vault.close(); val size = out.size(); vault.close()
        assertEquals(size, out.size())
        assertThrows(IllegalStateException::class.java) { vault.write(2) }
    }

    @Test fun framedVaultRejectsTruncatedSwappedAndAlteredFiles() {
        val sealed = seal(Random.nextBytes(150_000))
        // Dropping the last 33 bytes removes just the terminal frame, so the file ends on a frame
        // boundary and gives the incompleteness message. Cutting 40 bytes ends mid-frame and gives
        // EOFException, as does anything shorter than the header.
        val noTerminal = failure(sealed.copyOf(sealed.size - 33))
        assertTrue(noTerminal is IllegalArgumentException)
        assertEquals("Catálogo protegido incompleto", noTerminal!!.message)
        assertTrue(failure(sealed.copyOf(sealed.size - 40)) is EOFException)
        assertTrue(failure(sealed.copyOf(3)) is EOFException)

        val first = sealed.copyOfRange(6, 6 + frame)
        val second = sealed.copyOfRange(6 + frame, 6 + 2 * frame)
        val rest = sealed.copyOfRange(6 + 2 * frame, sealed.size)
        val head = sealed.copyOf(6)
        // Swapped or missing frames fail authentication, so a frame only opens at its own
        // position. A different name fails the same way.
        assertTrue(failure(head + second + first + rest) is AEADBadTagException)
        assertTrue(failure(head + first + rest) is AEADBadTagException)
        assertTrue(failure(sealed, "catalog-b") is AEADBadTagException)
        assertTrue(failure(sealed.copyOf().also { it[6 + 40] = (it[6 + 40] + 1).toByte() }) is AEADBadTagException)
        assertTrue(failure(sealed + byteArrayOf(0)) is IllegalArgumentException)
        assertTrue(failure(sealed.copyOf().also { it[0] = 'X'.code.toByte() }) is IllegalArgumentException)
        assertTrue(failure(sealed.copyOf().also { it[6] = 2 }) is IllegalArgumentException)
        assertTrue(failure(sealed.copyOf().also { it[6 + 13] = 0x7f }) is IllegalArgumentException)
    }

    @Test fun catalogDiskCodecRoundTripsAndNeverWritesDemoItems() {
        val metadata = JSONObject().put("version", 3).put("ratio", 1.5).put("name", "Lista").put("gone", JSONObject.NULL)
            .put("flags", JSONArray().put(true).put(JSONObject().put("k", "v")))
        val item = Media("x:1", "Canal Um", "live", "Notícias", url = "http://127.0.0.1/1.ts", seriesID = "s", season = 2,
            episode = 3, headers = mapOf("Referer" to "r"), portalCommand = "cmd", addedAt = 12.5,
            extras = mapOf("cast" to "Ana", "catchupDays" to 7L))
        val text = StringWriter().also { CatalogDiskCodec.write(it, CatalogDiskSnapshot(metadata, Demo.items + item)) }.toString()
        // Demo items are dropped on write, so only the real item comes back, and integers return
        // as Long.
        assertFalse(text.contains("demo:"))
        val back = CatalogDiskCodec.read(StringReader(text))
        assertEquals(listOf(item), back.items)
        assertEquals(3L, back.metadata.get("version"))
        assertEquals(1.5, back.metadata.get("ratio"))
        assertTrue(back.metadata.has("gone") && back.metadata.isNull("gone"))
        assertEquals(metadata.toString(), back.metadata.toString())
        assertFalse(back.metadata.has("items"))
    }

    @Test fun catalogDiskCodecReadRules() {
        // Items may come before other keys, and entries that are not objects are skipped. Text
        // after the root object, or a missing end, fails.
        val late = CatalogDiskCodec.read(StringReader("""{"items":[1,"x",null,{"id":"a"}],"v":1}""" + "\n"))
        assertEquals(listOf("a"), late.items.map { it.id })
        assertEquals(1L, late.metadata.get("v"))
        assertThrows(Exception::class.java) { CatalogDiskCodec.read(StringReader("""{"items":[]} {}""")) }
        assertThrows(EOFException::class.java) { CatalogDiskCodec.read(StringReader("""{"items":[{"id":"a"}""")) }
    }

    @Test fun boundedPlaylistStreamFailsPast250MB() {
        val endless = object : InputStream() {
            override fun read() = 'a'.code
            override fun read(b: ByteArray, off: Int, len: Int) = len
        }
        val buffer = ByteArray(1_000_000)
        val bounded = BoundedPlaylistStream(endless)
        // 249 full reads, then 999,999 bytes and one single byte, reach exactly 250,000,000 bytes,
        // which is still allowed. The next byte, by either read form, throws.
        repeat(249) { assertEquals(1_000_000, bounded.read(buffer)) }
        assertEquals(999_999, bounded.read(buffer, 0, 999_999))
        assertEquals('a'.code, bounded.read())
        val error = assertThrows(IllegalArgumentException::class.java) { bounded.read(buffer, 0, 1) }
        assertEquals("A lista ultrapassou 250 MB.", error.message)
        assertThrows(IllegalArgumentException::class.java) { bounded.read() }

        val small = BoundedPlaylistStream("#EXTM3U\n".byteInputStream())
        assertEquals("#EXTM3U\n", small.readBytes().decodeToString())
        assertEquals(-1, small.read())
    }
}
