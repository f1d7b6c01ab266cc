/*
 * Checks a remote JSON manifest for a newer build of this app. Debug builds go on to download,
 * verify and install the APK, while release builds are only pointed to the store. check() reads
 * the manifest on the IO dispatcher and compares its code with VERSION_CODE. It then validates the
 * APK URL and hash, streams the file into the cache and runs verify() before giving it its final
 * name. The Compose state fields pass each outcome to the UI; install() acts on file, and later()
 * clears version.
 */
package br.garneza.player

import android.app.Application
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class AppUpdates(private val app: Application) {
    /**
     * The call timeout covers the whole request including reading the body, so a download longer
     * than 180 seconds fails and ends in the error status.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(180, TimeUnit.SECONDS)
        .build()
    /**
     * Set for the length of a check and cleared in finally, so a failed check does not block the
     * next one.
     */
    private var checking = false
    /**
     * Non-null only while a newer build is on offer; later() and any failure reset it to null.
     */
    var version by mutableStateOf<String?>(null); private set
    var status by mutableStateOf("Atualizações verificadas ao abrir"); private set
    var progress by mutableStateOf(0f); private set
    /**
     * Assigned only after verify() has passed, so a non-null value names a checked APK.
     */
    var file by mutableStateOf<File?>(null); private set

    suspend fun check() {
        // A second call made while a check is running returns at once and leaves status unchanged.
        if (checking) return
        checking = true
        try {
            val info = withContext(Dispatchers.IO) {
                http.newCall(Request.Builder().url("${BuildConfig.SUPABASE_URL}/functions/v1/app-info?page=updates").build()).execute().use {
                    require(it.isSuccessful)
                    val body = it.body ?: error("Manifesto vazio")
                    // A failed require throws an exception, which the generic catch below turns
                    // into the error status.
                    require(body.contentLength() <= 65536)
                    // The manifest holds one object per form factor, chosen by the TV build flag.
                    val key = if (BuildConfig.TV) "androidTV" else "androidMobile"
                    JSONObject(body.string()).getJSONObject(key)
                }
            }
            // optLong gives 0 for a missing key, so an absent code counts as no update. For
            // example, with VERSION_CODE 12, a code of 13 goes on and 12 shows the up-to-date
            // message.
            val code = info.optLong(if (BuildConfig.DEBUG) "code" else "storeCode")
            if (code <= BuildConfig.VERSION_CODE) { status = "Você está usando a versão ${BuildConfig.VERSION_NAME}"; return }
            version = info.text("version")
            // Release builds are updated through the store only.
            if (!BuildConfig.DEBUG) { status = "Nova versão disponível no Google Play"; return }
            val url = info.text("apk")
            val hash = info.text("sha256")
            val apkHost = Uri.parse(url).host
            val infoHost = Uri.parse(BuildConfig.SUPABASE_URL).host
            // The APK must use https, sit on the same host as the manifest, and lie under the
            // public app-releases storage path.
            require(Uri.parse(url).scheme == "https" && apkHost == infoHost && url.startsWith("${BuildConfig.SUPABASE_URL}/storage/v1/object/public/app-releases/"))
            // Exactly 64 hex digits, the length of a hex SHA-256 digest.
            require(hash.matches(Regex("^[a-fA-F0-9]{64}$")))
            val existing = file
            // An APK already verified for this same code is reused instead of being downloaded
            // again.
            if (existing?.isFile == true && existing.name == "iptv-$code.apk") { status = "Atualização pronta para instalar"; return }
            status = "Baixando atualização $version…"; progress = 0f
            file = withContext(Dispatchers.IO) {
                val dir = File(app.cacheDir, "updates").apply { mkdirs() }
                // The download goes to a temporary name, so the final iptv-code name exists only
                // after verification.
                val temporary = File(dir, "download-$code.apk")
                http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    require(response.isSuccessful)
                    val body = response.body ?: error("Arquivo vazio")
                    val size = body.contentLength()
                    body.byteStream().use { input ->
                        temporary.outputStream().use { output ->
                            val buffer = ByteArray(64 * 1024)
                            var copied = 0L
                            // Progress is Compose state, so it is set on Main after every buffer; with
                            // no content length (size -1) it stays at 0.
                            // For example, 32768 of 65536 bytes gives 0.5.
                            while (true) { val n = input.read(buffer); if (n < 0) break; output.write(buffer, 0, n); copied += n; if (size > 0) withContext(Dispatchers.Main) { progress = copied.toFloat() / size } }
                        }
                    }
                }
                // On a mismatch verify() throws, so the rename and the file assignment are
                // skipped.
                verify(temporary, hash, code)
                File(dir, "iptv-$code.apk").also { temporary.renameTo(it) }
            }
            status = "Atualização pronta para instalar"
        } catch (error: CancellationException) { throw error } catch (e: Exception) {
            status = "Não foi possível buscar a atualização. Tente novamente mais tarde."
            version = null
        } finally { checking = false }
    }

    /**
     * Throws unless three checks pass in order: the SHA-256 matches, the package name and version
     * code equal this app's name and the manifest code, and the signer set equals the installed
     * app's.
     */
    private fun verify(apk: File, hash: String, code: Long) {
        val digest = MessageDigest.getInstance("SHA-256")
        apk.inputStream().use { input -> val buffer = ByteArray(64 * 1024); while (true) { val n = input.read(buffer); if (n < 0) break; digest.update(buffer, 0, n) } }
        // Each byte becomes two lowercase hex digits; for example, 0x0a gives "0a", for 64
        // characters in all.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        require(actual.equals(hash, ignoreCase = true)) { "Arquivo inválido" }
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        val installed = app.packageManager.getPackageInfo(app.packageName, flags)
        val candidate = app.packageManager.getPackageArchiveInfo(apk.path, flags) ?: error("APK inválido")
        require(candidate.packageName == app.packageName && (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) candidate.longVersionCode else @Suppress("DEPRECATION") candidate.versionCode.toLong()) == code)
        // The update must be signed with the same certificates as the installed app.
        fun signatures(p: PackageInfo) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) p.signingInfo?.apkContentsSigners?.map { it.toCharsString() }?.sorted() else @Suppress("DEPRECATION") p.signatures?.map { it.toCharsString() }?.sorted()
        // The signer lists are sorted so their order does not matter. An empty or null installed
        // list fails rather than matching an empty candidate list.
        val a = signatures(installed); val b = signatures(candidate)
        require(!a.isNullOrEmpty() && b == a) { "A assinatura da atualização não corresponde ao app" }
    }

    fun install() {
        val ready = file
        if (BuildConfig.DEBUG && ready != null) {
            // Without permission to install unknown apps, this opens that settings screen and
            // returns, so install() must be called again afterwards.
            if (!app.packageManager.canRequestPackageInstalls()) {
                val permission = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${app.packageName}"))
                app.startActivity(permission.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); return
            }
            // The installer gets a content URI with a read grant, since it cannot read this app's
            // cache directly.
            val uri = FileProvider.getUriForFile(app, "${app.packageName}.updates", ready)
            val install = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            app.startActivity(install)
        } else {
            // Used for release builds, and for debug builds that have no downloaded file.
            val store = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${app.packageName}"))
            app.startActivity(store.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
    /**
     * Only dismisses the offer; status and file are kept.
     */
    fun later() { version = null }
}
