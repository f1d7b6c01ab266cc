/*
 * Encrypts a byte stream into a series of AES-GCM frames and decrypts it back, without holding the
 * whole payload in memory. The writer buffers plaintext up to 65536 bytes and seals each full
 * buffer as one frame. On close it seals any remainder, then an empty terminal frame. The reader
 * checks the header, then opens frames one at a time as its buffer drains. Both sides need the
 * same name and key, because each frame's authenticated data binds the name, the frame's position
 * and its terminal flag.
 */
package br.garneza.player

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.io.OutputStream
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object FramedVaultCodec {
    val magic = "IPTV2\n".toByteArray(Charsets.UTF_8)

    fun output(out: OutputStream, name: String, key: SecretKey): OutputStream = object : OutputStream() {
        val sink = DataOutputStream(out)
        val buffer = ByteArrayOutputStream(65536)
        // Position of the next frame. It goes into the authenticated data, so a reader counting in
        // the same order detects frames that were reordered, dropped or duplicated.
        var index = 0
        var closed = false
        init { sink.write(magic) }
        // Frame layout: kind byte (1 = terminal), 12-byte IV, ciphertext length, ciphertext.
        fun frame(terminal: Boolean) {
            // A new cipher per frame, initialised without parameters, lets the provider generate a
            // fresh IV, which is then written out from cipher.iv.
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key)
            cipher.updateAAD("garneza:vault:v2:$name:$index:$terminal".toByteArray())
            val data = cipher.doFinal(buffer.toByteArray())
            sink.writeByte(if (terminal) 1 else 0)
            sink.write(cipher.iv)
            sink.writeInt(data.size)
            sink.write(data)
            buffer.reset()
            index++
        }
        override fun write(b: Int) {
            check(!closed)
            buffer.write(b)
            // Sealing at exactly 65536 bytes keeps every data frame's plaintext at or below that
            // size, which the reader's length bound relies on.
            if (buffer.size() == 65536) frame(false)
        }
        override fun write(b: ByteArray, off: Int, len: Int) {
            check(!closed)
            var offset = off
            var count = len
            while (count > 0) {
                // Copies only what fits in the buffer. Writing 70000 bytes into an empty buffer
                // seals a 65536-byte frame and leaves 4464 bytes buffered.
                val chunk = minOf(count, 65536 - buffer.size())
                buffer.write(b, offset, chunk)
                offset += chunk; count -= chunk
                if (buffer.size() == 65536) frame(false)
            }
        }
        override fun flush() = sink.flush()
        override fun close() {
            if (closed) return
            // A leftover partial buffer becomes a last data frame, then an empty terminal frame
            // marks a clean end. An empty buffer goes straight to the terminal frame.
            if (buffer.size() > 0) frame(false)
            frame(true)
            sink.flush()
            closed = true
        }
    }

    fun input(raw: InputStream, name: String, key: SecretKey): InputStream = object : InputStream() {
        val source = DataInputStream(raw)
        var bytes = ByteArray(0)
        var offset = 0
        var index = 0
        var ended = false
        init {
            val header = ByteArray(magic.size)
            source.readFully(header)
            require(header.contentEquals(magic))
        }
        fun next(): Boolean {
            if (ended) return false
            val kind = source.read()
            // read() gives -1 at end of input, so a stream cut off before its terminal frame fails
            // here.
            require(kind in 0..1) { "Catálogo protegido incompleto" }
            val iv = ByteArray(12); source.readFully(iv)
            val size = source.readInt()
            // 16 is the GCM tag alone (empty plaintext) and 65552 is a full 65536-byte frame plus
            // its tag, so larger lengths are rejected before any allocation.
            require(size in 16..65552)
            val packed = ByteArray(size); source.readFully(packed)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
            cipher.updateAAD("garneza:vault:v2:$name:$index:${kind == 1}".toByteArray())
            bytes = cipher.doFinal(packed)
            index++; offset = 0
            if (kind == 1) {
                // The terminal frame must carry no data and be the last thing in the stream; any
                // trailing bytes are rejected.
                require(bytes.isEmpty() && source.read() == -1)
                ended = true
                return false
            }
            // The writer never seals an empty data frame, so requiring content here lets read()
            // take a byte right after a successful next().
            require(bytes.isNotEmpty())
            return true
        }
        override fun read(): Int {
            // When the current frame is used up, the next one is decrypted. -1 is returned only
            // after the terminal frame.
            if (offset == bytes.size && !next()) return -1
            return bytes[offset++].toInt() and 255
        }
        override fun read(target: ByteArray, start: Int, length: Int): Int {
            if (length == 0) return 0
            if (offset == bytes.size && !next()) return -1
            val count = minOf(length, bytes.size - offset)
            bytes.copyInto(target, start, offset, offset + count)
            offset += count
            return count
        }
        override fun close() = source.close()
    }
}
