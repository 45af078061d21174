/*
 * Shows a market cabinet: a home body plus profile, legal and access sub-screens, selected by a
 * route kept as an enum name string. On entry it loads the profile and then the legal info into
 * remembered state, which the body and the edit screens share. An edit screen passes back its
 * saved DTO, which replaces the held value, and then sets the route to HOME. Only the route
 * survives as saveable state.
 */
package ru.weltalio.app.features.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import androidx.compose.runtime.saveable.rememberSaveable

import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.features.products.EditField
import ru.weltalio.app.ui.components.PushPop
import ru.weltalio.app.ui.theme.Theme

@Composable
fun MarketCabinetScreen(container: AppContainer, onBack: () -> Unit, onExit: () -> Unit = {}) {
    val palette = Theme.palette
    // Kept as the enum name so rememberSaveable can store it; it must always hold a CabinetRoute
    // name, because it is parsed with enumValueOf.
    val route = rememberSaveable { mutableStateOf(CabinetRoute.HOME.name) }
    val profile = remember { mutableStateOf<MarketProfileDTO?>(null) }
    val legal = remember { mutableStateOf<LegalInfoDTO?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Loads the profile (reporting a failure as an error) and then the legal info (null on failure).
    LaunchedEffect(Unit) {
        // Awaited before the legal request, so legal info is requested only after this call
        // finishes, whether it succeeds or fails.
        runCatching { MarketApi.profile(container.apiClient) }
            .onSuccess { writeProfile(profile, it) }
            .onFailure { writeError(error, humanized(it)) }
        writeLegal(legal, runCatching { MarketParityApi.legalInfo(container.apiClient) }.getOrNull())
    }
    // Maps HOME to null, so PushPop gets no pushed sub-screen; for example, "LEGAL" gives
    // CabinetRoute.LEGAL.
    val activeRoute = enumValueOf<CabinetRoute>(readRoute(route)).takeIf { it != CabinetRoute.HOME }
    PushPop(
        target = activeRoute,
        pushed = { r ->
            when (r) {
                CabinetRoute.PROFILE -> MarketProfileEditScreen(
                    container = container,
                    dto = readProfile(profile),
                ) {
                    writeProfile(profile, it)
                    // "HOME" must match CabinetRoute.HOME.name so the parse above succeeds.
                    writeRoute(route, "HOME")
                }
                CabinetRoute.LEGAL -> MarketLegalScreen(
                    container = container,
                    dto = readLegal(legal),
                ) {
                    writeLegal(legal, it)
                    writeRoute(route, "HOME")
                }
                CabinetRoute.ACCESS -> MarketAccessScreen(container, onExit) { writeRoute(route, "HOME") }
                CabinetRoute.HOME -> {}
            }
        },
        onPop = { writeRoute(route, "HOME") },
    ) {
        // Gets the state holders themselves, so it can change the route and read profile, legal
        // and error.
        MarketCabinetMenu(
            palette = palette,
            onBack = onBack,
            screen = route,
            error = error,
            profile = profile,
            legal = legal,
        )
    }
}

/**
 * Each reader returns the holder's value at call time, so a read during composition follows later
 * writes.
 */
private fun readRoute(route: MutableState<String>): String = route.value

private fun readProfile(profile: MutableState<MarketProfileDTO?>): MarketProfileDTO? = profile.value

private fun readLegal(legal: MutableState<LegalInfoDTO?>): LegalInfoDTO? = legal.value

private fun readError(error: MutableState<String?>): String? = error.value

private fun writeProfile(profile: MutableState<MarketProfileDTO?>, value: MarketProfileDTO) {
    profile.value = value
}

private fun writeError(error: MutableState<String?>, value: String?) {
    error.value = value
}

private fun writeLegal(legal: MutableState<LegalInfoDTO?>, value: LegalInfoDTO?) {
    legal.value = value
}

private fun writeRoute(route: MutableState<String>, value: String) {
    route.value = value
}

internal fun currentError(error: MutableState<String?>): String? = error.value

internal fun currentProfile(profile: MutableState<MarketProfileDTO?>): MarketProfileDTO? = profile.value

internal fun currentLegalInfo(legal: MutableState<LegalInfoDTO?>): LegalInfoDTO? = legal.value

/** [key] — имя [CabinetRoute], на который переходит кабинет. */
internal fun selectTab(screen: MutableState<String>, key: String) {
    screen.value = key
}

/** Шапка экранов маркета: «назад» и заголовок. */
@Composable
internal fun MarketHeader(title: String, onBack: () -> Unit) {
    val palette = Theme.palette
    Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад", tint = palette.ink)
        }
        Text(title, color = palette.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Маленький индикатор загрузки внутри кнопки. */
@Composable
internal fun LoadingIndicatorBox(contentDescription: String) {
    CircularProgressIndicator(
        Modifier.size(18.dp).semantics { this.contentDescription = contentDescription },
        color = Theme.palette.accent,
        strokeWidth = 2.dp,
    )
}

private val DATE = Regex("""\d{4}-\d{2}-\d{2}""")

/** Проверка реквизитов по типу лица; текст ошибки или null. */
internal fun validateLegal(
    kind: String, fullName: String, birthDate: String, passportSeries: String, passportNumber: String,
    passportIssuedBy: String, passportIssuedAt: String, divisionCode: String, registrationAddress: String,
    inn: String, ogrn: String, kpp: String,
): String? {
    fun digits(v: String, n: Int) = v.trim().length == n && v.trim().all(Char::isDigit)
    if (kind == "person" || kind == "ip") {
        if (fullName.isBlank()) return "Укажите ФИО"
        if (birthDate.isNotBlank() && !DATE.matches(birthDate.trim())) return "Дата рождения — в виде ГГГГ-ММ-ДД"
        if (passportIssuedAt.isNotBlank() && !DATE.matches(passportIssuedAt.trim())) return "Дата выдачи — в виде ГГГГ-ММ-ДД"
        if (passportSeries.isNotBlank() && !digits(passportSeries, 4)) return "Серия паспорта — 4 цифры"
        if (passportNumber.isNotBlank() && !digits(passportNumber, 6)) return "Номер паспорта — 6 цифр"
    }
    if (kind == "ip" && !digits(inn, 12)) return "ИНН ИП — 12 цифр"
    if (kind == "company" && !digits(inn, 10)) return "ИНН юрлица — 10 цифр"
    if (kind == "ip" && !digits(ogrn, 15)) return "ОГРНИП — 15 цифр"
    if (kind == "company" && !digits(ogrn, 13)) return "ОГРН — 13 цифр"
    if (kind == "company" && !digits(kpp, 9)) return "КПП — 9 цифр"
    return null
}

private fun marketDeleteAccountDialog281(password: MutableState<String>, value: String) {
    password.value = value
}

private fun marketDeleteAccountDialog284(confirm: MutableState<String>, value: String) {
    confirm.value = value
}

/**
 * Holds no state of its own. checked comes from the caller and onCheckedChange only reports the
 * requested value, so the switch moves only when the caller updates its state, for example through
 * a Boolean state setter.
 */
@Composable
internal fun ToggleRow(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {

    val palette = Theme.palette

    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {

        // weight(1f) gives the label all the width the Switch leaves, which pushes the switch to
        // the row's end.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = palette.ink,
            fontSize = 14.sp
        )

        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange
        )
    }
}

/**
 * The fields are remembered per composition, so the dialog starts with empty fields each time it
 * enters composition. The scope is cancelled when the dialog leaves composition, which also
 * cancels a running delete.
 */
@Composable
internal fun MarketDeleteAccountDialog(container: AppContainer, onDismiss: () -> Unit, onDeleted: () -> Unit) {
    val palette = Theme.palette

    val scope = rememberCoroutineScope()
    val password = remember { mutableStateOf("") }
    val confirm = remember { mutableStateOf("") }
    val deleting = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // The confirm button is enabled only while no delete is running, the password is not blank and
    // confirm equals exactly УДАЛИТЬ. Case and spaces count, so "удалить" or "УДАЛИТЬ " keep it
    // disabled. On click, deleting is set before launching, which disables the button at once so a
    // second tap cannot start another call.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    marketDeleteAccountDialog287(deleting, true)
                    error.value = null
                    scope.launch { doDeleteAccount(container, marketDeleteAccountDialog280(password), marketDeleteAccountDialog283(confirm), error, deleting, onDeleted) }
                },
                enabled = !marketDeleteAccountDialog286(deleting) && marketDeleteAccountDialog280(password).isNotBlank() && marketDeleteAccountDialog283(confirm) == "УДАЛИТЬ",
            ) {
                Text("Удалить", color = palette.danger)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Отмена", color = palette.inkSoft)
            }
        },
        title = {
            Text("Удалить аккаунт", color = palette.ink)
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Аккаунт и доступ к маркету пропадут навсегда. Восстановить их нельзя. Введите пароль и слово УДАЛИТЬ.",
                    color = palette.inkSoft,
                    fontSize = 13.sp,
                )

                // The error line is shown only while error holds a message.
                marketDeleteAccountDialog289(error)?.let {
                    Text(it, color = palette.danger, fontSize = 13.sp)
                }

                EditField(
                    label = "Пароль",
                    value = marketDeleteAccountDialog280(password),
                    onValueChange = { marketDeleteAccountDialog281(password, it) },
                    keyboardType = KeyboardType.Password,
                )

                EditField(
                    label = "Слово УДАЛИТЬ",
                    value = marketDeleteAccountDialog283(confirm),
                    onValueChange = { marketDeleteAccountDialog284(confirm, it) },
                )
            }
        },
        containerColor = palette.surface,
    )
}

internal fun marketDeleteAccountDialog280(password: MutableState<String>): String = password.value

private fun marketDeleteAccountDialog283(confirm: MutableState<String>): String = confirm.value

private fun marketDeleteAccountDialog286(deleting: MutableState<Boolean>): Boolean = deleting.value

internal fun marketDeleteAccountDialog287(deleting: MutableState<Boolean>, value: Boolean) {
    deleting.value = value
}

private fun marketDeleteAccountDialog289(error: MutableState<String?>): String? = error.value

/**
 * Takes the field values as plain strings captured at click time, so edits made while the request
 * runs do not change what is sent.
 */
private suspend fun doDeleteAccount(
    container: AppContainer,
    password: String,
    confirm: String,
    error: MutableState<String?>,
    deleting: MutableState<Boolean>,
    onDeleted: () -> Unit,
) {
    // Успех → onDeleted(); отказ → текст ошибки и кнопка снова активна.
    try {
        MarketParityApi.deleteMarketAccount(container.apiClient, password)
        onDeleted()
    } catch (e: Exception) {
        error.value = e.humanized()
    }
    // Reset on both outcomes; after a failure this re-enables the button with the fields still
    // filled, and on success it runs after onDeleted.
    deleting.value = false
}
