/*
 * Shows a product's history screen with two tabs: a changes tab that loads history entries, sorts
 * them newest first and groups them into day blocks, and a movement tab handled by
 * ProductMovementList. Each history entry is turned into a list of Line values by renderAction,
 * which reads the entry's action type, its old and new values and a JSON payload holding items,
 * changes or payment amounts. HistoryRow then draws each Line variant in its own style. The label
 * maps turn raw status codes, field names and goods categories into Russian text, falling back to
 * the raw code when a key is missing. Both tabs use the same pattern: a null list shows a spinner,
 * an error string shows a retry that bumps a reload counter, and an empty list shows an empty
 * state.
 */
package ru.weltalio.app.features.products

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.History
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.core.store.formatGrouped
import ru.weltalio.app.ui.components.EmptyState
import ru.weltalio.app.ui.components.ErrorState
import ru.weltalio.app.ui.components.SegmentBar
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

// История изменений карточки и движения товара: события, сгруппированные по дням.

// Человечные названия статусов (не сырые enum-коды).
private val STATUS_LABEL = mapOf(
    "draft" to "Черновик", "posted" to "Проведён", "cancelled" to "Отменён",
    "in_progress" to "В работе", "completed" to "Выполнен", "reserved" to "Резерв",
    "expired" to "Истёк срок", "awaiting_payment" to "Ждёт оплаты",
    "partial_paid" to "Частично оплачен", "ready_to_deliver" to "Готов к выдаче",
    "delivered" to "Выдана", "need_transfer" to "Нужно переместить",
    "collecting" to "Собираются", "awaiting_dispatch" to "Ждут отправки",
    "in_transit" to "Перемещаются",
)
/**
 * Keys such as "part.producer" or "wheel.tire_season" are matched as whole strings, and
 * renderAction shows any field name missing here as the raw name.
 */
private val FIELD_LABEL = mapOf(
    "name_freetext" to "Наименование", "name_dictionary" to "Эталонное наименование",
    "price_retail" to "Цена", "cost_price" to "Себестоимость",
    "install_cost" to "Стоимость установки",
    "description" to "Комментарий", "note" to "Заметка",
    "condition_rating" to "Состояние", "shelf_address" to "Позиция на складе",
    "goods_category" to "Категория товара", "warehouse" to "Склад",
    "donor" to "Донор", "marketplaces_group" to "Группа экспорта",
    "marketplaces_text" to "Текст на площадках", "marketplaces_export_to" to "Выгружать в",
    "part.position" to "Расположение", "part.producer" to "Производитель",
    "part.producer_number" to "Номер производителя", "part.cross_numbers" to "Кросс-номера",
    "wheel.rim_type" to "Тип диска", "wheel.rim_diameter_inch" to "Диаметр диска",
    "wheel.rim_producer" to "Производитель диска",
    "wheel.rim_model_name" to "Модель диска", "wheel.rim_producer_number" to "Номер диска",
    "wheel.tire_season" to "Сезон шины",
    "wheel.tire_producer" to "Производитель шины", "wheel.tire_wear_pct" to "Износ шины",
    "service.duration_minutes" to "Длительность услуги",
    "customer" to "Клиент", "deal_source" to "Источник",
    "delivery_address" to "Адрес доставки", "delivery_comment" to "Комментарий к доставке",
    "reservation_until" to "Резерв до", "payment_skip_reason" to "Причина пропуска оплаты",
    "payment_skip_note" to "Примечание к оплате",
    "amount" to "Количество", "line_total" to "Сумма позиции",
)
/**
 * Read only by prettyValue, and only for the goods_category field.
 */
private val GOODS_LABEL = mapOf("used" to "Б/У", "new" to "Новые", "contract" to "Контрактные")
// Человечный перевод значения поля.
private fun prettyValue(field: String, raw: String?): String {
    // Null and empty both become an em dash, so a value set for the first time reads "— → Б/У"
    // rather than hiding the old side.
    if (raw.isNullOrEmpty()) return "—"
    // An unknown category code is shown as the raw code.
    if (field == "goods_category") return GOODS_LABEL[raw] ?: raw
    return raw
}
/**
 * Text that does not parse as a number is returned unchanged and without the ruble sign, and null
 * becomes an empty string.
 */
