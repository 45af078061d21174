/*
 * A suspending wrapper that passes the caller's paging and search state holders unchanged to
 * AppContainer.loadMore and returns once that call returns.
 */
package ru.weltalio.app.features.documents

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

internal suspend fun transfersListLoadMore(
    container: AppContainer,
    hasMore: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    page: MutableState<Int>,
    search: MutableState<String>,
    items: MutableState<List<TransferDTO>>,
    error: MutableState<String?>,
) {
    // The arguments are passed by name, so their order here need not match loadMore's parameter
    // order.
    container.loadMore(
        hasMore = hasMore,
        isLoading = isLoading,
        page = page,
        search = search,
        items = items,
        error = error,
    )
}
