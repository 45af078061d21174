/*
 * Adds products picked from a product list to a writeoff by handing only their ids to addProducts.
 */
package ru.weltalio.app.features.writeoffs

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.features.products.ProductList
import ru.weltalio.app.ui.Haptics

private suspend fun addPickedProducts(
    picked: List<ProductList>,
    container: AppContainer,
    writeoffId: Int,
    haptics: Haptics,
    onChanged: () -> Unit,
    isActing: MutableState<Boolean>,
    detail: MutableState<WriteoffDTO?>,
    actionError: MutableState<String?>,
) {
    // Keeps the picked order and any duplicate ids; an empty pick still reaches addProducts as an
    // empty list.
    val ids = picked.map { it.id }
    addProducts(container, writeoffId, haptics, onChanged, isActing, detail, actionError, ids)
}
