/*
 * Passes everything straight to reload; the product and error holders are updated only by that
 * call.
 */
package ru.weltalio.app.features.products

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

internal suspend fun reloadProductB(container: AppContainer, productId: Int, product: MutableState<ProductDetail?>, error: MutableState<String?>) {
    reload(container, productId, product, error)
                                }
