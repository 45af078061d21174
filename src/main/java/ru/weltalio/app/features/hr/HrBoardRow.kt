package ru.weltalio.app.features.hr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Строка HR-табеля: часы, опоздания, пропуски отметок и геометки сотрудника.
@Serializable
data class HrBoardRow(
    val user: Int = 0,
    val name: String = "",
    val department: String? = null,
    val came: String? = null,
    val left: String? = null,
    val hours: Int = 0,
    val late: Boolean = false,
    @SerialName("no_in") val noIn: Boolean = false,
    @SerialName("no_out") val noOut: Boolean = false,
    val ongoing: Boolean = false,
    @SerialName("worked_days") val workedDays: Int? = null,
    @SerialName("late_days") val lateDays: Int? = null,
    // Геометки сотрудника.
    @SerialName("geo_verdict") val geoVerdict: String = "",
    @SerialName("geo_distance_m") val geoDistanceM: Double? = null,
    @SerialName("geo_outside") val geoOutside: Int = 0,
)
