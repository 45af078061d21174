/*
 * Shows one deal and lets a user with the deal.manage permission act on it while holding it. Each
 * action form is drawn inline under the header. On entry the screen tries to take the hold and
 * then loads the deal through LoadDealAction, which shares the loading, error, deal and refresh
 * states. A disposable effect releases the hold. Every action goes through act, which closes the
 * open form and launches the work in the screen's scope. The action helpers get isActing, deal,
 * actionError and onDealChanged. dealPrimaryStep and dealAltActions turn the deal's state string
 * into buttons. A return created here replaces the card with ReturnDetailScreen until back is
 * pressed.
 */
package ru.weltalio.app.features.deals

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.AssignmentReturn
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.outlined.Handshake
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.core.store.moneyDisplay
import ru.weltalio.app.features.documents.DocDates
import ru.weltalio.app.features.documents.DocHeader
import ru.weltalio.app.features.documents.DocInfoCard
import ru.weltalio.app.features.documents.DocLinesCard
import ru.weltalio.app.features.documents.DocMenuAction
import ru.weltalio.app.features.documents.DocMoreMenu
import ru.weltalio.app.features.documents.DocSectionTitle
import ru.weltalio.app.features.documents.DocTopBar
import ru.weltalio.app.features.documents.ReturnDetailScreen
import ru.weltalio.app.features.documents.ReturnsApi
import ru.weltalio.app.features.products.EditField
import ru.weltalio.app.features.products.LabeledPicker
import ru.weltalio.app.features.products.ProductList
import ru.weltalio.app.features.products.ProductsApi
import ru.weltalio.app.features.receipts.ReceiptLine
import ru.weltalio.app.ui.components.ErrorBanner
import ru.weltalio.app.ui.components.ErrorState
import ru.weltalio.app.ui.components.LoadingBox
import ru.weltalio.app.ui.components.PrimaryButton
import ru.weltalio.app.ui.components.RefreshableBox
import ru.weltalio.app.ui.components.SearchField
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.rememberHaptics
import ru.weltalio.app.ui.theme.Theme

/** Открытый диалог карточки сделки. */
private enum class DealDialog { RESERVE, SKIP_REASON, PAY, REFUND, BALANCE, COMMENT, CUSTOMER, ASSIGNEE, SOURCE, ADD_LINES, LINE, RETURN }

/**
 * Карточка сделки: пока открыта, сделка удерживается за сотрудником; состояния, оплаты, позиции,
 * поля и снимки отгрузки.
 */
