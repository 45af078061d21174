/*
 * Shows the current user's workday as a card: today's shift status, a button that records arrival
 * or departure, monthly totals and an expandable history. HrApi.me and HrHistoryApi.mine run in
 * one effect keyed on reloadTick. A lifecycle observer bumps that tick on every ON_RESUME, so the
 * data refreshes when the screen returns. A button tap may first raise an evening question and
 * then a location permission request. It finally hands the action, the geo policy and the state
 * holders to punchWithRequest in a coroutine.
 */
package ru.weltalio.app.features.hr

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.geo.PunchLocation
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.ui.components.PrimaryButton
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

/**
 * Карточка рабочего дня в профиле: смена за сегодня, отметки «Пришёл»/«Ушёл» с геопозицией,
 * вечерний вопрос при пустом дне, история и итоги месяца. Обновляется при каждом возврате на экран.
 */
@Composable
fun WorkdayCard(container: AppContainer) {
    val p = Theme.palette
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as MutableState objects, not delegated vars, so that several of them can be handed to
    // punchWithRequest.
    val me = remember { mutableStateOf<HrMe?>(null) }
    val history = remember { mutableStateOf<HrHistory?>(null) }
    val reloadTick = remember { mutableIntStateOf(0) }
    val punchError = remember { mutableStateOf<String?>(null) }
    val isPunching = remember { mutableStateOf(false) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val askEvening = remember { mutableStateOf(false) }
    val showHistory = remember { mutableStateOf(false) }
    // Action waiting for the permission dialog's result.
    val pendingAction = remember { mutableStateOf<String?>(null) }

    // Each tick restarts both fetches. A failed me load keeps the previous me and records the
    // error, which the card shows only while me is still null. A failed history load leaves the
    // previous history in place.
    LaunchedEffect(reloadTick.intValue) {
        runCatching { HrApi.me(container.apiClient) }
            .onSuccess { me.value = it; loadError.value = null }
            .onFailure { if (it is CancellationException) throw it; loadError.value = it.humanized() }
        runCatching { HrHistoryApi.mine(container.apiClient) }.onSuccess { history.value = it }
    }
    val owner = LocalLifecycleOwner.current
    DisposableEffect(owner) {
        // An observer added while the lifecycle is already resumed is also sent ON_RESUME, so the
        // tick rises once right after the first composition.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) reloadTick.intValue++
        }
        owner.lifecycle.addObserver(observer)
        // LifecycleObserverDisposable supplies the disposal result that DisposableEffect requires,
        // built from the owner and the observer.
        LifecycleObserverDisposable(owner, observer)
    }

    fun punch(action: String) {
        // Without loaded data, a default HrGeoPolicy is used.
        val zone = me.value?.geo ?: HrGeoPolicy()
        // Set before launching so the button disables on the same frame; the flag is passed to
        // punchWithRequest together with the other holders.
        isPunching.value = true
        scope.launch {
            punchWithRequest(action, zone, context, container, me, history, reloadTick, punchError, isPunching)
        }
    }
    // Разрешение на геопозицию спрашиваем перед отметкой, если политика её требует.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Runs the pending action whatever the grant result, then clears it.
        pendingAction.value?.let(::punch)
        pendingAction.value = null
    }
    fun punchAsking(action: String) {
        // Permission is requested only when the policy requires geo and PunchLocation.hasAny
        // reports false; otherwise the punch proceeds straight away.
        if (me.value?.geo?.required == true && !PunchLocation.hasAny(context)) {
            pendingAction.value = action
            permissionLauncher.launch(PunchLocation.permissions())
        } else punch(action)
    }

    Column(
        Modifier.fillMaxWidth().glassCard().padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Рабочий день", color = p.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, fontFamily = AppFonts.serif)
        val state = me.value
        if (state == null) {
            // Until me first loads, the card shows only the title and this line, in danger colour
            // after a failure. return@Column skips the rest of the column, but the dialog below
            // still composes.
            Text(loadError.value ?: "Загрузка…", color = if (loadError.value != null) p.danger else p.inkSoft, fontSize = 13.sp)
            return@Column
        }
        val today = state.today
        Text(
            when {
                state.onShift -> "На смене с ${today.cameTime}"
                today.cameTime.isNotEmpty() && today.leftTime.isNotEmpty() ->
                    "Сегодня ${today.cameTime}–${today.leftTime} · ${today.hours} ч"
                today.cameTime.isNotEmpty() -> "Пришёл в ${today.cameTime}"
                else -> "Отметок сегодня нет"
            },
            color = p.ink, fontSize = 15.sp,
        )
        if (today.late) Text("Опоздание", color = p.warning, fontSize = 12.sp)
        if (today.noOut) Text("Прошлая смена без отметки ухода", color = p.warning, fontSize = 12.sp)
        if (state.geo.required) {
            Text(
                if (state.geo.strict) "Отметка — только на территории склада" else "Отметка с геопозицией",
                color = p.inkSoft, fontSize = 12.sp,
            )
        }
        punchError.value?.let { Text(it, color = p.danger, fontSize = 12.sp) }
        state.updateHint?.let { Text(it, color = p.inkSoft, fontSize = 12.sp) }

        // The button records a departure while on shift and an arrival otherwise.
        val action = if (state.onShift) "out" else "in"
        PrimaryButton(
            text = if (state.onShift) "Ушёл" else "Пришёл",
            enabled = !isPunching.value,
            loading = isPunching.value,
        ) {
            // Вечером без единой отметки спрашиваем, уходит человек или только пришёл.
            if (!state.onShift && state.dayEmptyLate) askEvening.value = true else punchAsking(action)
        }

        // Итоги месяца: часы и начисления.
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            val items = buildList {
                add(HrSummaryItem(formatHours(state.monthHours), "часов за месяц"))
                // earned and toPay are compared as strings with "0" exactly: "0" hides the cell,
                // and "1500" shows "1500 ₽".
                if (state.earned != "0") add(HrSummaryItem("${state.earned} ₽", "начислено"))
                if (state.toPay != "0") add(HrSummaryItem("${state.toPay} ₽", "к выплате"))
            }
            items.forEach { SummaryCell(it) }
        }
        Text(
            if (showHistory.value) "Скрыть историю" else "История за месяц",
            color = p.accent, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.clickable { showHistory.value = !showHistory.value }.padding(vertical = 4.dp),
        )
        val h = history.value
        // The history appears only when the toggle is on and a history has loaded.
        if (showHistory.value && h != null) {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // The late and incomplete counts turn red through alert when above zero.
                listOf(
                    HrSummaryItem("${h.totals.days}", "дней"),
                    HrSummaryItem(formatHours(h.totals.hours), "часов"),
                    HrSummaryItem("${h.totals.lateDays}", "опозданий", alert = h.totals.lateDays > 0),
                    HrSummaryItem("${h.totals.incompleteDays}", "без отметки", alert = h.totals.incompleteDays > 0),
                ).forEach { SummaryCell(it) }
            }
            if (h.days.isEmpty()) Text("В этом месяце смен нет", color = p.inkSoft, fontSize = 12.sp)
            h.days.forEach { d ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(d.date, color = p.inkSoft, fontSize = 12.sp)
                    // Null or empty times show a dash: came "09:00" with no departure and hours 4
                    // gives "09:00–— · 4 ч".
                    Text(
                        listOf(d.cameTime, d.leftTime).joinToString("–") { it.orEmpty().ifEmpty { "—" } } + " · ${d.hours} ч",
                        color = p.ink, fontSize = 12.sp, modifier = Modifier.weight(1f),
                    )
                    if (d.late) Text("опоздание", color = p.warning, fontSize = 12.sp)
                    d.problem?.let { Text(it, color = p.danger, fontSize = 12.sp) }
                }
            }
        }
    }

    // Dismissing closes the dialog without a punch. Either button closes it and goes through
    // punchAsking, so the permission step still applies.
    if (askEvening.value) {
        AlertDialog(
            onDismissRequest = { askEvening.value = false },
            title = ComposableSingletonsWorkdayCardKt.dialogTitle,
            text = ComposableSingletonsWorkdayCardKt.dialogText,
            confirmButton = {
                TextButton(onClick = { askEvening.value = false; punchAsking("out") },
                    content = ComposableSingletonsWorkdayCardKt.leavingButtonText)
            },
            dismissButton = {
                TextButton(onClick = { askEvening.value = false; punchAsking("in") },
                    content = ComposableSingletonsWorkdayCardKt.justArrivedButtonText)
            },
            containerColor = p.surface,
        )
    }
}

/**
 * Whole values drop the decimals, and others get one decimal with the Russian comma: 8.0 gives
 * "8", 7.5 gives "7,5".
 */
private fun formatHours(h: Double): String =
    if (h == Math.floor(h)) h.toLong().toString() else String.format(java.util.Locale.forLanguageTag("ru"), "%.1f", h)

@Composable
private fun SummaryCell(item: HrSummaryItem) {
    val p = Theme.palette
    Column {
        // alert switches the value to danger colour.
        Text(item.value, color = if (item.alert) p.danger else p.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        Text(item.label, color = p.inkSoft, fontSize = 11.sp)
    }
}
