/*
 * Calls load with exactly the arguments that loadInventory passes, so a refresh and an initial
 * load follow the same path and write the same state holders.
 */
package ru.weltalio.app.features.inventory

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

internal suspend fun refreshInventory(
    container: AppContainer, inventoryId: Int,
    isLoading: MutableState<Boolean>, errorMessage: MutableState<String?>,
    inv: MutableState<InventoryDTO?>, progress: MutableState<InventoryProgress?>,
    isRefreshing: MutableState<Boolean>,
) = load(container, inventoryId, isLoading, errorMessage, inv, progress, isRefreshing)
