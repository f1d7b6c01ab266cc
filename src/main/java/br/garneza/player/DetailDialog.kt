package br.garneza.player

import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException

@OptIn(ExperimentalLayoutApi::class)
@Composable fun DetailDialog(store: CatalogStore, media: Media, onClose: () -> Unit, onPlay: (Media) -> Unit) {
    val series = media.kind == "series" && media.episode == null
    var episodes by remember(media.id) { mutableStateOf<List<Media>?>(null) }
    var failure by remember(media.id) { mutableStateOf<String?>(null) }
    if (series) LaunchedEffect(media.id) {
        try { episodes = store.episodes(media) } catch (e: Exception) { if (e is CancellationException) throw e; failure = e.localizedMessage ?: "Não foi possível carregar os episódios."; episodes = emptyList() }
    }
    val favorite = media.id in store.profile.favorites
    DialogPage(media.title, onClose) {
        Art(media, Modifier.fillMaxWidth().height(if (BuildConfig.TV) 320.dp else 200.dp).clip(RoundedCornerShape(18.dp)), store = store)
        val facts = listOf(media.year, media.rating.takeIf { it.isNotBlank() }?.let { "★ $it" }.orEmpty(), media.duration, media.group).filter { it.isNotBlank() }
        if (facts.isNotEmpty()) Text(facts.joinToString("  •  "), color = muted, fontSize = uiTextSize(14))
        if (media.summary.isNotBlank()) Text(media.summary, fontSize = uiTextSize(15))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // A series plays from its first episode, or itself when it has a stream of its own.
            val first = if (series) episodes?.let { it.firstOrNull() ?: media.takeIf { media.url.isNotEmpty() } } else media
            if (first != null) Action("Assistir", primary = true) { onPlay(first) }
            Action(if (favorite) "Remover da minha lista" else "Adicionar à minha lista", selected = favorite) { store.setFavorite(media, !favorite) }
        }
        if (series) {
            Text("Episódios", fontSize = uiTextSize(20))
            when {
                episodes == null -> CircularProgressIndicator(color = lime)
                failure != null -> Text(failure!!, color = muted, fontSize = uiTextSize(14))
                episodes!!.isEmpty() -> Text("Nenhum episódio encontrado.", color = muted, fontSize = uiTextSize(14))
                else -> episodes!!.forEach { episode ->
                    val number = listOfNotNull(episode.season?.let { "T$it" }, episode.episode?.let { "E$it" }).joinToString(" ")
                    DialogChoice(listOf(number, episode.title).filter { it.isNotBlank() }.joinToString(" · "), selected = false) { onPlay(episode) }
                }
            }
        }
    }
}
