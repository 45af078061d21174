/*
 * Forwards every argument unchanged to donorsLoadMore and returns its result, so all paging,
 * caching and loading behaviour lives there. Named arguments tie each value to the parameter of
 * the same name, so reordering either list cannot swap them.
 */
package ru.weltalio.app.features.donors

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

internal suspend fun loadMoreDonors(
    container: AppContainer,
    listCache: MutableMap<String, ListSnapshot>,
    hasMore: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    isLoadingMore: MutableState<Boolean>,
    page: MutableIntState,
    search: MutableState<String>,
    status: MutableState<String>,
    items: MutableState<List<DonorList>>,
    count: MutableIntState,
) = donorsLoadMore(
    container = container,
    listCache = listCache,
    hasMore = hasMore,
    isLoading = isLoading,
    isLoadingMore = isLoadingMore,
    page = page,
    search = search,
    status = status,
    items = items,
    count = count,
)
