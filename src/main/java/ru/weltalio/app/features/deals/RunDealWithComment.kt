package ru.weltalio.app.features.deals

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.Haptics

/**
 * Each call registers the payment (with its comment) through runDealAction with the shared state
 * holders. Here source is a non-null Int.
 */
internal class RunDealWithComment(private val container: AppContainer, private val dealId: Int, private val source: Int, private val amount: String, private val comment: String, private val haptics: Haptics, private val onChanged: () -> Unit, private val isActing: MutableState<Boolean>, private val deal: MutableState<DealDTO?>, private val actionError: MutableState<String?>) {
    suspend operator fun invoke() = runDealAction(haptics, onChanged, isActing, deal, actionError) { registerPaymentCall(container, dealId, source, amount, comment) }
}
