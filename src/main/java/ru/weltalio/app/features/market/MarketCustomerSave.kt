package ru.weltalio.app.features.market

import androidx.compose.runtime.MutableState

import org.json.JSONObject

import ru.weltalio.app.AppContainer

/**
 * Creates or updates the customer; failures are ignored and the dialog closes either way.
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
    onSaved: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Any failure, whether building the record or calling the API, is swallowed without a signal
    // to the caller.
    runCatching {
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
    // These run whether or not the request succeeded.
    saving.value = false
    onSaved()
    onDismiss()
}
