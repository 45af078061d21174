/*
 * Shows the details of one transfer. It loads the transfer once by id through TransfersApi and
 * keeps it in local Compose state. It renders route, cargo, contact, and transport or timeline
 * cards, followed by action buttons. Each button posts a transition path and replaces the item
 * with the transfer the server returns, while a failure only sets the error text. The acting flag
 * stops transitions from overlapping and turns every button label into "..." while a request runs.
 */
package ru.weltalio.app.features.documents

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.outlined.Circle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.ui.theme.Theme

/** транспорт + конвертация в строку — общие хелперы. */
private fun TransportationDTO.vehicleText(): String? {
    // The state number comes before the model, and blank values are dropped. For example, "A123BC"
    // with a blank model gives "A123BC", and two nulls give null, which the caller shows as "Не
    // назначен".
    val parts = listOfNotNull(vehicleStateNumber, vehicleModel)
        .filter { it.isNotBlank() }
    // takeIf turns an empty list into null instead of an empty string, so the caller's elvis
    // fallback can apply.
    return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
}

/**
 * Both null and a blank string such as "  " become null, and any other string is returned
 * unchanged. This lets a `?.let` skip the whole row.
 */
private fun String?.convertText(): String? = this?.takeIf { it.isNotBlank() }

@Composable
fun TransferDetailScreen(container: AppContainer, transferId: Int, onBack: () -> Unit) {
    // This scope belongs to the composition, so a pending load or transition is cancelled when the
    // screen leaves composition.
    val scope = rememberCoroutineScope()
    // A null item is the only signal for loading. Only a successful fetch or transition ever
    // assigns it.
    var item by remember { mutableStateOf<TransferDTO?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // This flag is shared by transition(), which uses it as a guard, and the action buttons, which
    // use it for their label.
    var acting by remember { mutableStateOf(false) }

    // Runs a transfer action; ignored while another one is in progress.
    fun transition(path: String) {
        // A second tap while a request is still running returns here without starting another
        // call.
        if (!acting) {
            acting = true
            scope.launch {
                runCatching { TransfersApi.transition(container.apiClient, transferId, path) }
                    .onSuccess { item = it; error = null }
                    .onFailure { error = humanized(it) }
                // The flag is cleared after both success and failure, so the buttons work again
                // after an error.
                acting = false
            }
        }
    }

    // The transfer is fetched when the screen first composes and again whenever transferId
    // changes.
    LaunchedEffect(transferId) {
        runCatching { TransfersApi.get(container.apiClient, transferId) }
            .onSuccess { item = it; error = null }
            .onFailure { error = humanized(it) }
    }

    WeltaLioTopBar(title = "Перевозка", onBack = onBack)

    // Delegated state properties cannot be smart-cast, so they are copied into local vals before
    // the null checks below.
    val i = item
    val e = error
    // Loading stays true until a transfer has arrived, even after an error has been set. Only
    // the initial load, onRetry and a successful transition fill the item.
    DetailStates(
        loading = i == null,
        error = if (e != null) e else null,
        onRetry = {
            scope.launch {
                // Retry repeats the initial fetch with the same handlers, so a success also clears
                // the error.
                runCatching { TransfersApi.get(container.apiClient, transferId) }
                    .onSuccess { item = it; error = null }
                    .onFailure { error = humanized(it) }
            }
        }
    ) {
        // This check is needed to use i as non-null inside the content lambda. The loading flag
        // passed above does not narrow its type.
        if (i != null) {
            LazyColumn(
                contentPadding = PaddingValues(18.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                item {
                    WzLayoutCard {
                        WzCardRow("Маршрут") {
                            WzText(body = i.route ?: "Маршрут будет доступен позже", tone = WzTone.INK)
                        }
                        WzHairline()
                        WzCardRow("Статус") { WzText(body = i.status?.humanizedTransferStatus() ?: "—") }
                        WzHairline()
                        WzCardRow("Маршрутный лист") {
                            WzText(
                                body = i.routeSheetNumber ?: "Будет доступен позже",
                                tone = if (i.routeSheetNumber == null) WzTone.MUTE else WzTone.INK
                            )
                        }
                    }
                }
                val request = i.request
                if (request != null) {
                    item {
                        WzLayoutCard {
                            WzCardRow("Груз") { WzText(body = request.title ?: "—", tone = WzTone.INK) }
                            WzHairline()
                            WzCardRow("Вес") { WzText(body = request.cargoWeightLabel ?: "—") }
                            WzHairline()
                            WzCardRow("Объём") { WzText(body = request.cargoVolumeLabel ?: "—") }
                            WzHairline()
                            WzCardRow("Тип") { WzText(body = request.cargoTypeLabel ?: "Груз") }
                            WzHairline()
                            WzCardRow("Степень опасности") { WzText(body = request.hazardClassLabel ?: "—") }
                        }
                    }
                    // The contact card appears only when the flag is exactly true, so both false
                    // and null hide the phone numbers.
                    if (request.canWeSeeNumbers == true) {
                        item {
                            WzLayoutCard {
                                WzCardRow("Заказчик", subtitle = request.customerTitle) {
                                    WzText(body = request.customerPhone ?: "—", tone = WzTone.INK)
                                }
                                WzHairline()
                                WzCardRow("Контакт", subtitle = request.customerContactName) {
                                    WzText(body = request.customerContactPhone ?: "—")
                                }
                            }
                        }
                    }
                }
                // Транспорт: тягач + полуприцеп + водитель.
                val transport = i.transportation
                if (transport != null) {
                    item {
                        WzLayoutCard {
                            WzCardRow("Тягач") { WzText(body = transport.vehicleText() ?: "Не назначен", tone = WzTone.INK) }
                            WzHairline()
                            WzCardRow("Полуприцеп") { WzText(body = transport.trailerText() ?: "Не указан") }
                            WzHairline()
                            WzCardRow("Перевозчик") { WzText(body = transport.carrierName ?: "—", tone = WzTone.INK) }
                            WzHairline()
                            // A null or blank driver name shows "Не назначен" in the muted tone.
                            // Any other name is shown in ink.
                            WzCardRow("Водитель") { WzText(body = transport.driverName?.takeIf { it.isNotBlank() } ?: "Не назначен", tone = if (transport.driverName.isNullOrBlank()) WzTone.MUTE else WzTone.INK) }
                            // The phone row and the hairline above it are both added only when the
                            // phone is non-blank, so the card never ends with a dangling divider.
                            transport.driverPhone.convertText()?.let { driverPhone ->
                                WzHairline()
                                WzCardRow("Телефон водителя") { WzText(body = driverPhone, tone = WzTone.INK) }
                            }
                        }
                    }
                } else if (!i.timeline.isNullOrEmpty()) {
                    // Без транспорта — блок таймлайна.
                    item {
                        // The timeline appears only when there is no transportation. All its
                        // entries share one lazy item, and an entry whose lines are null renders
                        // as empty text.
                        i.timeline.forEach { tl ->
                            WzInfoRow { WzText(body = tl.lines ?: "", tone = WzTone.INK) }
                        }
                    }
                }
                item {
                    // Every button reads the same acting flag, so a running transition shows "..."
                    // on all of them. Every button goes through transition(), which ignores taps
                    // while busy.
                    val actionBtn: @Composable (String, String) -> Unit = { label: String, path: String ->
                        WzButton(
                            ButtonConfig(
                                title = if (acting) "..." else label,
                                onClick = { transition(path) },
                                fullWidth = true
                            )
                        )
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        val availableActions = i.availableActions.orEmpty()
                        // A null action list counts as empty, so "accept" is shown. It is hidden
                        // only when "close" is among the available actions. The other transitions
                        // show only when available.
                        if (!availableActions.contains("close")) {
                            actionBtn("Подтвердить заявку", "accept")
                        }
                        // The order of these checks sets the order of the buttons from top to
                        // bottom. The label stays fixed per path, whatever order the server lists
                        // the actions in.
                        if ("create-route-sheet" in availableActions) actionBtn("Создать маршрутный лист", "create-route-sheet")
                        if ("form-documents" in availableActions) actionBtn("Сформировать документы", "form-documents")
                        if ("order-transport" in availableActions) actionBtn("Заказывать транспорт", "order-transport")
                        if ("pay" in availableActions) actionBtn("Оплатить перевозку", "pay")
                        if ("accept-documents" in availableActions) actionBtn("Подписать документы", "accept-documents")
                        // When "close" is available, this button appears and the accept button
                        // above is hidden, so the two never show together.
                        if ("close" in availableActions) actionBtn("Закрыть перевозку", "close")
                    }
                }
            }
        }
    }
}
