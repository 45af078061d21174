/*
 * Builds a new donor record from the form values, posts it to the server, and then compresses and
 * uploads each photo in turn. Progress is reported through the callbacks: the stage goes Creating,
 * then Photos(index, total) for each photo, then Idle. A failed create resets the stage to Idle,
 * shows an error and uploads no photos. Failed photos are only counted and reported in a toast,
 * and onCreated still receives the new id.
 */
package ru.weltalio.app.features.donors

import android.content.Context
import android.widget.Toast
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
internal fun submit(
    canSubmit: Boolean,
    scope: CoroutineScope,
    supplyChoice: SupplyOption?,
    brandChoice: CatalogRef?,
    modelChoice: CatalogRef?,
    setErrorMessage: (String?) -> Unit,
    setStage: (CreateStage) -> Unit,
    year: Int?,
    showCost: Boolean,
    container: AppContainer,
    context: Context,
    onCreated: (Int) -> Unit,
    donorNumber: String,
    vin: String,
    modification: String,
    trimLevel: String,
    color: String,
    colorOemCode: String,
    steering: String,
    drivetrain: String,
    transmissionType: String,
    transmissionModel: String,
    description: String,
    note: String,
    generation: CatalogRef?,
    body: CatalogRef?,
    engine: CatalogRef?,
    mileage: String,
    cost: String,
    photos: List<PendingPhoto>,
) {
    // These guards return without changing the stage or the error message, so nothing visible
    // happens.
    if (!canSubmit) return
    val supply = supplyChoice ?: return
    val brand = brandChoice ?: return
    val model = modelChoice ?: return
    setErrorMessage(null)
    setStage(CreateStage.Creating)
    scope.launch {
        // 1) создаём запись
        val donor = try {
            val json = JSONObject()
                .put("supply", supply.id)
                .put("brand", brand.id)
                .put("model", model.id)
                .put("year", year!!)
                .put("donor_number", donorNumber.trim())
                .put("vin", vin.trim().uppercase())
                .put("modification", modification.trim())
                .put("trim_level", trimLevel.trim())
                .put("color", color.trim())
                .put("color_oem_code", colorOemCode.trim())
                .put("steering_side", steering)
                .put("drivetrain", drivetrain)
                .put("transmission_type", transmissionType)
                .put("transmission_model", transmissionModel.trim())
                .put("description", description.trim())
                .put("note", note.trim())
            // Optional references go into the JSON only when chosen; otherwise the key is left
            // out.
            generation?.let { json.put("generation", it.id) }
            body?.let { json.put("body", it.id) }
            engine?.let { json.put("engine", it.id) }
            // Mileage that is not a plain integer, such as "12 000", is left out rather than
            // rejected.
            mileage.trim().toIntOrNull()?.let { json.put("mileage_km", it) }
            // Закуп: запятая → точка; пусто → 0.
            if (showCost) {
                // Cost is sent as a string: "1250,5" becomes "1250.5".
                json.put("cost", cost.trim().replace(',', '.').ifBlank { "0" })
            }
            DonorsApi.create(container.apiClient, json)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Returning to Idle lets the user edit the form and submit again.
            setStage(CreateStage.Idle)
            setErrorMessage(e.humanized())
            return@launch
        }
        // 2) фото — каждое полным циклом сжатия→залива, последовательно
        var failed = 0
        photos.forEachIndexed { index, photo ->
            setStage(CreateStage.Photos(index, photos.size))
            try {
                // A null result counts as a failure and skips straight to the next photo.
                val bytes = ImageCompressor.compress(context, photo.uri)
                    ?: run { failed += 1; return@forEachIndexed }
                DonorsApi.uploadPhoto(container.apiClient, donor.id, bytes)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An upload error is only counted, and the loop goes on with the remaining photos.
                failed += 1
            }
        }
        setStage(CreateStage.Idle)
        // For example, one failure out of three gives "1 из 3" in the message.
        if (failed > 0) {
            Toast.makeText(
                context,
                "Машина заведена, но $failed из ${photos.size} " +
                    "фото не загрузились — добавьте их в карточке",
                Toast.LENGTH_LONG,
            ).show()
        }
        // This runs only after a successful create, even when some photos failed.
        onCreated(donor.id)
    }
}
