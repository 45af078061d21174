/*
 * Loads the first page of donors for the current status and search text. It first shows any cached
 * snapshot for that pair, then replaces it with the server result and caches that result. The
 * loading and refreshing flags are always cleared at the end, even on failure or cancellation.
 */
package ru.weltalio.app.features.donors

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

internal suspend fun loadFirstDonorsPage(
    listCache: MutableMap<String, ListSnapshot>,
    container: AppContainer,
    status: MutableState<String>,
    search: MutableState<String>,
    items: MutableState<List<DonorList>>,
    count: MutableIntState,
    hasMore: MutableState<Boolean>,
    page: MutableIntState,
    shownStatusKey: MutableState<String>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    isRefreshing: MutableState<Boolean>,
) {
    // The key joins status and search, so status "new" with an empty search gives "new|".
    val cacheKey = "${status.value}|${search.value}"
    val cached = listCache[cacheKey]
    if (cached != null) {
        items.value = cached.items
        count.intValue = cached.count
        hasMore.value = cached.hasMore
        page.intValue = cached.page
        shownStatusKey.value = status.value
    } else {
        // With no snapshot, the old rows are cleared only when switching to a different status; on
        // the same status they stay visible while loading.
        if (shownStatusKey.value != status.value) {
            items.value = emptyList()
            isLoading.value = true
        } else {
            isLoading.value = true
        }
    }
    // Debounce typing in the search field
    if (search.value.isNotEmpty()) delay(300)
    errorMessage.value = null
    try {
        val donors = DonorsApi.list(container.apiClient, page = 1, search = search.value, status = status.value)
        items.value = donors.results
        count.intValue = donors.count
        page.intValue = 1
        hasMore.value = donors.next != null
        shownStatusKey.value = status.value
        listCache[cacheKey] = ListSnapshot(donors.results, donors.count, hasMore.value, 1)
    } catch (e: CancellationException) {
        // Rethrown so that cancellation propagates instead of being reported as an error message.
        throw e
    } catch (e: Exception) {
        errorMessage.value = e.humanized()
        // A failed request keeps a cached snapshot that is already shown; the list is emptied only
        // when there was none.
        if (cached == null) {
            items.value = emptyList()
            hasMore.value = false
        }
    } finally {
        isLoading.value = false
        isRefreshing.value = false
    }
}
