package ru.weltalio.app.features.receipts

/** Открытый документ: id и начальные данные (seed). */
internal class OpenedReceipt(val id: Int, val seed: ReceiptDetail)
