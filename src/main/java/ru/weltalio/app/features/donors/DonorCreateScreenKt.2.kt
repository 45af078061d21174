/*
 * Wraps reads and writes of the donor creation screen's Compose state in small accessor functions,
 * and builds some screen logic on them. addUris turns picked image URIs into PendingPhoto entries
 * whose ids come from a shared counter. missingText reports which required fields are still unset.
 * requestClose decides between closing at once and asking for confirmation.
 */
package ru.weltalio.app.features.donors

import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import ru.weltalio.app.features.products.CatalogRef
import ru.weltalio.app.features.receipts.SupplyOption

// State accessors of the donor creation screen.
private fun readSupply(state: MutableState<SupplyOption?>): SupplyOption? = state.value

private fun readSplit(state: MutableState<Boolean>): Boolean = state.value

private fun setSplit(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readBrand(state: MutableState<CatalogRef?>): CatalogRef? = state.value

private fun readModel(state: MutableState<CatalogRef?>): CatalogRef? = state.value

private fun readRef3(state: MutableState<CatalogRef?>): CatalogRef? = state.value

private fun readRef4(state: MutableState<CatalogRef?>): CatalogRef? = state.value

private fun readRef5(state: MutableState<CatalogRef?>): CatalogRef? = state.value

private fun readText1(state: MutableState<String>): String = state.value

private fun readText2(state: MutableState<String>): String = state.value

private fun readText3(state: MutableState<String>): String = state.value

private fun readText4(state: MutableState<String>): String = state.value

private fun readText5(state: MutableState<String>): String = state.value

private fun readText6(state: MutableState<String>): String = state.value

private fun readText7(state: MutableState<String>): String = state.value

private fun readText8(state: MutableState<String>): String = state.value

private fun readText9(state: MutableState<String>): String = state.value

private fun readText10(state: MutableState<String>): String = state.value

private fun readText11(state: MutableState<String>): String = state.value

private fun readText12(state: MutableState<String>): String = state.value

private fun readText13(state: MutableState<String>): String = state.value

private fun readText14(state: MutableState<String>): String = state.value

private fun readText15(state: MutableState<String>): String = state.value

private fun readText16(state: MutableState<String>): String = state.value

internal fun readPhotos(state: MutableState<List<PendingPhoto>>): List<PendingPhoto> = state.value

private fun readNextPhotoId(state: MutableIntState): Int = state.intValue

private fun setNextPhotoId(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun readCreating(state: MutableState<Boolean>): Boolean = state.value

private fun setCreating(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun readStage(state: MutableState<CreateStage>): CreateStage = state.value

private fun readRawEngineType(state: MutableState<String>): String = state.value

private fun readConfirmClose(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirmClose(
    state: MutableState<Boolean>,
    value: Boolean,
) {
    state.value = value
}

private fun addUris(
    nextId: MutableIntState,
    photos: MutableState<List<PendingPhoto>>,
    uris: List<Uri>,
) {
    // Empty input returns early, leaving both the id counter and the photo list untouched.
    if (uris.isEmpty()) return
    val fresh =
        uris.map { uri ->
            val id = readNextPhotoId(nextId)
            setNextPhotoId(nextId, id + 1)
            PendingPhoto(id, uri)
        }
    // New photos are appended after the existing ones, so earlier photos keep their order, and the
    // combined list is handed to setPhotos.
    setPhotos(photos, readPhotos(photos) + fresh)
}

internal fun missingText(
    yearValid: Boolean,
    supply: SupplyOption?,
    brand: CatalogRef?,
    brandModel: CatalogRef?,
): String {
    val parts = mutableListOf<String>()
    if (supply == null) parts += "поставку"
    if (brand == null) parts += "марку"
    // A model counts as missing when it is null or when its id is zero or negative.
    if ((brandModel?.id ?: 0) <= 0) parts += "модель"
    if (!yearValid) parts += "год выпуска"
    // Parts keep the fixed order supply, brand, model, year. With two or more parts, all but the
    // last are comma-joined and the last is attached with "и", so a missing brand and year give
    // "Чтобы завести машину, укажите марку и год выпуска.". An empty string means nothing is
    // missing.
    return when (parts.size) {
        0 -> ""
        1 -> "Чтобы завести машину, укажите " + parts[0] + "."
        else -> "Чтобы завести машину, укажите " + parts.dropLast(1).joinToString(", ") + " и " + parts.last() + "."
    }
}

internal fun requestClose(
    saving: Boolean,
    dirty: Boolean,
    onClose: () -> Unit,
    confirmClose: (Boolean) -> Unit,
) {
    // While a save is in progress the request is ignored entirely, with no close and no prompt.
    if (saving) return
    // Unsaved changes raise the confirmation flag instead of closing, while an unchanged form
    // closes directly.
    if (dirty) confirmClose(true) else onClose()
}
