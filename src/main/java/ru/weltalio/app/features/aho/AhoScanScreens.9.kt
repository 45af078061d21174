/*
 * Keeps a location screen's shared Compose state (the current location, its item list, a batch
 * counter and a status message) in step with the server as stickers are scanned. place checks what
 * kind of code was scanned, re-reads the item, moves it here and folds the result in through
 * changed. finishBatch leaves batch mode, reports and resets the counter, then launches refresh to
 * re-read the whole location.
 */
package ru.weltalio.app.features.aho

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.Haptics
import java.util.concurrent.CancellationException

internal fun toast(context: Context, s: String) {
    Toast.makeText(context, s, Toast.LENGTH_SHORT).show()
}

/** Перечитать место по его наклейке; при ошибке остаётся прежнее состояние. */
internal suspend fun refresh(
    container: AppContainer,
    location: MutableState<AhoLocation>,
    items: MutableState<List<AhoItem>>,
) {
    val got = runCatching { AhoApi.scan(container.apiClient, location.value.scanCode) }.getOrNull()
    // Any failure, or a result that is not a location, leaves both states as they were.
    if (got is AhoScanResult.Location) {
        location.value = got.location
        items.value = got.items
    }
}

@Composable
internal fun locationItemContent(
    container: AppContainer,
    openItem: MutableState<AhoItem?>,
    location: MutableState<AhoLocation>,
    items: MutableState<List<AhoItem>>,
    item: AhoItem,
) {
    // remember keeps the same lambda objects across recompositions; they capture the state
    // holders, so later writes still reach the current values.
    val onClear: () -> Unit = remember { { openItem.value = null } }
    val onChange: (AhoItem) -> Unit = remember { { changed(location, items, it) } }
    AhoItemScreen(
        container,
        item,
        onClear,
        onChange,
    )
}

/** Применить изменённую вещь к списку текущего места; ушла оттуда — убрать её. */
internal fun changed(
    location: MutableState<AhoLocation>,
    items: MutableState<List<AhoItem>>,
    updated: AhoItem,
) {
    // Example: with the current location id 5, an updated item at 5 replaces its entry, or is
    // appended if absent; an item at 7 or with no location is dropped.
    if (updated.location?.id == location.value.id) {
        if (items.value.any { it.id == updated.id }) items.value = items.value.map { if (it.id == updated.id) updated else it }
        else items.value = items.value + updated
    } else {
        items.value = items.value.filter { it.id != updated.id }
    }
}

/** Положить отсканированную вещь в текущее место. */
internal suspend fun place(
    container: AppContainer,
    haptics: Haptics,
    message: MutableState<String?>,
    location: MutableState<AhoLocation>,
    items: MutableState<List<AhoItem>>,
    count: MutableIntState,
    code: String,
) {
    // Only item codes go further; location stickers and unknown codes just set a message without a
    // network call.
    when (AhoCode.kind(code)) {
        AhoCode.Kind.LOCATION -> {
            message.value = "Это наклейка места. Сканируйте наклейки вещей (Т-…)."
            return
        }
        null -> {
            message.value = "Это не наклейка АХО: $code"
            return
        }
        AhoCode.Kind.ITEM -> Unit
    }
    try {
        // Берём актуальное состояние вещи по наклейке.
        val item = (AhoApi.scan(container.apiClient, code) as? AhoScanResult.Item)?.item
            ?: run {
                message.value = "Вещь ${AhoCode.printedLabel(code)} не найдена"
                return
            }
        // Skips the move call, so an item already here leaves the counter unchanged.
        if (item.location?.id == location.value.id) {
            message.value = "Уже здесь: ${item.title}"
            return
        }
        val moved = AhoApi.move(container.apiClient, item.id, location.value.id)
        changed(location, items, moved)
        // Counts successful moves only; finishBatch reads and resets it.
        count.intValue = count.intValue + 1
        haptics.success()
        message.value = "Положено сюда: ${moved.title} (${moved.numberLabel})"
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        haptics.error()
        message.value = AhoApi.message(e, "Не положилось: $code. Попробуйте ещё раз.")
    }
}

internal fun finishBatch(
    scope: CoroutineScope,
    scanning: MutableState<Boolean>,
    count: MutableIntState,
    context: Context,
    container: AppContainer,
    location: MutableState<AhoLocation>,
    items: MutableState<List<AhoItem>>,
) {
    // The counter is read for the toast before it is reset to zero.
    scanning.value = false
    if (count.intValue > 0) toast(context, "Разложено сюда: ${count.intValue}")
    count.intValue = 0
    // Перечитываем место после выхода из пакетного режима.
    scope.launch { refresh(container, location, items) }
}
