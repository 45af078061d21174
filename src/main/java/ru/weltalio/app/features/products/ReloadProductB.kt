package ru.weltalio.app.features.products

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

/**
 * Forwards unchanged to reload; any error handling happens inside reload.
 */
internal suspend fun reloadProductB(container: AppContainer, productId: Int, straightProduct: MutableState<ProductDetail?>, straightError: MutableState<String?>) {
    reload(container, productId, straightProduct, straightError)
                                }
