package ru.weltalio.app.features.receipts

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.Haptics

/** Вызывает receiptDetailScreenPost для чека; его последний параметр остаётся по умолчанию. */

suspend fun runReceiptDetailPost(
    container: AppContainer, receiptId: Int, haptics: Haptics,
    onChanged: () -> Unit, canForceDup: Boolean,
    isActing: MutableState<Boolean>, detail: MutableState<ReceiptDetail?>,
    dupMessage: MutableState<String?>, actionError: MutableState<String?>,
) { receiptDetailScreenPost(container, receiptId, haptics, onChanged, canForceDup, isActing, detail, dupMessage, actionError) }
