/*
 * Draws a vertical navigation rail for TV whose width depends on whether focus is inside it.
 * TVSidebar reports focus entering or leaving through onExpanded, and the caller passes the result
 * back as expanded. Each entry, including the profile tile, is a TVNavigationItem that keeps its
 * own focus state and picks its tint, background and border from focus first, then selection. Tabs
 * are matched by label string, and a click reports that label through onTab.
 */
package br.garneza.player

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.Bookmarks
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LiveTv
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/* ═══════════════════════════════════ TV sidebar ═══════════════════════════════════ */

@Composable
fun TVSidebar(tab: String, store: CatalogStore, expanded: Boolean, onExpanded: (Boolean) -> Unit, onTab: (String) -> Unit, onProfiles: () -> Unit) {
    // The labels are also the tab keys: selection compares them with tab and onTab receives them,
    // so renaming a label changes the value callers must use.
    val items = listOf("Início" to Icons.Outlined.Home, "Ao vivo" to Icons.Outlined.LiveTv, "Buscar" to Icons.Outlined.Search, "Minha lista" to Icons.Outlined.Bookmarks, "Ajustes" to Icons.Outlined.Tune)
    // The collapsed width of 136dp equals the 80dp icon box plus 28dp padding on each side, which
    // leaves room for the icons alone.
    val sidebarWidth = if (expanded) 340.dp else 136.dp
    // hasFocus is true while any child holds focus, so the rail expands whenever focus moves into
    // it and collapses when focus leaves. The expanded state itself belongs to the caller.
    Column(
        Modifier.width(sidebarWidth).fillMaxHeight()
            .background(Brush.horizontalGradient(listOf(Color(0xFF10141B), ink)))
            .onFocusChanged { onExpanded(it.hasFocus) }.focusGroup().padding(horizontal = 28.dp, vertical = 44.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Marca: logotipo + wordmark empilhado.
        Row(Modifier.fillMaxWidth().height(80.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // This 80dp box matches the icon box in TVNavigationItem, so the logo and the item
            // icons share one centre line.
            Box(Modifier.width(80.dp), contentAlignment = Alignment.Center) {
                Image(painter = painterResource(R.drawable.brand), contentDescription = "IPTV Brasil", modifier = Modifier.size(56.dp))
            }
            // The stacked wordmark is drawn only when expanded, because the collapsed width holds
            // just the logo.
            if (expanded) Column(verticalArrangement = Arrangement.spacedBy(3.dp)) { Text("IPTV", fontSize = 26.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp); Text("BRASIL", color = lime, fontSize = 15.sp, fontWeight = FontWeight.Bold, letterSpacing = 4.sp) }
        }
        // This spacer and the one after the list have equal weight, so the tab list stays
        // vertically centred between the brand and the profile tile.
        Spacer(Modifier.weight(1f))
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            // The labels are distinct, so at most one tab is selected. If tab matches none of
            // them, no item is highlighted.
            items.forEach { (label, icon) -> TVNavigationItem(label = label, icon = icon, expanded = expanded, selected = label == tab) { onTab(label) } }
        }
        Spacer(Modifier.weight(1f))
        // The caption above the profile tile reflects store.premium and is hidden when the rail is
        // collapsed.
        if (expanded) Text(if (store.premium) "PREMIUM" else "SEU PERFIL", color = muted, fontSize = 16.sp, letterSpacing = 2.sp, modifier = Modifier.fillMaxWidth().padding(start = 20.dp, bottom = 14.dp))
        // Tile de perfil.
        TVNavigationItem(store.profile.name, Icons.Outlined.AccountCircle, expanded, false, avatar = store.profile.avatar, onClick = onProfiles)
    }
}

@Composable
private fun TVNavigationItem(label: String, icon: ImageVector, expanded: Boolean, selected: Boolean, avatar: String? = null, onClick: () -> Unit) {
    // Each item remembers its own focus flag, which drives its styling independently of the
    // sidebar's expanded state.
    var focused by remember { mutableStateOf(false) }
    val shape = RoundedCornerShape(22.dp)
    // Focus outranks selection. A focused item always gets ink on cream, so a selected item under
    // focus looks like any other focused item.
    val tint = when {
        focused -> ink
        selected -> lime
        else -> cream.copy(alpha = .68f)
    }
    val background = when {
        focused -> cream
        selected -> Color.White.copy(alpha = .065f)
        else -> Color.Transparent
    }
    Box(
        Modifier
            .fillMaxWidth().height(80.dp).onFocusChanged { focused = it.isFocused }
            .clip(shape).background(background)
            .border(if (focused) 2.dp else 0.dp, if (focused) cream else Color.Transparent, shape)
            .clickable(onClick = onClick),
        // Alinhado à esquerda; o rótulo flui à direita do ícone.
        contentAlignment = Alignment.TopStart,
    ) {
        // The lime side bar marks selection only when the item is unfocused, because the focused
        // cream background already stands out.
        if (selected && !focused) Box(Modifier.align(Alignment.CenterStart).width(3.dp).height(28.dp).background(lime, RoundedCornerShape(2.dp)))
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // Caixa do ícone com 80dp de largura e altura total, conteúdo centralizado.
            Box(Modifier.width(80.dp).fillMaxHeight(), contentAlignment = Alignment.Center) {
                val ctx = LocalContext.current
                // Chave do avatar do perfil -> recurso drawable (0 se ausente).
                val resId = avatar?.let { ctx.resources.getIdentifier(it, "drawable", ctx.packageName) } ?: 0
                // getIdentifier returns 0 when no drawable matches, and a null avatar also yields
                // 0, so both cases fall back to the tinted vector icon. The avatar image itself is
                // not tinted.
                if (resId != 0) {
                    Image(painter = painterResource(resId), contentDescription = label, modifier = Modifier.size(44.dp).clip(RoundedCornerShape(14.dp)))
                } else {
                    Icon(imageVector = icon, contentDescription = label, modifier = Modifier.size(30.dp), tint = tint)
                }
            }
            // Labels use one line with an ellipsis, and they switch to SemiBold when the item is
            // selected or focused.
            if (expanded) Text(label, color = tint, fontSize = 24.sp, fontWeight = if (selected || focused) FontWeight.SemiBold else FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(end = 16.dp))
        }
    }
}
