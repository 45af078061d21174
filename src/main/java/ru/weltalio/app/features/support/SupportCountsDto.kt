/*
 * Holds the serialized unread count; a missing field yields zero.
 */
package ru.weltalio.app.features.support

@kotlinx.serialization.Serializable
internal data class SupportCountsDto(
    @kotlinx.serialization.SerialName("unread_count") val unreadCount: Int = 0,
)
