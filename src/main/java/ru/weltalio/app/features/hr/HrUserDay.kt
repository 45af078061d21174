/*
 * Describes one day's record for kotlinx.serialization, mapping snake_case keys to camelCase
 * fields, with defaults so absent keys still decode.
 */
package ru.weltalio.app.features.hr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent came, left and geoDistanceM decode as null; the other fields fall back to an empty
 * string, zero or false.
 */
@Serializable
data class HrUserDay(
    val date: String = "",
    val came: String? = null,
    val left: String? = null,
    val hours: Int = 0,
    val late: Boolean = false,
    @SerialName("no_in") val noIn: Boolean = false,
    @SerialName("no_out") val noOut: Boolean = false,
    val ongoing: Boolean = false,
    @SerialName("geo_verdict") val geoVerdict: String = "",
    @SerialName("geo_distance_m") val geoDistanceM: Double? = null,
    @SerialName("geo_outside") val geoOutside: Int = 0,
)
