@file:JvmName("AttendanceApiKt")

package ru.weltalio.app.features.hr

/**
 * Бейдж гео-вердикта для строки карточки, плюс счётчик выходов из зоны за день. null → бейдж не показываем.
 */
fun geoRowBadge(verdict: String, distanceM: Double?, outside: Int): String? {
    // Two or more exits override the verdict: outside = 3 gives "вне зоны: 3" whatever the verdict
    // or distance.
    if (outside > 1) return "вне зоны: $outside"
    // Distance appears only in the outside_zone text.
    val dist = distanceM?.let { " · ${humanDistance(it)}" } ?: ""
    return when (verdict) {
        "outside_zone" -> "вне зоны$dist"
        "no_fix" -> "нет координат"
        "low_accuracy", "bad_accuracy_value" -> "точность GPS"
        "mock_location" -> "подмена координат"
        "stale_fix" -> "координаты устарели"
        else -> null
    }
}
