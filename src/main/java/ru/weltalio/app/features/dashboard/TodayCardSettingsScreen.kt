/*
 * Builds the settings screens for the "Today" block on the home screen. All values live in the
 * SharedPreferences returned by TodayPrefs.prefs, under the keys "hidden", "metrics" and "cards".
 * rememberTodayPrefs mirrors those keys into Compose state through a change listener, so every
 * write below reaches the UI only through that listener and never by changing local state.
 * TodayCardSettingsScreen lists the resolved cards and uses PushPop to swap in TodayCardEditor for
 * one card index. The editor keeps no copy of its own: it sends a whole new card list to
 * saveCards, the listener updates the raw strings, resolveCards derives the list again, and both
 * screens recompose with it.
 */
package ru.weltalio.app.features.dashboard

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Checklist
import androidx.compose.material.icons.filled.CurrencyRuble
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoveToInbox
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.TaskAlt
import androidx.compose.material.icons.filled.ViewInAr
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.store.SharedStatsStore
import ru.weltalio.app.features.profile.SettingsTopBar
import ru.weltalio.app.ui.rememberHaptics
import ru.weltalio.app.ui.components.PushPop
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

/**
 * Maps each metric to the icon shown on its row in the editor. This is a when expression with no
 * else branch, so it must cover every TodayMetric value, and a new value will not compile until it
 * gets an icon here.
 */
val TodayMetric.icon: ImageVector
    get() = when (this) {
        TodayMetric.DEALS -> Icons.Filled.ShoppingBag
        TodayMetric.REVENUE -> Icons.Filled.CurrencyRuble
        TodayMetric.IN_SALE -> Icons.Filled.ViewInAr
        TodayMetric.RESERVED -> Icons.Filled.Lock
        TodayMetric.RECEIPT_DRAFTS -> Icons.Filled.MoveToInbox
        TodayMetric.INVENTORIES -> Icons.Filled.Checklist
        TodayMetric.TASKS -> Icons.Filled.TaskAlt
        TodayMetric.UNREAD -> Icons.Filled.Forum
    }

/** Живые настройки блока: состояние обновляется листенером SharedPreferences. */
@Composable
fun rememberTodayPrefs(context: Context): TodayPrefsState {
    // Keyed on context so the same preferences object is reused across recompositions; the
    // DisposableEffect below is keyed on it too.
    val prefs = remember(context) { TodayPrefs.prefs(context) }
    // Initial values are read synchronously so the first frame already shows the stored settings.
    // A missing key gives false or the empty string, and a null string is also turned into the
    // empty string.
    var hidden by remember { mutableStateOf(prefs.getBoolean("hidden", false)) }
    var metricsRaw by remember { mutableStateOf(prefs.getString("metrics", "") ?: "") }
    var cardsRaw by remember { mutableStateOf(prefs.getString("cards", "") ?: "") }
    DisposableEffect(prefs) {
        // Any change to the file, whatever key changed, rereads all three keys, so the state never
        // mixes a fresh value of one key with a stale value of another.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { p, _ ->
            hidden = p.getBoolean("hidden", false)
            metricsRaw = p.getString("metrics", "") ?: ""
            cardsRaw = p.getString("cards", "") ?: ""
        }
        prefs.registerOnSharedPreferenceChangeListener(listener)
        // Unregistering on dispose stops the listener from writing into state after the composable
        // leaves. If prefs changes, the effect restarts and registers a new listener on the new
        // instance.
        onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }
    // A new TodayPrefsState is built on every recomposition from the three state values, so
    // readers see a change as soon as the listener sets it.
    return TodayPrefsState(hidden, metricsRaw, cardsRaw)
}

/**
 * Настройки карточек «Сегодня».
 * Каждая из 5 карточек настраивается отдельным экраном (редактор из 3 цифр);
 * список рядов — push/pop.
 */
