package ru.weltalio.app.features.deals

import ru.weltalio.app.AppContainer
import ru.weltalio.app.features.receipts.ReceiptLine

/** Поставить цену и название строке чека. */
internal suspend fun requestSetLine(
    container: AppContainer,
    dealId: Int,
    line: ReceiptLine,
    price: String,
    name: String,
): DealDTO = DealDetailApi.setLine(container.apiClient, dealId, line.id, price, name)
