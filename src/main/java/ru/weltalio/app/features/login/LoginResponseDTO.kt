/*
 * Models a login response body for kotlinx.serialization, holding access and refresh strings plus
 * a nested user record.
 */
package ru.weltalio.app.features.login

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LoginResponseDTO(
    val access: String,
    val refresh: String,
    val user: UserDTO
) {
    /**
     * Fields absent from the JSON decode as null, except must_change_password, which decodes as
     * false.
     */
    @Serializable
    data class UserDTO(
        val id: Int,
        val phone: String,
        @SerialName("full_name") val fullName: String? = null,
        val email: String? = null,
        val memberships: List<MembershipDTO>? = null,
        @SerialName("must_change_password") val mustChangePassword: Boolean = false
    )
}
