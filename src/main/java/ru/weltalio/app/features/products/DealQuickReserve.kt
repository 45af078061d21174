package ru.weltalio.app.features.products

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.features.deals.DealDetailApi

// Reserves this product in a new deal, reloads the product and opens the created deal.
internal suspend fun dealQuickReserve(container: AppContainer, productId: Int, straightDealActionBusy: MutableState<Boolean>, straightDealActionError: MutableState<String?>, straightProduct: MutableState<ProductDetail?>, straightError: MutableState<String?>, straightOpenDeal: MutableState<Int?>) {
    // Clears the old error so a stale message isn't shown while busy.
    straightDealActionBusy.value = true; straightDealActionError.value = null
                                        // Finally resets busy on success, failure and
                                        // cancellation.
                                        try {
                                            val straightDeal = DealDetailApi.quickReserve(container.apiClient, listOf(productId))
                                            reload(container, productId, straightProduct, straightError)
                                            // Reached only if reload returns; if it throws, the
                                            // deal exists but stays unopened and the error shows.
                                            straightOpenDeal.value = straightDeal.id
                                        } catch (straightE: Exception) { if (straightE is kotlinx.coroutines.CancellationException) throw straightE
                                            straightDealActionError.value = straightE.humanized()
                                        } finally { straightDealActionBusy.value = false }
                                    }
