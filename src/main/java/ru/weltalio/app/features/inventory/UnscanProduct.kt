/*
 * Removes one product's scan from an inventory through InventoryApi, then refetches progress.
 * Errors from either request go to actionError, and an unscan error takes priority.
 */
package ru.weltalio.app.features.inventory

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

internal suspend fun unscanProduct(
    container: AppContainer, inventoryId: Int,
    item: InventoryProductBrief,
    removingProduct: MutableState<Int?>, actionError: MutableState<String>,
    progress: MutableState<InventoryProgress?>,
) {
    // Marks which product is being removed. It is reset right after the call, because runCatching
    // catches the failure instead of letting it skip the reset.
    removingProduct.value = item.id
    val result = runCatching { InventoryApi.unscan(container.apiClient, inventoryId, item.id) }
    removingProduct.value = null
    result.exceptionOrNull()?.let { actionError.value = humanized(it) }
    // Progress is refreshed even if unscanning failed; a failed request keeps the old value
    runCatching { InventoryApi.progress(container.apiClient, inventoryId) }
        .onSuccess { progress.value = it }
        .onFailure { if (result.isSuccess) actionError.value = humanized(it) }
}
