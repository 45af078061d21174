/*
 * Serializable attach result holding a flag, verdict and reason, plus an optional inside flag and
 * distance.
 */
package ru.weltalio.app.features.hr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key distance_m maps to distanceM, and any absent key decodes to its default.
 */
@Serializable
data class HrAttach(
    val attached: Boolean = false,
    val verdict: String = "",
    val inside: Boolean? = null,
    @SerialName("distance_m") val distanceM: Double? = null,
    val reason: String = "",
)
