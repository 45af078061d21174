package ru.weltalio.app.features.dashboard

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import ru.weltalio.app.ui.theme.Theme

// Цвет «пузыря» плитки по абстрактному оттенку.
@Composable
fun HomeTile.bubbleColor(): Color {
    val p = Theme.palette
    // The when covers every TileColor, so a new shade won't compile without a palette mapping.
    return when (color) {
        TileColor.ACCENT -> p.accent
        TileColor.WARNING -> p.warning
        TileColor.DANGER -> p.danger
        TileColor.SUCCESS -> p.success
        TileColor.BRICK -> p.brick
    }
}

/** Цвет иконки на «пузыре»: onAccent на акцентном, белый — на остальных цветных бабблах. */
@Composable
fun HomeTile.iconTintColor(): Color =
    if (color == TileColor.ACCENT) Theme.palette.onAccent else Color.White

/** Число колонок главной по ширине экрана (compact / medium / expanded). */
@Composable
fun homeTileColumns(): Int {
    val widthDp = LocalConfiguration.current.screenWidthDp
    return when {
        // 600 and 840 dp are the Material compact/medium/expanded breakpoints. Width is read from
        // the current configuration, so rotating the screen can change the count.
        widthDp >= 840 -> 4   // планшет
        widthDp >= 600 -> 3   // большой телефон / мини-планшет
        else -> 2             // телефон
    }
}

/** Собственный порядок плиток: ключи из [order] — первыми по нему,
 *  остальные — следом в изначальном порядке. На вход — уже отфильтрованные правами. */
fun arrangeHomeTiles(tiles: List<HomeTile>, order: List<String>): List<HomeTile> {
    // Keys with no matching tile are skipped, and a key listed twice yields its tile twice.
    // Example: tiles A, B, C with order C, X, A give C, A, B.
    val ordered = order.mapNotNull { key -> tiles.firstOrNull { it.key == key } }
    return ordered + tiles.filter { it.key !in order }
}

/** Плитки, которые показываются на главной всегда. */
private val HOME_TILES_SHOWN = setOf(
    HomeTile.DONORS,
    HomeTile.RECEIPTS, HomeTile.WRITEOFFS, HomeTile.INVENTORY, HomeTile.RETURNS, HomeTile.TRANSFERS,
    HomeTile.PAYMENTS, HomeTile.ANALYTICS, HomeTile.MARKET,
)

/** Постоянные плитки плюс те, чьи ключи есть в [companySections]. */
private fun shownHomeTiles(companySections: List<String>): Set<HomeTile> =
    HOME_TILES_SHOWN + HomeTile.entries.filter { it.key in companySections }

/** Плитки, доступные пользователю И показываемые Компанией. [order] задаёт СВОЙ порядок. */
fun allowedHomeTiles(
    granted: Set<String>,
    order: List<String>,
    companySections: List<String> = emptyList(),
): List<HomeTile> {
    val shown = shownHomeTiles(companySections)
    // Filtering HomeTile.entries makes declaration order the fallback order. The set union means a
    // tile that is both permanent and in companySections appears once.
    return arrangeHomeTiles(HomeTile.entries.filter { it in shown && it.isAllowed(granted) }, order)
}

/** То же, но без плиток, которые пользователь скрыл у себя. */
fun visibleHomeTiles(
    granted: Set<String>,
    hidden: Set<String>,
    order: List<String>,
    companySections: List<String> = emptyList(),
): List<HomeTile> =
    allowedHomeTiles(granted, order, companySections).filter { it.key !in hidden }
