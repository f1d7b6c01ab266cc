/*
 * Turns programme guide data into Programme records from two sources: XMLTV-style XML read with a
 * SAX parser, and provider JSON rows. On the XML path, local variables hold per-programme state
 * that the SAX callbacks update as elements open and close, and a record is emitted when a
 * programme element ends. The JSON path reads numeric timestamps and optionally Base64-encoded
 * text, and filters out incomplete rows. In both paths a time of 0 means missing or unparseable,
 * and such entries are dropped.
 */
package br.garneza.player

import java.io.StringReader
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.Base64
import javax.xml.parsers.SAXParserFactory
import org.json.JSONArray
import org.json.JSONObject
import org.xml.sax.Attributes
import org.xml.sax.EntityResolver
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler
import kotlin.text.Regex
import kotlin.text.RegexOption

object GuideParser {
    fun parse(xml: String, playlistID: String): List<Programme> {
        // Documents that declare entities are refused outright, and external entity lookups below
        // resolve to empty input, so the parser never expands or fetches entity content.
        require(!Regex("<!\\s*ENTITY", RegexOption.IGNORE_CASE).containsMatchIn(xml)) { "O guia contém declarações de entidade não suportadas." }
        var channel = ""
        var title = ""
        var detail = ""
        var start = 0L
        var end = 0L
        var languageTitle = ""
        var inside = false
        val text = StringBuilder()
        val result = ArrayList<Programme>()
        val factory = SAXParserFactory.newInstance().apply { isNamespaceAware = false }
        val reader = factory.newSAXParser().xmlReader.apply {
            entityResolver = EntityResolver { _, _ -> InputSource(StringReader("")) }
            contentHandler = object : DefaultHandler() {
                override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes) {
                    // Channel ids are prefixed with the playlist id so identical ids from
                    // different playlists stay distinct. Title and description are reset for each
                    // programme.
                    if (qName == "programme") { inside = true; channel = "$playlistID:${attributes.getValue("channel")}"; title = ""; detail = ""; start = time(attributes.getValue("start")); end = time(attributes.getValue("stop")) }
                    if (qName == "title") languageTitle = attributes.getValue("lang") ?: ""
                    // Clearing at every start and end tag means the buffer holds only the text of
                    // the element being closed.
                    text.clear()
                }
                override fun characters(ch: CharArray, offset: Int, length: Int) { text.append(ch, offset, length) }
                override fun endElement(uri: String?, localName: String?, qName: String?) {
                    if (inside) {
                        // The first title wins unless a later one has a lang beginning with "pt",
                        // which replaces it. A title tag without lang resets the language to
                        // empty.
                        if (qName == "title" && (title.isEmpty() || languageTitle.startsWith("pt"))) title = text.toString().take(1000)
                        if (qName == "desc") detail = text.toString().take(12000)
                        if (qName == "programme") {
                            // Programmes with an unparsed start, or a stop not after start, are
                            // skipped. Keeping more than 200000 programmes aborts the parse with
                            // an exception.
                            if (start > 0 && end > start) { require(result.size < 200_000) { "O guia ultrapassou o limite de programação." }; result += Programme(channel, title, detail, start, end) }
                            inside = false
                        }
                    }
                    text.clear()
                }
            }
        }
        reader.parse(InputSource(StringReader(xml)))
        return result
    }
    private fun decodeText(encoded: Boolean, raw: String): String {
        if (!encoded) return raw
        return runCatching {
            val decoded = String(Base64.getDecoder().decode(raw), Charsets.UTF_8)
            // Falls back to the raw text when it is not valid Base64, decodes to invalid UTF-8
            // (replacement characters), or contains control characters other than newline,
            // carriage return and tab.
            if (decoded.contains('\uFFFD') || decoded.any { it.code < 32 && it !in "\n\r\t" }) raw else decoded
        }.getOrDefault(raw)
    }

    private fun timestamp(row: JSONObject, keys: List<String>): Long {
        // Takes the first key holding a finite positive number. Values above 10^12 are read as
        // milliseconds and smaller ones as seconds, so 90 becomes 90000.
        for (key in keys) row.text(key).toDoubleOrNull()?.takeIf { it.isFinite() && it > 0 }?.let { number ->
            return (if (number > 1_000_000_000_000) number else number * 1000).toLong()
        }
        return 0
    }

    /**
     * Only the first 64 rows are considered. A missing stop time is derived from start plus
     * duration in seconds, so a start of 5000 ms with a duration of 30 gives an end of 35000. Rows
     * lacking a start, a later end or a name are dropped, equal entries are removed and the rest
     * are sorted by start.
     */
    fun providerRows(rows: JSONArray, channel: String, encoded: Boolean = false): List<Programme> = rows.objects().take(64).mapNotNull { row ->
        val start = timestamp(row, listOf("start_timestamp", "start"))
        val end = timestamp(row, listOf("stop_timestamp", "end_timestamp", "stop", "end")).takeIf { it > 0 }
            ?: start.takeIf { it > 0 }?.plus(row.optLong("duration", 0) * 1_000)
        val name = decodeText(encoded, row.text("title", row.text("name"))).trim()
        if (start <= 0 || end == null || end <= start || name.isBlank()) null else
        Programme(channel, name.take(1000), decodeText(encoded, row.text("description", row.text("descr"))).take(12000), start, end)
    }.distinct().sortedBy { it.start }

    fun time(raw: String?): Long = runCatching {
        val clean = (raw ?: "").trim()
        // A 14-digit value without an offset is taken as UTC. Any parse failure, including a null
        // input, yields 0.
        val value = if (clean.length == 14) "$clean +0000" else clean
        OffsetDateTime.parse(value, DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z")).toInstant().toEpochMilli()
    }.getOrDefault(0)
}
