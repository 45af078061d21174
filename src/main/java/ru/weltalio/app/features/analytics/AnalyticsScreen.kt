/*
 * Renders the analytics screen: a money tab with period selection, a cash report, revenue by
 * channel and current-state stats, plus a calls tab that shows CrmCallsList. Period state (period,
 * monthOffset, customStart, customEnd) feeds rangeFor, whose bounds drive three effects. The first
 * is an initial load of channels, overview and summary, and the second a period effect that
 * refetches only channels. The third is a cash effect gated by permission. The period effect skips
 * its first run and waits for the initial load, so channels are not fetched twice at start. The
 * date-range dialog writes the custom bounds and then switches period to custom.
 */
package ru.weltalio.app.features.analytics

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.ArrowCircleDown
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Handyman
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material.icons.filled.Sell
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DatePickerDefaults
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.core.store.moneyDisplay
import ru.weltalio.app.features.crm.CrmCallsList
import ru.weltalio.app.ui.components.ErrorBanner
import ru.weltalio.app.ui.components.SectionTitle
import ru.weltalio.app.ui.components.SegmentBar
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AnalyticsScreen(container: AppContainer, onBack: () -> Unit) {
    val palette = Theme.palette
    // Only the tab survives configuration changes via rememberSaveable; period choice and loaded
    // data use remember and start over.
    var tab by rememberSaveable { mutableStateOf("money") }
    var period by remember { mutableStateOf("today") }
    var monthOffset by remember { mutableStateOf(0) }
    // The custom range defaults to the last 30 days, isoDay(29) through today, until the dialog
    // sets new bounds.
    var customStart by remember { mutableStateOf(isoDay(29)) }
    var customEnd by remember { mutableStateOf(isoDay(0)) }
    var showPicker by remember { mutableStateOf(false) }
    var channels by remember { mutableStateOf<ChannelsDTO?>(null) }
    // Отчёты кассы за период.
    var cashDay by remember { mutableStateOf<CashDayDTO?>(null) }
    var cashLoading by remember { mutableStateOf(false) }
    var cashError by remember { mutableStateOf<String?>(null) }
    // The cash block is drawn and fetched when the user holds either permission; canCash is a key
    // of the cash effect, so a change restarts it.
    val canCash = container.authStore.can("fin.cash_day") || container.authStore.can("fin.sales_analytics")
    var overview by remember { mutableStateOf<MoneyOverviewDTO?>(null) }
    var summary by remember { mutableStateOf<SummaryDTO?>(null) }
    // Starts true so the first frame shows the full-screen spinner; a period change made meanwhile
    // waits for the initial load to finish.
    var isLoading by remember { mutableStateOf(true) }
    // Drives only the small header spinner, so a period change keeps the current figures visible
    // while channels reload.
    var isPeriodLoading by remember { mutableStateOf(false) }
    // Plain remembered flag rather than an effect key, so flipping it does not itself restart
    // anything.
    var periodEffectStarted by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it runs once when the screen enters composition and reads whatever period
    // state exists then.
    LaunchedEffect(Unit) {
        isLoading = true
        try {
            val (from, to) = rangeFor(period, customStart, customEnd, monthOffset)
            // A channels failure jumps to the catch, skipping overview and summary. Each of those
            // two failures is swallowed into null on its own.
            channels = AnalyticsApi.channels(container.apiClient, from, to)
            // Обзор и сводка не зависят от выбранного периода.
            overview = runCatching { AnalyticsApi.overview(container.apiClient) }.getOrNull()
            summary = runCatching { AnalyticsApi.summary(container.apiClient) }.getOrNull()
            errorMessage = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            errorMessage = humanized(e)
        } finally {
            // Cleared in finally so the full-screen spinner goes away on success and on error
            // alike.
            isLoading = false
        }
    }
    // Keyed on the four period inputs; any change cancels a running instance and starts a new one.
    LaunchedEffect(period, customStart, customEnd, monthOffset) {
        // On first composition the initial load fetches channels, so this skip avoids fetching
        // them a second time alongside the first effect. Later changes wait for the initial load.
        if (!periodEffectStarted) {
            periodEffectStarted = true
            return@LaunchedEffect
        }
        // snapshotFlow watches isLoading and first suspends until it turns false. If the period
        // changes again while waiting, this instance is cancelled and the new one waits instead.
        if (isLoading) snapshotFlow { isLoading }.first { !it }
        isPeriodLoading = true
        try {
            val (from, to) = rangeFor(period, customStart, customEnd, monthOffset)
            // On failure channels keep their previous value, so old figures stay under the error
            // banner.
            channels = AnalyticsApi.channels(container.apiClient, from, to)
            errorMessage = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            errorMessage = humanized(e)
        } finally {
            isPeriodLoading = false
        }
    }
    // Unlike the period effect it does not skip its first run, so the cash report loads alongside
    // the initial load.
    LaunchedEffect(period, customStart, customEnd, monthOffset, canCash) {
        // Without permission nothing is fetched, and the cash block is not drawn either.
        if (!canCash) return@LaunchedEffect
        cashLoading = true
        try {
            val (from, to) = rangeFor(period, customStart, customEnd, monthOffset)
            // Без начала периода берётся сегодняшний день, без конца — начало.
            val start = from ?: isoDay(0)
            cashDay = AnalyticsApi.cashDay(container.apiClient, start, to ?: start)
            cashError = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // The report is cleared on failure so a stale period's cash figures are not shown
            // beside the error.
            cashDay = null
            cashError = humanized(e)
        } finally {
            cashLoading = false
        }
    }

    Column(Modifier.fillMaxSize().background(palette.background)) {
        Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = palette.accent) }
            Text("Аналитика", color = palette.ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, fontFamily = AppFonts.serif, modifier = Modifier.weight(1f))
            // Header spinner for background reloads. Cash loading counts only after the initial
            // load, since the full-screen spinner covers that phase.
            if (isPeriodLoading || (cashLoading && !isLoading)) {
                CircularProgressIndicator(Modifier.size(16.dp), color = palette.accent, strokeWidth = 2.dp)
                Spacer(Modifier.size(12.dp))
            }
        }

        Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
            SegmentBar(AnalyticsTabs, tab, { tab = it })
        }

        // The calls tab replaces the whole scrolling column, while the effects above keep their
        // state and keep running.
        if (tab == "calls") {
            // Звонки встроены как таб.
            CrmCallsList(container)
        } else {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Период и каналы — за выбранный период.
            val customLabel = if (period == "custom") "${dayLabel(customStart)} — ${dayLabel(customEnd)}" else "Период"
            // Tapping custom opens the dialog instead of switching period. Period becomes custom
            // only on confirm, so cancelling keeps the previous selection.
            SegmentBar(Periods + ("custom" to customLabel), period, { key ->
                if (key == "custom") showPicker = true else period = key
            })
            if (period == "month") {
                Row(
                    Modifier.fillMaxWidth().glassCard().padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    IconButton(onClick = { monthOffset -= 1 }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Предыдущий месяц", tint = palette.accent)
                    }
                    Text(
                        monthLabel(monthOffset),
                        modifier = Modifier.weight(1f),
                        color = palette.ink,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                    // Forward is disabled at offset 0, so the current month is the latest
                    // reachable. Backward has no lower limit.
                    IconButton(onClick = { monthOffset += 1 }, enabled = monthOffset < 0) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowForward,
                            "Следующий месяц",
                            tint = if (monthOffset < 0) palette.accent else palette.inkSoft,
                        )
                    }
                }
            }
            errorMessage?.let { ErrorBanner(it) }
            if (isLoading) {
                Box(Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = palette.accent)
                }
            } else {
                // Title for section headers: the month label, the custom range, or the Periods
                // label for today and week. An unknown key gives an empty string.
                val periodTitle = when (period) {
                    "month" -> monthLabel(monthOffset)
                    "custom" -> "${dayLabel(customStart)} — ${dayLabel(customEnd)}"
                    else -> Periods.firstOrNull { it.first == period }?.second ?: ""
                }
                if (canCash) {
                    // Recomputed here rather than stored, so it reflects the same inputs the
                    // effects used.
                    val (from, to) = rangeFor(period, customStart, customEnd, monthOffset)
                    // The flag is true only when both bounds exist and differ. Today gives from ==
                    // to, so false; week gives isoDay(6) and isoDay(0), so true.
                    CashDayBlock("Касса · $periodTitle", from != null && to != null && from != to, cashDay, cashLoading, cashError)
                }
                channels?.let { ch ->
                    SectionTitle("Выручка · $periodTitle")
                    Column(
                        Modifier.fillMaxWidth().glassCard().padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text("Выручка нетто", color = palette.inkSoft, fontSize = 12.sp)
                        Text(moneyDisplay(ch.totalNet), color = palette.accent, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                        Text("${ch.paymentsCount} платежей за период", color = palette.inkSoft, fontSize = 12.sp)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        StatCard(Modifier.weight(1f), moneyDisplay(ch.incomeSum.toString()), "приход", Icons.Default.ArrowCircleDown, palette.success)
                        StatCard(Modifier.weight(1f), moneyDisplay(ch.refundSum.toString()), "возвраты", Icons.Default.Replay, palette.warning)
                    }
                    if (ch.groups.isNotEmpty()) {
                        Column(Modifier.fillMaxWidth().glassCard()) {
                            ch.groups.forEachIndexed { index, group ->
                                Row(
                                    Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(group.label, Modifier.weight(1f), color = palette.ink, fontSize = 13.sp)
                                    // sharePct is truncated, not rounded, so 33.9 shows as 33%.
                                    Text("${group.sharePct.toInt()}%", Modifier.padding(end = 12.dp), color = palette.inkSoft, fontSize = 12.sp)
                                    Text(moneyDisplay(group.net), color = palette.ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                                }
                                // Разделитель между строками, кроме последней.
                                if (index < ch.groups.size - 1) {
                                    Box(Modifier.fillMaxWidth().height(1.dp).background(palette.border))
                                }
                            }
                        }
                    }
                }
                val ov = overview
                val sm = summary
                // The "Сейчас" section appears if either request succeeded, and each half is drawn
                // independently of the other.
                if (ov != null || sm != null) {
                    SectionTitle("Сейчас")
                    if (ov != null) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            StatCard(Modifier.weight(1f), ov.inSaleCount.toString(), "в продаже, шт", Icons.Default.Verified, palette.accent)
                            StatCard(Modifier.weight(1f), moneyDisplay(ov.inSaleRetail), "розн. стоимость", Icons.Default.Sell, palette.success)
                        }
                    }
                    if (sm != null) {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            StatCard(Modifier.weight(1f), sm.dealsInWork.count.toString(), "сделок в работе", Icons.Default.Handyman, palette.warning)
                            StatCard(Modifier.weight(1f), moneyDisplay(sm.dealsInWork.total), "на сумму", Icons.Default.ShoppingBag, palette.accent)
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            StatCard(Modifier.weight(1f), sm.donors.count.toString(), "доноров", Icons.Default.DirectionsCar, palette.accent)
                            // let returns a non-null Unit here, so the elvis placeholder card is
                            // drawn only when totalCost is null.
                            sm.donors.totalCost?.let {
                                StatCard(Modifier.weight(1f), moneyDisplay(it), "вложено в закупку", Icons.Default.CreditCard, palette.success)
                            } ?: StatCard(Modifier.weight(1f), "—", "закупка скрыта", Icons.Default.AccountBalanceWallet, palette.inkSoft)
                        }
                    }
                }
            }
            // Bottom spacing so the last card is not flush against the screen edge when scrolled.
            Spacer(Modifier.height(16.dp))
        }
        }

        if (showPicker) {
            // Диалог выбора интервала дат (от/до).
            val initialStart = runCatching {
                SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(customStart)?.time
            }.getOrNull()
            val initialEnd = runCatching {
                SimpleDateFormat("yyyy-MM-dd", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(customEnd)?.time
            }.getOrNull()
            // Created inside the showPicker branch, so the state is dropped on close and rebuilt
            // from the current bounds each time the dialog opens.
            val dateRangeState = rememberDateRangePickerState(
                initialSelectedStartDateMillis = initialStart,
                initialSelectedEndDateMillis = initialEnd,
            )
            DatePickerDialog(
                onDismissRequest = { showPicker = false },
                confirmButton = {
                    TextButton(
                        enabled = dateRangeState.selectedStartDateMillis != null,
                        onClick = {
                            val s = dateRangeState.selectedStartDateMillis
                            val e = dateRangeState.selectedEndDateMillis ?: s
                            if (s != null && e != null) {
                                // Bounds are written before period, and all three writes land
                                // before the next composition, so the keyed effects restart once
                                // with the new range.
                                customStart = isoFromMillis(s)
                                customEnd = isoFromMillis(e)
                                period = "custom"
                            }
                            showPicker = false
                        },
                    ) { Text("Показать", color = palette.accent, fontWeight = FontWeight.SemiBold) }
                },
                dismissButton = { TextButton(onClick = { showPicker = false }) { Text("Отмена", color = palette.inkSoft) } },
                colors = DatePickerDefaults.colors(containerColor = palette.surface),
            ) {
                DateRangePicker(state = dateRangeState, colors = DatePickerDefaults.colors(containerColor = palette.surface))
            }
        }
    }
}
