package ru.weltalio.app.features.market

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.ui.Alignment
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextStyle
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.PickedFile
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.ui.components.ErrorBanner
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.Theme

/** Уровни доступа продавца. */
internal suspend fun loadAccessLevels(
    container: AppContainer,
    levels: MutableState<List<AccessLevelDTO>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    loading.value = true
    runCatching { MarketParityApi.accessLevels(container.apiClient) }
        .onSuccess { levels.value = it }.onFailure { error.value = it.humanized() }
    loading.value = false
}

/** Файлы комплекта [listingId]. */
internal suspend fun loadListingFiles(
    container: AppContainer,
    listingId: Int,
    files: MutableState<List<ListingFileDTO>>,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    loading.value = true
    runCatching { MarketParityApi.listingFiles(container.apiClient, listingId) }
        .onSuccess { files.value = it }.onFailure { error.value = it.humanized() }
    loading.value = false
}

/** Размер выбранного файла в мегабайтах (предел загрузки файлов комплекта — 12 МБ). */
internal val PickedFile.sizeMb: Double get() = bytes.size / 1048576.0

internal fun listingFiles(files: MutableState<List<ListingFileDTO>>): List<ListingFileDTO> = files.value

internal fun setListingError(error: MutableState<String?>, value: String) {
    error.value = value
}

internal fun setListingBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

/** Журнал оплат и долги по проданным комплектам. */
internal suspend fun loadPayments(
    container: AppContainer,
    payments: MutableState<List<KitPaymentDTO>>,
    error: MutableState<String?>,
    pending: MutableState<PendingPaymentsDTO>,
    loading: MutableState<Boolean>,
) {
    loading.value = true
    runCatching {
        payments.value = MarketParityApi.payments(container.apiClient)
        pending.value = MarketParityApi.pendingPayments(container.apiClient)
    }.onFailure { error.value = it.humanized() }
    loading.value = false
}

internal fun setPaymentsError(error: MutableState<String?>, value: String) {
    error.value = value
}

/** Строка «подпись — значение» карточки аналитики. */
@Composable
internal fun AnalyticsRowLine(label: String, value: String, color: Color = Theme.palette.ink) {
    Row(Modifier.fillMaxWidth()) {
        Text(label, color = Theme.palette.inkSoft, fontSize = 12.sp, modifier = Modifier.weight(1f))
        Text(value, color = color, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Платёж журнала: дата, комплект, сумма в валюте и в рублях, комментарий, автор. */
@Composable
internal fun PaymentRow(payment: KitPaymentDTO, onDelete: () -> Unit) {
    val p = Theme.palette
    Column(Modifier.fillMaxWidth().glassCard().padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            listOf(MarketLabels.date(payment.date), payment.listingTitle).filter { it.isNotBlank() }.joinToString(" · "),
            color = p.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
        )
        Text(
            MarketLabels.price(payment.amount, payment.currency) +
                (if (payment.currency != "RUB") " × ${payment.rate} = ${MarketLabels.price(payment.amountRub)}" else ""),
            color = p.brick, fontSize = 13.sp,
        )
        if (payment.comment.isNotBlank()) Text(payment.comment, color = p.inkSoft, fontSize = 12.sp)
        Row {
            Text(payment.createdByName, color = p.inkSoft, fontSize = 11.sp, modifier = Modifier.weight(1f).padding(top = 12.dp))
            TextButton(onDelete) { DeleteButtonText(p)(this) }
        }
    }
}

/** Страница раздела продавца: шапка, ошибка и ленивый список. */
@Composable
internal fun SellerPage(title: String, onBack: () -> Unit, error: String?, content: LazyListScope.() -> Unit) {
    Column(Modifier.fillMaxSize().background(Theme.palette.background)) {
        MarketHeader(title, onBack)
        error?.let { Column(Modifier.padding(horizontal = 16.dp)) { ErrorBanner(it) } }
        LazyColumn(
            Modifier.fillMaxSize(),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content,
        )
    }
}

/** Карточка строки списка: заголовок и строки пояснений. */
@Composable
internal fun RecordCard(title: String, lines: List<String>, modifier: Modifier = Modifier) {
    val p = Theme.palette
    Column(modifier.fillMaxWidth().glassCard().padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(title, color = p.ink, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        lines.filter { it.isNotBlank() }.forEach { Text(it, color = p.inkSoft, fontSize = 12.sp) }
    }
}

/**
 * Форма раздела поверх экрана, на всю его площадь (окно диалога с полем ввода не даёт тестам
 * дождаться покоя: курсор в нём мигает без конца). Те же слоты, что у AlertDialog.
 */
@Composable
internal fun SellerForm(
    onDismissRequest: () -> Unit,
    title: @Composable () -> Unit,
    text: @Composable () -> Unit,
    confirmButton: @Composable () -> Unit,
    dismissButton: @Composable () -> Unit = {},
) {
    BackHandler(onBack = onDismissRequest)
    Column(
        Modifier.fillMaxSize().background(Theme.palette.background).pointerInput(Unit) {}.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        ProvideTextStyle(TextStyle(color = Theme.palette.ink, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)) { title() }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) { text() }
        Row(Modifier.align(Alignment.End)) { dismissButton(); confirmButton() }
    }
}
