package ru.weltalio.app.features.support

import androidx.compose.runtime.MutableState

// Small helpers that write a text state from a callback, used by the support conversation and
// new ticket screens.

private fun setAttachmentRowText(state: MutableState<String>, s: String) {
    // Writing the value makes Compose recompose whatever reads this state, so call these setters
    // from callbacks, not during composition.
    state.value = s
}

/**
 * Each setter replaces the whole string unchanged, so empty input clears the field.
 */
private fun setNewTicketField1(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setNewTicketField2(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setNewTicketField3(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setNewTicketField4(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setFooterText(state: MutableState<String>, s: String) {
    state.value = s
}
