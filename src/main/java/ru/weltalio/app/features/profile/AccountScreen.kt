/*
 * A Compose account screen where the signed-in user changes their password and submits, views or
 * withdraws a request to change the phone number used as login. All screen state lives in
 * remembered values inside AccountScreen: fields write into them, derived booleans recomputed on
 * each recomposition enable the two buttons, and button handlers launch coroutines that call
 * AccountApi and write results back. A LaunchedEffect loads any existing phone request first, and
 * until it finishes the phone section shows a spinner. Both sections report outcomes through one
 * shared statusMessage, and PasswordField and PasswordRule are stateless helpers for masked input
 * and checklist rows.
 */
package ru.weltalio.app.features.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.features.products.EditField
import ru.weltalio.app.ui.components.SectionTitle
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

/**
 * Аккаунт: смена пароля (требует текущий пароль) и смена номера — только заявка
 * оператору.
 */
@Composable
fun AccountScreen(container: AppContainer, onBack: () -> Unit) {
    val palette = Theme.palette
    val scope = rememberCoroutineScope()
    // Collected as state, so the "current phone" row recomposes whenever the auth store publishes
    // a new user.
    val user by container.authStore.currentUser.collectAsState()

    // Plain remember keeps these across recompositions only; leaving the composition or a
    // configuration change resets every field to empty.
    var currentPassword by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var repeatPassword by remember { mutableStateOf("") }
    // One toggle controls masking for all four password fields, including the one in the phone
    // section.
    var showPasswords by remember { mutableStateOf(false) }
    var isSavingPassword by remember { mutableStateOf(false) }

    // Null means either no request exists or loading it failed; the UI treats both the same way.
    var phoneRequest by remember { mutableStateOf<PhoneChangeRequest?>(null) }
    var newPhone by remember { mutableStateOf("") }
    var requestPassword by remember { mutableStateOf("") }
    var isSavingPhone by remember { mutableStateOf(false) }
    // Starts true so the phone section shows a spinner rather than the form until the first load
    // completes.
    var isLoadingRequest by remember { mutableStateOf(true) }
    // Shared by both sections; each finished operation overwrites the previous message, and
    // nothing sets it back to null.
    var statusMessage by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it runs once per entry into the composition. runCatching turns any failure
    // into null, and the loading flag is cleared on both paths.
    LaunchedEffect(Unit) {
        phoneRequest = runCatching { AccountApi.phoneChange(container.apiClient) }.getOrNull()
        isLoadingRequest = false
    }

    // Подсказки к новому паролю: длина от 8, заглавная латинская буква,
    // цифра или символ, только печатные ASCII-символы, совпадение с повтором.
    val passwordLongEnough = newPassword.length >= 8
    // Only ASCII A–Z count, so a password whose only capital is Cyrillic leaves this rule
    // unticked.
    val passwordHasUpper = newPassword.any { it in 'A'..'Z' }
    // Either a digit or a visible non-alphanumeric character passes; e.g. "Abcdefg!" passes
    // through '!', while a space alone does not.
    val passwordHasDigitOrSymbol = newPassword.any { it.isDigit() } || newPassword.any { !it.isLetterOrDigit() && !it.isWhitespace() }
    // Every character must fall in printable ASCII (space through '~'), so one Cyrillic letter
    // fails it; the non-empty check stops an empty field showing a tick.
    val passwordAsciiLatin = newPassword.isNotEmpty() && newPassword.all { it.code in 0x20..0x7E }
    // Requires a non-empty value so two blank fields are not reported as matching.
    val passwordsMatch = newPassword.isNotEmpty() && newPassword == repeatPassword
    // Combines every checklist rule plus a non-empty current password; e.g. current "x", new and
    // repeat "Secret12" gives true. It also turns false while a save runs, which disables the
    // button against double submission.
    val passwordReady = currentPassword.isNotEmpty() && passwordLongEnough && passwordHasUpper &&
        passwordHasDigitOrSymbol && passwordAsciiLatin && passwordsMatch && !isSavingPassword
    // Counts trimmed characters of any kind, so "+79001234567" (12 chars) qualifies; the untrimmed
    // text is what gets sent later.
    val phoneReady = newPhone.trim().length >= 10 && requestPassword.isNotEmpty() && !isSavingPhone

    Column(modifier = Modifier.fillMaxSize().background(palette.background)) {
        // The title is padded 48dp on both sides so centered text never runs under the back
        // button.
        Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp)) {
            IconButton(onClick = onBack, modifier = Modifier.align(Alignment.CenterStart)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = palette.accent)
            }
            Text(
                text = "Аккаунт",
                modifier = Modifier.align(Alignment.Center).fillMaxWidth().padding(horizontal = 48.dp),
                color = palette.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = AppFonts.serif,
                textAlign = TextAlign.Center,
            )
        }

        // Only the body scrolls; the header above it stays fixed.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Rendered at the top of the body, so both sections' results appear in the same place.
            statusMessage?.let {
                Text(text = it, fontSize = 12.sp, color = palette.accent, modifier = Modifier.fillMaxWidth())
            }

            SectionTitle("Смена пароля")
            Column(
                modifier = Modifier.fillMaxWidth().glassCard().padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Each field is stateless and writes edits back through its lambda into the
                // screen's state.
                PasswordField("Текущий пароль", currentPassword, showPasswords) { currentPassword = it }
                PasswordField("Новый пароль", newPassword, showPasswords) { newPassword = it }
                PasswordField("Повторите новый", repeatPassword, showPasswords) { repeatPassword = it }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Показывать пароли", fontSize = 12.sp, color = palette.inkSoft, modifier = Modifier.weight(1f))
                    Switch(checked = showPasswords, onCheckedChange = { showPasswords = it })
                }
                // The checklist reads the same booleans that gate the save button, so the ticks
                // and the button's enabled state always agree.
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    PasswordRule("Не короче 8 символов", passwordLongEnough)
                    PasswordRule("Есть заглавная латинская буква", passwordHasUpper)
                    PasswordRule("Есть цифра или символ", passwordHasDigitOrSymbol)
                    PasswordRule("Только латиница", passwordAsciiLatin)
                    PasswordRule("Пароли совпадают", passwordsMatch)
                }

                // The flag is set before launching, so the next recomposition already shows the
                // spinner and disables the button.
                Button(
                    onClick = {
                        isSavingPassword = true
                        scope.launch {
                            // Any exception from the call lands in onFailure and becomes a
                            // humanized message instead of escaping the coroutine.
                            runCatching {
                                AccountApi.changePassword(container.apiClient, currentPassword, newPassword)
                            }
                                .onSuccess {
                                    // Fields are cleared only on success; after a failure the
                                    // entries stay so the user can retry.
                                    currentPassword = ""
                                    newPassword = ""
                                    repeatPassword = ""
                                    statusMessage = "Пароль изменён"
                                    // Called only after the server accepted the change, after the
                                    // local fields are reset.
                                    container.authStore.markPasswordChanged()
                                }
                                .onFailure { error ->
                                    statusMessage = error.humanized()
                                }
                            // Runs after either outcome, since runCatching does not rethrow.
                            isSavingPassword = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = passwordReady,
                    colors = ButtonDefaults.buttonColors(containerColor = palette.accent, contentColor = palette.onAccent),
                ) {
                    // The button keeps its size and swaps its label for a small spinner while
                    // saving.
                    if (isSavingPassword) {
                        CircularProgressIndicator(Modifier.size(16.dp), color = palette.onAccent, strokeWidth = 2.dp)
                    } else {
                        Text("Сохранить пароль", fontWeight = FontWeight.SemiBold)
                    }
                }
            }

            SectionTitle("Номер-логин")
            Column(
                modifier = Modifier.fillMaxWidth().glassCard().padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Сейчас", fontSize = 12.sp, color = palette.inkSoft, modifier = Modifier.weight(1f))
                    // Shows a dash while there is no user or the user has no phone.
                    Text(user?.phone ?: "—", fontSize = 14.sp, color = palette.ink, fontWeight = FontWeight.SemiBold)
                }

                // Copied to a local val so the null check and isPending apply to one stable
                // value while this block builds.
                val existing = phoneRequest
                // Branch order matters: loading wins, then a pending request, and everything else,
                // including no request or a non-pending one, shows the form.
                when {
                    isLoadingRequest -> CircularProgressIndicator(Modifier.size(18.dp), color = palette.accent, strokeWidth = 2.dp)

                    // A pending request replaces the form with a summary and a withdraw action.
                    existing != null && existing.isPending -> {
                        Text("Заявка на " + existing.newPhone + " · " + existing.statusLabel,
                            fontSize = 14.sp, color = palette.ink, fontWeight = FontWeight.SemiBold)
                        // On success phoneRequest becomes null, which moves this block to the else
                        // branch and brings the form back.
                        TextButton(onClick = {
                            scope.launch {
                                runCatching { AccountApi.cancelPhoneChange(container.apiClient) }
                                    .onSuccess {
                                        phoneRequest = null
                                        statusMessage = "Заявка отозвана"
                                    }
                                    .onFailure { error ->
                                        statusMessage = error.humanized()
                                    }
                            }
                        }) {
                            Text("Отозвать заявку", color = palette.danger)
                        }
                    }

                    else -> {
                        // The reason appears only when status is exactly "rejected" and the reason
                        // text is non-empty.
                        if (existing != null && existing.status == "rejected" && existing.rejectReason.isNotEmpty()) {
                            Text("Прошлая заявка отклонена: " + existing.rejectReason, fontSize = 12.sp, color = palette.danger)
                        }
                        // Uses the phone keyboard; its value feeds phoneReady and the request
                        // call.
                        EditField("Новый номер", newPhone, keyboardType = KeyboardType.Phone) { newPhone = it }
                        // Kept separate from the password section's current-password field, but
                        // masked by the same toggle.
                        PasswordField("Текущий пароль", requestPassword, showPasswords) { requestPassword = it }
                        Text(
                            "Заявку подтверждает оператор сервиса. До подтверждения вход остаётся по старому номеру.",
                            fontSize = 11.sp,
                            color = palette.inkSoft,
                        )
                        // Follows the same flag, call, reset pattern as the password button.
                        Button(
                            onClick = {
                                isSavingPhone = true
                                scope.launch {
                                    runCatching {
                                        AccountApi.requestPhoneChange(container.apiClient, newPhone, requestPassword)
                                    }
                                        .onSuccess {
                                            // Re-fetches so the section switches to the pending
                                            // summary. If that fetch fails, phoneRequest becomes
                                            // null and the form shows again while the message
                                            // still reads "sent".
                                            phoneRequest = runCatching { AccountApi.phoneChange(container.apiClient) }.getOrNull()
                                            newPhone = ""
                                            requestPassword = ""
                                            statusMessage = "Заявка отправлена"
                                        }
                                        .onFailure { error ->
                                            statusMessage = error.humanized()
                                        }
                                    // Reset after either outcome so the button becomes usable
                                    // again.
                                    isSavingPhone = false
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = phoneReady,
                            colors = ButtonDefaults.buttonColors(containerColor = palette.accent, contentColor = palette.onAccent),
                        ) {
                            if (isSavingPhone) {
                                CircularProgressIndicator(Modifier.size(16.dp), color = palette.onAccent, strokeWidth = 2.dp)
                            } else {
                                Text("Отправить заявку", fontWeight = FontWeight.SemiBold)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Stateless: the caller owns the value and receives every edit through onChange, and the text is
 * masked unless show is true.
 */
@Composable
private fun PasswordField(label: String, value: String, show: Boolean, onChange: (String) -> Unit) {
    val palette = Theme.palette
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, fontSize = 12.sp, color = palette.inkSoft)
        // singleLine keeps a password on one line inside the card.
        TextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            visualTransformation = if (show) VisualTransformation.None else PasswordVisualTransformation(),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = palette.background,
                unfocusedContainerColor = palette.background,
                focusedTextColor = palette.ink,
                unfocusedTextColor = palette.ink,
                focusedIndicatorColor = palette.accent,
                unfocusedIndicatorColor = palette.border,
            ),
        )
    }
}

/**
 * One checklist row: a filled check when the rule holds, an empty circle otherwise.
 */
@Composable
private fun PasswordRule(label: String, ok: Boolean) {
    val palette = Theme.palette
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The icon has no content description, so the label text carries the meaning for
        // accessibility.
        Icon(
            imageVector = if (ok) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
            contentDescription = null,
            tint = if (ok) palette.success else palette.inkSoft,
            modifier = Modifier.size(14.dp),
        )
        // The label dims with the icon, so unmet rules read as secondary.
        Text(label, fontSize = 11.sp, color = if (ok) palette.ink else palette.inkSoft)
    }
}
