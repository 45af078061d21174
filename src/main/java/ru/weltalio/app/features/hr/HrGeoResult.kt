package ru.weltalio.app.features.hr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ===== HR / табель =====

@Serializable
data class HrGeoResult(
    val verdict: String = "",
    val inside: Boolean? = null,       // tri-state
    @SerialName("distance_m") val distanceM: Double? = null,
    @SerialName("needs_fix") val needsFix: Boolean = false,
)
