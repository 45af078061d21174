/*
 * Loads marketplace orders, live or archived, and shows them in a lazy list grouped under each
 * LogisticsStages entry, with a detail dialog for the tapped order. One load effect is keyed on
 * the archive switch and on a tick counter. Stage changes and deal creation bump the tick, so the
 * list refetches after each such action. The dialog finds its order by id in the current list, so
 * it shows the latest loaded copy. Stage chips switch before their request is launched.
 */
package ru.weltalio.app.features.crm

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.core.store.moneyDisplay
import ru.weltalio.app.ui.components.EmptyState
import ru.weltalio.app.ui.components.ErrorBanner
import ru.weltalio.app.ui.components.FieldRow
import ru.weltalio.app.ui.components.LoadingBox
import ru.weltalio.app.ui.components.SectionTitle
import ru.weltalio.app.ui.theme.Theme

/** Логистика: доска заказов маркетплейсов по этапам, архив, смена этапа и сделка из заказа. */
@Composable
fun LogisticsScreen(container: AppContainer, onBack: () -> Unit) {
    val p = Theme.palette
    val scope = rememberCoroutineScope()
    var archived by remember { mutableStateOf(false) }
    // Null means no load has succeeded yet, which separates the spinner from the empty state; a
    // failed reload keeps the previous list.
    var orders by remember { mutableStateOf<List<LogisticsOrder>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var tick by remember { mutableIntStateOf(0) }
    // Holds an id, not an order, so the dialog picks up the reloaded copy after each tick.
    var openedId by remember { mutableStateOf<Int?>(null) }
    var dealNotice by remember { mutableStateOf<String?>(null) }

    // Restarts whenever the archive switch flips or tick changes; success clears error, failure
    // only sets it.
    LaunchedEffect(archived, tick) {
        try {
            orders = CrmApi.logistics(container.apiClient, archived)
            error = null
        } catch (e: Exception) {
            error = e.humanized()
        }
    }

    Column(Modifier.fillMaxSize()) {
        CrmTopBar("Логистика", onBack)
        // The whole row toggles and the Switch gets a null callback, so a tap anywhere on the row
        // flips archived exactly once.
        Row(
            Modifier.fillMaxWidth().toggleable(archived, role = Role.Switch) { archived = it }
                .padding(horizontal = 16.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Архив", Modifier.weight(1f), color = p.ink, fontSize = 15.sp)
            Switch(checked = archived, onCheckedChange = null)
        }
        Column(Modifier.padding(horizontal = 16.dp)) {
            error?.let { ErrorBanner(it) }
            dealNotice?.let { Text(it, color = p.success, fontSize = 13.sp) }
        }
        val list = orders
        when {
            // With no data and an error, only the banner shows, without a spinner.
            list == null -> if (error == null) LoadingBox()
            list.isEmpty() -> EmptyState(text = if (archived) "Архив пуст" else "Заказов нет")
            else -> LazyColumn(
                Modifier.fillMaxSize().padding(horizontal = 16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // One column of the board per stage, in the stage order; stages without orders hide.
                LogisticsStages.forEach { (stage, title) ->
                    val inStage = list.filter { it.stage == stage }
                    // return@forEach ends only this lambda call, so the loop moves on to the next
                    // stage.
                    if (inStage.isEmpty()) return@forEach
                    item(key = "stage-$stage") { SectionTitle("$title · ${inStage.size}") }
                    items(
                        inStage.size,
                        key = LogisticsKeyAt({ it.id }, inStage),
                        contentType = LogisticsContentTypeAt(LogisticsNullKey, inStage),
                    ) { index -> LogisticsOrderItem(inStage[index], p) { openedId = it.id } }
                }
            }
        }
    }

    // Nothing is drawn when no order is selected or the selected id is absent from the latest
    // list; openedId keeps its value, so the dialog comes back if a later load brings that order
    // back.
    val opened = orders?.firstOrNull { it.id == openedId } ?: return
    // Keyed on the order id: opening another order resets the chip and error, while reloads of the
    // same order leave the chip on what was last picked rather than on the server stage.
    val stageHolder = remember(opened.id) { mutableStateOf(opened.stage) }
    val errorHolder = remember(opened.id) { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { openedId = null },
        confirmButton = { TextButton(onClick = { openedId = null }) { Text("Закрыть", color = p.accent) } },
        dismissButton = {
            if (opened.deal == null) {
                // Shown only for orders without a deal; the callbacks reload the list, put errors
                // into the dialog and put the success notice on the screen.
                TextButton(onClick = {
                    createLogisticsDeal(container, opened, scope, { tick++ }, { errorHolder.value = it }, { dealNotice = it })
                }) { Text("Создать сделку", color = p.accent) }
            }
        },
        title = { Text(opened.contactName.ifEmpty { opened.title }) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Phone, track and deal number rows are skipped when their strings are empty.
                if (opened.contactPhone.isNotEmpty()) FieldRow("Телефон", opened.contactPhone)
                opened.items.forEach { FieldRow(it.title, "× ${it.count}") }
                FieldRow("Сумма", moneyDisplay(opened.total))
                if (opened.track.isNotEmpty()) FieldRow("Трек", opened.track)
                if (opened.dealNumber.isNotEmpty()) FieldRow("Сделка", opened.dealNumber)
                SectionTitle("Этап")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    LogisticsStages.forEach { (stage, title) ->
                        FilterChip(
                            selected = stageHolder.value == stage,
                            onClick = {
                                val old = stageHolder.value
                                if (old != stage) {
                                    // The chip moves and the old error clears before the request,
                                    // so the choice shows at once.
                                    stageHolder.value = stage
                                    errorHolder.value = ""
                                    // Runs on the screen's scope, so closing the dialog does not
                                    // cancel the request; the previous stage goes along with both
                                    // holders.
                                    scope.launch {
                                        updateLogisticsStage(container, opened.id, stage, old, { tick++ }, stageHolder, errorHolder)
                                    }
                                }
                            },
                            label = { Text(title) },
                        )
                    }
                }
                if (errorHolder.value.isNotEmpty()) ErrorBanner(errorHolder.value)
            }
        },
    )
}
