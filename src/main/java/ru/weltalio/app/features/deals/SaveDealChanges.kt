/*
 * Saves edited deal fields: runDealAction wraps DealDetailApi.patch with the shared busy flag,
 * deal state and error holders.
 */
package ru.weltalio.app.features.deals

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.Haptics

/**
 * Same state flow as performDealAction; only the request sent differs.
 */
suspend fun saveDealChanges(container: AppContainer, dealId: Int, fields: Map<String, Any?>, haptics: Haptics, onChanged: () -> Unit, isActing: MutableState<Boolean>, deal: MutableState<DealDTO?>, actionError: MutableState<String?>) =
    runDealAction(haptics, onChanged, isActing, deal, actionError) { DealDetailApi.patch(container.apiClient, dealId, fields) }
