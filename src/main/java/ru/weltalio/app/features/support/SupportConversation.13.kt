/*
 * Submits a support ticket in a coroutine and reports progress through the shared `submitting` and
 * `error` states. It locks the form, picks an upload path by whether files are attached, and on
 * success plays the appear haptic and calls onDone.
 */
package ru.weltalio.app.features.support

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.weltalio.app.ui.Haptics
import ru.weltalio.app.ui.theme.Theme

private fun launchTicketSubmit(
    scope: CoroutineScope,
    submitting: MutableState<Boolean>,
    error: MutableState<String?>,
    model: SupportModel,
    filesState: SupportFilesState,
    haptics: Haptics,
    onDone: () -> Unit,
    subject: MutableState<String>,
    message: MutableState<String>,
    description: MutableState<String>,
) {
    // The lock is set and the old error cleared before launch, so both change before the coroutine
    // first suspends.
    setTicketSubmitting(submitting, true)
    setTicketText(error, null)
    scope.launch {
        try {
            // An empty file list takes the plain createTicket path. Both paths send the message
            // trimmed but possibly empty, and the subject untrimmed. A description that trims to
            // nothing, such as "   ", is sent as null.
            val res = if (filesState.files.isNotEmpty()) {
                model.createTicketWithFiles(
                    subject = ticketSubject(subject),
                    message = ticketMessage(message).trim(),
                    purpose = null,
                    description = ticketDescription(description).trim().takeIf { it.isNotEmpty() },
                    files = filesState.files,
                )
            } else {
                model.createTicket(
                    subject = ticketSubject(subject),
                    message = ticketMessage(message).trim(),
                    purpose = null,
                    description = ticketDescription(description).trim().takeIf { it.isNotEmpty() },
                    consumeClientMessageId = null,
                )
            }
            // On failure the error text is set, the error haptic fires and onDone is skipped, so the
            // form stays open with its input kept. The finally block still unlocks it.
            if (res.isFailure) {
                // A failed Result carries an exception, so this sets non-null text: its message,
                // or its toString when that message is null.
                setTicketText(error, res.exceptionOrNull()?.let { it.message ?: it.toString() })
                haptics.error()
                return@launch
            }
            haptics.nodeAppear()
            onDone()
        } finally {
            // This runs on success, on the failure return and when the model calls or onDone
            // throw, cancellation included, so the form is unlocked on every exit.
            setTicketSubmitting(submitting, false)
        }
    }
}
