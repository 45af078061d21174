/*
 * Sends the seller's public profile form to MarketApi.updateProfile as JSON and reports the
 * outcome. Contact texts are trimmed and each show_* flag is sent as a boolean; the saved profile
 * goes to onSaved or the failure to error, and busy is cleared in both cases.
 */
package ru.weltalio.app.features.market

import androidx.compose.runtime.MutableState
import org.json.JSONObject
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized

internal suspend fun saveMarketProfile(
    publicName: MutableState<String>,
    city: MutableState<String>,
    phone: MutableState<String>,
    email: MutableState<String>,
    telegram: MutableState<String>,
    whatsapp: MutableState<String>,
    showPhone: MutableState<Boolean>,
    showEmail: MutableState<Boolean>,
    showTelegram: MutableState<Boolean>,
    showWhatsapp: MutableState<Boolean>,
    container: AppContainer,
    onSaved: (MarketProfileDTO) -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    val body = JSONObject()
        .put("public_name", publicName.value.trim())
        .put("city", city.value.trim())
        .put("phone", phone.value.trim())
        .put("email", email.value.trim())
        .put("telegram", telegram.value.trim())
        .put("whatsapp", whatsapp.value.trim())
        .put("show_phone", showPhone.value)
        .put("show_email", showEmail.value)
        .put("show_telegram", showTelegram.value)
        .put("show_whatsapp", showWhatsapp.value)
    // runCatching turns any thrown exception into a message in error, and error is left unchanged
    // on success.
    runCatching { MarketApi.updateProfile(container.apiClient, body) }
        .onSuccess(onSaved)
        .onFailure { error.value = it.humanized() }
    // Runs after success or failure, so busy stays set until the request finishes.
    busy.value = false
}