fun money(raw: String?): String =
    raw?.toDoubleOrNull()?.let { formatGrouped(it) + " ₽" } ?: raw.orEmpty()

/**
 * The effect here is keyed only on reload, so it runs on first composition and again on each
 * retry, whichever tab is shown.
 */
@Composable
fun ProductHistoryScreen(container: AppContainer, productId: Int, onBack: () -> Unit) {
    val p = Theme.palette
    // Null means not loaded yet and is drawn as a spinner; an empty list means loaded with nothing
    // to show.
    var entries by remember { mutableStateOf<List<ProductHistoryEntry>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Incrementing this counter is the only way to restart the LaunchedEffect below.
    var reload by remember { mutableStateOf(0) }
    // The tab survives configuration changes through rememberSaveable, while entries and error are
    // plain remember state and are fetched again after recreation.
    var tab by rememberSaveable { mutableStateOf("changes") }

    // The error is cleared only after a successful load, so during a retry the error screen stays
    // visible until the new request succeeds.
    LaunchedEffect(reload) {
        // Cancellation is rethrown so that leaving composition or a restarted effect stops the
        // coroutine instead of being shown as a load error.
        try { entries = ProductsApi.history(container.apiClient, productId); error = null }
        catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.humanized() }
    }

    Column(Modifier.fillMaxSize().background(p.background)) {
        // Header
        Row(Modifier.padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад", tint = p.accent)
            }
            Text(
                if (tab == "changes") "История изменений" else "Движения товара",
                color = p.ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold,
                fontFamily = AppFonts.serif,
            )
        }
        Box(Modifier.padding(horizontal = 16.dp, vertical = 4.dp)) {
            SegmentBar(
                listOf("changes" to "Изменения", "movement" to "Движения"),
                tab, { tab = it },
            )
        }

        // The movement tab returns before the changes tab's error and loading checks, so a failed
        // history load is not shown there.
        if (tab == "movement") {
            ProductMovementList(container, productId)
            return@Column
        }

        // The delegated state cannot be smart-cast, hence the non-null assertion after the check.
        if (error != null) {
            ErrorState(error!!) { reload++ }; return@Column
        }
        val list = entries
        if (list == null) {
            Box(Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = p.accent)
            }
            return@Column
        }
        if (list.isEmpty()) {
            EmptyState(Icons.Default.History, "Действий пока нет.")
            return@Column
        }
        // Сгруппировано по дате: дата по центру + события дня под ней.
        val sorted = list.sortedByDescending { it.actionAt }
        // Grouping merges only consecutive entries, which works because the descending sort puts
        // all entries of one day next to each other. The day is the first ten characters of
        // actionAt. For example, 2026-07-11T10:00, 2026-07-11T09:00 and 2026-07-10T18:00 give two
        // groups.
        val groups = mutableListOf<Pair<String, MutableList<ProductHistoryEntry>>>()
        for (e in sorted) {
            val day = e.actionAt.take(10)
            val last = groups.lastOrNull()
            if (last != null && last.first == day) last.second.add(e)
            else groups.add(day to mutableListOf(e))
        }
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Keys must be unique across the whole LazyColumn: day keys are unique because each
            // day forms one group, and entry ids are used as they come.
            groups.forEach { (day, dayEntries) ->
                item(key = "day-$day") {
                    Text(
                        dayLabel(day), Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        color = p.inkSoft, fontSize = 11.sp, textAlign = TextAlign.Center,
                    )
                }
                items(dayEntries.size, key = { dayEntries[it].id }) {
                    HistoryRow(dayEntries[it])
                }
            }
        }
    }
}

/**
 * The card header shows the user name, or "Система" when it is null or empty, with the event time
 * on the right; renderAction supplies the lines below it.
 */
