/*
 * Holds one legal and payout profile as a serializable data class, mapping snake_case JSON keys
 * onto camelCase properties. Passport and birth fields for a person sit beside organisation fields
 * and shared tax and bank details, and kind defaults to "person".
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts a missing key. Only the two dates are
 * nullable, and sharedWithSellers starts true while isFilled starts false.
 */
@Serializable
data class LegalInfoDTO(
    val kind: String = "person",
    @SerialName("full_name")              val fullName: String = "",
    @SerialName("birth_date")             val birthDate: String? = null,
    @SerialName("passport_series")        val passportSeries: String = "",
    @SerialName("passport_number")        val passportNumber: String = "",
    @SerialName("passport_issued_by")     val passportIssuedBy: String = "",
    @SerialName("passport_issued_at")     val passportIssuedAt: String? = null,
    @SerialName("passport_division_code") val passportDivisionCode: String = "",
    @SerialName("registration_address")   val registrationAddress: String = "",
    @SerialName("legal_name")             val legalName: String = "",
    val inn: String = "",
    val ogrn: String = "",
    val kpp: String = "",
    @SerialName("legal_address")          val legalAddress: String = "",
    @SerialName("bank_name")              val bankName: String = "",
    @SerialName("bank_account")           val bankAccount: String = "",
    @SerialName("bank_bik")               val bankBik: String = "",
    @SerialName("shared_with_sellers")    val sharedWithSellers: Boolean = true,
    @SerialName("is_filled")              val isFilled: Boolean = false,
)
