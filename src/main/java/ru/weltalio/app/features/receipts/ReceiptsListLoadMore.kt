/*
 * Gives receipts paging a named entry point that forwards the cache map and every state holder
 * unchanged, in the same order, to loadMore.
 */
package ru.weltalio.app.features.receipts

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import ru.weltalio.app.AppContainer

/**
 * Suspends as long as loadMore does and returns its result as-is.
 */
internal suspend fun receiptsListLoadMore(
    container: AppContainer,
    listCache: MutableMap<String, ReceiptsListCache.Snapshot>,
    hasMore: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    page: MutableIntState,
    status: MutableState<String>,
    search: MutableState<String>,
    items: MutableState<List<ReceiptRow>>
) = loadMore(container, listCache, hasMore, isLoading, isLoadingMore, page, status, search, items)
