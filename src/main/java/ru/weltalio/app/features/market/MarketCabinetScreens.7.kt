/*
 * Builds the confirm and cancel buttons of an account-deletion dialog over shared MutableState
 * holders. The confirm button sets busy, clears the message, then launches runDeleteAccount with
 * the e-mail, message and busy holders, which it uses to report back.
 */
package ru.weltalio.app.features.market

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.theme.ThemePalette

private fun writeDeleteEmail(state: MutableState<String>, value: String) {
    state.value = value
}

private fun writeDeleteConfirm(state: MutableState<String>, value: String) {
    state.value = value
}

/**
 * Accepts null, which the confirm button uses to clear an earlier message.
 */
internal fun writeDeleteField(state: MutableState<String?>, value: String?) {
    state.value = value
}

@Composable
private fun DeleteAccountConfirmButton(
    scope: CoroutineScope,
    container: AppContainer,
    onDeleted: () -> Unit,
    deleteBusy: MutableState<Boolean>,
    deleteEmail: MutableState<String>,
    deleteConfirm: MutableState<String>,
    deleteMessage: MutableState<String?>,
    palette: ThemePalette
) {
    // Busy is set before launching, so the button is disabled on the next recomposition. The
    // confirmation text is trimmed and uppercased, so " удалить " passes.
    TextButton(
        onClick = {
            writeDeleteBusy(deleteBusy, true)
            writeDeleteField(deleteMessage, null)
            scope.launch {
                runDeleteAccount(container, deleteEmail, onDeleted, deleteMessage, deleteBusy)
            }
        },
        // Enabled only when idle, an e-mail is entered and the confirmation word is typed
        enabled = !readDeleteBusy(deleteBusy) && readDeleteEmail(deleteEmail).isNotBlank() && readDeleteConfirm(deleteConfirm).trim().uppercase() == "УДАЛИТЬ"
    ) { Text("Удалить", color = palette.danger, fontWeight = FontWeight.SemiBold) }
}

/**
 * Calls only onDismiss and leaves the busy and message states unchanged.
 */
@Composable
private fun DeleteAccountCancelButton(onDismiss: () -> Unit, palette: ThemePalette) {
    TextButton(onClick = onDismiss) { Text("Отмена", color = palette.inkSoft) }
}
