/*
 * Starts loading the next page of returns by passing every list state holder unchanged to
 * loadMoreReturns.
 */
package ru.weltalio.app.features.documents

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

/** Запускает подгрузку следующей страницы списка возвратов. */
internal suspend fun startReturnsLoadMore(
    container: AppContainer,
    hasMore: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    page: MutableState<Int>,
    search: MutableState<String>,
    items: MutableState<List<ReturnDTO>>,
    error: MutableState<String?>,
) {
    loadMoreReturns(container, hasMore, isLoading, page, search, items, error)
}