@Composable
fun HistoryRow(e: ProductHistoryEntry) {
    val p = Theme.palette
    Column(
        Modifier.fillMaxWidth().glassCard().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Row(verticalAlignment = Alignment.Top) {
            Text(e.userName?.ifEmpty { "Система" } ?: "Система", Modifier.weight(1f), color = p.ink, fontSize = 13.sp, fontWeight = FontWeight.Medium)
            Text(timeLabel(e.actionAt), color = p.inkSoft, fontSize = 11.sp)
        }
        // Item lines are accented, or drawn in the soft colour when muted for removed positions;
        // Diff lines build one annotated string.
        renderAction(e).forEach { line ->
            when (line) {
                is Line.Main -> Text(line.text, color = p.ink, fontSize = 14.sp)
                is Line.Item -> Text(
                    line.text, color = if (line.muted) p.inkSoft else p.accent, fontSize = 13.sp,
                    fontStyle = FontStyle.Italic,
                )
                is Line.Diff -> Text(buildAnnotatedString {
                    // Example: label "Цена", old "100", new null gives "Цена: 100 → —". With an
                    // empty old value it reads "Цена: → 500".
                    if (!line.label.isNullOrEmpty()) append("${line.label}: ")
                    if (!line.old.isNullOrEmpty()) {
                        withStyle(SpanStyle(color = p.inkSoft)) { append(line.old) }
                        append(" ")
                    }
                    append("→ ")
                    withStyle(SpanStyle(fontWeight = FontWeight.Medium)) { append((line.new ?: "").ifEmpty { "—" }) }
                }, color = p.ink, fontSize = 12.sp)
                is Line.Sub -> Text(line.text, color = p.inkSoft, fontSize = 12.sp)
                is Line.Note -> Text(line.text, color = p.inkSoft, fontSize = 11.sp, fontStyle = FontStyle.Italic)
            }
        }
    }
}

// "2026-07-11" → "11 июля 26". Нет даты — как есть.
fun dayLabel(day: String): String = try {
    // The default lenient SimpleDateFormat rolls an out-of-range date such as month 13 over
    // instead of failing. Only an unparseable string reaches the catch and is returned as is.
    val inF = java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US)
    val outF = java.text.SimpleDateFormat("d MMMM yy", java.util.Locale("ru"))
    outF.format(inF.parse(day)!!)
} catch (_: Exception) { day }

/**
 * Takes characters 11 to 15 of an ISO timestamp, so "2026-07-11T14:05:00" gives "14:05", with no
 * time-zone conversion; shorter strings are shown whole.
 */
private fun timeLabel(iso: String): String = if (iso.length >= 16) iso.substring(11, 16) else iso

// Вкладка «Движения товара»: строки движения по товару.
@Composable
private fun ProductMovementList(container: AppContainer, productId: Int) {
    val p = Theme.palette
    // Uses the same null-is-loading and error-with-retry state as the changes tab, but it is local
    // to this list.
    var rows by remember { mutableStateOf<List<ProductMovementRow>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var reload by remember { mutableStateOf(0) }

    // Unlike the history effect, this one is also keyed on productId, so a new product triggers a
    // fresh load.
    LaunchedEffect(productId, reload) {
        try { rows = ProductsApi.movement(container.apiClient, productId).rows; error = null }
        catch (e: CancellationException) { throw e } catch (e: Exception) { error = e.humanized() }
    }

    if (error != null) { ErrorState(error!!) { reload++ }; return }
    val list = rows
    if (list == null) {
        Box(Modifier.fillMaxWidth().padding(top = 40.dp), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = p.accent)
        }
        return
    }
    if (list.isEmpty()) { EmptyState(Icons.Default.History, "Движений пока нет."); return }
    LazyColumn(
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The rows are sorted newest first by at each time the list content is built. MovementRow
        // receives the whole sorted list plus an index.
        val sorted = rows!!.sortedByDescending { it.at }
        items(sorted.size) { i ->
            MovementRow(sorted, p, i)
        }
    }
}

