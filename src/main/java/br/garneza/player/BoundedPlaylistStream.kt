/*
 * Wraps a playlist download so the bytes returned by both read overloads are counted, and an
 * oversized list aborts mid-read with IllegalArgumentException from require.
 */
package br.garneza.player

import java.io.FilterInputStream
import java.io.InputStream

// Fails once more than 250 MB have been read from the source.
class BoundedPlaylistStream(source: InputStream) : FilterInputStream(source) {
    private var count = 0L

    override fun read(): Int = super.read().also { if (it >= 0) counted(1) }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int =
        counted(`in`.read(buffer, offset, length))

    /**
     * End-of-stream (-1) and zero reads pass through uncounted; the limit is decimal, so the read
     * that takes the total past 250,000,000 bytes throws.
     */
    private fun counted(read: Int): Int {
        if (read > 0) {
            count += read
            require(count <= 250L * 1_000_000) { "A lista ultrapassou 250 MB." }
        }
        return read
    }
}
