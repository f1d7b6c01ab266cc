/*
 * Streams a catalog snapshot to and from disk as one JSON object, using Gson's streaming reader
 * and writer and converting its tokens to and from org.json values. Writing emits the metadata
 * keys first, then an "items" array of Media JSON. Reading accepts any key order: entries of
 * "items" go through Media.decode, and every other key is kept as metadata.
 */
package br.garneza.player

import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import com.google.gson.stream.JsonWriter
import java.io.Reader
import java.io.Writer
import org.json.JSONArray
import org.json.JSONObject

object CatalogDiskCodec {
    fun write(out: Writer, snapshot: CatalogDiskSnapshot) {
        JsonWriter(out).use { writer ->
            writer.beginObject()
            snapshot.metadata.keys().forEach { key -> writer.name(key); value(writer, snapshot.metadata[key]) }
            writer.name("items").beginArray()
            // Demo entries are never written, so a write-then-read round trip drops them.
            snapshot.items.forEach { media -> if (!media.isDemo) value(writer, media.json()) }
            writer.endArray().endObject()
        }
    }

    fun read(input: Reader): CatalogDiskSnapshot {
        val metadata = JSONObject()
        val items = mutableListOf<Media>()
        JsonReader(input).use { reader ->
            reader.beginObject()
            while (reader.hasNext()) {
                val key = reader.nextName()
                if (key == "items") {
                    reader.beginArray()
                    // Array elements that are not objects are skipped silently.
                    while (reader.hasNext()) (readValue(reader) as? JSONObject)?.let { items += Media.decode(it) }
                    reader.endArray()
                } else metadata.put(key, readValue(reader))
            }
            reader.endObject()
            // Fails if anything other than end of input follows the top-level object.
            require(reader.peek() == JsonToken.END_DOCUMENT)
        }
        return CatalogDiskSnapshot(metadata, items)
    }

    private fun value(w: JsonWriter, x: Any?) {
        when (x) {
            // Kotlin null and org.json's NULL marker both become JSON null.
            null, JSONObject.NULL -> w.nullValue()
            is JSONObject -> { w.beginObject(); x.keys().forEach { w.name(it); value(w, x[it]) }; w.endObject() }
            is JSONArray -> { w.beginArray(); for (i in 0 until x.length()) value(w, x[i]); w.endArray() }
            is Boolean -> w.value(x)
            is Number -> w.value(x)
            else -> w.value(x.toString())
        }
    }

    private fun readValue(r: JsonReader): Any? = when (r.peek()) {
        JsonToken.BEGIN_OBJECT -> JSONObject().also { r.beginObject(); while (r.hasNext()) it.put(r.nextName(), readValue(r)); r.endObject() }
        JsonToken.BEGIN_ARRAY -> JSONArray().also { r.beginArray(); while (r.hasNext()) it.put(readValue(r)); r.endArray() }
        // Returns the NULL marker instead of Kotlin null, because org.json's put with a null value
        // removes the key instead of storing it.
        JsonToken.NULL -> { r.nextNull(); JSONObject.NULL }
        JsonToken.BOOLEAN -> r.nextBoolean()
        // Numbers are read as text: "42" becomes Long 42, while "1.5" or "1e3" fail toLongOrNull
        // and become Double 1.5 or 1000.0.
        JsonToken.NUMBER -> r.nextString().let { it.toLongOrNull() ?: it.toDouble() }
        else -> r.nextString()
    }

    /**
     * The reader must be positioned at an object; any other token fails the cast.
     */
    internal fun readObject(r: JsonReader): JSONObject = readValue(r) as JSONObject
}
