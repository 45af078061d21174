/*
 * Collects the fields for a new deal and sends them in a single create call, then passes the
 * returned deal to onCreated. On entry it loads the warehouses, keeping only the active ones and
 * preselecting the first, and it loads the deal sources. The customer comes from
 * CustomerPickerDialog, which is shown while pickCustomer is true. The create button stays
 * disabled until a customer and a warehouse are set and no request is running, and this is what
 * lets the click handler use the non-null assertions on both.
 */
package ru.weltalio.app.features.deals

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.features.documents.DocTopBar
import ru.weltalio.app.features.products.EditField
import ru.weltalio.app.features.products.LabeledPicker
import ru.weltalio.app.features.products.ProductsApi
import ru.weltalio.app.features.products.Warehouse
import ru.weltalio.app.ui.components.ErrorBanner
import ru.weltalio.app.ui.components.PrimaryButton
import ru.weltalio.app.ui.components.glassCard
import ru.weltalio.app.ui.theme.Theme

/** Новая сделка: клиент, склад, адрес и комментарий доставки, источник; товары [productIds] (из карточки товара) или уже в карточке сделки. */
@Composable
internal fun DealCreateScreen(container: AppContainer, onCancel: () -> Unit, productIds: List<Int> = emptyList(), onCreated: (DealDTO) -> Unit) {
    val p = Theme.palette
    val scope = rememberCoroutineScope()
    var customer by remember { mutableStateOf<CustomerOption?>(null) }
    var pickCustomer by remember { mutableStateOf(false) }
    var warehouses by remember { mutableStateOf<List<Warehouse>>(emptyList()) }
    var warehouse by remember { mutableStateOf<Int?>(null) }
    var sources by remember { mutableStateOf<List<DealSourceOption>>(emptyList()) }
    var source by remember { mutableStateOf<Int?>(null) }
    var address by remember { mutableStateOf("") }
    var comment by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Runs once, when the screen enters composition. If loading warehouses fails, an error banner
    // is shown. If loading sources fails, nothing is shown: the source picker just offers its
    // single empty choice.
    LaunchedEffect(Unit) {
        runCatching { ProductsApi.warehouses(container.apiClient) }
            .onSuccess { warehouses = it.filter { w -> w.isActive }; warehouse = warehouses.firstOrNull()?.id }
            .onFailure { error = humanized(it) }
        sources = runCatching { DealDetailApi.dealSources(container.apiClient) }.getOrDefault(emptyList())
    }
    Column(Modifier.fillMaxSize().background(p.background)) {
        DocTopBar("Новая сделка", onCancel)
        Column(
            Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                customer?.title ?: "Выберите клиента", color = if (customer == null) p.inkSoft else p.ink,
                modifier = Modifier.fillMaxWidth().glassCard().clickable { pickCustomer = true }.padding(14.dp),
            )
            val wOptions = warehouses.map { it.id.toString() to it.name }
            // Picker keys are warehouse ids written as text, and toIntOrNull turns the picked key
            // back into an id. The label falls back to "—" when no warehouse is selected.
            LabeledPicker("Склад", warehouses.firstOrNull { it.id == warehouse }?.name ?: "—", wOptions) { warehouse = it.toIntOrNull() }
            // The leading empty key means no source. toIntOrNull turns it into null, so picking
            // "Не указан" clears the source.
            val sOptions = listOf("" to "Не указан") + sources.map { it.id.toString() to it.name }
            // The label is found by comparing each key with the current source as text. For
            // example, a null source becomes "", which matches the "Не указан" entry.
            LabeledPicker("Источник", sOptions.first { it.first == (source?.toString() ?: "") }.second, sOptions) { source = it.toIntOrNull() }
            EditField("Адрес доставки", address) { address = it }
            EditField("Комментарий к доставке", comment, singleLine = false) { comment = it }
            // The picker closes both on dismiss and after a customer is picked.
            if (pickCustomer) CustomerPickerDialog(container, { pickCustomer = false }) { customer = it; pickCustomer = false }
            error?.let { ErrorBanner(it) }
        }
        PrimaryButton(
            "Создать сделку", Modifier.fillMaxWidth().padding(16.dp),
            enabled = customer != null && warehouse != null && !busy, loading = busy,
        ) {
            // busy is set before launching, so the button disables on the same frame. The reset at
            // the end runs whether the call succeeded or failed.
            busy = true
            scope.launch {
                runCatching {
                    // Address and comment are sent trimmed, and source may be null. productIds may
                    // be empty.
                    DealDetailApi.create(container.apiClient, customer!!.id, warehouse!!, productIds, address.trim(), comment.trim(), source)
                }.onSuccess(onCreated).onFailure { error = humanized(it) }
                busy = false
            }
        }
    }
}
