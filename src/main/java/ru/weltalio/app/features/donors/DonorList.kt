/*
 * Holds one donor vehicle entry decoded from JSON with kotlinx.serialization, mapping snake_case
 * keys such as donor_number and mileage_km onto Kotlin properties.
 */
package ru.weltalio.app.features.donors

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; any other absent key takes its default, so text fields become empty
 * strings, year becomes 0, and color, status and mileageKm stay null.
 */
@Serializable
data class DonorList(
    val id: Int,
    @SerialName("donor_number") val donorNumber: String = "",
    @SerialName("thumbnail_url") val thumbnailUrl: String = "",

    @SerialName("supply_name") val supplyName: String = "",
    @SerialName("brand_name") val brandName: String = "",
    @SerialName("model_name") val modelName: String = "",
    @SerialName("generation_name") val generationName: String = "",
    @SerialName("body_name") val bodyName: String = "",
    @SerialName("engine_name") val engineName: String = "",

    val year: Int = 0,
    val color: String? = null,

    val status: String? = null,
    @SerialName("status_display") val statusDisplay: String = "",

    @SerialName("mileage_km") val mileageKm: Int? = null
)
