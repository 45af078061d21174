/*
 * Runs the unpost action for one receipt by delegating to receiptDetailScreenUnpost with the
 * screen's mutable states.
 */
package ru.weltalio.app.features.receipts

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.Haptics

/**
 * Unlike the post effect, no canForceDup flag or duplicate-message state is passed.
 */
internal suspend fun receiptDetailUnpostEffect(
    container: AppContainer,
    receiptId: Int,
    haptics: Haptics,
    onChanged: () -> Unit,
    isActing: MutableState<Boolean>,
    detail: MutableState<ReceiptDetail?>,
    actionError: MutableState<String?>,
) = receiptDetailScreenUnpost(container, receiptId, haptics, onChanged, isActing, detail, actionError)
