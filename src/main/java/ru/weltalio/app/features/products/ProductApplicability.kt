/*
 * Holds one vehicle fitment record for a product, read through kotlinx.serialization from
 * snake_case keys; only id is required.
 */
package ru.weltalio.app.features.products

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent text keys decode as empty strings, while engineMatters stays null, so a missing value can
 * be told apart from false.
 */
@Serializable
data class ProductApplicability(
    val id: Int,
    @SerialName("brand_name") val brandName: String = "",
    @SerialName("model_name") val modelName: String = "",
    @SerialName("generation_name") val generationName: String = "",
    @SerialName("generation_years") val generationYears: String = "",
    @SerialName("body_name") val bodyName: String = "",
    @SerialName("body_code_display") val bodyCodeDisplay: String = "",
    @SerialName("engine_name") val engineName: String = "",
    @SerialName("engine_matters") val engineMatters: Boolean? = null,
)