@Composable
fun TodayCardSettingsScreen(container: AppContainer, onBack: () -> Unit) {
    val p = Theme.palette
    val haptics = rememberHaptics()
    val context = LocalContext.current
    val prefs = remember(context) { TodayPrefs.prefs(context) }
    val st = rememberTodayPrefs(context)
    // Collected so that a change in granted rights recomposes the screen and invalidates the
    // remembered avail and cards below.
    val granted by container.authStore.granted.collectAsState()

    // Признак «сумма видна» из SharedStatsStore; без кэша — считается скрытой.
    val moneyVisible = remember { SharedStatsStore.load()?.let { it.stats.moneyVisible != false } ?: false }
    // Доступные цифры зависят от прав — пересчитываем при их смене.
    val avail = remember(granted) {
        // Keeps the order of TodayMetric.priority. moneyVisible is remembered with no keys, so it
        // is loaded once while the screen stays composed, and only granted triggers a new filter.
        TodayMetric.priority.filter { it.isAvailable(container.authStore, moneyVisible) }
    }
    // Карточки из настроек с учётом доступных цифр.
    val cards = remember(granted, st.raw, st.cardsRaw) {
        // resolveCards combines the stored cards string, the other raw string and the current
        // rights. It runs again whenever granted or either string changes, and this is how edits
        // saved from the editor come back into cards.
        TodayPrefs.resolveCards(st.cardsRaw, st.raw, container.authStore, moneyVisible)
    }
    // null shows the list; an Int is the index of the card whose editor is pushed.
    var cardEditor by remember { mutableStateOf<Int?>(null) } // открыт редактор карточки, иначе список

    // PushPop shows pushed(idx) while target is non-null. The editor's back action and onPop both
    // reset it to null, which returns to the list.
    PushPop(
        target = cardEditor,
        pushed = { idx ->
            TodayCardEditor(
                cardIndex = idx,
                cards = cards,
                available = avail,
                onSave = { saveCards(prefs, it) },
                onClose = { cardEditor = null },
            )
        },
        onPop = { cardEditor = null },
    ) {
        Column(Modifier.fillMaxSize().background(p.background)) {
            SettingsTopBar(title = "Карточки «Сегодня»", onBack = onBack)
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // Выключатель целого блока.
                Row(
                    modifier = Modifier.fillMaxWidth().glassCard()
                        .clickable { prefs.edit().putBoolean("hidden", !st.hidden).apply() }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        Text("Показывать на Главной", color = p.ink, fontSize = 17.sp)
                        Text("Цифры дня над разделами", color = p.inkSoft, fontSize = 12.sp)
                    }
                    // The row click and the switch both write the inverse of the stored flag.
                    // checked is !hidden, so "on" means the block is visible. Neither changes
                    // local state: the new position appears once the listener rereads "hidden".
                    Switch(
                        checked = !st.hidden,
                        onCheckedChange = { prefs.edit().putBoolean("hidden", !it).apply() },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = p.onAccent, checkedTrackColor = p.accent,
                            uncheckedTrackColor = p.border, uncheckedBorderColor = p.border,
                        ),
                    )
                }

                // When the block is hidden, the card list, the hint and the reset link are all
                // left out, and only the switch remains.
                if (!st.hidden) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The "из 5" here matches the add row below, which is shown only while
                        // there are fewer than five cards.
                        Text(
                            "Карточки · ${cards.size} из 5",
                            color = p.inkSoft, fontSize = 15.sp, fontFamily = AppFonts.serif,
                            modifier = Modifier.padding(horizontal = 4.dp),
                        )
                        Column(Modifier.fillMaxWidth().glassCard()) {
                            // Each row opens the editor for its own index, and the testTag carries
                            // the same index. For example, the second card is tagged
                            // "today.card.1" and titled "Карточка 2".
                            cards.forEachIndexed { idx, metrics ->
                                if (idx > 0) RowDivider()
                                Row(
                                    modifier = Modifier.fillMaxWidth()
                                        .clickable { cardEditor = idx }
                                        .testTag("today.card.$idx")
                                        .padding(horizontal = 14.dp, vertical = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                ) {
                                    Box(
                                        modifier = Modifier.size(32.dp).clip(RoundedCornerShape(9.dp))
                                            .background(p.accentTint),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Text(
                                            "${idx + 1}", color = p.accent, fontSize = 14.sp,
                                            fontWeight = FontWeight.Bold,
                                        )
                                    }
                                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                        Text("Карточка ${idx + 1}", color = p.ink, fontSize = 17.sp)
                                        // Lists the card's metric titles in stored order, joined
                                        // with " · " and cut to two lines.
                                        Text(
                                            metrics.joinToString(" · ") { it.title },
                                            color = p.inkSoft, fontSize = 12.sp, maxLines = 2,
                                        )
                                    }
                                    Icon(
                                        Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
                                        Modifier.size(20.dp), tint = p.border,
                                    )
                                }
                            }
                            if (cards.size < 5) {
                                // The divider above the add row is drawn only when a card row sits
                                // above it.
                                if (cards.isNotEmpty()) RowDivider()
                                Row(
                                    modifier = Modifier.fillMaxWidth()
                                        .clickable {
                                            haptics.tap()
                                            // suggestion receives the current cards and the
                                            // available metrics. An empty result means nothing is
                                            // written, and the tap only gives haptic feedback.
                                            val added = TodayPrefs.suggestion(cards, avail)
                                            // The new card is appended, so it takes the next
                                            // index: with three cards it becomes index 3, titled
                                            // "Карточка 4".
                                            if (added.isNotEmpty()) saveCards(prefs, cards + listOf(added))
                                        }
                                        .testTag("today.card.add")
                                        .padding(horizontal = 14.dp, vertical = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                                ) {
                                    Box(
                                        modifier = Modifier.size(32.dp).clip(RoundedCornerShape(9.dp))
                                            .background(p.accentTint),
                                        contentAlignment = Alignment.Center,
                                    ) {
                                        Icon(Icons.Filled.Add, null, Modifier.size(18.dp), tint = p.accent)
                                    }
                                    Text(
                                        "Добавить карточку", color = p.accent, fontSize = 17.sp,
                                        fontWeight = FontWeight.Medium,
                                    )
                                }
                            }
                        }
                        Text(
                            "Несколько карточек листаются на Главной как карусель. В каждой — до трёх цифр; цифры, к которым нет доступа, не предлагаются.",
                            color = p.inkSoft, fontSize = 12.sp,
                            modifier = Modifier.padding(horizontal = 4.dp),
                        )

                        // The reset link is offered only while at least one stored string is
                        // non-empty. It writes empty strings, and the readers above treat a
                        // missing string the same as an empty one, so the link disappears once the
                        // listener reports the reset.
                        if (st.raw.isNotEmpty() || st.cardsRaw.isNotEmpty()) {
                            Text(
                                "Вернуть по умолчанию",
                                color = p.accent, fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .clickable {
                                        // Both keys are cleared in one edit, so neither string is
                                        // left set on its own.
                                        prefs.edit()
                                            .putString("metrics", "")
                                            .putString("cards", "")
                                            .apply()
                                    }
                                    .padding(4.dp),
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Serialises the whole card list with TodayPrefs.encodeCards and replaces "cards". apply writes to
 * disk asynchronously, and the screen updates through the preference listener rather than from
 * this call.
 */
private fun saveCards(prefs: SharedPreferences, cards: List<List<TodayMetric>>) {
    prefs.edit().putString("cards", TodayPrefs.encodeCards(cards)).apply()
}

/** Разделитель ряда со сдвигом под иконку. */
@Composable
private fun RowDivider() {
    // The 58 dp start inset lines the divider up with the row text: 14 dp row padding plus the 32
    // dp icon box plus 12 dp spacing.
    Box(
        Modifier.fillMaxWidth().padding(start = 58.dp).height(1.dp)
            .background(Theme.palette.border),
    )
}

/** Редактор одной карточки: чек-ряды до трёх цифр, минимум одна цифра, удаление с подтверждением. */
@Composable
private fun TodayCardEditor(
    cardIndex: Int,
    cards: List<List<TodayMetric>>,
    available: List<TodayMetric>,
    onSave: (List<List<TodayMetric>>) -> Unit,
    onClose: () -> Unit,
) {
    val p = Theme.palette
    val haptics = rememberHaptics()
    // The selection is read from the passed list on every recomposition. If the index no longer
    // exists, for example just after this card was deleted, the selection is empty instead of
    // throwing.
    val selection = cards.getOrNull(cardIndex).orEmpty()
    var confirmDelete by remember { mutableStateOf(false) }
    // toggle builds the full next card list and hands it to onSave. It changes nothing locally, so
    // selection updates only after the saved value comes back through cards.
    fun toggle(metric: TodayMetric) {
        // Guards the write below, since next[cardIndex] would throw for an index that no longer
        // exists.
        if (cardIndex >= cards.size) return
        val current = selection.toMutableList()
        // Removing always succeeds here. Adding is skipped once the card already holds
        // MAX_SELECTED metrics, but the list is still sorted and saved.
        if (metric in current) {
            current.remove(metric)
        } else if (current.size < TodayMetric.MAX_SELECTED) {
            current.add(metric)
        }
        // Порядок — приоритетный; одиночка не пересортируется.
        if (current.size > 1) current.sortBy { TodayMetric.priority.indexOf(it) }
        // Because the list is sorted by priority index first, tap order does not matter: two
        // metrics picked in either order are stored in the same order.
        val next = cards.toMutableList()
        next[cardIndex] = current
        onSave(next)
    }
    Column(Modifier.fillMaxSize().background(p.background)) {
        SettingsTopBar(title = "Карточка ${cardIndex + 1}", onBack = onClose)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The count compares selection.size against a "из 3" that is fixed in the text.
                Text(
                    "Цифры · ${selection.size} из 3",
                    color = p.inkSoft, fontSize = 15.sp, fontFamily = AppFonts.serif,
                    modifier = Modifier.padding(horizontal = 4.dp),
                )
                Column(Modifier.fillMaxWidth().glassCard()) {
                    // Rows follow the order of available, which keeps the order of
                    // TodayMetric.priority.
                    available.forEachIndexed { index, metric ->
                        if (index > 0) RowDivider()
                        val on = metric in selection
                        // Блок на максимуме: выключены неотмеченные; единственную отмеченную не снять.
                        val enabled = on.takeIf { it } ?: (selection.size < TodayMetric.MAX_SELECTED)
                        Row(
                            modifier = Modifier.fillMaxWidth()
                                .clickable(enabled = if (on) selection.size > 1 else selection.size < TodayMetric.MAX_SELECTED) {
                                    haptics.tap(); toggle(metric)
                                }
                                .alpha(if (enabled) 1f else 0.5f)
                                .padding(horizontal = 14.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            Box(
                                modifier = Modifier.size(32.dp).clip(RoundedCornerShape(9.dp))
                                    .background(p.accentTint),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(metric.icon, null, Modifier.size(17.dp), tint = p.accent)
                            }
                            Text(metric.title, color = p.ink, fontSize = 17.sp, modifier = Modifier.weight(1f))
                            Icon(
                                if (on) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                                null, Modifier.size(24.dp),
                                tint = if (on) p.accent else p.border,
                            )
                        }
                    }
                }
                Text(
                    "Цифры, к которым нет доступа, здесь не показываются.",
                    color = p.inkSoft, fontSize = 12.sp,
                    modifier = Modifier.padding(horizontal = 4.dp),
                )
            }

            // Delete is offered only when another card exists, so cards can never drop to zero
            // from this screen.
            if (cards.size > 1) {
                Box(
                    modifier = Modifier.fillMaxWidth().glassCard()
                        .clickable { confirmDelete = true }
                        .testTag("today.card.delete")
                        .padding(vertical = 13.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Удалить карточку", color = p.danger, fontSize = 17.sp, fontWeight = FontWeight.Medium)
                }
            }
        }
    }

    // Dismissing the dialog or pressing "Отмена" only clears the flag; nothing is saved.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            containerColor = p.surface,
            titleContentColor = p.ink,
            title = { Text("Удалить карточку ${cardIndex + 1}?") },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Отмена", color = p.accent) } },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    if (cardIndex < cards.size) {
                        // Removing by index shifts later cards down: deleting card 2 of three
                        // turns the former card 3 into card 2. onClose runs right after, so the
                        // editor does not stay open on an index that may now point to another card
                        // or to none.
                        onSave(cards.filterIndexed { i, _ -> i != cardIndex })
                    }
                    onClose()
                }) { Text("Удалить", color = p.danger) }
            },
        )
    }
}
