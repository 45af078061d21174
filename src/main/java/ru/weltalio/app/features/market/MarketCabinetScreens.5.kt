/*
 * Renders a scrollable account-access screen with three actions: changing the password, requesting
 * a phone-number change, and deleting the account. On first composition it loads any existing
 * phone-change request. The phone section then shows either a pending request with a withdraw
 * button or the request form. Each action launches a coroutine on the composition scope and calls
 * MarketParityApi with container.apiClient. Results are reported through the shared successMessage
 * and errorMessage state. Deletion is handed to MarketDeleteAccountDialog, whose success callback
 * closes the dialog before calling onAccountDeleted.
 */
package ru.weltalio.app.features.market

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.features.products.EditField
import ru.weltalio.app.ui.components.ErrorBanner
import ru.weltalio.app.ui.theme.Theme

// The access screen, which lets a user change the password or phone number and delete the account.
@Composable
internal fun MarketAccessScreen(container: AppContainer, onAccountDeleted: () -> Unit, onBack: () -> Unit) {
    val palette = Theme.palette
    val scope = rememberCoroutineScope()
    val currentPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val newPhone = remember { mutableStateOf("") }
    val phonePassword = remember { mutableStateOf("") }
    // Holds the last known phone-change request; null covers no request, a failed load, or a
    // withdrawn request, and all of these show the form.
    val request = remember { mutableStateOf<PhoneChangeDTO?>(null) }
    val successMessage = remember { mutableStateOf<String?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    // One flag shared by the password and phone submit buttons, so while either call is running
    // both are disabled and a repeated tap cannot send a second request.
    val busy = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        // Runs once per entry into composition; getOrNull turns a failed load into null, so no
        // error banner appears and the user simply sees the request form.
        request.value = runCatching { MarketParityApi.phoneChangeRequest(container.apiClient) }.getOrNull()
    }

    Column(Modifier.fillMaxSize().background(palette.background)) {
        MarketHeader("Доступ", onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Both message slots are shared by every section, so the latest action's outcome
            // replaces whatever an earlier action reported.
            errorMessage.value?.let { ErrorBanner(it) }
            successMessage.value?.let { Text(it, color = palette.success, fontSize = 13.sp) }

            Text("Смена пароля", color = palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            EditField("Текущий пароль", currentPassword.value, keyboardType = KeyboardType.Password) {
                currentPassword.value = it
            }
            EditField("Новый пароль", newPassword.value, keyboardType = KeyboardType.Password) {
                newPassword.value = it
            }
            TextButton(
                onClick = {
                    scope.launch {
                        busy.value = true
                        errorMessage.value = null
                        successMessage.value = null
                        // Clearing the fields and setting the success text happen only if
                        // changePassword returns without throwing; on failure the typed passwords
                        // stay so the user can correct them.
                        runCatching {
                            MarketParityApi.changePassword(container.apiClient, currentPassword.value, newPassword.value)
                            currentPassword.value = ""
                            newPassword.value = ""
                            successMessage.value = "Пароль изменён"
                        }.onFailure { errorMessage.value = it.localizedMessage }
                        // Placed after runCatching rather than inside it so the buttons are
                        // re-enabled on both success and failure.
                        busy.value = false
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value && currentPassword.value.isNotBlank() && newPassword.value.length >= 6,
            ) {
                Text("Сменить пароль", color = palette.brick, fontWeight = FontWeight.SemiBold)
            }

            Spacer(Modifier.height(8.dp))
            Text("Номер телефона", color = palette.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // Only the exact status "pending" selects the withdraw view; any other status, or no
            // request at all, falls to the form branch.
            val pending = request.value?.takeIf { it.status == "pending" }
            if (pending != null) {
                Text(
                    "Заявка на ${pending.newPhone} — ${MarketParityLabels.phoneChangeStatus(pending.status)}. " +
                        "Номер меняет оператор сервиса.",
                        color = palette.inkSoft,
                    fontSize = 13.sp,
                )
                TextButton(
                    onClick = {
                        scope.launch {
                            runCatching {
                                MarketParityApi.cancelPhoneChange(container.apiClient)
                                // Dropping the request after a successful cancel makes the next
                                // recomposition switch this section back to the form.
                                request.value = null
                                successMessage.value = "Заявка отозвана"
                            }.onFailure { errorMessage.value = it.localizedMessage }
                        }
                    },
                ) {
                    Text("Отозвать заявку", color = palette.danger)
                }
            } else {
                // A rejected request leaves the form available and adds a note. The reason is
                // appended only when non-blank: an empty reason gives the base text alone, while
                // the reason "X" gives the base text followed by ": X".
                request.value?.takeIf { it.status == "rejected" }?.let {
                    Text(
                        "Прошлая заявка отклонена" + (it.rejectReason.takeIf(String::isNotBlank)?.let { reason -> ": $reason" }.orEmpty()),
                        color = palette.inkSoft,
                        fontSize = 12.sp,
                    )
                }
                EditField("Новый номер", newPhone.value, keyboardType = KeyboardType.Phone) {
                    newPhone.value = it
                }
                EditField("Пароль", phonePassword.value, keyboardType = KeyboardType.Password) {
                    phonePassword.value = it
                }
                TextButton(
                    onClick = {
                        scope.launch {
                            busy.value = true
                            errorMessage.value = null
                            successMessage.value = null
                            runCatching {
                                // The server's reply replaces request. If that reply has status
                                // "pending", the section switches to the withdraw view. Only the
                                // password field is cleared; the typed number stays in newPhone.
                                MarketParityApi.submitPhoneChange(container.apiClient, newPhone.value.trim(), phonePassword.value)
                                request.value = MarketParityApi.phoneChangeRequest(container.apiClient)
                                phonePassword.value = ""
                                successMessage.value = "Заявка на смену номера отправлена оператору"
                            }.onFailure { errorMessage.value = it.localizedMessage }
                            busy.value = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy.value && newPhone.value.isNotBlank() && phonePassword.value.isNotBlank(),
                ) {
                    Text("Подать заявку", color = palette.brick, fontWeight = FontWeight.SemiBold)
                }
            }

            Spacer(Modifier.height(16.dp))
            // This button only raises the dialog flag; nothing is sent to the server until the
            // dialog itself acts.
            TextButton(
                onClick = { showDeleteDialog.value = true },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Удалить аккаунт", color = palette.danger, fontWeight = FontWeight.SemiBold)
            }
            Text(
                "Удаление доступно только тем, кто зарегистрировался сам. Учётные записи сотрудников " +
                    "заводит и удаляет компания.",
                color = palette.inkSoft,
                fontSize = 12.sp,
            )
        }
    }

    // The dialog is composed after the outer Column, so it appears above the screen whenever the
    // flag is set. Dismissing it only clears the flag.
    if (showDeleteDialog.value) {
        MarketDeleteAccountDialog(
            container = container,
            onDismiss = { showDeleteDialog.value = false },
            onDeleted = {
                showDeleteDialog.value = false
                onAccountDeleted()
            },
        )
    }
}
