package ru.weltalio.app.features.inventory

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

// ─── Логика экрана ──────────────────────────────────────────────────────────

internal suspend fun loadInventory(
    container: AppContainer, inventoryId: Int,
    isLoading: MutableState<Boolean>, errorMessage: MutableState<String?>,
    inv: MutableState<InventoryDTO?>, progress: MutableState<InventoryProgress?>,
    isRefreshing: MutableState<Boolean>,
) = load(container, inventoryId, isLoading, errorMessage, inv, progress, isRefreshing)
