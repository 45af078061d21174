/*
 * Requests a product transfer for a deal and reports success or failure through haptics and
 * actionError. Only after a successful request is the deal reloaded. isActing stays true for the
 * whole call, reload included.
 */
package ru.weltalio.app.features.deals

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.ui.Haptics

/**
 * Запрашивает перемещение товара по сделке, после успеха перечитывает сделку.
 */
internal suspend fun requestTransferAndReload(
    container: AppContainer,
    dealId: Int,
    productId: Int,
    haptics: Haptics,
    isActing: MutableState<Boolean>,
    actionError: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    deal: MutableState<DealDTO?>,
    isRefreshing: MutableState<Boolean>,
) {
    isActing.value = true
    try {
        val dto = DealDetailApi.requestTransfer(container.apiClient, dealId, productId)
        haptics.success()
        // actionError also carries the success notice, built from the new transfer's docNumber.
        actionError.value = "Перемещение ${dto.docNumber} создано."
        // Перечитываем сделку.
        loadDealDetail(container, dealId, isLoading, errorMessage, deal, isRefreshing)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that a cancelled coroutine is not shown as an action error.
        throw e
    } catch (e: Exception) {
        haptics.error()
        actionError.value = e.humanized()
    } finally {
        // Clearing the flag in finally means it resets after success, failure or cancellation
        // alike.
        isActing.value = false
    }
}
