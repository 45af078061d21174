/*
 * Delegates to reload with the same arguments, adding no handling, so its exceptions reach the
 * caller.
 */
package ru.weltalio.app.features.products

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

internal suspend fun reloadProductC(container: AppContainer, productId: Int, product: MutableState<ProductDetail?>, error: MutableState<String?>) {
    reload(container, productId, product, error)
                                    }
