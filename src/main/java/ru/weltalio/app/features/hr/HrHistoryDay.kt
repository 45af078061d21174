/*
 * Holds one day of shift history, where missing JSON keys fall back to an empty date, null times,
 * zero hours and false flags; getters derive short times via shortTime and one problem label from
 * the flags.
 */
package ru.weltalio.app.features.hr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** День истории смен. */
@Serializable
data class HrHistoryDay(
    @SerialName("date") val date: String = "",
    @SerialName("came") val came: String? = null,
    @SerialName("left") val left: String? = null,
    @SerialName("hours") val hours: Int = 0,
    @SerialName("late") val late: Boolean = false,
    @SerialName("no_in") val noIn: Boolean = false,
    @SerialName("no_out") val noOut: Boolean = false,
    @SerialName("no_out_pending") val noOutPending: Boolean = false,
    @SerialName("ongoing") val ongoing: Boolean = false,
) {
    /**
     * Recomputed from came on each read.
     */
    val cameTime: String? get() = shortTime(came)
    val leftTime: String? get() = shortTime(left)

    /** Короткая подпись проблемы дня, либо null. */
    val problem: String?
        get() = when {
            // Only the first true flag is reported, so a day with both noIn and noOut gives "нет
            // прихода".
            noOutPending -> "ждёт подтверждения ухода"
            ongoing -> "смена не закрыта"
            noIn -> "нет прихода"
            noOut -> "нет ухода"
            else -> null
        }
}
