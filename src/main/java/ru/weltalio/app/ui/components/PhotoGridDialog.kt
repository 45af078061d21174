/*
 * Shows a full-screen dialog that lays photos out in rows of three, lets the user mark them in
 * click order, and opens a swipeable viewer when a tile is tapped. The selection is an ordered
 * list of keys, so a mark's number is its position in that list plus one. Grid tiles and viewer
 * pages share one key-to-degrees rotation map. On every recomposition the incoming items are
 * reconciled with the keys seen so far: first-seen keys may be auto-selected, and keys no longer
 * present are dropped from the selection. The header confirm button, the footer buttons and the
 * viewer all read and write that same list, a busy flag disables every mark and action, and a
 * separate alert must be confirmed before anything is deleted.
 */
package ru.weltalio.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.RotateRight
import androidx.compose.material.icons.filled.SelectAll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

/**
 * Полноэкранная сетка фото: отметка по порядку клика, полноэкранный
 * просмотр с листанием, опциональные поворот, удаление отмеченных и
 * отдельное действие над выбранным.
 *
 * @param selectable новые фото из [items] сразу попадают в выбор.
 * @param busy пока `true`, отметки и действия заблокированы.
 * @param selectingLabel подпись правой кнопки шапки и кнопки поворота во
 *   время [busy].
 * @param onRotate `non-null` = во вьюере есть кнопка «Повернуть».
 * @param rotatable `false` = поворот не применяется к превью, но [onRotate]
 *   всё равно вызывается.
 * @param onDelete `non-null` = в подвале кнопка удаления отмеченных с
 *   подтверждением.
 * @param selectionLabel `non-null` = правая кнопка шапки просто закрывает
 *   диалог, а при наличии отметок подвал показывает кнопку [onAction].
 * @param emptyActions заменяет подвал, пока ничего не отмечено.
 */
