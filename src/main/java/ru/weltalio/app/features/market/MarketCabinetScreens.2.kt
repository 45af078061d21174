/*
 * Supports the market profile editing screen. Small helpers read or write Compose MutableState
 * holders, a click handler starts the save in a coroutine, and two composables draw the save
 * button label and a labelled switch row. onSaveClick sets the shared saving state to true before
 * it launches anything, so SaveButtonLabel, which reads that same state, shows its in-progress
 * text on the next recomposition. The drafts travel as MutableState holders rather than plain
 * strings, so the coroutine gets the holders themselves and not a copy of their values at click
 * time. dispatchProfile passes a saved result on to the caller's onSaved callback.
 */
package ru.weltalio.app.features.market

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.ui.theme.Theme
import ru.weltalio.app.ui.theme.ThemePalette

/**
 * Reads a string draft holder. Each numbered helper here only gets or sets its holder's value, and
 * a read made during composition subscribes that composable to later changes.
 */
private fun MarketProfileEditScreenLambda46(state: MutableState<String>): String {
    return state.value
}

private fun MarketProfileEditScreenLambda49(state: MutableState<String>): String {
    return state.value
}

private fun MarketProfileEditScreenLambda52(state: MutableState<String>): String {
    return state.value
}

private fun MarketProfileEditScreenLambda55(state: MutableState<String>): String {
    return state.value
}

private fun MarketProfileEditScreenLambda58(state: MutableState<String>): String {
    return state.value
}

private fun MarketProfileEditScreenLambda61(state: MutableState<String>): String {
    return state.value
}

private fun MarketProfileEditScreenLambda64(state: MutableState<Boolean>): Boolean {
    return state.value
}

/**
 * Writes a Boolean holder, which schedules recomposition of every composable that read it.
 */
private fun MarketProfileEditScreenLambda65(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun MarketProfileEditScreenLambda67(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun MarketProfileEditScreenLambda68(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun MarketProfileEditScreenLambda70(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun MarketProfileEditScreenLambda71(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun MarketProfileEditScreenLambda73(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun MarketProfileEditScreenLambda74(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun MarketProfileEditScreenLambda76(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun MarketProfileEditScreenLambda77(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun MarketProfileEditScreenLambda79(state: MutableState<String?>): String? {
    return state.value
}

// Falls back to an empty profile when none was returned.
private fun dispatchProfile(
    onSaved: (MarketProfileDTO) -> Unit,
    dto: MarketProfileDTO?
) {

    // Callers of onSaved never need a null check: a null dto becomes a default-constructed
    // MarketProfileDTO.
    onSaved(
        dto ?: MarketProfileDTO()
    )
}

/**
 * Runs synchronously on the click up to the launch, so both state updates land before any
 * suspending work starts. The ten drafts, the container and the callbacks pass through unchanged
 * to saveMarketProfile.
 */
private fun onSaveClick(
    scope: CoroutineScope,
    saving: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    draftCategoryId: MutableState<String>,
    draftCategoryName: MutableState<String>,
    draftCurrency: MutableState<String>,
    draftDeliveryMode: MutableState<String>,
    draftDeliveryFee: MutableState<String>,
    draftMinOrder: MutableState<String>,
    draftPaymentMethods: MutableState<String>,
    draftSlotStart: MutableState<String>,
    draftSlotEnd: MutableState<String>,
    draftOpensAt: MutableState<String>,
    container: AppContainer,
    onSaved: (MarketProfileDTO) -> Unit
) {
    // Done before launching, so the button label changes on the click itself rather than after the
    // coroutine is scheduled.
    MarketProfileEditScreenLambda77(
        saving,
        true
    )

    // Hands null for errorMessage before the new attempt, ahead of the coroutine.
    MarketProfileEditScreenLambda80(
        errorMessage,
        null
    )

    // launch returns at once, and the coroutine lives only as long as scope. saving and
    // errorMessage are passed along as well, so how the attempt ends is left to saveMarketProfile.
    scope.launch {

        saveMarketProfile(
            draftCategoryId = draftCategoryId,
            draftCategoryName = draftCategoryName,
            draftCurrency = draftCurrency,
            draftDeliveryMode = draftDeliveryMode,
            draftDeliveryFee = draftDeliveryFee,
            draftMinOrder = draftMinOrder,
            draftPaymentMethods = draftPaymentMethods,
            draftSlotStart = draftSlotStart,
            draftSlotEnd = draftSlotEnd,
            draftOpensAt = draftOpensAt,
            container = container,
            onSaved = onSaved,
            errorMessage = errorMessage,
            saving = saving
        )
    }
}

/**
 * Declared on RowScope, so it can only be called inside a Row-scoped content block such as a
 * button's.
 */
@Composable
private fun RowScope.SaveButtonLabel(
    palette: ThemePalette,
    saving: MutableState<Boolean>
) {

    // Reading saving here ties the label to that flag: true shows "Сохраняем…" and false shows
    // "Сохранить".
    Text(
        text = if (
            MarketProfileEditScreenLambda76(saving)
        ) "Сохраняем…"
        else "Сохранить",
        color = palette.brick,
        fontWeight = FontWeight.SemiBold
    )
}
