/*
 * Wraps the new-product request in runDealAction, which receives the haptics, change callback and
 * shared isActing, deal and actionError states.
 */
package ru.weltalio.app.features.deals

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.Haptics

/** Создать новый товар по введённым названию и цене. */
internal suspend fun runNewProductAction(
    container: AppContainer,
    dealId: Int,
    typedName: String,
    typedPrice: String,
    haptics: Haptics,
    onChanged: () -> Unit,
    isActing: MutableState<Boolean>,
    deal: MutableState<DealDTO?>,
    actionError: MutableState<String?>,
) = runDealAction(haptics, onChanged, isActing, deal, actionError) {
    // Name and price are passed on exactly as typed.
    requestNewProduct(container, dealId, typedName, typedPrice)
}
