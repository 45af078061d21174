/*
 * Decodes one company membership entry from JSON, mapping snake_case keys to camelCase properties.
 */
package ru.weltalio.app.features.login

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only companySlug and companyName are required; any other key that is missing takes its default,
 * so an absent is_active counts as true and an absent code mode as null.
 */
@Serializable
data class MembershipDTO(
    @SerialName("company_slug") val companySlug: String,
    @SerialName("company_name") val companyName: String,
    @SerialName("company_code_mode") val companyCodeMode: String? = null,
    @SerialName("company_is_market_buyer") val companyIsMarketBuyer: Boolean = false,
    @SerialName("company_phone_sections") val companyPhoneSections: List<String> = emptyList(),
    val role: String = "",
    @SerialName("is_active") val isActive: Boolean = true,
)
