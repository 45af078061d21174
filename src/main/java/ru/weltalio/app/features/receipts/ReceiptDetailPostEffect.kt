/*
 * Runs the post action for one receipt by handing every argument, including the screen's mutable
 * states, straight to receiptDetailScreenPost.
 */
package ru.weltalio.app.features.receipts

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.Haptics

/**
 * The trailing argument is always true here, while canForceDup is passed through as received.
 */
internal suspend fun receiptDetailPostEffect(
    container: AppContainer,
    receiptId: Int,
    haptics: Haptics,
    onChanged: () -> Unit,
    canForceDup: Boolean,
    isActing: MutableState<Boolean>,
    detail: MutableState<ReceiptDetail?>,
    dupMessage: MutableState<String?>,
    actionError: MutableState<String?>,
) = receiptDetailScreenPost(
    container, receiptId, haptics, onChanged, canForceDup,
    isActing, detail, dupMessage, actionError, true,
)