/**
 * Amount is null when the JSON value is missing or not an integer.
 */
internal data class HistoryItem(val displayName: String?, val number: String?, val amount: Int?)
internal data class Change(val label: String?, val old: String?, val new: String?)
/**
 * The render model passed from renderAction to HistoryRow, whose when statement has one branch per
 * variant; adding a variant needs a branch there.
 */
internal sealed class Line {
    data class Main(val text: String) : Line()
    /**
     * Muted is set only for positions in line_removed events.
     */
    data class Item(val text: String, val muted: Boolean = false) : Line()
    /**
     * Label, old and new may each be null or empty, and HistoryRow handles each of those cases.
     */
    data class Diff(val label: String?, val old: String?, val new: String?) : Line()
    data class Sub(val text: String) : Line()
    data class Note(val text: String) : Line()
}

// Позиции из payload.items (строки-объекты). Сбой разбора даёт пустой список,
// а не ломает экран.
private fun str(o: JsonObject?, key: String): String? = o?.get(key)?.jsonPrimitive?.contentOrNull
/**
 * A single element that is not an object makes the whole list empty, not just that element.
 */
private fun items(payload: JsonObject?): List<HistoryItem> = try {
    payload?.get("items")?.jsonArray?.map {
        val o = it.jsonObject
        HistoryItem(str(o, "product_display_name"), str(o, "product_number"),
            o["amount"]?.jsonPrimitive?.intOrNull)
    } ?: emptyList()
} catch (_: Exception) { emptyList() }

// Универсальный блок изменений от field_updated в документах (payload.changes).
private fun changes(payload: JsonObject?): List<Change> = try {
    // Same all-or-nothing parsing as items: a malformed element drops every change.
    payload?.get("changes")?.jsonArray?.map {
        val o = it.jsonObject
        Change(str(o, "label"), str(o, "old"), str(o, "new"))
    } ?: emptyList()
} catch (_: Exception) { emptyList() }

