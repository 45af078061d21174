/*
 * A thin wrapper around reload: same four arguments, no extra state, checks or error handling.
 */
package ru.weltalio.app.features.products

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

internal suspend fun reloadProductD(container: AppContainer, productId: Int, product: MutableState<ProductDetail?>, error: MutableState<String?>) {
    reload(container, productId, product, error)
                                }