@Composable
fun DealDetailScreen(
    container: AppContainer,
    dealId: Int,
    onDealChanged: () -> Unit,
    onBack: () -> Unit,
    seed: DealDTO? = null,
) {
    val p = Theme.palette
    val scope = rememberCoroutineScope()
    val haptics = rememberHaptics()
    // Keyed on dealId, so a seed passed in is shown immediately as the current deal, before any
    // load finishes.
    val deal = remember(dealId) { mutableStateOf(seed) }
    // The loading spinner is needed only when there is no seed to show.
    val isLoading = remember { mutableStateOf(seed == null) }
    val isRefreshing = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val isActing = remember { mutableStateOf(false) }
    val actionError = remember { mutableStateOf<String?>(null) }
    // Holds the name of whoever else holds the deal. While it is non-null, editable is false and
    // the card is read-only.
    var heldBy by remember { mutableStateOf<String?>(null) }
    // At most one form is open at a time. Setting this to null closes the current one.
    var dialog by remember { mutableStateOf<DealDialog?>(null) }
    // Set together with dialog = LINE by the edit button on a line. The LINE form draws nothing
    // while this is null.
    var editedLine by remember { mutableStateOf<ReceiptLine?>(null) }
    // Id of a return opened from this card. While it is set, the return screen replaces the card.
    var openedReturn by remember { mutableStateOf<Int?>(null) }
    val canManage = container.authStore.can("deal.manage")
    // Built once per dealId and called as load() from the initial effect, from retry and from
    // pull-to-refresh.
    val load = remember(dealId) { LoadDealAction(container, dealId, isLoading, errorMessage, deal, isRefreshing) }

    // The hold is attempted only with the manage permission. Without it heldBy stays null, but
    // editable is still false through canManage.
    LaunchedEffect(dealId) {
        if (canManage) {
            runCatching { DealDetailApi.hold(container.apiClient, dealId) }
                .onSuccess { heldBy = null }
                .onFailure { heldBy = DealDetailApi.holderName(it) }
        }
        // The deal loads after the hold attempt, whatever its outcome.
        load()
    }
    // The hold is released when the card leaves the screen.
    DisposableEffect(dealId) { DealDetailDisposeEffect(container, dealId) }

    // Closing the form before launching means the form disappears while its action runs. The block
    // is not wrapped here, so callers pass blocks that handle their own failures.
    fun act(block: suspend () -> Unit) {
        dialog = null
        scope.launch { block() }
    }

    // The open form shows inline under the header.
    val dialogs: @Composable () -> Unit = {
        val close = { dialog = null }
        fun run(block: suspend () -> DealDTO) = act { runDealAction(haptics, onDealChanged, isActing, deal, actionError, block) }
        when (dialog) {
            DealDialog.RESERVE -> {
                // The form state is created inside this branch, so it starts from its defaults (3
                // days here) each time the form opens.
                val days = remember { mutableStateOf("3") }
                FormDialog("Резерв", "Зарезервировать", close, { act { runReserveAction(container, dealId, days, haptics, onDealChanged, isActing, deal, actionError) } }) {
                    EditField("Дней резерва", days.value, keyboardType = KeyboardType.Number) { days.value = it }
                }
            }
            DealDialog.SKIP_REASON -> {
                // skipReasons holds pairs of key and label. The reason starts at the first key,
                // and the picker label is looked up by that key.
                var reason by remember { mutableStateOf(DealDetailApi.skipReasons.first().first) }
                FormDialog("Выдать без полной оплаты", "Готово к выдаче", close, { run { requestMarkReady(container, dealId, reason) } }) {
                    LabeledPicker("Причина", DealDetailApi.skipReasons.first { it.first == reason }.second, DealDetailApi.skipReasons) { reason = it }
                }
            }
            // The three payment forms share one branch and one set of field states. kind decides
            // the title, the fields and which action confirm runs.
            DealDialog.PAY, DealDialog.REFUND, DealDialog.BALANCE -> {
                val kind = dialog
                var amount by remember { mutableStateOf("") }
                var comment by remember { mutableStateOf("") }
                var source by remember { mutableStateOf<Int?>(null) }
                var sources by remember { mutableStateOf<List<PaymentSourceOption>>(emptyList()) }
                var sourcesError by remember { mutableStateOf<String?>(null) }
                // Payment sources are fetched each time this form opens. A failure is shown under
                // the source picker and does not block submitting.
                LaunchedEffect(Unit) {
                    runCatching { DealDetailApi.paymentSources(container.apiClient) }
                        .onSuccess { sources = it; sourcesError = null }
                        .onFailure { sourcesError = humanized(it) }
                }
                val title = when (kind) { DealDialog.PAY -> "Принять оплату"; DealDialog.REFUND -> "Вернуть оплату"; else -> "Оплатить с баланса клиента" }
                FormDialog(title, "Провести", close, {
                    when (kind) {
                        // If no source has been picked, 0 is sent as the source id.
                        DealDialog.PAY -> act { RunDealWithComment(container, dealId, source ?: 0, amount, comment, haptics, onDealChanged, isActing, deal, actionError)() }
                        // A refund passes source as nullable. The "На баланс клиента" option has
                        // an empty key, which toIntOrNull turns into null.
                        DealDialog.REFUND -> act { RunRefundAction(container, dealId, source, amount, haptics, onDealChanged, isActing, deal, actionError)() }
                        else -> act { payFromBalanceAndRefresh(container, dealId, amount, haptics, onDealChanged, isActing, deal, actionError) }
                    }
                }) {
                    // The placeholder is shown only for refunds, where an empty amount reads as
                    // "all that was paid".
                    EditField("Сумма", amount, keyboardType = KeyboardType.Decimal, placeholder = if (kind == DealDialog.REFUND) "Всё оплаченное" else null) { amount = it }
                    if (kind != DealDialog.BALANCE) {
                        // Only refunds get the leading empty-key option. The label falls back to
                        // "Выберите" when no option key matches, for example on a payment with a
                        // null source.
                        val options = (if (kind == DealDialog.REFUND) listOf("" to "На баланс клиента") else emptyList()) +
                            sources.map { it.id.toString() to it.title }
                        LabeledPicker("Источник", options.firstOrNull { it.first == (source?.toString() ?: "") }?.second ?: "Выберите", options) { source = it.toIntOrNull() }
                        sourcesError?.let { Text(it, color = p.danger, fontSize = 12.sp) }
                    }
                    if (kind == DealDialog.PAY) EditField("Комментарий", comment) { comment = it }
                }
            }
            DealDialog.COMMENT -> {
                // Prefilled with the deal's current comment, or empty when there is none.
                var text by remember { mutableStateOf(deal.value?.document?.comment.orEmpty()) }
                // setCommentAction builds the block that run executes.
                FormDialog("Комментарий", "Сохранить", close, { run(setCommentAction(container, dealId, text)) }) {
                    EditField("Комментарий", text, singleLine = false) { text = it }
                }
            }
            DealDialog.CUSTOMER -> CustomerPickerDialog(container, close) { picked ->
                act { saveDealChanges(container, dealId, mapOf("customer" to picked.id), haptics, onDealChanged, isActing, deal, actionError) }
            }
            // The staff list is loaded when the form opens. Each entry is offered as its userId
            // with its title.
            DealDialog.ASSIGNEE -> OptionsDialog("Ответственный", close, { DealDetailApi.staff(container.apiClient).map { it.userId to it.title } }) { id ->
                act { saveDealChanges(container, dealId, mapOf("responsible_user" to id), haptics, onDealChanged, isActing, deal, actionError) }
            }
            DealDialog.SOURCE -> OptionsDialog("Источник сделки", close, { DealDetailApi.dealSources(container.apiClient).map { it.id to it.name } }) { id ->
                act { saveDealChanges(container, dealId, mapOf("deal_source" to id), haptics, onDealChanged, isActing, deal, actionError) }
            }
            // A picked product is sent as a one-element list. A new product is sent as name and
            // price text.
            DealDialog.ADD_LINES -> AddLinesDialog(container, close,
                onPicked = { picked -> act { RunAddLinesAction(container, dealId, listOf(picked), haptics, onDealChanged, isActing, deal, actionError)() } },
                onNew = { name, price -> act { runNewProductAction(container, dealId, name, price, haptics, onDealChanged, isActing, deal, actionError) } },
            )
            // Draws nothing unless editedLine is set. The name and price fields start from that
            // line's current values.
            DealDialog.LINE -> editedLine?.let { line ->
                var name by remember { mutableStateOf(line.productName) }
                var price by remember { mutableStateOf(line.unitPrice) }
                InlineDialog(
                    onDismissRequest = close,
                    title = { Text("Позиция") },
                    text = {
                        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            EditField("Название", name) { name = it }
                            EditField("Цена", price, keyboardType = KeyboardType.Decimal) { price = it }
                        }
                    },
                    confirmButton = { TextButton(onClick = { act { runSetLineAction(container, dealId, line, price, name, haptics, onDealChanged, isActing, deal, actionError) } }) { Text("Сохранить") } },
                    dismissButton = {
                        TextButton(onClick = { act { removeLineAndRun(container, dealId, line.id, haptics, onDealChanged, isActing, deal, actionError) } }) {
                            Text("Убрать из сделки", color = p.danger)
                        }
                    },
                )
            }
            DealDialog.RETURN -> {
                // Product ids chosen for the return. The set starts empty each time the form
                // opens.
                var picked by remember { mutableStateOf(emptySet<Int>()) }
                FormDialog("Возврат", "Оформить", close, {
                    // The ids are copied before launching, so toggling rows afterwards does not
                    // change what gets sent.
                    val ids = picked.toList()
                    act {
                        // The return is created directly, not through runDealAction, so isActing
                        // and the shown deal are not touched. On success the new return opens over
                        // the card.
                        runCatching { ReturnsApi.create(container.apiClient, dealId, ids) }
                            .onSuccess { actionError.value = null; openedReturn = it.id }
                            .onFailure { actionError.value = humanized(it) }
                    }
                }) {
                    deal.value?.document?.lines.orEmpty().forEach { line ->
                        val id = line.product ?: return@forEach
                        // Tapping the row adds the id if it is missing and removes it if it is
                        // present.
                        Row(Modifier.fillMaxWidth().clickable { picked = if (id in picked) picked - id else picked + id }, verticalAlignment = Alignment.CenterVertically) {
                            // The checkbox has no handler of its own, so the whole row takes the
                            // click.
                            Checkbox(id in picked, null)
                            Text("${line.productNumber} · ${line.productName}", color = p.ink)
                        }
                    }
                }
            }
            null -> Unit
        }
    }

    // A return made from the card opens over it; back comes to the card.
    openedReturn?.let { id ->
        BackHandler { openedReturn = null }
        ReturnDetailScreen(container, id, onBack = { openedReturn = null })
        // Leaving early skips the card's whole layout, forms included, until openedReturn is
        // cleared.
        return
    }

    val d = deal.value
    Column(Modifier.fillMaxSize().background(p.background)) {
        // Editing needs both the manage permission and no other holder.
        val editable = canManage && heldBy == null
        // Alternative actions exist only once a deal is loaded. The filter empties the list
        // whenever the card is not editable.
        val alt = d?.let { dealAltActions(it, ::act, container, dealId, haptics, onDealChanged, isActing, deal, actionError) { dialog = it } }
            .orEmpty().filter { editable }
        // An empty doc number falls back to "Сделка". The overflow menu appears only if some alt
        // action is marked inMenu.
        DocTopBar(d?.document?.docNumber?.ifEmpty { null } ?: "Сделка", onBack, if (alt.any { it.inMenu }) ({
            DocMoreMenu(alt.filter { it.inMenu }.map { DocMenuAction(it.title, it.icon, it.destructive, it.run) }, enabled = !isActing.value)
        }) else null)
        when {
            // The spinner shows only while there is no deal yet. With a seed or an earlier load,
            // the deal shows during reloads.
            d == null && isLoading.value -> LoadingBox()
            // Retry sets isLoading first, so the spinner replaces the error while load runs.
            d == null -> ErrorState(errorMessage.value ?: "Сделка не загрузилась") { scope.launch { isLoading.value = true; load() } }
            else -> RefreshableBox(isRefreshing.value, {
                // The refresh flag is set before launching so the indicator shows right away.
                // Clearing it is left to LoadDealAction, which received isRefreshing.
                isRefreshing.value = true
                scope.launch { load() }
            }, Modifier.fillMaxWidth().weight(1f)) {
                Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Shown when another person holds the deal. It explains why no action buttons
                    // appear.
                    heldBy?.let { ErrorBanner("Сделку сейчас ведёт $it — карточка только для просмотра.") }
                    actionError.value?.let { ErrorBanner(it) }
                    DocHeader(
                        status = d.stateDisplay, statusIcon = Icons.Outlined.Handshake, statusTint = dealStateColor(d.state),
                        dateText = DocDates.short(d.document.docDate), subtitle = d.customerName.ifEmpty { "Без клиента" },
                        amount = moneyDisplay(d.totalAmount), positions = DocDates.positions(d.document.lines.size),
                    )
                    // The open form, if any, is drawn here under the header, inside the scrolling
                    // column.
                    dialogs()
                    if (editable) {
                        // A null step, as for delivered or cancelled deals, draws no primary
                        // button.
                        dealPrimaryStep(d, ::act, container, dealId, haptics, onDealChanged, isActing, deal, actionError) { dialog = it }?.let { step ->
                            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                // The button is also disabled while an action is running, and it
                                // shows a loading state at that time.
                                PrimaryButton(step.title, Modifier.fillMaxWidth(), enabled = step.enabled && !isActing.value, loading = isActing.value, onClick = step.run)
                                Text(step.subtitle, color = p.inkSoft, fontSize = 12.sp)
                            }
                        }
                        // Alternative actions not meant for the menu become outlined buttons. The
                        // row is skipped when there are none.
                        alt.filter { !it.inMenu }.takeIf { it.isNotEmpty() }?.let { list ->
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                list.forEach { a ->
                                    OutlinedButton(onClick = a.run, enabled = !isActing.value) {
                                        Icon(a.icon, null, tint = if (a.destructive) p.danger else p.accent)
                                        Text(a.title, color = p.ink, fontSize = 13.sp, modifier = Modifier.padding(start = 4.dp))
                                    }
                                }
                            }
                        }
                    }

                    DocSectionTitle("Оплата")
                    Column(Modifier.fillMaxWidth().glassCard().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Оплачено ${moneyDisplay(d.paidAmount)} из ${moneyDisplay(d.totalAmount)}", color = p.ink, fontSize = 15.sp)
                        if (d.paymentSkipReasonDisplay.isNotEmpty()) Text("Без оплаты: ${d.paymentSkipReasonDisplay}", color = p.warning, fontSize = 13.sp)
                        // The payment buttons are hidden for cancelled deals, in addition to the
                        // editable check.
                        if (editable && d.state != "cancelled") Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            TextButton(onClick = { dialog = DealDialog.PAY }) { Text("Принять оплату") }
                            TextButton(onClick = { dialog = DealDialog.REFUND }) { Text("Вернуть") }
                            TextButton(onClick = { dialog = DealDialog.BALANCE }) { Text("С баланса") }
                        }
                    }

                    DocSectionTitle("Товары")
                    // Lines can be changed only on an editable card and only in states that
                    // DealDetailApi.linesEditable accepts.
                    val linesEditable = editable && DealDetailApi.linesEditable(d.state)
                    DocLinesCard(
                        d.document.lines, total = moneyDisplay(d.totalAmount), emptyText = "В сделке нет товаров",
                        trailing = if (linesEditable) ({ line ->
                            IconButton(onClick = { editedLine = line; dialog = DealDialog.LINE }) {
                                Icon(Icons.Default.Edit, "Изменить позицию", tint = p.accent)
                            }
                        }) else null,
                    )
                    // The add button is offered only under the same condition as the per-line edit
                    // buttons.
                    if (linesEditable) TextButton(onClick = { dialog = DealDialog.ADD_LINES }) { Text("Добавить товар") }

                    DocSectionTitle("Сделка")
                    DocInfoCard(
                        listOf(
                            "Клиент" to d.customerName, "Ответственный" to d.responsibleUserName,
                            "Источник" to d.dealSourceName, "Комментарий" to d.document.comment,
                            "Адрес доставки" to d.deliveryAddress,
                            "Резерв до" to d.reservationUntil?.let(DocDates::long).orEmpty(),
                        ),
                    )
                    // These buttons open the forms for the customer, responsible person, source
                    // and comment, which save through saveDealChanges or run.
                    if (editable) Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        TextButton(onClick = { dialog = DealDialog.CUSTOMER }) { Text("Клиент") }
                        TextButton(onClick = { dialog = DealDialog.ASSIGNEE }) { Text("Ответственный") }
                        TextButton(onClick = { dialog = DealDialog.SOURCE }) { Text("Источник") }
                        TextButton(onClick = { dialog = DealDialog.COMMENT }) { Text("Комментарий") }
                    }

                    // Photos are editable under the same condition as the card, except when the
                    // deal is cancelled.
                    DealPhotosSection(container, dealId, editable = editable && d.state != "cancelled")
                }
            }
        }
    }

}

