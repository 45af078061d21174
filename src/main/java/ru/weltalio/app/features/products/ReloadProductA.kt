/*
 * Forwards its arguments unchanged to reload, so product and error receive whatever that helper
 * writes.
 */
package ru.weltalio.app.features.products

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

internal suspend fun reloadProductA(container: AppContainer, productId: Int, product: MutableState<ProductDetail?>, error: MutableState<String?>) {
    reload(container, productId, product, error)
                                }
