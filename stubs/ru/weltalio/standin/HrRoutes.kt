/*
 * STAND-IN SERVER (not part of the app): the staff's working time. Punches («Пришёл»/«Ушёл») are
 * stored per company and user; days, month history and the attendance board are computed from
 * them. A company may have a geo zone (seed key `geo_zones`): each punch's location is checked
 * against it as the server would (distance beyond radius + exit buffer + the fix's accuracy,
 * accuracy and age limits, mocked locations); a strict zone refuses a punch from outside, and a
 * punch sent without a location asks the app for a fix, which `/geoattend/attach/` then adds.
 */
package ru.weltalio.standin

import java.time.Clock
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.YearMonth
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

@Serializable
data class GeoZone(
    val company: String,
    val lat: Double,
    val lon: Double,
    @SerialName("radius_m") val radiusM: Double,
    @SerialName("exit_buffer_m") val exitBufferM: Double = 0.0,
    val mode: String = "soft",
    @SerialName("max_accuracy_m") val maxAccuracyM: Double = 120.0,
    @SerialName("max_fix_age_s") val maxFixAgeS: Double = 60.0,
    @SerialName("attach_window_s") val attachWindowS: Int = 300,
)

class Punch(
    val company: String,
    val userId: Int,
    val at: OffsetDateTime,
    val kind: String,
    var verdict: String = "",
    var distanceM: Double? = null,
)

/** One person's day as computed from the punches. */
class WorkDay(val date: LocalDate, punches: List<Punch>, today: LocalDate) {
    val came = punches.firstOrNull { it.kind == "in" }?.at
    val left = punches.lastOrNull { it.kind == "out" && came != null && it.at >= came }?.at
    val lastKind = punches.lastOrNull()?.kind
    val openIn = lastKind == "in"
    val ongoing = openIn && date == today
    val noOut = openIn && date < today
    val noIn = came == null && punches.any { it.kind == "out" }
    val hours = if (came != null && left != null) Duration.between(came, left).toHours().toInt() else 0
    val late = came != null && came.toLocalTime() > WORKDAY_START

    /** The day's most telling geo verdict and how many punches were outside the zone. */
    val geoPunch = punches.lastOrNull { it.verdict !in QUIET_VERDICTS }
    val outside = punches.count { it.verdict == "outside_zone" }

    fun write(o: JsonObjectBuilder, geo: Boolean) {
        o.put("date", date.toString())
        o.put("came", came?.toString())
        o.put("left", left?.toString())
        o.put("hours", hours)
        o.put("late", late)
        o.put("no_in", noIn)
        o.put("no_out", noOut)
        o.put("ongoing", ongoing)
        if (geo) {
            o.put("geo_verdict", geoPunch?.verdict.orEmpty())
            o.put("geo_distance_m", geoPunch?.distanceM)
            o.put("geo_outside", outside)
        }
    }

    companion object {
        val WORKDAY_START: LocalTime = LocalTime.of(9, 0)
        val QUIET_VERDICTS = setOf("", "inside", "no_zone")
    }
}

class HrData {
    val zones = mutableListOf<GeoZone>()
    val punches = mutableListOf<Punch>()
    /** The server's clock: "today", the evening and the punches' times. */
    var clock: Clock = Clock.systemDefaultZone()

    fun load(seed: Seed) {
        clock = Clock.systemDefaultZone()
        zones.clear()
        zones += seed.geoZones
        punches.clear()
    }

    fun zone(company: String) = zones.firstOrNull { it.company == company }

    fun punch(company: String, userId: Int, at: OffsetDateTime, kind: String, verdict: String = "", distanceM: Double? = null) =
        Punch(company, userId, at, kind, verdict, distanceM).also { punches += it }

    fun day(company: String, userId: Int, date: LocalDate) = WorkDay(
        date,
        punches.filter { it.company == company && it.userId == userId && it.at.toLocalDate() == date }.sortedBy { it.at },
        LocalDate.now(clock),
    )

    /** Days in [from]..[to] on which the user punched. */
    fun days(company: String, userId: Int, from: LocalDate, to: LocalDate) =
        punches.filter { it.company == company && it.userId == userId }
            .map { it.at.toLocalDate() }.filter { it in from..to }.distinct().sorted()
            .map { day(company, userId, it) }

    /** The verdict of a location against the company's zone, and the distance to its centre. */
    fun verdict(zone: GeoZone?, fix: JsonObject): Pair<String, Double?> {
        if (zone == null) return "no_zone" to null
        val lat = fix["lat"]?.jsonPrimitive?.doubleOrNull ?: return "no_fix" to null
        val lon = fix["lon"]!!.jsonPrimitive.double
        val accuracy = fix["accuracy_m"]?.jsonPrimitive?.doubleOrNull ?: 0.0
        val distance = haversine(zone.lat, zone.lon, lat, lon)
        return when {
            fix["is_mocked"]?.jsonPrimitive?.content == "true" -> "mock_location"
            accuracy < 0 -> "bad_accuracy_value"
            accuracy > zone.maxAccuracyM -> "low_accuracy"
            (fix["age_s"]?.jsonPrimitive?.doubleOrNull ?: 0.0) > zone.maxFixAgeS -> "stale_fix"
            distance - zone.radiusM - zone.exitBufferM - accuracy > 0 -> "outside_zone"
            else -> "inside"
        } to distance
    }

    private fun haversine(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2)
        return 6_371_000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
    }
}

