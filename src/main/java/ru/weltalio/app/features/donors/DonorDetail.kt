package ru.weltalio.app.features.donors

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Полная карточка донора. */
@Serializable
data class DonorDetail(
    val id: Int,
    @SerialName("donor_number") val donorNumber: String? = null,
    val status: String? = null,
    @SerialName("status_display") val statusDisplay: String = "",
    @SerialName("supply_name") val supplyName: String = "",
    val cost: String? = null,
    @SerialName("brand_name") val brandName: String = "",
    @SerialName("model_name") val modelName: String = "",
    @SerialName("generation_name") val generationName: String = "",
    @SerialName("generation_full") val generationFull: String = "",
    @SerialName("body_name") val bodyName: String = "",
    @SerialName("engine_name") val engineName: String = "",
    val brand: Int = 0,
    val model: Int = 0,
    val generation: Int? = null,
    val body: Int? = null,
    val engine: Int? = null,
    @SerialName("steering_side") val steeringSide: String = "left",
    val drivetrain: String = "",
    @SerialName("transmission_type") val transmissionType: String = "",
    val year: Int = 0,
    val color: String? = null,
    @SerialName("color_oem_code") val colorOemCode: String? = null,
    @SerialName("steering_side_display") val steeringSideDisplay: String = "",
    @SerialName("drivetrain_display") val drivetrainDisplay: String = "",
    @SerialName("transmission_type_display") val transmissionTypeDisplay: String = "",
    @SerialName("transmission_model") val transmissionModel: String? = null,
    @SerialName("trim_level") val trimLevel: String? = null,
    val vin: String? = null,
    val modification: String? = null,
    @SerialName("mileage_km") val mileageKm: Int? = null,
    val description: String? = null,
    val note: String? = null,
    @SerialName("parts_count") val partsCount: Int = 0,
    @SerialName("parts_in_stock") val partsInStock: Int = 0,
    @SerialName("parts_sold") val partsSold: Int = 0,
    val photos: List<DonorPhotoDTO> = emptyList(),
)
