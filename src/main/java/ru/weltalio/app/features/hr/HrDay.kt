/*
 * Attendance record for one day, read from JSON where the key no_out fills noOut; missing keys
 * take the defaults shown.
 */
package ru.weltalio.app.features.hr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class HrDay(
    val came: String? = null,
    val left: String? = null,
    val hours: Int = 0,
    val late: Boolean = false,
    @SerialName("no_out") val noOut: Boolean = false,
    val ongoing: Boolean = false,
) {
    /**
     * These getters have no backing field, so they are not serialized and rerun shortTime on every
     * read.
     */
    val cameTime get() = shortTime(came)
    val leftTime get() = shortTime(left)
}
