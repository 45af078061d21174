/*
 * Moves an item to another place through the server and draws that item's card in a lazy list. The
 * move helper sets a shared busy flag, runs the request in the given scope, writes the returned
 * item into the state it was handed, and reports the result with haptics and a toast. The card
 * reads the same kind of state, so when both use one state object a finished move redraws the
 * card.
 */
package ru.weltalio.app.features.aho

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.Haptics
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.ThemePalette


/**
 * busy stays true from before the coroutine starts until the request ends in any way, so a caller
 * can block repeat moves while it is set.
 */
private fun moveItem(
    container: AppContainer,
    scope: CoroutineScope,
    itemState: MutableState<AhoItem>,
    busy: MutableState<Boolean>,
    ctx: Context,
    haptics: Haptics,
    locationId: Int?,
    onMoved: (AhoItem) -> Unit,
) {
    // Set before launch so the flag is already true when this function returns, not only once the
    // coroutine first runs.
    busy.value = true
    scope.launch {
        try {
            val updated = AhoApi.move(container.apiClient, itemState.value.id, locationId)
            // The server's copy replaces the local item, so the card shows what was actually
            // saved, and onMoved receives that same object.
            itemState.value = updated
            onMoved(updated)
            haptics.success()
            // Без места (locationId == null) предмет считается убранным
            toast(ctx, updated.location?.let { "Положено: ${it.label}" } ?: "Убрано с места")
        } catch (e: CancellationException) {
            // отмена корутины — ошибку не показываем
            throw e
        } catch (e: Exception) {
            haptics.error()
            toast(ctx, AhoApi.message(e, "Не переложилось — попробуйте ещё раз."))
        } finally {
            // Runs after success, failure and cancellation alike, so the flag is not left set.
            busy.value = false
        }
    }
}

@Composable
private fun LazyItemScope.AhoItemContent(
    container: AppContainer,
    itemState: MutableState<AhoItem>,
    palette: ThemePalette,
) {
    val item by itemState
    Row(
        modifier = Modifier.fillMaxWidth().glassCard().padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        AhoThumb(container, item, 64.dp)
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                item.title.ifEmpty { "Без названия" },
                color = palette.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The number line is drawn only when there is a label, so cards for items without one
            // stay shorter.
            if (item.numberLabel.isNotEmpty()) {
                Text(
                    item.numberLabel,
                    color = palette.accent,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                )
            }
            // The count shows only from two photos up, for example 3 photos gives "3 фото".
            if (item.photos.size > 1) {
                Text("${item.photos.size} фото", color = palette.inkSoft, fontSize = 12.sp)
            }
        }
    }
}
