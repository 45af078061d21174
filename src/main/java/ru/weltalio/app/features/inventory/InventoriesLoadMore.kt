/*
 * Wraps the package-level loadMore call as a suspend function with a CoroutineScope receiver, so
 * it can be launched while carrying the container, the tenant's snapshot map and the list's
 * Compose states.
 */
package ru.weltalio.app.features.inventory

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import ru.weltalio.app.AppContainer

internal class InventoriesLoadMore(
    private val container: AppContainer,
    private val listCache: MutableMap<String, InventoriesListCache.Snapshot>,
    private val hasMore: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val isLoadingMore: MutableState<Boolean>,
    private val page: MutableIntState,
    private val status: MutableState<String>,
    private val items: MutableState<List<InventoryDTO>>,
) : suspend CoroutineScope.() -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The same state objects are passed through, so any writes loadMore makes to them show up
        // wherever those states are read.
        ru.weltalio.app.features.inventory.loadMore(container, listCache, hasMore, isLoading, isLoadingMore, page, status, items)
    }
}
