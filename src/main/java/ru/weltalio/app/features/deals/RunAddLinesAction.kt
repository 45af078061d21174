/*
 * Adds picked products to a deal by handing AddLinesAction's invoke to runDealAction together with
 * haptics, the change callback and the shared state holders.
 */
package ru.weltalio.app.features.deals

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.features.products.ProductList
import ru.weltalio.app.ui.Haptics

internal class RunAddLinesAction(private val container: AppContainer, private val dealId: Int, private val picked: List<ProductList>, private val haptics: Haptics, private val onChanged: () -> Unit, private val isActing: MutableState<Boolean>, private val deal: MutableState<DealDTO?>, private val actionError: MutableState<String?>) {
    /**
     * Each call builds a fresh AddLinesAction from the values given at construction.
     */
    suspend operator fun invoke() = runDealAction(haptics, onChanged, isActing, deal, actionError, AddLinesAction(container, dealId, picked)::invoke)
}
