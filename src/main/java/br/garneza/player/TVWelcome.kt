/*
 * Draws a full-screen TV welcome screen: a backdrop from a demo item, an ink gradient over it,
 * then a row with promotional text on the left and a rounded panel holding AccountScreen on the
 * right. Box paints its children in order, so each later layer covers the one before. TVWelcome
 * keeps no state of its own; store and openURL only pass through to AccountScreen.
 */
package br.garneza.player

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TVWelcome(store: CatalogStore, openURL: (String) -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Uses the first item whose kind is exactly "movie"; if there is none, no art is drawn and
        // only the gradient shows.
        Demo.items.firstOrNull { it.kind == "movie" }?.let {
            Art(it, Modifier.fillMaxSize(), fit = true)
        }
        // The gradient runs from solid ink on the left to 68% alpha on the right, so the art is
        // hidden most under the text column.
        Box(
            Modifier.fillMaxSize().background(
                Brush.horizontalGradient(listOf(ink, ink.copy(.88f), ink.copy(.68f)))
            )
        )

        Row(
            Modifier.fillMaxSize().padding(48.dp),
            horizontalArrangement = Arrangement.spacedBy(50.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weights 1.1 to 1 give this column about 52% (1.1/2.1) of the width left after the
            // 48dp padding and 50dp gap.
            Column(Modifier.weight(1.1f), verticalArrangement = Arrangement.spacedBy(22.dp)) {
                Brand()
                Text(
                    "Dá o play.\nSinta em casa.",
                    fontSize = 54.sp,
                    fontWeight = FontWeight.Black,
                    lineHeight = 58.sp
                )
                Text(
                    "Todas as suas histórias.\nUma experiência feita para a sua TV.",
                    color = cream.copy(.8f), fontSize = 21.sp, lineHeight = 28.sp
                )
                Text("FILMES  •  SÉRIES  •  TV AO VIVO", color = lime, fontSize = 12.sp, letterSpacing = 2.sp)
                Text(
                    "Suas listas, perfis e continuar assistindo em todos os seus dispositivos.",
                    color = muted, fontSize = 15.sp, lineHeight = 22.sp
                )
            }

            // Background comes before padding in the chain, so the panel colour also fills the
            // 28dp inset.
            Column(
                Modifier.weight(1f).background(panel.copy(alpha = 0.92f), RoundedCornerShape(24.dp)).padding(28.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // The third argument is fixed to false here.
                AccountScreen(store, openURL, false)
            }
        }
    }
}
