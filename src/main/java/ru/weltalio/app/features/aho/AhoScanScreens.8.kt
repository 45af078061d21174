package ru.weltalio.app.features.aho

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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

    var loc by remember { mutableStateOf(initial) }
    var items by remember { mutableStateOf(initialItems) }
    var selected by remember { mutableStateOf<AhoItem?>(null) }
    var scanOpen by remember { mutableStateOf(false) }
    var confirmOpen by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var placedCount by remember { mutableIntStateOf(0) }

    // Последовательная обработка отсканированных кодов через канал.
    val placeQueue = remember { Channel<String>(Channel.UNLIMITED) }
    // Keyed on the remembered channel, so one loop runs for the screen's lifetime and handles
    // codes strictly one at a time, in scan order.
    LaunchedEffect(placeQueue) {
        for (r in placeQueue) placeQueueItem(container, haptics, { message = it }, { loc = it }, { items = it }, { placedCount++ }, r)
    }

    if (scanOpen) {
        // Memoized lambdas read placedCount and loc through getters, so finishBatch sees their
        // current values, not those captured at creation.
        val finishLocation: () -> Unit = remember(ctx, scope, container) {
            { finishBatch(scope, { scanOpen = false }, { placedCount }, ctx, container, { loc }, { items = it }) }
        }
        // Same as closing, but also opens the manual number dialog once the batch is finished.
        val onScanComplete: () -> Unit = remember(ctx, scope, container) {
            { finishBatch(scope, { scanOpen = false }, { placedCount }, ctx, container, { loc }, { items = it }); confirmOpen = true }
        }
        // Scans only go into the queue; with an unlimited channel, trySend fails only once the
        // channel is closed.
        ScannerSheet(
            container = container,
            onClose = finishLocation,
            onComplete = onScanComplete,
            isScanOpen = true,
            statusMessage = message,
            continuousOnly = true,
            onScanned = remember(placeQueue) { { code -> placeQueue.trySend(code) } },
        )
        // While scanning, the list and dialog are not composed, so the confirm dialog appears only
        // after the scanner closes.
        return
    }

    PushPop(
        target = selected,
        content = { sel ->
            ItemCardScreen(
                container = container,
                aho = sel,
                locationCode = loc.code,
                locationLabel = loc.label,
                onBack = { selected = null },
                onDone = { updateItems, _ ->
                    if (updateItems != null) {
                        // A null result keeps the current list.
                        items = updateItems
                    }
                },
            )
        },
        onPop = { selected = null },
    ) {
        LocationItemsContent(
            pal = pal, container = container, location = loc, items = items, message = message,
            placedCount = placedCount,
            onBack = onBack,
            onScan = { scanOpen = true },
            onSelect = { selected = it },
        )
    }

    if (confirmOpen) {
        // Remembered inside the if, so the field starts empty each time the dialog opens.
        var search by remember { mutableStateOf("") }
        // resolveAndPlace gets the confirmOpen setter and decides itself whether the dialog
        // closes.
        AlertDialog(
            onDismissRequest = { confirmOpen = false },
            confirmButton = {
                TextButton(onClick = { resolveAndPlace(scope, container, haptics, ctx, search, { confirmOpen = it }, { message = it }, { loc = it }, { items = it }, { placedCount++ }, pal) }) {
                    Text("Разместить", color = pal.gold, fontWeight = FontWeight.SemiBold)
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
