/*
 * Demo-start payload for kotlinx.serialization, where each field defaults to null when missing.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key company_slug maps to companySlug.
 */
@Serializable
data class DemoStartDTO(
    val code: String? = null,
    @SerialName("company_slug") val companySlug: String? = null,
    val url: String? = null,
)
