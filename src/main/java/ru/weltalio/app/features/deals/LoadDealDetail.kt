package ru.weltalio.app.features.deals

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

// Сделка.
// Загружает детальную карточку сделки.
suspend fun loadDealDetail(
    container: AppContainer,
    dealId: Int,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    deal: MutableState<DealDTO?>,
    isRefreshing: MutableState<Boolean>
) {
    // This only forwards the call, so dealDetailScreenLoad alone writes the loading, refreshing,
    // error and deal states.
    dealDetailScreenLoad(container, dealId, isLoading, errorMessage, deal, isRefreshing)
}
