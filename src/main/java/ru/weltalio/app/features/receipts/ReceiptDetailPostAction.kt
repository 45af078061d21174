package ru.weltalio.app.features.receipts

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.Haptics

/** Вызывает post для чека; последний параметр post остаётся по умолчанию. */

suspend fun runReceiptDetailPost(
    container: AppContainer, receiptId: Int, haptics: Haptics,
    onChanged: () -> Unit, canForceDup: Boolean,
    isActing: MutableState<Boolean>, detail: MutableState<ReceiptDetail>,
    dupMessage: MutableState<String>, actionError: MutableState<String>,
) { post(container, receiptId, haptics, onChanged, canForceDup, isActing, detail, dupMessage, actionError) }