/** Главный шаг для состояния сделки; null, когда шагать некуда. */
private fun dealPrimaryStep(
    d: DealDTO,
    act: (suspend () -> Unit) -> Unit,
    container: AppContainer,
    dealId: Int,
    haptics: ru.weltalio.app.ui.Haptics,
    onChanged: () -> Unit,
    isActing: MutableState<Boolean>,
    deal: MutableState<DealDTO?>,
    actionError: MutableState<String?>,
    openDialog: (DealDialog) -> Unit,
): DealPrimaryStep? {
    // Amounts come as text and are compared as decimals, with unparseable text counted as 0. For
    // example, paid "1500.00" against total "1500" compares by value, 1500.00 ≥ 1500, so it counts
    // as paid. If both are empty, 0 ≥ 0 is also paid.
    val paid = (d.paidAmount.toBigDecimalOrNull() ?: 0.toBigDecimal()) >= (d.totalAmount.toBigDecimalOrNull() ?: 0.toBigDecimal())
    // The state string picks the step: draft takes the deal into work; in_work, reserved and
    // awaiting_payment lead to ready to deliver; ready_to_deliver leads to delivery. Every other
    // state gets no step.
    return when (d.state) {
        "draft" -> DealPrimaryStep("Взять в работу", "Сделка закрепится за вами", true) {
            act { runDealDetailAction(container, dealId, haptics, onChanged, isActing, deal, actionError) }
        }
        "in_work", "reserved", "awaiting_payment" -> DealPrimaryStep(
            "Готово к выдаче",
            if (paid) "Товары собраны, оплата получена" else "Оплата не полная — понадобится причина",
            d.document.lines.isNotEmpty(),
        ) {
            // A fully paid deal is marked ready directly. Otherwise the skip-reason form opens,
            // and it marks the deal ready with a chosen reason.
            if (paid) act { markReadyAction(container, dealId, haptics, onChanged, isActing, deal, actionError) }
            else openDialog(DealDialog.SKIP_REASON)
        }
        "ready_to_deliver" -> DealPrimaryStep("Выдать", "Клиент получил товары", true) {
            act { deliverAndRefresh(container, dealId, haptics, onChanged, isActing, deal, actionError) }
        }
        else -> null
    }
}

