/*
 * Shows a TV sign-in dialog in which a phone scans a QR code and approves the login. A coroutine
 * creates a pairing ticket on the tv-auth cloud function using a random secret, then polls that
 * ticket until it completes, expires or runs out of attempts. The composable state (url, code,
 * error) connects that coroutine to the layout, which shows either a spinner, the QR code with an
 * optional code to check, or an error with a retry button. Incrementing attempt restarts the whole
 * flow.
 */
package br.garneza.player

import android.graphics.Bitmap
import android.util.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import kotlinx.coroutines.delay
import org.json.JSONObject
import java.security.SecureRandom
import java.util.concurrent.CancellationException

@Composable
fun TVPairingDialog(store: CatalogStore, provider: String, onClose: () -> Unit) {
    var url by remember { mutableStateOf<String?>(null) }
    var code by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Only used as a key for the effect below: bumping it from the retry button cancels any
    // running flow and starts a new ticket.
    var attempt by remember { mutableIntStateOf(0) }
    // Restarts whenever the provider or attempt changes; leaving the composition cancels the
    // coroutine, which also stops polling.
    LaunchedEffect(provider, attempt) {
        try { error = null; url = null
            // 32 random bytes give a 43-character URL-safe string with no padding or newlines, so
            // it can go straight into JSON. The same secret must be sent again with every poll.
            val secret = ByteArray(32).also { SecureRandom().nextBytes(it) }.let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP) }
            val ticket = JSONObject(store.cloud.request("/functions/v1/tv-auth", JSONObject().put("action", "create").put("provider", provider).put("secret", secret), authenticated = false))
            // The code is optional; a blank value becomes null, which switches the on-screen steps
            // to the QR-only wording.
            url = ticket.getString("url"); code = ticket.optString("code").ifBlank { null }
            // 100 polls spaced 3000 ms apart give about 300 s, which matches the "5 minutos"
            // notice shown below.
            repeat(100) { delay(3000)
                val result = JSONObject(store.cloud.request("/functions/v1/tv-auth", JSONObject().put("action", "poll").put("id", ticket.getString("id")).put("secret", secret), authenticated = false))
                // A completed ticket hands its session to the store, closes the dialog and exits
                // the effect, so no further polls are made.
                if (result.optString("status") == "complete") { store.finishTVLogin(result.getJSONObject("session")); onClose(); return@LaunchedEffect }
                if (result.optString("status") == "expired") throw IllegalStateException("O código expirou. Gere um novo código."); }
            // Cancellation is rethrown so that a restart or a dismissed dialog ends quietly and
            // does not show an error. Any other failure shows its message.
            error = "O código expirou. Gere um novo código." } catch (cause: Exception) { if (cause is CancellationException) throw cause; error = cause.localizedMessage } }
    val providerName = when (provider) { "google" -> "Google"; "apple" -> "Apple pelo iPhone"; else -> "seu celular" }
    // The QR side is the smallest of height minus 40 dp, 40% of the width and 400 dp. For example,
    // a 960×540 dp area gives min(500, 384, 400) = 384 dp.
    DialogFrame("Entrar com $providerName", onClose) { BoxWithConstraints(Modifier.fillMaxSize()) { val side = minOf(maxHeight - 40.dp, maxWidth * 0.4f, 400.dp).coerceAtLeast(1.dp); Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(48.dp), verticalAlignment = Alignment.CenterVertically) { Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(24.dp)) { Text("Seu celular é a chave.", color = cream, fontSize = 34.sp, fontWeight = FontWeight.Bold); Text(if (code != null) "1. Use IPTV Brasil atualizado no celular.\n2. Escaneie o QR com a câmera.\n3. Confirme a entrada no aplicativo." else "1. Abra a câmera do celular.\n2. Aponte para o código inteiro.\n3. Confirme sua conta Google.", color = muted, fontSize = 24.sp, lineHeight = 36.sp)
        if (error == null) { code?.let { visibleCode -> Text(visibleCode, color = lime, fontSize = 42.sp, fontWeight = FontWeight.Bold); Text("Abra IPTV Brasil no celular e confira este código antes de confirmar.", color = muted, fontSize = 20.sp) } }
        Text("A TV entra automaticamente. Não é preciso digitar uma senha com o controle.", color = muted, fontSize = 20.sp, lineHeight = 30.sp)
        // Shown only while a ticket is live and no error is set.
        if (error == null && url != null) Text("Código disponível por 5 minutos", color = lime, fontSize = 20.sp)
        // The QR bitmap is rebuilt only when the URL changes. Each pixel index maps to column
        // index % 800 and row index / 800 of the matrix. FilterQuality.None keeps module edges
        // sharp when the image is scaled.
        error?.let { cause -> Text(cause, color = muted, fontSize = 22.sp); Action("Gerar novo código", null, true) { attempt++ } } }; Box(Modifier.size(side), contentAlignment = Alignment.Center) { if (error == null) url?.let { destination -> val qr = remember(destination) { val px = 800; val matrix = MultiFormatWriter().encode(destination, BarcodeFormat.QR_CODE, px, px, mapOf(EncodeHintType.MARGIN to 4)); Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888).apply { setPixels(IntArray(px * px) { index -> if (matrix[index % px, index / px]) android.graphics.Color.BLACK else android.graphics.Color.WHITE }, 0, px, 0, 0, px, px) } }; Image(qr.asImageBitmap(), "Código de login. Escaneie com a câmera do celular.", Modifier.fillMaxSize().background(Color.White, RoundedCornerShape(20.dp)).padding(20.dp), contentScale = ContentScale.Fit, filterQuality = FilterQuality.None) }; if (url == null && error == null) CircularProgressIndicator(color = lime) } } } }
}
