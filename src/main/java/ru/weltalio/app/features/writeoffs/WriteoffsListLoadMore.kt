/*
 * Internal entry point for fetching the next page of writeoffs; the work itself is done by
 * loadMore.
 */
package ru.weltalio.app.features.writeoffs

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

/** Loads the next page of writeoffs into the list state. */
internal suspend fun loadMoreWriteoffs(container: AppContainer, listCache: Map<String, WriteoffsListCache.Snapshot>, hasMore: MutableState<Boolean>, isLoading: MutableState<Boolean>, isLoadingMore: MutableState<Boolean>, page: MutableIntState, status: MutableState<String>, search: MutableState<String>, items: MutableState<List<WriteoffDTO>>) {
    // Every argument is passed through unchanged and in the same order, so loadMore updates these
    // same state holders.
    loadMore(container, listCache, hasMore, isLoading, isLoadingMore, page, status, search, items)
}