/** Остальные действия над сделкой: резерв, ожидание оплаты, возврат, откат и отмена. */
private fun dealAltActions(
    d: DealDTO,
    act: (suspend () -> Unit) -> Unit,
    container: AppContainer,
    dealId: Int,
    haptics: ru.weltalio.app.ui.Haptics,
    onChanged: () -> Unit,
    isActing: MutableState<Boolean>,
    deal: MutableState<DealDTO?>,
    actionError: MutableState<String?>,
    openDialog: (DealDialog) -> Unit,
): List<DealAltAction> = buildList {
    // Actions are added in a fixed order: reserve, awaiting payment, return, revert, cancel. For
    // example, in_work gives Резерв and Ждёт оплаты as buttons, plus revert and cancel in the
    // menu.
    if (d.state in setOf("in_work", "awaiting_payment", "reserved")) add(DealAltAction("Резерв", Icons.Default.Lock) { openDialog(DealDialog.RESERVE) })
    if (d.state in setOf("in_work", "reserved")) {
        add(DealAltAction("Ждёт оплаты", Icons.Default.Payments) {
            act { markAwaitingPaymentAction(container, dealId, haptics, onChanged, isActing, deal, actionError) }
        })
    }
    // A return can be created only for a delivered deal.
    if (d.state == "delivered") add(DealAltAction("Оформить возврат", Icons.AutoMirrored.Filled.AssignmentReturn) { openDialog(DealDialog.RETURN) })
    // Stepping back is offered in every state except draft, including delivered and cancelled.
    if (d.state != "draft") {
        add(DealAltAction("Вернуть на шаг назад", Icons.AutoMirrored.Filled.Undo, inMenu = true) {
            act { revertDealAndRun(container, dealId, haptics, onChanged, isActing, deal, actionError) }
        })
    }
    // Cancelling is offered in every state except delivered and cancelled.
    if (d.state !in setOf("delivered", "cancelled")) {
        add(DealAltAction("Отменить сделку", Icons.Default.Block, destructive = true, inMenu = true) {
            act { cancelAndRefresh(container, dealId, haptics, onChanged, isActing, deal, actionError) }
        })
    }
}

