/*
 * Hands a scanned code to handleScan, which takes the same arguments but expects the code last
 * rather than first.
 */
package ru.weltalio.app.features.inventory

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.Haptics

internal suspend fun onScanCode(
    code: String, container: AppContainer, haptics: Haptics, inventoryId: Int,
    actionError: MutableState<String>,
    lastScan: MutableState<Pair<String, InventoryProductBrief?>?>,
    progress: MutableState<InventoryProgress?>,
) = handleScan(container, haptics, inventoryId, actionError, lastScan, progress, code)
