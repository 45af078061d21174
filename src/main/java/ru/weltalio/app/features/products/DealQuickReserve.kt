/*
 * Runs a one-product quick reservation against Compose state holders: dealBusy brackets the whole
 * call, a successful reservation refreshes the product and then publishes the new deal id, and
 * failures land in dealError as text.
 */
package ru.weltalio.app.features.products

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.features.deals.DealDetailApi

// Reserves this product in a new deal, reloads the product and opens the created deal.
internal suspend fun dealQuickReserve(container: AppContainer, productId: Int, dealBusy: MutableState<Boolean>, dealError: MutableState<String?>, product: MutableState<ProductDetail?>, error: MutableState<String?>, openedDealId: MutableState<Int?>) {
    // Clearing dealError first keeps an earlier failure message from lingering through a retry.
    dealBusy.value = true; dealError.value = null
                                        try {
                                            val deal = DealDetailApi.quickReserve(container.apiClient, listOf(productId))
                                            reload(container, productId, product, error)
                                            // Reached only if quickReserve and reload both
                                            // returned without throwing.
                                            openedDealId.value = deal.id
                                        } catch (e: Exception) { if (e is kotlinx.coroutines.CancellationException) throw e
                                            // CancellationException is rethrown just above so
                                            // coroutine cancellation still propagates; finally
                                            // resets dealBusy on every path.
                                            dealError.value = e.humanized()
                                        } finally { dealBusy.value = false }
                                    }
