/*
 * Removes one line from a writeoff: only the ReceiptLine's id reaches removeLine, after the
 * writeoff id, haptics, callback and state holders.
 */
package ru.weltalio.app.features.writeoffs

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.features.receipts.ReceiptLine
import ru.weltalio.app.ui.Haptics

/**
 * The line comes first in this signature but its id is passed last to removeLine.
 */
private suspend fun removeWriteoffLine(
    line: ReceiptLine,
    container: AppContainer,
    writeoffId: Int,
    haptics: Haptics,
    onChanged: () -> Unit,
    isActing: MutableState<Boolean>,
    detail: MutableState<WriteoffDTO?>,
    actionError: MutableState<String?>,
) = removeLine(container, writeoffId, haptics, onChanged, isActing, detail, actionError, line.id)
