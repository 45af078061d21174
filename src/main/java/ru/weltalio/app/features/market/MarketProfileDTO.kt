/*
 * Describes a market profile as a kotlinx.serialization data class, mapping snake_case keys onto
 * camelCase properties.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MarketProfileDTO(
    @SerialName("display_name")  val displayName:  String              = "",
    @SerialName("public_name")   val publicName:   String              = "",
                                 val city:         String              = "",
                                 val phone:        String              = "",
                                 val email:        String              = "",
                                 val telegram:     String              = "",
                                 val whatsapp:     String              = "",
    @SerialName("show_phone")    val showPhone:    Boolean             = false,
    @SerialName("show_email")    val showEmail:    Boolean             = false,
    @SerialName("show_telegram") val showTelegram: Boolean             = false,
    @SerialName("show_whatsapp") val showWhatsapp: Boolean             = false,
    @SerialName("custom_rates")  val customRates:  Map<String,String> = emptyMap(),
    @SerialName("is_banned")     val isBanned:     Boolean             = false,
    @SerialName("banned_reason") val bannedReason: String              = "",
    @SerialName("is_kit_seller") val isKitSeller:  Boolean             = false,
)
