package ru.weltalio.app.features.donors

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.ImageCompressor
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.features.products.CatalogRef
import ru.weltalio.app.features.receipts.SupplyOption

// Checks the chosen supply, brand and model, sends the new donor to the server
// and then uploads its photos one by one.
private fun submit(
    canSubmit: Boolean,
    scope: CoroutineScope,
    supplyState: MutableState<SupplyOption?>,
    brandState: MutableState<CatalogRef?>,
    modelState: MutableState<CatalogRef?>,
    errorMessageState: MutableState<String?>,
    stageState: MutableState<CreateStage>,
    year: Int?,
    showCost: Boolean,
    container: AppContainer,
    context: Context,
    onCreated: (Int) -> Unit,
    donorNumberState: MutableState<String>,
    vinState: MutableState<String>,
    modificationState: MutableState<String>,
    trimLevelState: MutableState<String>,
    colorState: MutableState<String>,
    colorOemCodeState: MutableState<String>,
    steeringState: MutableState<String>,
    drivetrainState: MutableState<String>,
    transmissionTypeState: MutableState<String>,
    transmissionModelState: MutableState<String>,
    descriptionState: MutableState<String>,
    noteState: MutableState<String>,
    generationState: MutableState<CatalogRef?>,
    bodyState: MutableState<CatalogRef?>,
    engineState: MutableState<CatalogRef?>,
    mileageState: MutableState<String>,
    costState: MutableState<String>,
    photosState: MutableState<List<PendingPhoto>>,
) {
    // These checks return without changing any state, so the form stays as it is.
    if (!canSubmit) return
    val supply = supplyState.value ?: return
    val brand = brandState.value ?: return
    val model = modelState.value ?: return
    errorMessageState.value = null
    stageState.value = CreateStage.Creating
    scope.launch {
        // 1) создаём запись
        val donor = try {
            val json = JSONObject()
                .put("supply", supply.id)
                .put("brand", brand.id)
                .put("model", model.id)
                .put("year", year!!)
                .put("donor_number", donorNumberState.value.trim())
                .put("vin", vinState.value.trim().uppercase())
                .put("modification", modificationState.value.trim())
                .put("trim_level", trimLevelState.value.trim())
                .put("color", colorState.value.trim())
                .put("color_oem_code", colorOemCodeState.value.trim())
                .put("steering_side", steeringState.value)
                .put("drivetrain", drivetrainState.value)
                .put("transmission_type", transmissionTypeState.value)
                .put("transmission_model", transmissionModelState.value.trim())
                .put("description", descriptionState.value.trim())
                .put("note", noteState.value.trim())
            // Optional refs are added only when chosen, so unset ones are left out rather than
            // sent as null.
            generationState.value?.let { json.put("generation", it.id) }
            bodyState.value?.let { json.put("body", it.id) }
            engineState.value?.let { json.put("engine", it.id) }
            // An empty or non-numeric mileage leaves "mileage_km" out of the request.
            mileageState.value.trim().toIntOrNull()?.let { json.put("mileage_km", it) }
            // Закуп: запятая → точка; пусто → 0.
            if (showCost) {
                // The cost is sent as a string, for example "1500,50" becomes "1500.50" and a
                // blank field becomes "0".
                json.put("cost", costState.value.trim().replace(',', '.').ifBlank { "0" })
            }
            DonorsApi.create(container.apiClient, json)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // If the create request fails, the form goes back to Idle with its input kept and no
            // photos are uploaded.
            stageState.value = CreateStage.Idle
            errorMessageState.value = e.humanized()
            return@launch
        }
        // 2) фото — каждое полным циклом сжатия→залива, последовательно
        var failed = 0
        // Photos upload only after the donor exists, because each upload needs donor.id. One
        // failed photo does not stop the others.
        photosState.value.forEachIndexed { index, photo ->
            stageState.value =
                CreateStage.Photos(index, photosState.value.size)
            try {
                val bytes = ImageCompressor.compress(context, photo.uri)
                    ?: run { failed += 1; return@forEachIndexed }
                DonorsApi.uploadPhoto(container.apiClient, donor.id, bytes)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failed += 1
            }
        }
        stageState.value = CreateStage.Idle
        if (failed > 0) {
            Toast.makeText(
                context,
                "Машина заведена, но $failed из ${photosState.value.size} " +
                    "фото не загрузились — добавьте их в карточке",
                Toast.LENGTH_LONG,
            ).show()
        }
        // Runs whenever the donor was created, even if every photo failed. The record is kept and
        // the photos can be added later.
        onCreated(donor.id)
    }
}
