/*
 * Shows one AHO item as a details card and lets the user move it to another location. The item
 * lives in local state. The button opens AhoLocationPicker, and choosing a place there closes the
 * picker and calls move. move runs AhoApi.move on the composition's coroutine scope. On success
 * the returned item replaces the local copy and is reported through onChanged; on failure a Toast
 * shows the error.
 */
package ru.weltalio.app.features.aho

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.rememberHaptics
import ru.weltalio.app.ui.components.FieldRow
import ru.weltalio.app.ui.components.PrimaryButton
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.Theme

@Composable
fun AhoItemScreen(
  container: AppContainer,
  initial: AhoItem,
  onBack: () -> Unit,
  onChanged: (AhoItem) -> Unit = {},
) {
  val th = Theme.palette
  val scope = rememberCoroutineScope()
  val context = LocalContext.current
  val haptics = rememberHaptics()

  // Keyed on initial.id, so a different item resets the local copy, while a new initial with the
  // same id keeps the current state.
  var it by remember(initial.id) { mutableStateOf(initial) }
  var showPicker by remember { mutableStateOf(false) }
  // True while a move request runs; the button shows loading and is disabled then, so no second
  // move can start from it.
  var movingId by remember { mutableStateOf(false) }

  // Перемещает вещь в выбранное место и обновляет её карточку.
  fun move(locId: Int?) {
    scope.launch {
      movingId = true
      val r = runCatching { AhoApi.move(container.apiClient, it.id, locId) }
      // Cleared before the result is inspected, so the button comes back after both success and
      // failure.
      movingId = false
      // runCatching also catches CancellationException, so onFailure rethrows it to let coroutine
      // cancellation propagate instead of showing a toast.
      r.onSuccess { updated -> onChanged(updated); haptics.success(); it = updated }
        .onFailure { e -> if (e is CancellationException) throw e; Toast.makeText(context, e.message ?: "Не удалось переместить", Toast.LENGTH_SHORT).show() }
    }
  }

  Column(Modifier.fillMaxSize().background(th.background)) {
    // An empty number label falls back to the generic title.
    AhoTopBar(it.numberLabel.ifEmpty { "Вещь АХО" }, onBack)
    LazyColumn(
      contentPadding = PaddingValues(16.dp),
      verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
      item {
        Text(
          it.group.ifEmpty { "Вещь АХО" },
          color = th.ink,
          fontWeight = FontWeight.Bold,
          fontSize = 18.sp,
        )
      }
      item {
        Column(Modifier.fillMaxWidth().glassCard()) {
          FieldRow("Номер", it.numberLabel.ifEmpty { "—" })
          FieldRow("Вид", it.group.ifEmpty { "—" })
          FieldRow("Инв. номер", it.invNo.ifEmpty { "—" })
          FieldRow("Место", it.location?.label ?: "не задано")
          FieldRow("За кем", it.holderLabel.ifEmpty { "—" })
          // Department and note rows are omitted when empty, while the other fields show a dash.
          if (it.department.isNotEmpty()) FieldRow("Отдел", it.department)
          FieldRow("Состояние", it.statusLabel.ifEmpty { "—" })
          if (it.note.isNotEmpty()) FieldRow("Заметка", it.note)
        }
      }
      item {
        PrimaryButton(
          text = "Положить на место",
          icon = Icons.Default.Inventory2,
          loading = movingId,
          enabled = !movingId,
          onClick = { showPicker = true },
        )
      }
    }
  }

  // Выбор нового места для перемещения вещи.
  if (showPicker) {
    // Receives the current location id, or null when none is set. The first callback only closes
    // the picker without moving.
    AhoLocationPicker(
      container,
      it.location?.id,
      { showPicker = false },
      { locId ->
        showPicker = false
        // locId may be null and is passed to AhoApi.move unchanged.
        move(locId)
      },
    )
  }
}
