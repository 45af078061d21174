package ru.weltalio.app.features.deals

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.Haptics

// Sends the entered value for the deal and applies the returned deal.
internal suspend fun payValueAndRefresh(
    container: AppContainer,
    dealId: Int,
    value: String,
    haptics: Haptics,
    onChanged: () -> Unit,
    isActing: MutableState<Boolean>,
    deal: MutableState<DealDTO?>,
    actionError: MutableState<String?>,
) = runDealAction(haptics, onChanged, isActing, deal, actionError) { DealDetailApi.payFromBalance(container.apiClient, dealId, value) }
