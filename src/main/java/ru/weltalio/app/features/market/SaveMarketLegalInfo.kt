/*
 * Turns the seller's legal-info form state into one JSON request for MarketParityApi.saveLegalInfo
 * and reports the result back through the supplied state and callback. Each text field is trimmed
 * and stored under a snake_case key; a success goes to onSaved, a failure becomes a readable
 * message in error, and busy is cleared last.
 */
package ru.weltalio.app.features.market

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

private suspend fun saveMarketLegalInfo(
    kind: MutableState<String>,
    fullName: MutableState<String>,
    series: MutableState<String>,
    number: MutableState<String>,
    issuedBy: MutableState<String>,
    divisionCode: MutableState<String>,
    regAddress: MutableState<String>,
    legalName: MutableState<String>,
    inn: MutableState<String>,
    ogrn: MutableState<String>,
    kpp: MutableState<String>,
    legalAddress: MutableState<String>,
    bankName: MutableState<String>,
    bankAccount: MutableState<String>,
    bankBik: MutableState<String>,
    shared: MutableState<Boolean>,
    birthDate: MutableState<String>,
    issuedAt: MutableState<String>,
    container: AppContainer,
    onSaved: (LegalInfoDTO) -> Unit,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // Passport, company and bank fields are all sent whatever kind is; kind itself is sent
    // untrimmed.
    val body = JSONObject()
        .put("kind", kind.value)
        .put("full_name", fullName.value.trim())
        .put("passport_series", series.value.trim())
        .put("passport_number", number.value.trim())
        .put("passport_issued_by", issuedBy.value.trim())
        .put("passport_division_code", divisionCode.value.trim())
        .put("registration_address", regAddress.value.trim())
        .put("legal_name", legalName.value.trim())
        .put("inn", inn.value.trim())
        .put("ogrn", ogrn.value.trim())
        .put("kpp", kpp.value.trim())
        .put("legal_address", legalAddress.value.trim())
        .put("bank_name", bankName.value.trim())
        .put("bank_account", bankAccount.value.trim())
        .put("bank_bik", bankBik.value.trim())
        .put("shared_with_sellers", shared.value)
    // Blank dates are sent as JSON null
    birthDate.value.trim().let { body.put("birth_date", it.ifEmpty { JSONObject.NULL }) }
    // Trimming first means a value of only spaces, such as "   ", is also sent as null.
    issuedAt.value.trim().let { body.put("passport_issued_at", it.ifEmpty { JSONObject.NULL }) }
    // Any exception from the call is caught here, so failures reach the caller only through error,
    // which is not touched on success.
    runCatching { MarketParityApi.saveLegalInfo(container.apiClient, body) }
        .onSuccess(onSaved)
        .onFailure { error.value = it.humanized() }
    // Reached after either outcome, so busy covers the whole network call.
    busy.value = false
}
