/*
 * Sends the product form to the market API as a string map plus the optional image bytes, along
 * with the product's id, or null when no product is given. It then clears the saving flag and
 * either stores a readable error message or calls the save and dismiss callbacks.
 */
package ru.weltalio.app.features.market

import androidx.compose.runtime.MutableState
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

internal suspend fun saveMarketProduct(
    container: AppContainer,
    product: MyProductDTO?,
    kindState: MutableState<String>,
    titleState: MutableState<String>,
    descriptionState: MutableState<String>,
    currencyState: MutableState<String>,
    statusState: MutableState<String>,
    priceState: MutableState<String>,
    quantityState: MutableState<String>,
    imageBytesState: MutableState<ByteArray?>,
    savingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    onSaved: () -> Unit,
    onDismiss: () -> Unit
) {
    // On failure the dialog stays open so the typed data is kept.
    val result = runCatching {
        MarketApi.saveProduct(
            container.apiClient,
            product?.id,
            buildMap<String, String> {
                put("kind", kindState.value)
                put("title", titleState.value.trim())
                put("description", descriptionState.value)
                put("price_currency", currencyState.value)
                put("status", statusState.value)

                // A comma counts as the decimal point, so "12,5" is sent as "12.5". Text that
                // still fails to parse leaves price out of the map, and quantity below works the
                // same way.
                val price = priceState.value.replace(',', '.').toDoubleOrNull()
                if (price != null) put("price", price.toString())

                val quantity = quantityState.value.toIntOrNull()
                if (quantity != null) put("quantity", quantity.toString())
            },
            imageBytesState.value
        )
    }

    // Cleared before the error check, so the flag resets on both outcomes.
    savingState.value = false
    result.exceptionOrNull()?.let { errorState.value = it.humanized(); return }
    onSaved()
    onDismiss()
}
