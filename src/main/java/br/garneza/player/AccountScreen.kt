package br.garneza.player

import androidx.compose.foundation.layout.*
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@OptIn(ExperimentalLayoutApi::class)
@Composable fun AccountScreen(store: CatalogStore, openURL: (String) -> Unit, compact: Boolean) {
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    // On TV the browser sign-in is replaced by a QR code that the phone confirms.
    var pairing by remember { mutableStateOf<String?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(if (compact) 10.dp else 14.dp)) {
        if (store.signedIn) {
            Text("Conectado como", color = muted, fontSize = uiTextSize(13))
            Text(store.cloud.email, fontSize = uiTextSize(20), fontWeight = FontWeight.Bold)
            Text(if (store.premium) "Premium ativo nesta conta" else "Plano gratuito", color = if (store.premium) lime else muted, fontSize = uiTextSize(15))
            Action("Sair") { store.signOut() }
        } else {
            Text("Entre na sua conta", fontSize = uiTextSize(if (compact) 20 else 28), fontWeight = FontWeight.Bold)
            if (!compact) Text("Suas listas, perfis e o Premium em todos os seus aparelhos.", color = muted, fontSize = uiTextSize(15))
            InputField(email, "E-mail") { email = it }
            InputField(password, "Senha", secret = true) { password = it }
            InputField(name, "Nome (opcional)") { name = it }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Action("Entrar", primary = true) { store.login(email, password) }
                Action("Criar conta") { store.signup(email, password, name) }
                Action("Esqueci a senha") { store.resetPassword(email) }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                listOf("google" to "Entrar com Google", "apple" to "Entrar com Apple").forEach { (provider, label) ->
                    Action(label) { if (BuildConfig.TV) pairing = provider else store.startOauth(provider, openURL) }
                }
            }
        }
        if (store.busy) Text("Aguarde…", color = muted, fontSize = uiTextSize(13))
        store.message?.let { Text(it, color = lime, fontSize = uiTextSize(14)) }
    }
    pairing?.let { provider -> TVPairingDialog(store, provider) { pairing = null } }
}
