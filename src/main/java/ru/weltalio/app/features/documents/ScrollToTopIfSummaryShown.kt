package ru.weltalio.app.features.documents

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState

/**
 * Скроллит список к первому элементу, только если показан summary-блок,
 * а список уже стоит у верхних элементов (индекс не больше 1, без смещения).
 */
internal suspend fun scrollToTopIfSummaryShown(
    listState: LazyListState,
    summary: MutableState<PaymentsSummary?>,
) {
    // Only acts near the top (index 0 or 1, zero offset). A list the user has scrolled further
    // down stays put.
    if (summary.value != null &&
        listState.firstVisibleItemIndex <= 1 &&
        listState.firstVisibleItemScrollOffset == 0
    ) {
        listState.scrollToItem(0)
    }
}
