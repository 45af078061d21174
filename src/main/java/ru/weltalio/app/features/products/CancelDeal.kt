/*
 * Cancels the given deal and then reloads the product card. A busy flag covers the whole call, and
 * an exception from either step is shown as the deal-action error rather than the page error.
 */
package ru.weltalio.app.features.products

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.features.deals.DealDetailApi

/** Отменить сделку → перезагрузить карточку. */
suspend fun cancelDeal(
  container: AppContainer, doomed: CurrentDeal,
  dealActionBusy: MutableState<Boolean>, dealActionError: MutableState<String?>,
  productId: Int, product: MutableState<ProductDetail?>, errorMessage: MutableState<String?>,
) {
  // Clearing the previous error first means a retry does not show stale text.
  dealActionBusy.value = true; dealActionError.value = null
  try {
    DealDetailApi.cancel(container.apiClient, doomed.id)
    reload(container, productId, product, errorMessage)
  }
  catch (e: CancellationException) { throw e }
  catch (e: Exception) { dealActionError.value = e.humanized() }
  finally { dealActionBusy.value = false }
}
