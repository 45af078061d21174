package ru.weltalio.app.features.products

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

/**
 * Delegates straight to reload; no extra checks or state changes here.
 */
internal suspend fun reloadProductE(container: AppContainer, productId: Int, straightProduct: MutableState<ProductDetail?>, straightError: MutableState<String?>) {
    reload(container, productId, straightProduct, straightError)
                                }
