/*
 * Wraps loadDealDetail so a deal can be loaded as one callable, handing it the container, deal id
 * and the Compose state holders for loading, error, deal and refresh.
 */
package ru.weltalio.app.features.deals

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

internal class LoadDealAction(private val container: AppContainer, private val dealId: Int, private val isLoading: MutableState<Boolean>, private val errorMessage: MutableState<String?>, private val deal: MutableState<DealDTO?>, private val isRefreshing: MutableState<Boolean>) {
    suspend operator fun invoke() = loadDealDetail(container, dealId, isLoading, errorMessage, deal, isRefreshing)
}
