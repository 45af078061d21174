/*
 * Shows one storage location with its items and places scanned item codes into it. The location,
 * item list, selection, scanner flag, message and placed count live in remembered MutableState
 * holders that are handed to helper functions, which read and write them directly. Scanned codes
 * go into an unbounded channel, and one effect loop passes them to place one at a time in arrival
 * order. While the scanner is open only the scanner sheet renders; otherwise a push/pop view shows
 * the location body or a chosen item, and a dialog accepts a typed item number.
 */
package ru.weltalio.app.features.aho

import android.widget.Toast
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.launch
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.channels.Channel
import ru.weltalio.app.AppContainer
import ru.weltalio.app.features.scanner.ScannerSheet
import ru.weltalio.app.ui.components.CompactSearchField
import ru.weltalio.app.ui.components.PushPop
import ru.weltalio.app.ui.rememberHaptics
import ru.weltalio.app.ui.theme.Theme

@Composable
fun AhoLocationScreen(
    container: AppContainer,
    initial: AhoLocation,
    initialItems: List<AhoItem>,
    onBack: () -> Unit,
) {
    val pal = Theme.palette
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val haptics = rememberHaptics()

    // Each value is kept both as a holder and as a delegated var, so helpers can change it while
    // this function reads it.
    val locState = remember { mutableStateOf(initial) }
    var loc by locState
    val itemsState = remember { mutableStateOf(initialItems) }
    val selectedState = remember { mutableStateOf<AhoItem?>(null) }
    var selected by selectedState
    val scanOpenState = remember { mutableStateOf(false) }
    var scanOpen by scanOpenState
    var confirmOpen by remember { mutableStateOf(false) }
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState
    val placedState = remember { mutableIntStateOf(0) }

    // Последовательная обработка отсканированных кодов через канал.
    val placeQueue = remember { Channel<String>(Channel.UNLIMITED) }
    // This effect is declared before the early return below, so the loop keeps running while the
    // scanner sheet is shown. Because the for loop waits for each place call to finish, a second
    // code is only handled after the first.
    LaunchedEffect(placeQueue) {
        for (r in placeQueue) place(container, haptics, messageState, locState, itemsState, placedState, r)
    }

    if (scanOpen) {
        // Keyed on ctx, scope and container, so the sheet gets the same lambda instances across
        // recompositions.
        val finishLocation: () -> Unit = remember(ctx, scope, container) {
            { finishBatch(scope, scanOpenState, placedState, ctx, container, locState, itemsState) }
        }
        // Manual input ends the batch the same way dismissal does, then raises confirmOpen. The
        // dialog can only appear once scanOpen is false, because the return below skips it.
        val onScanComplete: () -> Unit = remember(ctx, scope, container) {
            { finishBatch(scope, scanOpenState, placedState, ctx, container, locState, itemsState); confirmOpen = true }
        }
        ScannerSheet(
            container = container,
            onDismiss = finishLocation,
            onManualInput = onScanComplete,
            message = message,
            continuous = true,
            onCode = remember(placeQueue) { { code -> placeQueue.trySend(code) } },
        )
        return
    }

    PushPop(
        target = selected,
        pushed = { sel -> locationItemContent(container, selectedState, locState, itemsState, sel) },
        onPop = { selected = null },
    ) {
        AhoLocationBody(pal, onBack, container, locState, itemsState, selectedState, scanOpenState)
    }

    if (confirmOpen) {
        // Remembered inside the if, so the field starts empty each time the dialog opens.
        var search by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { confirmOpen = false },
            confirmButton = {
                TextButton(onClick = {
                    // Only an item sticker is placed; anything else keeps the dialog open with a hint.
                    if (AhoCode.kind(search) != AhoCode.Kind.ITEM) Toast.makeText(ctx, "Номер вещи — с наклейки «Т-…».", Toast.LENGTH_SHORT).show()
                    else {
                        confirmOpen = false
                        // A fresh counter is passed here, so a manual placement leaves placedState
                        // unchanged.
                        scope.launch { placeAndToast(container, haptics, messageState, locState, itemsState, mutableIntStateOf(0), search, ctx) }
                    }
                }) {
                    Text("Разместить", color = pal.accent, fontWeight = FontWeight.SemiBold)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmOpen = false }) { Text("Отмена", color = pal.inkSoft) }
            },
            title = { Text("Номер вещи", color = pal.ink, fontWeight = FontWeight.SemiBold) },
            text = {
                CompactSearchField(
                    value = search,
                    onValueChange = { search = it },
                    hint = "Например, Т-000123",
                )
            },
            containerColor = pal.surface,
        )
    }
}
