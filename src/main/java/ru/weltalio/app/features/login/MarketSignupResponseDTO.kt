/*
 * Decodes a market signup JSON reply into access and refresh strings plus the company slug.
 */
package ru.weltalio.app.features.login

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MarketSignupResponseDTO(
    val access: String,
    val refresh: String,
    @SerialName("company_slug") val companySlug: String,
)
