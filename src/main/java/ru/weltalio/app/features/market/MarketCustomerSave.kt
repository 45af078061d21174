package ru.weltalio.app.features.market

import androidx.compose.runtime.MutableState

import org.json.JSONObject

import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

/**
 * Creates or updates the customer; the dialog closes only when the request succeeds.
 */
internal suspend fun saveMarketCustomer(
    container: AppContainer,
    customer: MarketCustomerDTO?,
    name: MutableState<String>,
    kind: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    notes: MutableState<String>,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    onSaved: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Any failure, whether building the record or calling the API, leaves the dialog open with
    // the entered data.
    val result = runCatching {
        val record = JSONObject()
            .put("name", name.value.trim())
            .put("kind", kind.value)
            .put("phone", phone.value)
            .put("email", email.value)
            .put("notes", notes.value)
        // A null customer means create; otherwise update by its id.
        if (customer == null) MarketApi.createCustomer(container.apiClient, record)
        else MarketApi.updateCustomer(container.apiClient, customer.id, record)
    }
    saving.value = false
    // The dialog closes only on success; a failure is shown in it.
    result.onSuccess { onSaved(); onDismiss() }.onFailure { error.value = it.humanized() }
}
