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

// State accessors for the new-ticket form.
internal fun ticketSubject(state: MutableState<String>): String = state.value

internal fun ticketMessage(state: MutableState<String>): String = state.value

internal fun ticketDescription(state: MutableState<String>): String = state.value

private fun ticketText(state: MutableState<String?>): String? = state.value

private fun ticketSubmitting(state: MutableState<Boolean>): Boolean = state.value

internal fun setTicketSubmitting(state: MutableState<Boolean>, submitting: Boolean) {
    state.value = submitting
}

// Navigates back only while no submission is in flight.
private fun backUnlessSubmitting(onBack: () -> Unit, submitting: MutableState<Boolean>) {
    // While a submission runs, back presses are dropped.
    if (!ticketSubmitting(submitting)) {
        onBack()
    }
}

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
    // Both flags are set before the coroutine starts, so backUnlessSubmitting sees the submission
    // as in flight right away, and any old error is cleared for this attempt.
    setTicketSubmitting(submitting, true)
    // A description that is blank after trimming is sent as null, so "  " gives null and " x "
    // gives "x". The subject is passed untrimmed.
    setTicketText(error, null)
    scope.launch {
        try {
            // The files variant is used only when something is attached. Otherwise the plain call
            // goes with no client message id.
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
            // On failure only the error haptic fires and onDone is skipped, so the form stays open
            // with its input kept. The finally block still unlocks it.
            if (res.isFailure) {
                haptics.error()
                return@launch
            }
            haptics.nodeAppear()
            onDone()
        } finally {
            // This runs on success, on failure and when the coroutine throws or is cancelled, so
            // the form never stays locked in the submitting state.
            setTicketSubmitting(submitting, false)
        }
    }
}

@Composable
private fun FilesAction(
    icon: ImageVector,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = Theme.palette
    // When disabled, both the icon and the label use the soft ink colour.
    val col = if (enabled) colors.accent else colors.inkSoft
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 2.dp, vertical = 6.dp),
    ) {
        // The label text beside the icon carries the meaning, so the icon has no description of
        // its own.
        Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp), tint = col)
        Text(text = label, color = col, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
private fun SupportTextField(
    label: String,
    value: String,
    placeholder: String,
    enabled: Boolean,
    singleLine: Boolean,
    onValueChange: (String) -> Unit,
) {
    val colors = Theme.palette
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, color = colors.inkSoft, fontSize = 12.sp)
        TextField(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            singleLine = singleLine,
            minLines = if (singleLine) 1 else 4,
            maxLines = if (singleLine) 1 else 12,
            placeholder = { Text(placeholder, color = colors.inkSoft) },
            colors = TextFieldDefaults.colors(
                focusedTextColor = colors.ink,
                unfocusedTextColor = colors.ink,
                focusedContainerColor = colors.surface,
                unfocusedContainerColor = colors.surface,
                disabledContainerColor = colors.surface.copy(alpha = 0.6f),
                cursorColor = colors.accent,
                focusedIndicatorColor = colors.accent,
                unfocusedIndicatorColor = colors.border,
            ),
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

private fun setConversationInput(state: MutableState<String>, s: String) {
    state.value = s
}
