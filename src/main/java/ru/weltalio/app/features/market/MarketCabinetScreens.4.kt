/*
 * Backs the market cabinet's legal-details form with a save routine and the text of its save
 * button. onSave reads every field's MutableState into one LegalInfoDTO, sends it through
 * container.marketApi and passes it to onSaved on success. The saving and error states are shared
 * with the UI. SaveButtonLabel reads the same saving state, so its text follows onSave as it sets
 * and clears that flag.
 */
package ru.weltalio.app.features.market

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.theme.ThemePalette

/**
 * A null info is replaced by a default-constructed LegalInfoDTO, so onSaved never receives null.
 */
private fun onLegalInfo(onSaved: (LegalInfoDTO) -> Unit, info: LegalInfoDTO?) { onSaved(info ?: LegalInfoDTO()) }

// Marks the form as saving, clears the previous error and saves the legal details in the background.
private fun onSave(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    entityType: MutableState<String>,
    fullName: MutableState<String>,
    shortName: MutableState<String>,
    inn: MutableState<String>,
    ogrn: MutableState<String>,
    legalAddress: MutableState<String>,
    kpp: MutableState<String>,
    snils: MutableState<String>,
    passportData: MutableState<String>,
    phone: MutableState<String>,
    bankName: MutableState<String>,
    bik: MutableState<String>,
    correspondentAccount: MutableState<String>,
    settlementAccount: MutableState<String>,
    email: MutableState<String>,
    actualAddress: MutableState<String>,
    directorName: MutableState<String>,
    selfEmployed: MutableState<Boolean>,
    container: AppContainer,
    onSaved: (LegalInfoDTO) -> Unit,
) {
    saving.value = true
    error.value = null
    scope.launch {
        runCatching {
            // Field values are read when the coroutine body runs, not when onSave is called.
            val info = legalDto(
                entityType.value,
                fullName.value,
                shortName.value,
                inn.value,
                ogrn.value,
                legalAddress.value,
                kpp.value,
                snils.value,
                passportData.value,
                phone.value,
                bankName.value,
                bik.value,
                correspondentAccount.value,
                settlementAccount.value,
                email.value,
                actualAddress.value,
                directorName.value,
                selfEmployed.value,
            )
            container.marketApi.saveLegalInfo(info)
            // Runs only if saveLegalInfo returns without throwing, so a failed save never reaches
            // onSaved.
            onSaved(info)
        }.onFailure {
            // A throwable without a message leaves error null.
            error.value = it.message
        }
        // Placed after runCatching so the flag is cleared on both success and failure.
        saving.value = false
    }
}

@Composable
private fun RowScope.SaveButtonLabel(palette: ThemePalette, saving: MutableState<Boolean>) {
    // Reading saving.value here makes the label recompose whenever onSave flips the flag.
    Text(
        if (saving.value) {
            "Сохраняем…"
        } else {
            "Сохранить"
        },
        color = palette.brick,
        fontWeight = FontWeight.SemiBold,
    )
}
