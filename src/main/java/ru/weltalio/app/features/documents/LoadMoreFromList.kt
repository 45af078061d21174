package ru.weltalio.app.features.documents

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

/**
 * Подгружает следующую страницу платежей через [loadMore]
 * с текущими состояниями экрана.
 */
internal suspend fun loadMoreFromList(
    container: AppContainer,
    hasMore: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    page: MutableIntState,
    search: MutableState<String>,
    kind: MutableState<String>,
    period: MutableState<PaymentsPeriod>,
    items: MutableState<List<PaymentDTO>>,
    error: MutableState<String>,
) = loadMore(
    container, hasMore, isLoading, page, search, kind, period, items, error,
)
