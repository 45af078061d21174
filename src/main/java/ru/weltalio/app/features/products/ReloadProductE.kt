/*
 * Calls reload directly with the given container, id and state holders, and returns when it
 * finishes.
 */
package ru.weltalio.app.features.products

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer

internal suspend fun reloadProductE(container: AppContainer, productId: Int, product: MutableState<ProductDetail?>, error: MutableState<String?>) {
    reload(container, productId, product, error)
                                }