// Строки описания события по его типу; неизвестный тип выводится как есть.
private fun renderAction(e: ProductHistoryEntry): List<Line> {
    // A payload that is not a JSON object becomes null, which leaves items and changes empty and
    // makes every str lookup return null.
    val po = e.payload as? JsonObject
    val its = items(po)
    val chs = changes(po)
    return when (e.actionType) {
        "product_deleted" -> listOf(Line.Main("Карточка удалена"))
        "product_restored" -> listOf(Line.Main("Карточка восстановлена"))
        "document_created" -> buildList {
            // Example: three items give "Документ создан (3 поз.)" followed by three item lines.
            add(Line.Main("Документ создан" + if (its.isNotEmpty()) " (${its.size} поз.)" else ""))
            addAll(itemLines(its))
        }
        "line_added" -> buildList {
            // With zero or one parsed item, the heading falls back to the top-level product_number
            // and product_display_name. Trim drops the trailing space when the number is missing.
            if (its.size > 1) {
                add(Line.Main("Добавлены позиции (${its.size})"))
                addAll(itemLines(its))
            } else {
                add(Line.Main(("Добавлена позиция " + (str(po, "product_number") ?: "")).trim()))
                str(po, "product_display_name")?.let { add(Line.Item(it)) }
            }
        }
        "line_removed" -> buildList {
            if (its.size > 1) {
                add(Line.Main("Удалены позиции (${its.size})"))
                addAll(itemLines(its, muted = true))
            } else {
                add(Line.Main(("Удалена позиция " + (str(po, "product_number") ?: "")).trim()))
                str(po, "product_display_name")?.let { add(Line.Item(it, muted = true)) }
            }
        }
        "line_updated" -> buildList {
            add(Line.Main("Изменена позиция"))
            // A diff is added only when at least one value is non-empty; a field name alone is not
            // enough here.
            if (!e.oldValue.isNullOrEmpty() || !e.newValue.isNullOrEmpty()) {
                val name = e.fieldName ?: ""
                val label = FIELD_LABEL[name] ?: name
                add(Line.Diff(label, prettyValue(name, e.oldValue), prettyValue(name, e.newValue)))
            }
            addAll(itemLines(its))
        }
        "status_changed" -> {
            // Example: old "reserved" and new "awaiting_payment" give "Статус: Резерв → Ждёт
            // оплаты". The posted and cancelled values ignore the old value.
            val next = e.newValue ?: ""
            listOf(
                Line.Main(
                    when (next) {
                        "posted" -> "Документ проведён"
                        "cancelled" -> "Документ отменён"
                        else -> if (next.isEmpty()) "Статус изменён" else "Статус: " +
                                if (!e.oldValue.isNullOrEmpty()) "${STATUS_LABEL[e.oldValue] ?: e.oldValue} → ${STATUS_LABEL[next] ?: next}"
                                else STATUS_LABEL[next] ?: next
                    },
                ),
            )
        }
        "field_updated" -> buildList {
            // Универсальный блок исправлений документа (payload.changes).
            if (chs.isNotEmpty()) {
                // Payloads marked with src editlog skip the heading, so only their change lines
                // appear.
                if (str(po, "src") != "editlog") add(Line.Main("Документ изменён"))
                for (c in chs) {
                    // A change with neither value is shown as its label alone, and it is dropped
                    // entirely when the label is also null.
                    if (c.old.isNullOrEmpty() && c.new.isNullOrEmpty()) {
                        c.label?.let { add(Line.Sub(it)) }
                    } else {
                        add(Line.Diff(c.label, c.old, c.new))
                    }
                }
                str(po, "note")?.let { add(Line.Note(it)) }
            } else if (!e.fieldName.isNullOrEmpty() || !e.oldValue.isNullOrEmpty() || !e.newValue.isNullOrEmpty()) {
                // Without payload changes, the line falls back to the entry's own field name and
                // old and new values, translated as in line_updated.
                val name = e.fieldName ?: ""
                val label = FIELD_LABEL[name] ?: name
                add(Line.Diff(label, prettyValue(name, e.oldValue), prettyValue(name, e.newValue)))
                str(po, "product_display_name")?.let { add(Line.Item(it)) }
            } else {
                // Nothing to compare at all, so only the generic heading is shown.
                add(Line.Main("Документ изменён"))
            }
        }
        "payment_registered" -> buildList {
            // Example: amount "500" and source "cash" give "Оплата " + money("500") + " · cash".
            val amt = str(po, "amount")
            if (!amt.isNullOrEmpty()) {
                val src = str(po, "source")?.let { " · $it" } ?: ""
                add(Line.Main("Оплата ${money(amt)}$src"))
                val paid = str(po, "paid_total"); val total = str(po, "total")
                // The paid-of-total line needs both values to be present and non-empty.
                if (!paid.isNullOrEmpty() && !total.isNullOrEmpty())
                    add(Line.Sub("Оплачено ${money(paid)} из ${money(total)}"))
            } else add(Line.Main("Оплата принята"))
        }
        "balance_payment" -> buildList {
            // A missing amount gives money(null), an empty string, so the heading ends after the
            // label text.
            add(Line.Main("Оплата с баланса " + money(str(po, "amount"))))
            str(po, "balance_after")?.let { add(Line.Sub("Остаток на балансе: " + money(it))) }
        }
        "transfer_completed" -> listOf(Line.Main("Перемещение выполнено"))
        "return_issued" -> listOf(Line.Main("Оформлен возврат"))
        else -> listOf(Line.Main(e.actionType))
    }
}

/**
 * The quantity suffix appears only when amount is above 1, with null treated as 0, so amount 3
 * gives "Name × 3" and amount 1 gives just the name. The name falls back to the number, then to a
 * dash.
 */
private fun itemLines(its: List<HistoryItem>, muted: Boolean = false): List<Line> = its.map {
    val qty = if ((it.amount ?: 0) > 1) " × ${it.amount}" else ""
    Line.Item((it.displayName ?: it.number ?: "—") + qty, muted)
}