@Composable
fun PhotoGridDialog(
    title: String,
    subtitle: String? = null,
    hint: String? = null,
    items: List<PhotoGridItem>,
    confirmLabel: String,
    dismissLabel: String = "Отмена",
    selectable: Boolean = false,
    busy: Boolean = false,
    selectingLabel: String? = null,
    onRotate: ((PhotoGridItem, Int) -> Unit)? = null,
    rotatable: Boolean = true,
    onDelete: ((List<PhotoGridItem>) -> Unit)? = null,
    selectionLabel: String? = null,
    onAction: ((List<PhotoGridItem>) -> Unit)? = null,
    emptyActions: (@Composable RowScope.() -> Unit)? = null,
    onConfirm: (List<PhotoGridItem>) -> Unit,
    onDismiss: () -> Unit,
) {
    // The palette is read once per composition and supplies every color in the grid, the footer
    // and the delete alert.
    val palette = Theme.palette
    // Holds selected keys in the order they were marked, so indexOf on a key gives its badge
    // number; storing keys instead of items lets a mark survive when the caller passes a new list
    // with the same keys.
    val selected = remember { mutableStateListOf<String>() }
    // Maps a key to its rotation in degrees; the viewer's rotate button is the only writer and
    // stores only 0, 90, 180 or 270, and a missing key is read as 0. Entries stay here even after
    // their photo leaves items.
    val rotations = remember { mutableStateMapOf<String, Int>() }
    // Index into items of the page the viewer opens on; null means the viewer is closed, and every
    // close path sets it back to null.
    var viewerIndex by remember { mutableStateOf<Int?>(null) }
    // True while the delete confirmation alert is on screen; only the footer delete button sets
    // it, and both alert buttons and an outside dismiss clear it.
    var confirmDelete by remember { mutableStateOf(false) }

    // Ключи, уже виденные диалогом: в режиме `selectable` только впервые
    // появившиеся фото добавляются в выбор автоматически.
    val seenKeys = remember { LinkedHashSet<String>() }
    // Reconciliation runs on every composition, before anything below reads selected, so badges,
    // counts and buttons always see a pruned list.
    val liveKeys = items.map { it.key }
    // Example: seenKeys {a, b} and items a, b, c give freshKeys [c]; in selectable mode c is
    // appended after the existing marks and gets the next number. A key stays in seenKeys once
    // seen, so a photo the user unmarks, or one that leaves and later returns, is never
    // auto-selected again.
    val freshKeys = liveKeys.filter { it !in seenKeys }
    if (freshKeys.isNotEmpty()) {
        seenKeys += freshKeys
        if (selectable) selected += freshKeys
    }
    // The set of current keys gives quick membership checks for the prune that follows.
    val liveSet = liveKeys.toSet()
    // The state list is written only when a stale key exists, which avoids changing snapshot state
    // during composition when nothing moved. Example: selected [c, a] with items now just a gives
    // [a], and a's badge changes from 2 to 1.
    if (selected.any { it !in liveSet }) selected.retainAll { it in liveSet }

    // Resolves the marked keys to items in click order; mapNotNull skips any key with no matching
    // item. This list feeds the counts, the confirm payload, the action payload and the delete
    // payload.
    val selectedItems = selected.mapNotNull { key -> items.find { it.key == key } }

    // The alert appears only when the flag is set and a delete callback exists, so a true flag has
    // no effect without onDelete.
    if (confirmDelete && onDelete != null) {
        // The confirm button takes a snapshot of the marked items, clears the selection and then
        // calls onDelete with the snapshot. The callback therefore gets the items even though the
        // selection is already empty, and the title shows the count taken at this composition.
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    val drop = selectedItems.toList()
                    selected.clear()
                    onDelete(drop)
                }) {
                    // The destructive confirm label uses the danger color, the same color as the
                    // footer delete icon.
                    Text("Удалить", color = palette.danger, fontWeight = FontWeight.SemiBold)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) {
                    Text("Отмена", color = palette.inkSoft)
                }
            },
            title = { Text("Удалить ${selectedItems.size} шт.?", color = palette.ink, fontWeight = FontWeight.SemiBold) },
            text = {
                Text("Отменить это будет нельзя.", color = palette.inkSoft, fontSize = 13.sp)
            },
            containerColor = palette.surface,
        )
    }

    // While busy, back presses and outside taps do not close the main dialog;
    // usePlatformDefaultWidth = false lets the content fill the whole window instead of the
    // platform's dialog width.
    Dialog(
        onDismissRequest = { if (!busy) onDismiss() },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The outer Box lets the busy progress indicator float over the column.
        Box(Modifier.fillMaxSize().background(palette.background)) {
            Column(Modifier.fillMaxSize()) {
                // ── Шапка: [отмена][заголовок][подтвердить] ──
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 8.dp, vertical = 10.dp),
                ) {
                    // The dismiss text calls onDismiss directly, and its click is disabled while
                    // busy, matching the dialog's own dismiss guard.
                    Text(
                        dismissLabel,
                        color = palette.inkSoft,
                        fontSize = 14.sp,
                        modifier = Modifier
                            .align(Alignment.CenterStart)
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(enabled = !busy, onClick = onDismiss)
                            .padding(8.dp),
                    )
                    // Title and optional subtitle are centered in the header Box, independently of
                    // the two side buttons aligned to its start and end.
                    Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            title,
                            color = palette.ink,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = AppFonts.serif,
                        )
                        subtitle?.let {
                            Text(it, color = palette.inkSoft, fontSize = 12.sp)
                        }
                    }
                    // Без отметок кнопка доступна только в режиме выбора
                    // ([selectionLabel]), где она просто закрывает диалог.
                    val confirmEnabled =
                        !busy && (selectionLabel != null || selectedItems.isNotEmpty())
                    // Пока [busy], вместо подписи кнопки показывается
                    // [selectingLabel] или многоточие.
                    val confirmText = when {
                        // Example: busy with no selectingLabel shows "…"; busy with a label shows
                        // that label; when not busy, confirmLabel is always shown.
                        busy -> selectingLabel ?: "…"
                        else -> confirmLabel
                    }
                    // The color follows confirmEnabled. In selection mode a click only closes the
                    // dialog and never calls onConfirm; otherwise onConfirm receives a copy of the
                    // marked items in click order.
                    Text(
                        confirmText,
                        color = if (confirmEnabled) palette.accent else palette.inkSoft,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(enabled = confirmEnabled) {
                                if (selectionLabel != null) onDismiss()
                                else onConfirm(selectedItems.toList())
                            }
                            .padding(8.dp),
                    )
                }

                // ── Сетка: ряды по три фото в прокручиваемой колонке ──
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A hint is shown above the first row only when it is non-blank, and it
                    // scrolls together with the grid.
                    hint?.takeIf { it.isNotBlank() }?.let {
                        Text(it, color = palette.inkSoft, fontSize = 12.sp)
                    }
                    // chunked(3) splits the items into rows; for example 7 items give rows of 3, 3
                    // and 1.
                    items.chunked(3).forEach { rowItems ->
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            // ordinal is -1 for an unmarked photo, and that value drives the badge
                            // color, border and number.
                            rowItems.forEach { pick ->
                                val ordinal = selected.indexOf(pick.key)
                                val tileShape = RoundedCornerShape(10.dp)
                                // Each tile takes an equal weight and is kept square by
                                // aspectRatio(1f). Tapping anywhere except the badge opens the
                                // viewer, and the page is found by key in items, not by the
                                // position in the row.
                                Box(
                                    Modifier
                                        .weight(1f)
                                        .aspectRatio(1f)
                                        .clip(tileShape)
                                        .background(palette.surface, tileShape)
                                        // Тап по ячейке открывает вьюер на этом фото
                                        .clickable(enabled = !busy) {
                                            viewerIndex = items.indexOfFirst { it.key == pick.key }
                                        },
                                ) {
                                    // The preview shows pick.model cropped to the square tile and
                                    // rotated by the stored angle; turning a square by a multiple
                                    // of 90 degrees keeps it inside the same bounds.
                                    AsyncImage(
                                        model = pick.model,
                                        contentDescription = null,
                                        contentScale = ContentScale.Crop,
                                        modifier = Modifier
                                            .fillMaxSize()
                                            .rotate((rotations[pick.key] ?: 0).toFloat()),
                                    )
                                    // Круглая отметка выбора с порядковым номером клика.
                                    Box(
                                        Modifier
                                            .align(Alignment.TopEnd)
                                            .padding(6.dp)
                                            .size(26.dp)
                                            .clip(RoundedCornerShape(50))
                                            .background(
                                                if (ordinal >= 0) palette.accent
                                                else Color.White.copy(alpha = 0.85f),
                                            )
                                            .border(
                                                1.5.dp,
                                                if (ordinal >= 0) Color.Transparent else Color.Black.copy(alpha = 0.25f),
                                                RoundedCornerShape(50),
                                            )
                                            .clickable(enabled = !busy) { selected.toggle(pick) },
                                    ) {
                                        // The badge shows a 1-based number: the first key in
                                        // selected shows 1.
                                        if (ordinal >= 0) Text(
                                            "${ordinal + 1}",
                                            color = palette.onAccent,
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.Bold,
                                            modifier = Modifier.align(Alignment.Center),
                                        )
                                    }
                                }
                            }
                            // Хвостовой ряд неполный → пустые слоты его ячеек,
                            // чтобы последняя строка не растянулась на всю ширину.
                            repeat(3 - rowItems.size) {
                                // Padding boxes keep a short last row aligned to the grid.
                                // Example: a row of one photo gets two empty weighted boxes, so
                                // the tile keeps a third of the width.
                                Box(Modifier.weight(1f))
                            }
                        }
                    }
                }

                // ── Нижний ряд ──
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Пока ничего не отмечено, вызывающий может подменить подвал.
                    if (selectedItems.isEmpty() && emptyActions != null) {
                        // While nothing is marked, the caller's content replaces the whole footer;
                        // as soon as one photo is marked, the standard buttons come back.
                        emptyActions()
                    } else {
                        val actionShape = RoundedCornerShape(11.dp)
                        // The select-all icon shows when some photos, or none, are unmarked. It
                        // replaces the selection with every key in grid order, so the numbers then
                        // follow the grid instead of the click order.
                        if (items.isNotEmpty() && selectedItems.size < items.size) {
                            Box(
                                Modifier
                                    .clip(actionShape)
                                    .background(palette.accentTint, actionShape)
                                    .clickable(enabled = !busy) {
                                        selected.clear()
                                        selected += items.map { it.key }
                                    }
                                    .padding(horizontal = 16.dp, vertical = 13.dp),
                            ) {
                                Icon(Icons.Filled.SelectAll, "Выбрать все", tint = palette.accent, modifier = Modifier.size(20.dp))
                            }
                        }
                        // In selection mode with marks, the footer shows a clear icon and a wide
                        // action button instead of the select/clear toggle.
                        if (selectionLabel != null && selectedItems.isNotEmpty()) {
                            Box(
                                Modifier
                                    .clip(actionShape)
                                    .background(palette.accentTint, actionShape)
                                    .clickable(enabled = !busy) { selected.clear() }
                                    .padding(horizontal = 16.dp, vertical = 13.dp),
                            ) {
                                Icon(Icons.Filled.Close, "Снять выделение", tint = palette.accent, modifier = Modifier.size(20.dp))
                            }
                            Row(
                                Modifier
                                    .weight(1f)
                                    .clip(actionShape)
                                    .background(palette.accent, actionShape)
                                    .clickable(enabled = !busy) {
                                        // The action gets a copy of the marked items and the
                                        // selection is cleared afterwards. If onAction is null,
                                        // the click only clears the selection.
                                        onAction?.invoke(selectedItems.toList())
                                        selected.clear()
                                    }
                                    .padding(vertical = 13.dp),
                                horizontalArrangement = Arrangement.Center,
                            ) {
                                Text(selectionLabel, color = palette.onAccent, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                            }
                        } else {
                            // Переключатель: без отметок выбирает все, иначе снимает выбор.
                            Row(
                                Modifier
                                    .weight(1f)
                                    .clip(actionShape)
                                    .background(palette.accentTint, actionShape)
                                    .clickable(enabled = !busy) {
                                        // Example: with nothing marked, a click marks every item
                                        // in grid order; with any mark, it clears all marks. The
                                        // label below reads the same emptiness check, so the label
                                        // always names what the click will do.
                                        if (selectedItems.isEmpty()) {
                                            selected.clear()
                                            selected += items.map { it.key }
                                        } else {
                                            selected.clear()
                                        }
                                    }
                                    .padding(vertical = 13.dp),
                                horizontalArrangement = Arrangement.Center,
                            ) {
                                Text(
                                    if (selectedItems.isEmpty()) "Выбрать все" else "Снять выделение",
                                    color = palette.accent,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                        // Удаление отмеченных — только если вызывающий его передал.
                        if (onDelete != null && selectedItems.isNotEmpty()) {
                            // This icon only opens the confirmation alert; the delete callback
                            // runs from the alert's confirm button.
                            Box(
                                Modifier
                                    .clip(actionShape)
                                    .background(palette.accentTint, actionShape)
                                    .clickable(enabled = !busy) { confirmDelete = true }
                                    .padding(horizontal = 16.dp, vertical = 13.dp),
                            ) {
                                Icon(Icons.Filled.Delete, "Удалить отмеченные", tint = palette.danger, modifier = Modifier.size(20.dp))
                            }
                        }
                    }
                }
            }

            // Индикатор работы над нижним рядом.
            if (busy) {
                // While busy, the spinner is placed 78dp above the bottom edge so it overlays the
                // footer area.
                Box(
                    Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 78.dp),
                ) {
                    CircularProgressIndicator(
                        color = palette.accent, strokeWidth = 2.dp,
                        modifier = Modifier.size(22.dp),
                    )
                }
            }
        }
    }

    // ── Полноэкранный просмотр: тап по фото → листаемый вьюер ──
    viewerIndex?.let { openAt ->
        if (items.isEmpty()) {
            // If items become empty while the viewer is open, the index is reset here during
            // composition and no viewer dialog is drawn.
            viewerIndex = null
        } else {
            // The viewer is its own full-window dialog and is composed after the grid dialog; a
            // dismiss only clears viewerIndex and keeps marks and rotations.
            Dialog(
                onDismissRequest = { viewerIndex = null },
                properties = DialogProperties(usePlatformDefaultWidth = false),
            ) {
                // The start page is clamped to the list, so 5 with three items opens page 2. It is
                // used only when the pager state is first created, while the page-count lambda
                // reads items.size, so the pager follows changes to the list.
                val viewer = rememberPagerState(initialPage = openAt.coerceIn(0, items.lastIndex)) { items.size }
                Box(Modifier.fillMaxSize().background(Color.Black)) {
                    HorizontalPager(state = viewer, modifier = Modifier.fillMaxSize()) { page ->
                        val pic = items[page]
                        val angle = rotations[pic.key] ?: 0
                        // BoxWithConstraints exposes the page's maxWidth and maxHeight, which size
                        // the rotated image.
                        BoxWithConstraints(Modifier.fillMaxSize()) {
                            // При повороте на 90/270 ширина и высота меняются местами.
                            val swapped = angle % 180 != 0
                            // Example: on a 400x800 page at 90 degrees, the image box is set to
                            // 800x400 and, once rotated, covers 400x800. Fit then keeps the full
                            // image's proportions inside that box.
                            AsyncImage(
                                model = pic.full, contentDescription = null,
                                contentScale = ContentScale.Fit,
                                modifier = Modifier
                                    .align(Alignment.Center)
                                    .size(
                                        if (swapped) maxHeight else maxWidth,
                                        if (swapped) maxWidth else maxHeight,
                                    )
                                    .rotate(angle.toFloat()),
                            )
                        }
                    }
                    // Шапка: закрыть + «фото N из M».
                    Row(
                        Modifier.align(Alignment.TopStart).fillMaxWidth().padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        // Closing only clears viewerIndex; it is not disabled while busy, unlike
                        // the mark and rotate buttons.
                        Icon(
                            Icons.Filled.Close, contentDescription = "Закрыть", tint = Color.White,
                            modifier = Modifier.size(28.dp).clickable { viewerIndex = null },
                        )
                        // The counter is 1-based and is read from the pager's current page, so it
                        // changes as the user swipes.
                        Text("  Фото ${viewer.currentPage + 1} из ${items.size}", color = Color.White, fontSize = 14.sp)
                    }
                    // Подвал: выбрать + (если передан [onRotate]) повернуть.
                    Row(
                        Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(20.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
                    ) {
                        // getOrNull gives null when the current page is past the end of a shrunken
                        // list, and in that case the whole footer is left out.
                        val pick = items.getOrNull(viewer.currentPage)
                        if (pick != null) {
                            // ordinal is the current photo's position in the selection, shown on
                            // the chip as a 1-based number.
                            val ordinal = selected.indexOf(pick.key)
                            val chipShape = RoundedCornerShape(11.dp)
                            // The chip uses the same toggle as the grid badge, so marking in the
                            // viewer appends to the click order exactly as in the grid.
                            Row(
                                Modifier
                                    .clip(chipShape)
                                    .background(if (ordinal >= 0) palette.accent else Color.White.copy(alpha = 0.18f), chipShape)
                                    .clickable(enabled = !busy) { selected.toggle(pick) }
                                    .padding(horizontal = 16.dp, vertical = 12.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(
                                    if (ordinal >= 0) "Выбрано · ${ordinal + 1}" else "Выбрать",
                                    color = if (ordinal >= 0) palette.onAccent else Color.White,
                                    fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                                )
                            }
                            if (onRotate != null) {
                                val rotShape = RoundedCornerShape(11.dp)
                                Row(
                                    Modifier
                                        .clip(rotShape)
                                        .background(Color.White.copy(alpha = if (busy) 0.10f else 0.18f), rotShape)
                                        .clickable(enabled = !busy) {
                                            // The next angle is the stored angle plus 90, wrapped
                                            // by % 360: 270 becomes 0 and 90 becomes 180. When
                                            // rotatable is false, nothing is stored, so every
                                            // click sends 90 to onRotate and the previews stay
                                            // unrotated.
                                            val next = ((rotations[pick.key] ?: 0) + 90) % 360
                                            if (rotatable) rotations[pick.key] = next
                                            onRotate(pick, next)
                                        }
                                        .padding(horizontal = 16.dp, vertical = 12.dp),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    // While busy, the button shows a spinner and selectingLabel,
                                    // or a fallback text when the label is null or blank; its
                                    // click is disabled at the same time.
                                    if (busy) {
                                        CircularProgressIndicator(
                                            color = Color.White, strokeWidth = 2.dp,
                                            modifier = Modifier.size(18.dp),
                                        )
                                        Text(
                                            selectingLabel?.takeIf { it.isNotBlank() } ?: "Подождите\u2026",
                                            color = Color.White.copy(alpha = 0.8f),
                                            fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                                        )
                                    } else {
                                        Icon(
                                            Icons.Filled.RotateRight, contentDescription = null,
                                            tint = Color.White, modifier = Modifier.size(18.dp),
                                        )
                                        Text("Повернуть", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** Если ключ фото уже отмечен — снимает отметку, иначе дописывает в конец. */
private fun SnapshotStateList<String>.toggle(item: PhotoGridItem) {
    // remove returns true and drops the first copy when the key was marked; otherwise the key is
    // appended, so it gets the highest number. Example: removing b from [a, b, c] makes c number
    // 2.
    if (!remove(item.key)) add(item.key)
}
