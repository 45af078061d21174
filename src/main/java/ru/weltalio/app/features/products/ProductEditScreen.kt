/*
 * Edits one product card as a form of string fields keyed by the API field names. `initial` is a
 * snapshot of the product taken when the screen opens, and `values` is the working copy; every
 * input, suggestion and OCR result goes through `set`. Saving compares the two maps and sends only
 * the keys whose value changed, so untouched fields never reach the server. The price field, and
 * prices picked from suggestions, are available only with the "product.price_manage" grant.
 */
package ru.weltalio.app.features.products

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import ru.weltalio.app.AppContainer
import ru.weltalio.app.core.MoneyInput
import ru.weltalio.app.core.net.humanized
import ru.weltalio.app.ui.components.ErrorBanner
import ru.weltalio.app.ui.components.PrimaryButton
import ru.weltalio.app.ui.theme.AppFonts
import ru.weltalio.app.ui.theme.Theme

/**
 * The card's edit form («Править»): name, prices, numbers, position, colour, state and category.
 * Only changed fields are sent; the numbers can come from earlier cards with the same name
 * (DigitSuggestBanner) or be read off a photo (OcrNumberSheet).
 */
@Composable
fun ProductEditScreen(
    container: AppContainer,
    product: ProductDetail,
    onBack: () -> Unit,
    onSaved: (ProductDetail) -> Unit,
) {
    val p = Theme.palette
    val scope = rememberCoroutineScope()
    val granted by container.authStore.granted.collectAsState()
    // Without this grant the price field is hidden and a price picked from a suggestion is
    // ignored, so `price_retail` can never differ from `initial` and is never sent.
    val canPrice = "product.price_manage" in granted
    val part = product.part
    // Rebuilt only for another product id. Every later `getValue` relies on this map containing
    // all eleven keys; missing values become "" and the cross numbers become one comma-separated
    // string.
    val initial = remember(product.id) {
        mapOf(
            "name_freetext" to (product.nameFreetext ?: product.displayName),
            "price_retail" to MoneyInput.plain(product.priceRetail),
            "install_cost" to MoneyInput.plain(product.installCost),
            "producer" to part?.producer.orEmpty(),
            "producer_number" to part?.producerNumber.orEmpty(),
            "cross_numbers" to part?.crossNumbers.orEmpty().joinToString(", "),
            "marking" to product.marking.orEmpty(),
            "position" to part?.position.orEmpty(),
            "color" to part?.color.orEmpty(),
            "condition_rating" to (product.conditionRating?.toString() ?: ""),
            "goods_category" to product.goodsCategory.orEmpty(),
        )
    }
    // Also keyed by id, so a different product starts from its own snapshot instead of old edits.
    var values by remember(product.id) { mutableStateOf(initial) }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var showOcr by remember { mutableStateOf(false) }
    // Builds a new map instead of changing the old one, so the state object sees a new value and
    // the form redraws.
    fun set(key: String, value: String) { values = values + (key to value) }
    // Splits on commas, semicolons and spaces and drops empty pieces, so "A1, B2;C3" gives A1, B2,
    // C3.
    fun crosses(text: String) = text.split(',', ';', ' ').map { it.trim() }.filter { it.isNotEmpty() }

    Column(Modifier.fillMaxSize().background(p.background)) {
        Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            RoundBarButton(Icons.AutoMirrored.Filled.ArrowBack, "Назад", onBack)
            Text(
                "Правка ${product.productNumber.orEmpty()}", Modifier.padding(start = 12.dp).weight(1f),
                color = p.ink, fontSize = 19.sp, fontWeight = FontWeight.SemiBold, fontFamily = AppFonts.serif,
            )
        }
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            error?.let { ErrorBanner(it) }
            EditField("Название", values.getValue("name_freetext")) { set("name_freetext", it) }
            DigitSuggestBanner(
                container, values.getValue("name_freetext"), product.donor, product.id,
                onPick = { c ->
                    set("producer_number", c.number)
                    if (c.producer.isNotEmpty()) set("producer", c.producer)
                    if (c.crossNumbers.isNotEmpty()) set("cross_numbers", c.crossNumbers.joinToString(", "))
                },
                onPickPrice = { if (canPrice) set("price_retail", it) },
            )
            if (canPrice) {
                EditField("Цена", values.getValue("price_retail"), keyboardType = KeyboardType.Decimal) { set("price_retail", it) }
            }
            EditField("Установка", values.getValue("install_cost"), keyboardType = KeyboardType.Decimal) { set("install_cost", it) }
            EditField("Производитель", values.getValue("producer")) { set("producer", it) }
            EditField("Номер производителя", values.getValue("producer_number")) { set("producer_number", it) }
            if (product.photos.isNotEmpty()) {
                TextButton({ showOcr = true }) { Text("Распознать номер по фото", color = p.accent) }
            }
            EditField("Кросс-номера (через запятую)", values.getValue("cross_numbers"), singleLine = false) { set("cross_numbers", it) }
            EditField("Маркировка", values.getValue("marking")) { set("marking", it) }
            // Stores the position key and shows its label; the list fixes the eight keys that can
            // be chosen.
            LabeledPicker(
                "Положение", ProductLabels.position(values.getValue("position")),
                listOf("front_left", "front_right", "rear_left", "rear_right", "front", "rear", "left", "right")
                    .map { it to ProductLabels.position(it) },
            ) { set("position", it) }
            EditField("Цвет", values.getValue("color")) { set("color", it) }
            // Stores "1" to "5" and shows "n/5"; an empty rating shows a dash.
            LabeledPicker(
                "Состояние", values.getValue("condition_rating").let { if (it.isEmpty()) "—" else "$it/5" },
                (1..5).map { it.toString() to "$it/5" },
            ) { set("condition_rating", it) }
            LabeledPicker(
                "Категория", ProductLabels.category(values.getValue("goods_category")) ?: "—",
                listOf("new", "used", "contract").map { it to ProductLabels.category(it)!! },
            ) { set("goods_category", it) }
        }
        Box(Modifier.padding(16.dp)) {
            PrimaryButton(
                "Сохранить", Modifier.fillMaxWidth(), enabled = values != initial && !saving, loading = saving,
            ) {
                saving = true
                error = null
                val body = JSONObject()
                // Only the differing keys go into the body; if just the colour changed, the body
                // is {"color": "..."}. A cleared field is sent as an empty string.
                values.filter { (k, v) -> initial[k] != v }.forEach { (k, v) ->
                    when (k) {
                        "cross_numbers" -> body.put(k, JSONArray(crosses(v)))
                        "price_retail", "install_cost" -> body.put(k, v.trim().replace(',', '.'))
                        else -> body.put(k, v.trim())
                    }
                }
                scope.launch {
                    try {
                        // The product returned by the server is handed to onSaved; on failure the
                        // form stays open and shows the message.
                        onSaved(ProductsApi.update(container.apiClient, product.id, body))
                    } catch (e: Exception) {
                        error = e.humanized()
                    } finally {
                        // Runs after success and failure alike, so the button becomes usable
                        // again.
                        saving = false
                    }
                }
            }
        }
    }

    if (showOcr) {
        // A chosen cross number is appended only when it is not already in the list: with "A, B",
        // picking "C" gives "A, B, C", while picking "A" leaves the list unchanged.
        OcrNumberSheet(
            container, product.id, product.photos, { showOcr = false },
            onPickNumber = { set("producer_number", it); showOcr = false },
            onPickCross = { number ->
                val list = crosses(values.getValue("cross_numbers"))
                if (number !in list) set("cross_numbers", (list + number).joinToString(", "))
                showOcr = false
            },
        )
    }
}
