/*
 * Compose screen where the user picks which home tiles are shown and in what order. It collects
 * five state flows (granted access, hidden tile keys, custom order, current company slug,
 * memberships) and builds the row list with allowedHomeTiles. Each row's toggle and arrow
 * callbacks write to homeTilesStore. The screen does not keep its own copy of the list: when the
 * store's flows emit, the screen recomposes from the new values. A reset button appears only while
 * some customisation is stored.
 */
package ru.weltalio.app.features.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.AppContainer
import ru.weltalio.app.features.documents.DocDivider
import ru.weltalio.app.features.documents.DocSectionTitle
import ru.weltalio.app.features.profile.SettingsTopBar
import ru.weltalio.app.ui.rememberHaptics
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.Theme

/**
 * Настройка Главной: какие разделы видны и в каком порядке.
 * Состояние — общий HomeTilesStore, Главная перестраивается сразу.
 */
@Composable
fun HomeTilesSettingsScreen(container: AppContainer, onBack: () -> Unit) {
    val p = Theme.palette
    // Each store call is preceded by h.tap(), so every toggle, move or reset gives haptic
    // feedback.
    val h = rememberHaptics()

    // collectAsState subscribes to each flow, so a change in any of the five stores triggers
    // recomposition, and entries is recomputed on every pass.
    val granted by container.authStore.granted.collectAsState()
    val hidden by container.homeTilesStore.hidden.collectAsState()
    val order by container.homeTilesStore.order.collectAsState()
    val slug by container.tenantStore.companySlug.collectAsState()
    // If no membership matches the current slug, phoneSections falls back to an empty list rather
    // than null.
    val memberships by container.tenantStore.memberships.collectAsState()
    // Разделы телефона берутся из членства в текущей компании.
    val phoneSections = memberships.firstOrNull { it.slug == slug }?.phoneSections ?: emptyList()

    // Лента уже отфильтрована и отсортирована: перемещение считается
    // относительно видимого порядка.
    val entries = allowedHomeTiles(granted, order, phoneSections)

    // The top bar stays fixed because only the inner column is given verticalScroll.
    Column(Modifier.fillMaxSize().background(p.background)) {
        SettingsTopBar("Главный экран", onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                "Нажмите на раздел, чтобы убрать его с Главной или вернуть обратно. " +
                    "Стрелки меняют порядок. Настройка хранится на этом устройстве.",
                modifier = Modifier.padding(horizontal = 4.dp),
                color = p.inkSoft, fontSize = 12.sp,
            )
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The counter checks only allowed entries, so a hidden key for a tile the user
                // cannot see is ignored. For example, 5 entries with 2 of them hidden gives "3 из
                // 5".
                DocSectionTitle("Разделы · ${entries.count { it.key !in hidden }} из ${entries.size}")
                Column(Modifier.fillMaxWidth().glassCard()) {
                    // idx is the position in the filtered list. The first row therefore cannot
                    // move up and the last cannot move down, even if the stored order holds more
                    // keys.
                    entries.forEachIndexed { idx, e ->
                        if (idx > 0) DocDivider(leading = 96)
                        val isVisible = e.key !in hidden
                        // onToggle passes `e.key in hidden` as the new visibility, so a hidden
                        // tile is shown and a shown tile is hidden. onMove passes the same entries
                        // list so the store moves relative to what the user sees.
                        TileSettingRow(
                            e = e,
                            isVisible = isVisible,
                            canUp = idx > 0,
                            canDown = idx < entries.lastIndex,
                            onToggle = { h.tap(); container.homeTilesStore.setVisible(e, e.key in hidden) },
                            onMove = { dir -> h.tap(); container.homeTilesStore.move(e, dir, entries) },
                        )
                    }
                }
            }

            // The reset button shows only while some tile is hidden or a custom order is stored.
            // With both empty the layout is already the default.
            if (hidden.isNotEmpty() || order.isNotEmpty()) {
                Box(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                        .background(p.accentTint.copy(alpha = 0.6f))
                        .clickable { h.tap(); container.homeTilesStore.reset() }
                        .padding(vertical = 13.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Вернуть как было", color = p.accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // This spacer leaves room below the last element so it does not sit flush against the
            // scroll end.
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Draws one tile row with two separate click targets. The left block toggles visibility and
 * carries the accessibility state. The two arrow buttons on the right report a move of -1 (up) or
 * +1 (down) through onMove.
 */
@Composable
private fun TileSettingRow(
    e: HomeTile, isVisible: Boolean, canUp: Boolean, canDown: Boolean,
    onToggle: () -> Unit, onMove: (Int) -> Unit,
) {
    val p = Theme.palette
    Row(
        Modifier.fillMaxWidth().padding(end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Зона переключения — весь левый блок (галочка+плитка+подпись): большая цель
        // клика и явное accessibility-состояние. Стрелки ниже — отдельная цель, не вложены.
        Row(
            Modifier.weight(1f)
                .clickable(onClick = onToggle)
                .semantics { stateDescription = if (isVisible) "показан" else "скрыт" }
                .padding(start = 14.dp, top = 10.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // contentDescription is null because the visible/hidden state is already announced
            // through stateDescription on the parent row. A filled check means shown and an empty
            // circle means hidden.
            Icon(
                if (isVisible) Icons.Filled.CheckCircle else Icons.Outlined.Circle,
                contentDescription = null, modifier = Modifier.size(26.dp),
                tint = if (isVisible) p.accent else p.border,
            )
            // The tile preview is dimmed to 45% opacity when hidden, so a hidden tile still shows
            // its colour and icon.
            Box(
                Modifier.alpha(if (isVisible) 1f else 0.45f)
                    .size(34.dp).clip(RoundedCornerShape(9.dp)).background(e.bubbleColor()),
                contentAlignment = Alignment.Center,
            ) { Icon(e.icon, contentDescription = null, modifier = Modifier.size(17.dp), tint = e.iconTintColor()) }
            // weight(1f) lets the text column take the remaining width, so long titles wrap
            // instead of pushing the arrows off-screen.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(1.dp)) {
                // The title may use up to two lines and is then cut with an ellipsis.
                Text(
                    e.title,
                    color = if (isVisible) p.ink else p.inkSoft,
                    fontSize = 17.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Hidden rows get an explicit text label, so the state does not depend on colour
                // and opacity alone.
                if (!isVisible) Text("Скрыт", color = p.inkSoft, fontSize = 12.sp)
            }
        }
        // Стрелки сдвигают раздел на одну позицию вверх или вниз.
        MoveButton(
            icon = Icons.Filled.KeyboardArrowUp, contentDescription = "Выше: ${e.title}",
            enabled = canUp, onClick = { onMove(-1) },
        )
        // The down arrow sends +1, mirroring the -1 of the up arrow; canDown is false on the last
        // row.
        MoveButton(
            icon = Icons.Filled.KeyboardArrowDown, contentDescription = "Ниже: ${e.title}",
            enabled = canDown, onClick = { onMove(1) },
        )
    }
}

/**
 * Round 36 dp arrow button. When disabled it has a transparent background, a border-coloured icon
 * and a clickable that ignores taps, so the edge rows keep their width without being active.
 */
@Composable
private fun MoveButton(
    icon: ImageVector,
    contentDescription: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val p = Theme.palette
    Box(
        Modifier.size(36.dp).clip(CircleShape)
            .background(if (enabled) p.accentTint else Color.Transparent)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = contentDescription,
            modifier = Modifier.size(20.dp),
            tint = if (enabled) p.accent else p.border)
    }
}
