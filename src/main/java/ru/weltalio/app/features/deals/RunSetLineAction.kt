/*
 * Runs the receipt-line update through runDealAction, which gets the haptics, change callback and
 * isActing, deal and actionError states, while the block returns the updated DealDTO.
 */
package ru.weltalio.app.features.deals

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.features.receipts.ReceiptLine
import ru.weltalio.app.ui.Haptics

/** Поставить цену и название строке чека. */
internal suspend fun runSetLineAction(
    container: AppContainer,
    dealId: Int,
    line: ReceiptLine,
    price: String,
    name: String,
    haptics: Haptics,
    onChanged: () -> Unit,
    isActing: MutableState<Boolean>,
    deal: MutableState<DealDTO?>,
    actionError: MutableState<String?>,
) = runDealAction(haptics, onChanged, isActing, deal, actionError) {
    // Of the ReceiptLine, only line.id reaches the API.
    requestSetLine(container, dealId, line, price, name)
}
