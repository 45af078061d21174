/*
 * Runs the market cabinet's phone and email change requests and the account deletion dialog. The
 * launcher functions set a busy flag, clear the error and notice states, then start a coroutine in
 * the given scope. That coroutine reads the current tokens from container.tokenStore, calls
 * container.marketApi with the entered values, both tokens and container.sessionStore, and passes
 * result.message to marketAccessScreen234 or marketAccessScreen237. MarketDeleteAccountDialog
 * keeps its own password, confirmation, deleting and error states and hands them to
 * doDeleteAccount, which resets deleting when the call finishes. All screen state is passed around
 * as Compose MutableState objects, so each write is seen by every composable reading that state.
 */
package ru.weltalio.app.features.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.features.products.EditField
import ru.weltalio.app.ui.theme.Theme

/**
 * Reads the state's current value; when called during composition, the read subscribes that
 * composable to later changes.
 */
internal fun marketAccessScreen218(state: MutableState<String>): String = state.value

internal fun marketAccessScreen221(state: MutableState<String>): String = state.value

internal fun marketAccessScreen224(state: MutableState<String>): String = state.value

internal fun marketAccessScreen227(state: MutableState<String>): String = state.value

private fun marketAccessScreen230(state: MutableState<PhoneChangeDTO?>): PhoneChangeDTO? = state.value

private fun marketAccessScreen233(state: MutableState<String?>): String? = state.value

private fun marketAccessScreen236(state: MutableState<String?>): String? = state.value

private fun marketAccessScreen239(state: MutableState<Boolean>): Boolean = state.value

/**
 * The launchers set this flag true before launching, and the actions set it false after the
 * network call, so it stays set for the whole request.
 */
internal fun marketAccessScreen240(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun marketAccessScreen242(state: MutableState<Boolean>): Boolean = state.value

private fun marketAccessScreen243(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Sends a phone change request where state holds the phone, reduced to digits so "+1 (555)
 * 010-2030" goes out as "15550102030", and state1 holds the password as typed. Only after the call
 * returns are the password cleared and state4 reset, whatever the outcome.
 */
private suspend fun marketAccessScreenAction5(container: AppContainer, state: MutableState<String>, state1: MutableState<String>, state2: MutableState<String?>, state3: MutableState<String?>, state4: MutableState<Boolean>) {
    val current = container.tokenStore.current()
    val result = container.marketApi.requestPhoneChange(
        marketAccessScreen224(state).filter { it.isDigit() },
        marketAccessScreen218(state1),
        current?.accessToken,
        current?.refreshToken,
        container.sessionStore
    )
    // The message goes to state2 on success and to state3 on failure.
    if (result.ok) marketAccessScreen234(state2, result.message) else marketAccessScreen237(state3, result.message)
    state1.value = ""
    marketAccessScreen240(state4, false)
}

/**
 * When tokenStore has no current entry, both tokens are passed as null.
 */
private suspend fun marketAccessScreenAction7(container: AppContainer, state: MutableState<String>, state1: MutableState<String?>, state2: MutableState<String?>) {
    val current = container.tokenStore.current()
    val result = container.marketApi.confirmPhoneChange(
        marketAccessScreen221(state),
        current?.accessToken,
        current?.refreshToken,
        container.sessionStore
    )
    // The code is cleared on both outcomes, so a rejected code has to be typed again.
    state.value = ""
    if (result.ok) marketAccessScreen234(state2, result.message) else marketAccessScreen237(state1, result.message)
}

/**
 * Sends the trimmed email from state1 and the password from state; state3 is cleared together with
 * the password, and state5 is reset only after the call returns.
 */
private suspend fun marketAccessScreenAction13(container: AppContainer, state: MutableState<String>, state1: MutableState<String>, state2: MutableState<String?>, state3: MutableState<String>, state4: MutableState<String?>, state5: MutableState<Boolean>) {
    val current = container.tokenStore.current()
    val result = container.marketApi.requestEmailChange(
        marketAccessScreen227(state1).trim(),
        marketAccessScreen218(state),
        current?.accessToken,
        current?.refreshToken,
        container.sessionStore
    )
    state.value = ""
    state3.value = ""
    if (result.ok) marketAccessScreen234(state2, result.message) else marketAccessScreen237(state4, result.message)
    marketAccessScreen240(state5, false)
}

/**
 * The flag and message resets happen before launch, so the next recomposition already shows the
 * request as running with no stale message. The argument order maps phone to state and password to
 * state1 of marketAccessScreenAction5.
 */
private fun marketAccessScreen251(scope: CoroutineScope, sendingCode: MutableState<Boolean>, error: MutableState<String?>, codeNotice: MutableState<String?>, container: AppContainer, phone: MutableState<String>, password: MutableState<String>) {
    marketAccessScreen240(sendingCode, true)
    marketAccessScreen237(error, null)
    marketAccessScreen234(codeNotice, null)
    scope.launch {
        marketAccessScreenAction5(container, phone, password, codeNotice, error, sendingCode)
    }
}

/**
 * Launches the confirmation directly: no busy flag is set, and earlier messages stay until the
 * call writes a new one.
 */
private fun marketAccessScreen255(scope: CoroutineScope, container: AppContainer, code: MutableState<String>, error: MutableState<String?>, codeNotice: MutableState<String?>) {
    scope.launch {
        marketAccessScreenAction7(container, code, error, codeNotice)
    }
}

/**
 * Same sequence as marketAccessScreen251, with password, email and code mapped to state, state1
 * and state3 of marketAccessScreenAction13.
 */
private fun marketAccessScreen266(scope: CoroutineScope, sendingCode: MutableState<Boolean>, error: MutableState<String?>, codeNotice: MutableState<String?>, container: AppContainer, password: MutableState<String>, email: MutableState<String>, code: MutableState<String>) {
    marketAccessScreen240(sendingCode, true)
    marketAccessScreen237(error, null)
    marketAccessScreen234(codeNotice, null)
    scope.launch {
        marketAccessScreenAction13(container, password, email, codeNotice, code, error, sendingCode)
    }
}

/**
 * Resets the deleting flag before onDeleted runs, so the flag is already false when the caller
 * reacts.
 */
private fun marketAccessScreen276(onDeleted: () -> Unit, deleting: MutableState<Boolean>) {
    marketAccessScreen243(deleting, false)
    onDeleted()
}
