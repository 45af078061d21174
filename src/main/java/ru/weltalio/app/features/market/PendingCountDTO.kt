/*
 * Carries a serializable requested count that decodes to zero when absent.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.Serializable

@Serializable
data class PendingCountDTO(val requested: Int = 0)