/** Диалог с полями и кнопкой подтверждения. */
@Composable
private fun FormDialog(title: String, confirm: String, onDismiss: () -> Unit, onConfirm: () -> Unit, content: @Composable () -> Unit) {
    // Confirming only calls onConfirm. The callers close the form through act, which clears dialog
    // before launching.
    InlineDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = { Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { content() } },
        confirmButton = { TextButton(onClick = onConfirm) { Text(confirm) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/** Выбор из списка, который грузит [load]: пары «id — подпись». */
@Composable
private fun OptionsDialog(title: String, onDismiss: () -> Unit, load: suspend () -> List<Pair<Int, String>>, onPick: (Int) -> Unit) {
    val p = Theme.palette
    // null means not loaded yet, which differs from an empty list: while it is null, no rows are
    // drawn.
    var options by remember { mutableStateOf<List<Pair<Int, String>>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Loads once per opening. A failure is shown as text above the list.
    LaunchedEffect(Unit) { runCatching { load() }.onSuccess { options = it }.onFailure { error = humanized(it) } }
    InlineDialog(
        onDismissRequest = onDismiss,
        title = { Text(title) },
        text = {
            Column(Modifier) {
                error?.let { Text(it, color = p.danger) }
                // Picking a row calls onPick. Closing is left to the caller, which goes through
                // act.
                options?.forEach { (id, label) ->
                    Text(label, color = p.ink, modifier = Modifier.fillMaxWidth().clickable { onPick(id) }.padding(vertical = 10.dp))
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/** Клиент сделки: поиск среди клиентов или новый клиент по имени и телефону. */
@Composable
internal fun CustomerPickerDialog(container: AppContainer, onDismiss: () -> Unit, onPick: (CustomerOption) -> Unit) {
    val p = Theme.palette
    val scope = rememberCoroutineScope()
    var search by remember { mutableStateOf("") }
    var found by remember { mutableStateOf<List<CustomerOption>>(emptyList()) }
    var name by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // The lookup restarts whenever the search text changes, including the initial empty text. A
    // change cancels the previous lookup still in flight.
    LaunchedEffect(search) {
        runCatching { DealDetailApi.customers(container.apiClient, search) }.onSuccess { found = it }.onFailure { error = humanized(it) }
    }
    InlineDialog(
        onDismissRequest = onDismiss,
        title = { Text("Клиент") },
        text = {
            Column(Modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SearchField(search, { search = it }, "Имя или телефон")
                found.forEach { c ->
                    Text(c.title, color = p.ink, modifier = Modifier.fillMaxWidth().clickable { onPick(c) }.padding(vertical = 10.dp))
                }
                Text("Новый клиент", color = p.inkSoft, fontSize = 13.sp)
                EditField("Имя", name) { name = it }
                EditField("Телефон", phone, keyboardType = KeyboardType.Phone) { phone = it }
                error?.let { Text(it, color = p.danger, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            TextButton(enabled = name.isNotBlank(), onClick = {
                scope.launch {
                    // A created customer goes to onPick exactly like one picked from the search.
                    runCatching { DealDetailApi.createCustomer(container.apiClient, name.trim(), phone.trim()) }
                        .onSuccess(onPick).onFailure { error = humanized(it) }
                }
            }) { Text("Создать") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/** Добавить в сделку товар со склада (поиск) или новый товар по названию и цене. */
@Composable
private fun AddLinesDialog(container: AppContainer, onDismiss: () -> Unit, onPicked: (ProductList) -> Unit, onNew: (String, String) -> Unit) {
    val p = Theme.palette
    var search by remember { mutableStateOf("") }
    var found by remember { mutableStateOf<List<ProductList>>(emptyList()) }
    var name by remember { mutableStateOf("") }
    var price by remember { mutableStateOf("") }
    // A blank search clears the results without a request. A failed search also just shows no
    // results.
    LaunchedEffect(search) {
        found = if (search.isBlank()) emptyList()
        else runCatching { ProductsApi.list(container.apiClient, search = search).results }.getOrDefault(emptyList())
    }
    InlineDialog(
        onDismissRequest = onDismiss,
        title = { Text("Добавить товар") },
        text = {
            Column(Modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                SearchField(search, { search = it }, "Номер или название")
                found.forEach { pr ->
                    Text("${pr.productNumber} · ${pr.displayName}", color = p.ink, modifier = Modifier.fillMaxWidth().clickable { onPicked(pr) }.padding(vertical = 10.dp))
                }
                Text("Новый товар", color = p.inkSoft, fontSize = 13.sp)
                EditField("Название", name) { name = it }
                EditField("Цена", price, keyboardType = KeyboardType.Decimal) { price = it }
            }
        },
        confirmButton = { TextButton(enabled = name.isNotBlank() && price.isNotBlank(), onClick = { onNew(name.trim(), price.trim()) }) { Text("Создать товар") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Отмена") } },
    )
}

/** Форма поверх карточки — в её же окне: заголовок, поля и кнопки. */
@Composable
internal fun InlineDialog(
    onDismissRequest: () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: @Composable () -> Unit,
) {
    // Drawn as a card inside the screen's own column, not as a separate window.
    Column(Modifier.fillMaxWidth().glassCard().padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        androidx.compose.material3.ProvideTextStyle(androidx.compose.ui.text.TextStyle(fontSize = 17.sp, color = Theme.palette.ink)) { title() }
        text()
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            dismissButton()
            confirmButton()
        }
    }
    // Registered while the form is composed, so a back press closes the form instead of leaving
    // the card.
    androidx.activity.compose.BackHandler(onBack = onDismissRequest)
}
