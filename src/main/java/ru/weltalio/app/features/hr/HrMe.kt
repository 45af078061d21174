/*
 * Models an employee's shift state decoded from JSON, passing the raw earned, to-pay and hours
 * elements through flex and turning an ignored punch into a user-facing message.
 */
package ru.weltalio.app.features.hr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/** Состояние сотрудника. earned/to_pay/hours приходят произвольным JSON
 *  и приводятся к строке через flex. */
@Serializable
data class HrMe(
    @SerialName("on_shift") val onShift: Boolean = false,
    val today: HrDay = HrDay(),
    val month: String = "",
    @SerialName("earned") private val earnedRaw: JsonElement? = null,
    @SerialName("to_pay") private val toPayRaw: JsonElement? = null,
    @SerialName("hours") private val hoursRaw: JsonElement? = null,
    /** "too_fast" | "already" | "flip_too_soon". */
    @SerialName("punch_ignored") val ignored: String? = null,
    @SerialName("punch_retry_after") val retryAfter: Int = 0,
    val geo: HrGeoPolicy = HrGeoPolicy(),
    @SerialName("geo_result") val geoResult: HrGeoResult? = null,
    @SerialName("day_empty_late") val dayEmptyLate: Boolean = false,
    val detail: String? = null,
    @SerialName("update_hint") val updateHint: String? = null,
) {
    val earned: String get() = flex(earnedRaw)
    val toPay: String get() = flex(toPayRaw)
    /**
     * Any flex result that is not a number yields 0.0 instead of an error.
     */
    val monthHours: Double get() = flex(hoursRaw).toDoubleOrNull() ?: 0.0

    /**
     * A non-blank server detail wins whenever a punch was ignored; an unknown code without detail
     * gives null.
     */
    fun ignoredReason(): String? = when {
        ignored != null && !detail.isNullOrBlank() -> detail
        // The last mark named follows onShift, and the delay is at least one second, so retryAfter
        // 0 reads "1 с."
        ignored == "too_fast" || ignored == "flip_too_soon" ->
            "Ваше нажатие не записано. Последней стоит отметка «" +
                (if (onShift) "Пришёл" else "Ушёл") + "». Повторить можно через " +
                maxOf(retryAfter, 1) + " с."
        ignored == "already" -> if (onShift) "Вы уже отмечены как пришедший." else "Вы уже отмечены как ушедший."
        else -> null
    }
}
