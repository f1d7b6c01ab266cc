package br.garneza.player

import android.content.Context
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

// Each entry is one file under filesDir/vault, framed and sealed by FramedVaultCodec with an
// AES-256 key kept in noBackupFilesDir, so a restored backup never carries the key with the data.
class SecureVault(context: Context) {
    private val folder = File(context.filesDir, "vault").apply { mkdirs() }
    private val locks = ConcurrentHashMap<String, Any>()
    private val key: SecretKey = synchronized(SecureVault::class.java) {
        val file = File(context.noBackupFilesDir, "vault.key")
        if (file.length() == 32L) SecretKeySpec(file.readBytes(), "AES")
        else KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().also { file.writeBytes(it.encoded) }
    }

    fun read(name: String): String? = load(name) { it.readBytes().toString(Charsets.UTF_8) }
    fun write(name: String, value: String) = save(name) { it.write(value.toByteArray(Charsets.UTF_8)) }
    fun delete(name: String) { synchronized(lock(name)) { File(folder, name).delete() } }
    fun readCatalog(name: String): CatalogDiskSnapshot? = load(name) { CatalogDiskCodec.read(it.reader(Charsets.UTF_8)) }
    fun writeCatalog(name: String, snapshot: CatalogDiskSnapshot) = save(name) { CatalogDiskCodec.write(it.writer(Charsets.UTF_8), snapshot) }

    private fun lock(name: String) = locks.computeIfAbsent(name) { Any() }

    // A missing, truncated or tampered entry (or one sealed with a lost key) reads as absent.
    private fun <T> load(name: String, block: (InputStream) -> T): T? = synchronized(lock(name)) {
        val file = File(folder, name)
        if (!file.exists()) null
        else runCatching { FramedVaultCodec.input(file.inputStream().buffered(), name, key).use(block) }.getOrNull()
    }

    // Written beside the entry and renamed over it, so a crash mid-write keeps the previous entry.
    private fun save(name: String, block: (OutputStream) -> Unit) = synchronized(lock(name)) {
        val temporary = File(folder, "$name.tmp")
        temporary.outputStream().use { file ->
            val out = file.buffered()
            FramedVaultCodec.output(out, name, key).use(block)
            out.flush()
            file.fd.sync()
        }
        check(temporary.renameTo(File(folder, name))) { "Não foi possível salvar os dados." }
    }
}
