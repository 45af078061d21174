package ru.weltalio.app.features.hr

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

import org.json.JSONObject

import ru.weltalio.app.core.geo.PunchLocation

const val ASK_MANUAL = "Отметку поставит руководитель вручную."
const val ASK_MANUAL_LOWER = "попросите руководителя поставить отметку вручную."

/** Содержимое примитива как строка; не-примитив и JSON null дают "0". */
internal fun flex(raw: JsonElement?): String =
    (raw as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content ?: "0"

/**
 * Подпись к серверному гео-вердикту отметки. Для вердиктов без замечаний
 * (inside, exempt, disabled, no_zone, пусто) и неизвестных — null.
 */
fun geoVerdictMessage(verdict: String, distanceM: Double?, strict: Boolean): String? {
    // Without a distance this is empty, and the messages end without the parenthesised part.
    val dist = distanceM?.let { " (${humanDistance(it)} от склада)" } ?: ""
    return when (verdict) {
        "outside_zone" ->
            if (strict) "Отметка отклонена: вы вне территории склада$dist."
            else "Отметка записана, но вы вне территории склада$dist."
        "no_fix" -> "Отметка записана, но геопозицию передать не удалось."
        "low_accuracy", "bad_accuracy_value" ->
            "Отметка записана, но геопозицию засчитать не удалось: слишком низкая точность GPS."
        "stale_fix" ->
            "Отметка записана, но геопозицию засчитать не удалось: координаты устарели."
        "mock_location" ->
            "Отметка записана с признаком подменённых координат$dist. " +
                "Отключите программы подмены геопозиции."
        else -> null
    }
}

/** Расстояние для человека: метры до километра, дальше км с одним знаком, от 100 км — целые км. */
fun humanDistance(meters: Double): String = when {
    meters < 1000.0 -> "${Math.round(meters)} м"
    // The Russian locale uses a decimal comma, so 1500 gives "1,5 км".
    meters < 100000.0 -> String.format(Locale.forLanguageTag("ru"), "%.1f км", meters / 1000)
    else -> "${Math.round(meters / 1000)} км"
}

/** Строгая подпись к ответу сервера с ошибкой outside_zone; иначе null. */
fun outsideZoneMessage(body: String?): String? {
    if (body.isNullOrBlank()) return null
    return runCatching {
        val obj = JSONObject(body)
        // This `return` is inside the inline `runCatching` lambda, so it exits
        // `outsideZoneMessage` with null for any other error. Malformed JSON is caught and also
        // gives null.
        if (obj.optString("error") != "outside_zone") return null
        // `isNull` is true for both a missing key and a JSON null. Checking it first keeps
        // `optDouble`'s NaN default out of the distance text.
        geoVerdictMessage(
            "outside_zone",
            if (obj.isNull("distance_m")) null else obj.optDouble("distance_m"),
            strict = true,
        )
    }.getOrNull()
}

/** Подсказка причины гео-блока. */
fun geoBlockMessage(block: PunchLocation.Block): String? = when (block) {
    // This `when` has no else, so adding a Block value forces a new branch.
    PunchLocation.Block.NONE -> null
    PunchLocation.Block.NO_PERMISSION ->
        "Отметка записана, но геопозицию передать не удалось: нет доступа к местоположению. " +
            "Разрешите его в настройках приложения."
    PunchLocation.Block.SERVICES_OFF ->
        "Отметка записана, но геопозицию передать не удалось: геолокация выключена в системе."
    PunchLocation.Block.COARSE_ONLY ->
        "Отметка записана, но геопозицию передать не удалось: выдан только приблизительный доступ. " +
            "Включите «Точное местоположение» для Weltalio."
    PunchLocation.Block.NO_SIGNAL ->
        "Отметка записана, но геопозицию передать не удалось: не поймали сигнал GPS. " +
            "На улице это занимает несколько секунд."
}

/**
 * Время HH:mm из ISO-строки: без даты — первые 5 символов, с датой — в локальной
 * зоне; если разобрать не удалось — первые 5 символов после 'T' или пусто.
 */
internal fun shortTime(iso: String?): String {
    if (iso.isNullOrEmpty()) return ""
    // A value with no 'T' is treated as a bare time, so "09:30:00" gives "09:30".
    if (!iso.contains('T')) return iso.take(5)
    return runCatching {
        // A value without an offset fails to parse here. It then falls back to the raw clock text
        // after 'T', with no zone conversion.
        OffsetDateTime.parse(iso)
            .atZoneSameInstant(ZoneId.systemDefault())
            .format(DateTimeFormatter.ofPattern("HH:mm"))
    }.getOrElse {
        val time = iso.substringAfter('T', "")
        // If fewer than 5 characters follow 'T', the result is empty rather than a partial time.
        if (time.length >= 5) time.substring(0, 5) else ""
    }
}
