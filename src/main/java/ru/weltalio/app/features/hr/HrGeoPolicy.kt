/*
 * Holds a serializable geofence policy for punches and measures how far a location fix lies beyond
 * its allowed circle. outsideBy runs only when canGate holds, widens the radius by the exit buffer
 * and the fix's own accuracy, then subtracts that from the haversine distance to the center.
 */
package ru.weltalio.app.features.hr

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import ru.weltalio.app.core.geo.PunchLocation

@Serializable
data class HrGeoPolicy(
    val required: Boolean = false,
    val mode: String = "soft",                       // soft | strict
    @SerialName("max_accuracy_m") val maxAccuracyM: Double? = null,
    @SerialName("max_fix_age_s") val maxFixAgeS: Double? = null,
    @SerialName("attach_window_s") val attachWindowS: Int = 0,
    val lat: Double? = null, val lon: Double? = null,
    @SerialName("radius_m") val radiusM: Double? = null,
    @SerialName("exit_buffer_m") val exitBufferM: Double? = null,
) {
    val accuracyLimit: Double get() = maxAccuracyM ?: 120.0
    val ageLimit: Double get() = maxFixAgeS ?: 60.0
    /**
     * Any mode other than exactly "strict", including unexpected values, counts as soft.
     */
    val strict: Boolean get() = mode == "strict"

    /** Требуется ли проверка периметра (есть координаты и радиус). */
    val canGate: Boolean get() = required && lat != null && lon != null && radiusM != null

    /**
     * На сколько метров фикс ЗА периметром (exit-buffer: разница центров −
     * (радиус+буфер+точность fix) > 0), или null если внутри.
     */
    fun outsideBy(fix: PunchLocation.Fix): Double? {
        if (!canGate) return null
        // Example: radius 100, buffer 20 and accuracy 30 give 150 m, so a fix 180 m away returns
        // 30, and one 150 m away returns null.
        val r = (radiusM ?: 0.0) + (exitBufferM ?: 0.0) + fix.accuracyM
        // These non-null assertions cannot fail because canGate already checked lat and lon.
        val dist = distanceM(lat!!, lon!!, fix.lat, fix.lon)
        val by = dist - r
        return if (by > 0.0) by else null
    }

    /** Глобус-дистанция Гаверсинуса, м (средний радиус Земли). */
    private fun distanceM(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val rad = 6_371_000.0
        val p1 = Math.toRadians(lat1); val p2 = Math.toRadians(lat2)
        val dLat = Math.toRadians(lat2 - lat1); val dLon = Math.toRadians(lon2 - lon1)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
            Math.cos(p1) * Math.cos(p2) * Math.sin(dLon / 2) * Math.sin(dLon / 2)
        return rad * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
    }
}
