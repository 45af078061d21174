/*
 * Passes all eight arguments unchanged and in the same order to loadMoreShowcase, so any paging,
 * filtering or loading behaviour comes from that function.
 */
package ru.weltalio.app.features.market

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

internal suspend fun loadMoreShowcaseFirst(container: AppContainer, hasMoreState: MutableState<Boolean>, isLoadingState: MutableState<Boolean>, segmentState: MutableState<String>, pageState: MutableIntState, searchState: MutableState<String>, sellerFilterState: MutableState<String>, kitsState: MutableState<List<ShowcaseListingDTO>>) {
    loadMoreShowcase(container, hasMoreState, isLoadingState, segmentState, pageState, searchState, sellerFilterState, kitsState)
}
