/*
 * Builds and submits a new donor from form values kept in Compose state holders. The small private
 * helpers each read or assign one holder's value. createDonor stops early unless a supply option,
 * brand and model are all set. It then raises the saving flag, clears any old error and launches a
 * coroutine that calls ReceiptsApi.createDonor. On success it plays a success haptic and passes
 * the donor to onPick; on failure it plays an error haptic and stores a message. The saving flag
 * is lowered either way.
 */
package ru.weltalio.app.features.receipts

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.ui.Haptics

// Donor picker

private fun donorPickerMode(state: MutableState<DonorPickerMode>) = state.value
/**
 * Each helper only reads, or assigns, the value of the single state holder passed to it; no value
 * is cached.
 */
private fun donorPickerText(state: MutableState<String>) = state.value
private fun donorPickerOptions(state: MutableState<List<DonorOption>>) = state.value
private fun showDonorPicker(state: MutableState<Boolean>): Boolean = state.value
private fun setShowDonorPicker(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun selectedBrand(state: MutableState<CatalogOption?>): CatalogOption? = state.value
private fun selectedModel(state: MutableState<CatalogOption?>): CatalogOption? = state.value
private fun yearText(state: MutableState<String>) = state.value
private fun costText(state: MutableState<String>) = state.value
private fun vinText(state: MutableState<String>) = state.value
private fun noteText(state: MutableState<String>) = state.value
private fun isSaving(state: MutableState<Boolean>): Boolean = state.value
private fun setIsSaving(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun errorText(state: MutableState<String?>) = state.value
private fun pendingText(state: MutableState<String>) = state.value
private fun catalogOptions(state: MutableState<List<CatalogOption>>) = state.value
private fun showCatalog(state: MutableState<Boolean>): Boolean = state.value
private fun setShowCatalog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setErrorMessage(state: MutableState<String?>, value: String?) { state.value = value }

// Creates a donor for the chosen supply option once brand and model are picked.
internal fun createDonor(
    option: SupplyOption?,
    scope: CoroutineScope,
    brandState: MutableState<CatalogOption?>,
    modelState: MutableState<CatalogOption?>,
    isSavingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    container: AppContainer,
    haptics: Haptics,
    onPick: (DonorOption) -> Unit,
    yearState: MutableState<String>,
    costState: MutableState<String>,
    vinState: MutableState<String>,
    noteState: MutableState<String>,
) {
    // A missing option, brand or model returns silently, before the saving flag or error state is
    // touched.
    if (option == null) return
    val currentBrand = selectedBrand(brandState) ?: return
    val currentModel = selectedModel(modelState) ?: return
    // These two writes happen on the caller's thread before the coroutine starts, so the saving
    // state and cleared error apply at once.
    setIsSaving(isSavingState, true)
    setErrorMessage(errorState, null)
    scope.launch {
        try {
            // Year is null unless the trimmed text parses as an Int, so " 2015 " gives 2015 and
            // "20a5" gives null. Cost has its comma swapped for a dot, so "1500,50" is sent as
            // "1500.50". Blank cost, VIN or note become null.
            val donor = ReceiptsApi.createDonor(
                client = container.apiClient,
                supply = option.id,
                brand = currentBrand.id,
                model = currentModel.id,
                year = yearText(yearState).trim().toIntOrNull(),
                cost = costText(costState).trim().replace(',', '.').takeIf { it.isNotEmpty() },
                vin = vinText(vinState).trim().takeIf { it.isNotEmpty() },
                note = noteText(noteState).trim().takeIf { it.isNotEmpty() },
            )
            haptics.success()
            // onPick receives the donor returned by the API, after the success haptic.
            onPick(donor)
        } catch (e: Exception) {
            haptics.error()
            // Any Exception in the try block lands here, including one thrown by haptics.success
            // or onPick. Its humanized text becomes the error.
            setErrorMessage(errorState, humanized(e))
        } finally {
            // Runs after success or failure, so the saving flag never stays raised.
            setIsSaving(isSavingState, false)
        }
    }
}