fun StandInServer.hrRoutes() {
    val hr = store.hr


    fun Call.me(extra: JsonObjectBuilder.() -> Unit = {}) = buildJsonObject {
        val company = membership.company
        val today = LocalDate.now(hr.clock)
        val day = hr.day(company, user.id, today)
        val month = YearMonth.from(today)
        put("on_shift", day.openIn)
        put("today", buildJsonObject { day.write(this, geo = false) })
        put("month", month.toString())
        put("hours", hr.days(company, user.id, month.atDay(1), today).sumOf { it.hours })
        put("day_empty_late", day.came == null && !day.noIn && LocalTime.now(hr.clock).hour >= 18)
        val zone = hr.zone(company)
        put("geo", buildJsonObject {
            put("required", zone != null)
            if (zone != null) {
                put("mode", zone.mode)
                put("max_accuracy_m", zone.maxAccuracyM)
                put("max_fix_age_s", zone.maxFixAgeS)
                put("attach_window_s", zone.attachWindowS)
                put("lat", zone.lat)
                put("lon", zone.lon)
                put("radius_m", zone.radiusM)
                put("exit_buffer_m", zone.exitBufferM)
            }
        })
        extra()
    }

    route("GET", "/hr/me/") { me() }

    route("POST", "/hr/punch/") {
        val company = membership.company
        // A day may be closed without an arrival (the evening question), but not twice.
        val last = hr.day(company, user.id, LocalDate.now(hr.clock)).lastKind
        val action = str("action") ?: if (last == "in") "out" else "in"
        if (action == last) return@route me { put("punch_ignored", "already") }
        val zone = hr.zone(company)
        val (verdict, distance) = hr.verdict(zone, json)
        if (zone?.mode == "strict" && verdict == "outside_zone") {
            throw HttpError(422, buildJsonObject {
                put("error", "outside_zone")
                put("distance_m", distance)
            })
        }
        hr.punch(company, user.id, OffsetDateTime.now(hr.clock), action, verdict, distance)
        me {
            put("geo_result", buildJsonObject {
                put("verdict", verdict)
                put("inside", if (verdict == "inside") true else if (verdict == "outside_zone") false else null)
                put("distance_m", distance)
                put("needs_fix", verdict == "no_fix")
            })
        }
    }

    route("POST", "/geoattend/attach/") {
        val company = membership.company
        val zone = hr.zone(company)
        val since = OffsetDateTime.now(hr.clock).minusSeconds((zone?.attachWindowS ?: 0).toLong())
        val punch = hr.punches.lastOrNull { it.company == company && it.userId == user.id }
            ?.takeIf { it.verdict == "no_fix" && it.at >= since }
            ?: return@route buildJsonObject {
                put("attached", false)
                put("reason", "no_pending_punch")
            }
        val (verdict, distance) = hr.verdict(zone, json)
        punch.verdict = verdict
        punch.distanceM = distance
        buildJsonObject {
            put("attached", true)
            put("verdict", verdict)
            put("inside", if (verdict == "inside") true else if (verdict == "outside_zone") false else null)
            put("distance_m", distance)
        }
    }

    route("GET", "/hr/me/history/") {
        val company = membership.company
        val month = query["month"]?.let(YearMonth::parse) ?: YearMonth.now(hr.clock)
        val days = hr.days(company, user.id, month.atDay(1), month.atEndOfMonth())
        buildJsonObject {
            put("month", month.toString())
            put("days", buildJsonArray { days.forEach { d -> add(buildJsonObject { d.write(this, geo = false) }) } })
            put("totals", buildJsonObject {
                put("days", days.count { it.came != null })
                put("hours", days.sumOf { it.hours }.toDouble())
                put("late_days", days.count { it.late })
                put("incomplete_days", days.count { it.noIn || it.noOut })
            })
        }
    }

    route("GET", "/hr/attendance/") {
        if (!membership.can("hr.manage") && !membership.can("hr.attendance_watch")) {
            throw HttpError(403, "У вас недостаточно прав для выполнения данного действия.")
        }
        val company = membership.company
        val from = LocalDate.parse(query["from"] ?: throw fieldError("from", "Обязательное поле."))
        val to = LocalDate.parse(query["to"] ?: throw fieldError("to", "Обязательное поле."))
        val staff = store.users.values.filter { u -> u.memberships.any { it.company == company && it.active } }
        query["user"]?.let { id ->
            val person = staff.firstOrNull { it.id.toString() == id } ?: throw HttpError(404, "Сотрудник не найден.")
            return@route buildJsonObject {
                put("days", buildJsonArray {
                    hr.days(company, person.id, from, to).forEach { d -> add(buildJsonObject { d.write(this, geo = true) }) }
                })
            }
        }
        buildJsonObject {
            put("date", to.toString())
            put("from", from.toString())
            put("to", to.toString())
            put("rows", buildJsonArray {
                staff.sortedBy { it.fullName.orEmpty() }.forEach { person ->
                    val days = hr.days(company, person.id, from, to)
                    val geoDay = days.lastOrNull { it.geoPunch != null }
                    add(buildJsonObject {
                        hr.day(company, person.id, to).write(this, geo = false)
                        put("user", person.id)
                        put("name", person.fullName ?: person.phone)
                        put("worked_days", days.count { it.came != null })
                        put("late_days", days.count { it.late })
                        put("geo_verdict", geoDay?.geoPunch?.verdict.orEmpty())
                        put("geo_distance_m", geoDay?.geoPunch?.distanceM)
                        put("geo_outside", days.sumOf { it.outside })
                    })
                }
            })
        }
    }
}
