/*
 * Shows an attendance board for a chosen period: one card per employee with arrival and leave
 * times, hours and badges. Tapping a card opens that employee's list of days. Both screens turn
 * the period key into an inclusive from/to pair of ISO dates with periodRange. Each loads through
 * AttendanceApi inside a LaunchedEffect keyed on the values it depends on. The opened row lives in
 * the board screen, and the day list is shown on top of it through PushPop. Closing the day list
 * only clears that row, so the board and its period survive.
 */
package ru.weltalio.app.features.hr

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.features.profile.SettingsTopBar
import ru.weltalio.app.ui.components.EmptyState
import ru.weltalio.app.ui.components.ErrorBanner
import ru.weltalio.app.ui.components.LoadingBox
import ru.weltalio.app.ui.components.PushPop
import ru.weltalio.app.ui.components.SegmentBar
import ru.weltalio.app.ui.components.StatusBadge
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.Theme

/**
 * Keys go to periodRange and to the keyed effects; labels are the tab titles.
 */
private val Periods = listOf("today" to "Сегодня", "week" to "7 дней", "month" to "Месяц")

/** Границы периода (from, to) в ISO-датах; последний день — сегодня. */
private fun periodRange(key: String): Pair<String, String> {
    // Uses the device's default time zone, so the range follows the local calendar day.
    val today = LocalDate.now()
    // If today is the 15th, week gives the 9th to the 15th (seven days counting both ends) and
    // month gives the 1st to the 15th; any other key gives today alone.
    val from = when (key) {
        "week" -> today.minusDays(6)
        "month" -> today.withDayOfMonth(1)
        else -> today
    }
    // LocalDate.toString produces the yyyy-MM-dd form.
    return from.toString() to today.toString()
}

/**
 * «Учёт прихода и ухода» (hr.manage / hr.attendance_watch): день каждого сотрудника за период
 * с отметками геопроверки; тап по сотруднику — его дни.
 */
@Composable
fun AttendanceScreen(container: AppContainer, onBack: () -> Unit) {
    val p = Theme.palette
    var period by remember { mutableStateOf("today") }
    var board by remember { mutableStateOf<HrBoard?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var opened by remember { mutableStateOf<HrBoardRow?>(null) }
    LaunchedEffect(period) {
        val (from, to) = periodRange(period)
        // Clearing board brings back the spinner on each period switch; the error stays until a
        // load succeeds.
        board = null
        runCatching { AttendanceApi.board(container.apiClient, from, to) }
            .onSuccess { board = it; error = null }
            .onFailure { error = it.humanized() }
    }
    PushPop(
        target = opened,
        pushed = { row -> EmployeeDays(container, row, period) { opened = null } },
        onPop = { opened = null },
    ) {
        Column(Modifier.fillMaxSize().background(p.background)) {
            SettingsTopBar("Учёт прихода и ухода", onBack)
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                SegmentBar(Periods, period, { period = it })
                error?.let { ErrorBanner(it) }
                val b = board
                when {
                    // After a failure, board is null and the error is set, so only the banner
                    // shows, without a spinner.
                    b == null && error == null -> LoadingBox(Modifier.fillMaxWidth().padding(24.dp))
                    b != null && b.rows.isEmpty() -> EmptyState(text = "Сотрудников нет")
                    // Each card opens that employee's days for the same period.
                    b != null -> b.rows.forEach { row ->
                        Column(
                            Modifier.fillMaxWidth().glassCard().clickable { opened = row }.padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Text(row.name, color = p.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                            row.department?.let { Text(it, color = p.inkSoft, fontSize = 12.sp) }
                            DayLine(shortTime(row.came), shortTime(row.left), row.hours)
                            if (row.workedDays != null) {
                                // The period summary shows only when workedDays is present; a
                                // missing late count reads as 0.
                                Text(
                                    "За период: ${row.workedDays} дн. · опозданий ${row.lateDays ?: 0}",
                                    color = p.inkSoft, fontSize = 12.sp,
                                )
                            }
                            DayBadges(row.late, row.noIn, row.noOut, row.ongoing, geoRowBadge(row.geoVerdict, row.geoDistanceM, row.geoOutside))
                        }
                    }
                }
            }
        }
    }
}

/** Дни одного сотрудника за выбранный период. */
@Composable
private fun EmployeeDays(container: AppContainer, row: HrBoardRow, period: String, onBack: () -> Unit) {
    val p = Theme.palette
    var days by remember { mutableStateOf<List<HrUserDay>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Reloads if the employee or period changes; old days stay shown meanwhile, and a later
    // success does not clear an earlier error.
    LaunchedEffect(row.user, period) {
        val (from, to) = periodRange(period)
        runCatching { AttendanceApi.userDays(container.apiClient, row.user, from, to) }
            .onSuccess { days = it }
            .onFailure { error = it.humanized() }
    }
    Column(Modifier.fillMaxSize().background(p.background)) {
        SettingsTopBar(row.name, onBack)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            error?.let { ErrorBanner(it) }
            val list = days
            when {
                // Same pattern as the board: the spinner shows only when there are neither days
                // nor an error.
                list == null && error == null -> LoadingBox(Modifier.fillMaxWidth().padding(24.dp))
                list != null && list.isEmpty() -> EmptyState(text = "За период отметок нет")
                list != null -> list.forEach { d ->
                    Column(
                        Modifier.fillMaxWidth().glassCard().padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(d.date, color = p.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        DayLine(shortTime(d.came), shortTime(d.left), d.hours)
                        DayBadges(d.late, d.noIn, d.noOut, d.ongoing, geoRowBadge(d.geoVerdict, d.geoDistanceM, d.geoOutside))
                    }
                }
            }
        }
    }
}

/**
 * Formats one day's span; e.g. came "09:05", left empty and 3 hours give "09:05–— · 3 ч", while
 * both empty give "Отметок нет" without hours.
 */
@Composable
private fun DayLine(came: String, left: String, hours: Int) {
    val p = Theme.palette
    Text(
        if (came.isEmpty() && left.isEmpty()) "Отметок нет"
        else "${came.ifEmpty { "—" }}–${left.ifEmpty { "—" }} · $hours ч",
        color = p.ink, fontSize = 13.sp,
    )
}

/**
 * Badges appear in a fixed order: on shift, late, no arrival, no leave, then the geo label when it
 * is non-null.
 */
@Composable
private fun DayBadges(late: Boolean, noIn: Boolean, noOut: Boolean, ongoing: Boolean, geo: String?) {
    val p = Theme.palette
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (ongoing) StatusBadge("на смене", p.success)
        if (late) StatusBadge("опоздание", p.warning)
        if (noIn) StatusBadge("нет прихода", p.danger)
        if (noOut) StatusBadge("нет ухода", p.danger)
        geo?.let { StatusBadge(it, p.brick) }
    }
}
