package ru.weltalio.app.features.market

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

/**
 * Builds a suspend block that runs nothing until launched. Decimal commas become dots, and a blank
 * rate is sent as "1".
 */
internal fun submitPaymentAction(listingId: MutableState<Int?>, amount: MutableState<String>, currency: MutableState<String>, rate: MutableState<String>, comment: MutableState<String>, date: MutableState<String>, container: AppContainer, onSaved: () -> Unit, error: MutableState<String?>, busy: MutableState<Boolean>): suspend CoroutineScope.() -> Unit = {
    val body = JSONObject().put("listing", listingId.value).put("amount", amount.value.replace(',', '.')).put("currency", currency.value).put("rate", rate.value.replace(',', '.').ifBlank { "1" }).put("comment", comment.value)
    if (date.value.isNotBlank()) body.put("date", date.value.trim())
    runCatching { MarketParityApi.createPayment(container.apiClient, body) }.onSuccess { onSaved() }.onFailure { error.value = it.humanized(); busy.value = false }
}
