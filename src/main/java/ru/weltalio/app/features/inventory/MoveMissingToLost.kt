/*
 * Forwards a request to move missing items to the lost shelf straight to moveMissingToLostShelf.
 * It passes every argument in the same order.
 */
package ru.weltalio.app.features.inventory

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.Haptics

/**
 * The haptics handle, the onChanged callback and every state holder go through unchanged, so the
 * delegate decides which of them change and when.
 */
internal suspend fun moveMissingToLost(
    container: AppContainer,
    inventoryId: Int,
    haptics: Haptics,
    onChanged: () -> Unit,
    lostBusy: MutableState<Boolean>,
    lostDone: MutableState<String>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    inv: MutableState<InventoryDTO?>,
    progress: MutableState<InventoryProgress?>,
    isRefreshing: MutableState<Boolean>,
    actionError: MutableState<String>,
) = moveMissingToLostShelf(
    container, inventoryId, haptics, onChanged,
    lostBusy, lostDone, isLoading, errorMessage,
    inv, progress, isRefreshing, actionError,
)
