/*
 * Holds the decoded current-user response, which carries only an optional membership list.
 */
package ru.weltalio.app.features.profile

import kotlinx.serialization.Serializable
import ru.weltalio.app.features.login.MembershipDTO

@Serializable
internal data class MeDTO(
    val memberships: List<MembershipDTO>? = null,
)
