/*
 * Builds a Compose form for editing a party's legal details as a private person, an ИП or a
 * company, seeded from an optional LegalInfoDTO. The segment switch chooses which fields are
 * shown, but every field's text stays in its own remembered state whatever the kind. Save first
 * runs validateLegal, then calls MarketParityApi.saveLegalInfo in a coroutine from the composition's
 * scope. On success it hands an updated copy of the DTO to onBack, while the header's back action
 * returns the original DTO unchanged.
 */
package ru.weltalio.app.features.market

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.weltalio.app.AppContainer
import ru.weltalio.app.features.products.EditField
import ru.weltalio.app.ui.components.ErrorBanner
import ru.weltalio.app.ui.components.SegmentBar
import ru.weltalio.app.ui.theme.Theme

/** Реквизиты. Тип лица — переключатель сегментами. */
@Composable
internal fun MarketLegalScreen(container: AppContainer, dto: LegalInfoDTO?, onBack: (LegalInfoDTO?) -> Unit) {
    val palette = Theme.palette
    val scope = rememberCoroutineScope()
    // The state is seeded only on first composition, because remember has no keys, so a later dto
    // passed in does not reset the fields; with no dto the kind starts as "person", one of the
    // three keys given to SegmentBar below.
    val kind = remember { mutableStateOf(dto?.kind ?: "person") }
    val fullName = remember { mutableStateOf(dto?.fullName.orEmpty()) }
    val birthDate = remember { mutableStateOf(dto?.birthDate.orEmpty()) }
    val passportSeries = remember { mutableStateOf(dto?.passportSeries.orEmpty()) }
    val passportNumber = remember { mutableStateOf(dto?.passportNumber.orEmpty()) }
    val passportIssuedBy = remember { mutableStateOf(dto?.passportIssuedBy.orEmpty()) }
    val passportIssuedAt = remember { mutableStateOf(dto?.passportIssuedAt.orEmpty()) }
    val divisionCode = remember { mutableStateOf(dto?.passportDivisionCode.orEmpty()) }
    val registrationAddress = remember { mutableStateOf(dto?.registrationAddress.orEmpty()) }
    val legalNameCompany = remember { mutableStateOf(dto?.legalName.orEmpty()) }
    val innField = remember { mutableStateOf(dto?.inn.orEmpty()) }
    val ogrn = remember { mutableStateOf(dto?.ogrn.orEmpty()) }
    val kpp = remember { mutableStateOf(dto?.kpp.orEmpty()) }
    val legalAddress = remember { mutableStateOf(dto?.legalAddress.orEmpty()) }
    val bankName = remember { mutableStateOf(dto?.bankName.orEmpty()) }
    val bankAccount = remember { mutableStateOf(dto?.bankAccount.orEmpty()) }
    val bankBik = remember { mutableStateOf(dto?.bankBik.orEmpty()) }
    // A missing dto or a null flag both start as true, so details are shown to the other side
    // unless the user turns it off.
    val sharedWithSellers = remember { mutableStateOf(dto?.sharedWithSellers ?: true) }
    // While true, the save button is disabled and shows an ellipsis, which stops a second request
    // from starting before the first finishes.
    val busy = remember { mutableStateOf(false) }
    // This holds either the validation message or the failure message from the save call; it is
    // cleared only by the next click.
    val error = remember { mutableStateOf<String?>(null) }

    Column(
        Modifier.fillMaxSize().background(palette.background),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // Backing out passes the DTO received on entry, so unsaved edits are dropped.
        MarketHeader(
            "Реквизиты",
            onBack = { onBack(dto) },
        )
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start,
        ) {
            // The banner appears only while a message is set.
            error.value?.let { ErrorBanner(it) }
            // Choosing a segment changes only kind; text typed into fields that become hidden
            // stays in state and is still sent on save.
            SegmentBar(
                listOf("person" to "Физлицо", "ip" to "ИП", "company" to "Юрлицо"),
                kind.value, { kind.value = it }, brick = palette.brick,
            )
            // An ИП sees this personal and passport block and the business block below, while a
            // company sees only the business block.
            if (kind.value == "person" || kind.value == "ip") {
                EditField("ФИО", fullName.value, onValueChange = { fullName.value = it })
                EditField("Дата рождения (ГГГГ-ММ-ДД)", birthDate.value, onValueChange = { birthDate.value = it })
                EditField("Серия паспорта", passportSeries.value, keyboardType = KeyboardType.Number, onValueChange = { passportSeries.value = it })
                EditField("Номер паспорта", passportNumber.value, keyboardType = KeyboardType.Number, onValueChange = { passportNumber.value = it })
                EditField("Кем выдан", passportIssuedBy.value, singleLine = false, onValueChange = { passportIssuedBy.value = it })
                // Both date labels ask for year-month-day, but the field does not enforce it; any
                // checking is left to validateLegal.
                EditField("Дата выдачи (ГГГГ-ММ-ДД)", passportIssuedAt.value, onValueChange = { passportIssuedAt.value = it })
                EditField("Код подразделения", divisionCode.value, onValueChange = { divisionCode.value = it })
                EditField("Адрес регистрации", registrationAddress.value, singleLine = false, onValueChange = { registrationAddress.value = it })
            }
            if (kind.value == "ip" || kind.value == "company") {
                // The label follows the kind, but both labels edit the same legalNameCompany
                // state.
                EditField(
                    if (kind.value == "ip") "Наименование ИП" else "Наименование юрлица",
                    legalNameCompany.value, singleLine = false, onValueChange = { legalNameCompany.value = it },
                )
                EditField("ИНН", innField.value, keyboardType = KeyboardType.Number, onValueChange = { innField.value = it })
                // The ОГРН and ОГРНИП labels edit the same ogrn state, so switching between ИП and
                // company keeps the typed number.
                EditField(if (kind.value == "ip") "ОГРНИП" else "ОГРН", ogrn.value, keyboardType = KeyboardType.Number, onValueChange = { ogrn.value = it })
                // КПП is shown only for a company, though its value is still sent for other kinds.
                if (kind.value == "company") EditField("КПП", kpp.value, keyboardType = KeyboardType.Number, onValueChange = { kpp.value = it })
                EditField("Юридический адрес", legalAddress.value, singleLine = false, onValueChange = { legalAddress.value = it })
                EditField("Банк", bankName.value, onValueChange = { bankName.value = it })
                EditField("Расчётный счёт", bankAccount.value, keyboardType = KeyboardType.Number, onValueChange = { bankAccount.value = it })
                EditField("БИК", bankBik.value, keyboardType = KeyboardType.Number, onValueChange = { bankBik.value = it })
            }
            ToggleRow(
                "Показывать стороне заказа",
                checked = sharedWithSellers.value,
                onCheckedChange = { sharedWithSellers.value = it },
            )
            Text(
                "Выключите — реквизиты не увидит никто, включая продавца по вашей сделке. Оформить документы он тогда не сможет.",
                color = palette.inkSoft, fontSize = 12.sp,
            )
            // The click checks first and sends second; validateLegal gets its arguments by
            // position, so their order must match its parameters. A non-null result is shown in
            // the banner and ends the handler before busy is set.
            TextButton(
                enabled = !busy.value,
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    error.value = validateLegal(
                        kind.value, fullName.value, birthDate.value, passportSeries.value, passportNumber.value,
                        passportIssuedBy.value, passportIssuedAt.value, divisionCode.value, registrationAddress.value,
                        innField.value, ogrn.value, kpp.value,
                    )
                    if (error.value != null) return@TextButton
                    busy.value = true
                    error.value = null
                    val isCompany = kind.value == "company"
                    scope.launch {
                        // runCatching turns any exception from saveLegalInfo into the onFailure
                        // branch, so a failed call leaves the user on this form.
                        runCatching {
                            // Blank or whitespace-only fields are sent as null, except that for a
                            // company the name, ИНН, ОГРН, КПП and legal address are sent as
                            // trimmed strings even when empty. For example, "  " in the ИНН field
                            // becomes null for a person but "" for a company. isCompany is read
                            // once in the click handler.
                            fun text(v: String) = v.trim().ifEmpty { null } ?: JSONObject.NULL
                            fun companyText(v: String): Any = if (isCompany) v.trim() else text(v)
                            MarketParityApi.saveLegalInfo(
                                container.apiClient,
                                JSONObject()
                                    .put("kind", kind.value)
                                    .put("full_name", text(fullName.value))
                                    .put("birth_date", text(birthDate.value))
                                    .put("passport_series", text(passportSeries.value))
                                    .put("passport_number", text(passportNumber.value))
                                    .put("passport_issued_by", text(passportIssuedBy.value))
                                    .put("passport_issued_at", text(passportIssuedAt.value))
                                    .put("passport_division_code", text(divisionCode.value))
                                    .put("registration_address", text(registrationAddress.value))
                                    .put("legal_name", companyText(legalNameCompany.value))
                                    .put("inn", companyText(innField.value))
                                    .put("ogrn", companyText(ogrn.value))
                                    .put("kpp", companyText(kpp.value))
                                    .put("legal_address", companyText(legalAddress.value))
                                    .put("bank_name", text(bankName.value))
                                    .put("bank_account", text(bankAccount.value))
                                    .put("bank_bik", text(bankBik.value))
                                    .put("shared_with_sellers", sharedWithSellers.value),
                            )
                        }.onSuccess {
                            // When dto is null, the safe call makes this onBack(null). Otherwise
                            // the copy holds trimmed text with no blank-to-null step, so an empty
                            // field becomes "" here, even where the request sent null.
                            onBack(
                                dto?.copy(
                                    kind = kind.value, fullName = fullName.value.trim(), birthDate = birthDate.value.trim(),
                                    passportSeries = passportSeries.value.trim(), passportNumber = passportNumber.value.trim(),
                                    passportIssuedBy = passportIssuedBy.value.trim(), passportIssuedAt = passportIssuedAt.value.trim(),
                                    passportDivisionCode = divisionCode.value.trim(), registrationAddress = registrationAddress.value.trim(),
                                    legalName = legalNameCompany.value.trim(), inn = innField.value.trim(), ogrn = ogrn.value.trim(),
                                    kpp = kpp.value.trim(), legalAddress = legalAddress.value.trim(),
                                    bankName = bankName.value.trim(), bankAccount = bankAccount.value.trim(), bankBik = bankBik.value.trim(),
                                    sharedWithSellers = sharedWithSellers.value,
                                ),
                            )
                        }.onFailure { error.value = it.message }
                        // This runs after either outcome, including after onBack on success. If
                        // the exception had no message, error stays null and busy simply returns
                        // to false with no banner shown.
                        busy.value = false
                    }
                },
            ) { Text(if (busy.value) "…" else "Сохранить", color = palette.brick, fontWeight = FontWeight.SemiBold) }
        }
    }
}
