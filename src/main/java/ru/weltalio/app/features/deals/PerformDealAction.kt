package ru.weltalio.app.features.deals

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.Haptics

// -------------------------- экшены + авто-сохранение --------------------------
suspend fun performDealAction(container: AppContainer, dealId: Int, text: String, haptics: Haptics, onChanged: () -> Unit, isActing: MutableState<Boolean>, deal: MutableState<DealDTO?>, actionError: MutableState<String?>) =
    runDealAction(haptics, onChanged, isActing, deal, actionError) { DealDetailApi.action(container.apiClient, dealId, text) }
