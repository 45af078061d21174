/*
 * Serializable record of a party's name, location, description, avatar, contacts, company slug and
 * optional legal details.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to empty strings, an empty map or null;
 * avatarUrl and companySlug read snake_case keys.
 */
@Serializable
data class CustomerPartyDTO(
    val name: String = "",
    val city: String = "",
    val address: String = "",
    val about: String = "",
    @SerialName("avatar_url") val avatarUrl: String? = null,
    val contacts: Map<String, String> = emptyMap(),
    @SerialName("company_slug") val companySlug: String? = null,
    val legal: LegalInfoDTO? = null
)
