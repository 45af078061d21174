/*
 * Converts between the receipt station's entry form (StationTab plus StationForm) and the product
 * request body, and turns API errors into readable text. payload builds a nested Map for the part
 * or wheel variant, and toJson turns that Map into an org.json object for sending. copyFrom reads
 * a product JSON back into a tab, a form, a donor and a warehouse. positionCode and positionPair
 * share the positionCodes table, and errorText flattens a 4xx error body into "field: message"
 * lines using fieldLabels.
 */
package ru.weltalio.app.features.receipts

import org.json.JSONArray
import org.json.JSONObject
import ru.weltalio.app.core.net.ApiError
import ru.weltalio.app.core.net.humanized

object StationRules {

    /**
     * These labels are joined as "frontBack|leftRight" to form the positionCodes keys.
     */
    const val FRONT = "Передний"
    const val LEFT = "Левый"
    const val REAR = "Задний"
    const val RIGHT = "Правый"
    /**
     * Either half of a key may be empty, as in "$FRONT|" → "front". The values are unique, so the
     * reverse lookup in positionPair is unambiguous.
     */
    private val positionCodes = linkedMapOf(
        "$FRONT|$LEFT" to "front_left",
        "$FRONT|$RIGHT" to "front_right",
        "$REAR|$LEFT" to "rear_left",
        "$REAR|$RIGHT" to "rear_right",
        "$FRONT|" to "front",
        "$REAR|" to "rear",
        "|$LEFT" to "left",
        "|$RIGHT" to "right",
    )

    /**
     * An unknown combination, including both halves empty ("|"), yields "", and payload then omits
     * the position.
     */
    fun positionCode(fb: String, lr: String): String = positionCodes["$fb|$lr"].orEmpty()

    /**
     * split on "front" gives "$FRONT|" → [FRONT, ""], so the pair is (FRONT, ""). An unknown code
     * gives ("", "").
     */
    fun positionPair(code: String): Pair<String, String> =
        positionCodes.entries.firstOrNull { it.value == code }
            ?.key?.split("|")?.let { it[0] to it.getOrElse(1) { "" } }
            ?: ("" to "")

    /**
     * Strips whitespace, turns only the first comma into a dot, drops every other non-digit except
     * dots, and keeps 12 characters. Example: "1 2,3,4" → "12.3,4" → "12.34".
     */
    fun money(raw: String): String =
        raw.filterNot { it.isWhitespace() }.replaceFirst(',', '.').filter { it.isDigit() || it == '.' }.take(12)

    fun quantityInput(raw: String): String = raw.filter { it.isDigit() }.take(5)
    /**
     * Blank, non-numeric, zero or negative input becomes 1. For example "0" → 1 and "" → 1.
     */
    fun quantityValue(raw: String): Int = raw.trim().toIntOrNull()?.coerceAtLeast(1) ?: 1

    /**
     * Splits on comma, semicolon, space, newline or tab and appends only tokens not already in the
     * list, keeping order. Example: current [A] with text "A, B;B" → [A, B].
     */
    fun addCross(current: List<String>, text: String): List<String> {
        val parts = text.split(',', ';', ' ', '\n', '\t').map { it.trim() }.filter { it.isNotEmpty() }
        if (parts.isEmpty()) return current
        val out = current.toMutableList()
        parts.forEach { if (it !in out) out += it }
        return out
    }

    // Пустые после trim строки → null (поле не отправляется), числа — через toIntOrNull.
    private fun payloadOpt(s: String): String? = s.trim().takeIf { it.isNotEmpty() }
    /**
     * Anything that is not a plain integer becomes null, so "12.5" → null, and the key is sent
     * with a null value.
     */
    private fun payloadInt(s: String): Int? = s.trim().toIntOrNull()

    fun payload(
        tab: StationTab, form: StationForm, receiptDocumentId: Int, receiptGoodsCategory: String,
        warehouse: Int, donor: Int?, supply: Int?,
        canEditPrice: Boolean, fourPrices: Boolean, canSeeCost: Boolean,
    ): Map<String, Any?> {
        // When prices can't be edited, all four become "", so retail is sent as "0", wholesale and
        // purchase as null, and cost as "0".
        val price = if (canEditPrice) form.price else ""
        val purchasePrice = if (canEditPrice) form.purchase else ""
        val costPrice = if (canEditPrice) form.cost else ""
        val wholesalePrice = if (canEditPrice) form.wholesale else ""
        val body = linkedMapOf<String, Any?>(
            "type" to tab.type,
            "goods_category" to if (form.contract) "contract" else receiptGoodsCategory,
            "name_freetext" to form.name.trim(),
            "warehouse" to warehouse,
            "donor" to donor,
            "supply" to supply,
            "receipt" to receiptDocumentId,
            "price_retail" to price.ifEmpty { "0" },
        )
        // Wholesale is sent only in four-price mode, and purchase and cost additionally need
        // canSeeCost.
        if (fourPrices) {
            body["price_wholesale"] = wholesalePrice.ifEmpty { null }
            if (canSeeCost) {
                body["purchase_price"] = purchasePrice.ifEmpty { null }
                body["cost_price"] = costPrice.ifEmpty { "0" }
            }
        }
        body["quantity"] = quantityValue(form.quantity)
        body["note"] = form.note
        body["description"] = form.description
        // A rating outside 1..5, such as the 0 that copyFrom uses for "unset", is sent as null.
        body["condition_rating"] = form.condition.takeIf { it in 1..5 }
        // The body carries exactly one nested object: "part" or "wheel".
        if (tab.isPart) {
            val part = linkedMapOf<String, Any?>()
            positionCode(form.fb, form.lr).takeIf { it.isNotEmpty() }?.let { part["position"] = it }
            payloadOpt(form.color)?.let { part["color"] = it }
            payloadOpt(form.producer)?.let { part["producer"] = it }
            payloadOpt(form.producerNumber)?.let { part["producer_number"] = it }
            // The cross list is sent as is and left out when empty.
            if (form.cross.isNotEmpty()) part["cross_numbers"] = form.cross
            body["part"] = part
        } else {
            // The has_rim and has_tire flags are always present. Tire or rim fields are added only
            // for the matching flag. payloadOpt keys disappear when blank, while payloadInt keys
            // stay with null.
            val wheel = linkedMapOf<String, Any?>(
                "has_rim" to tab.rim,
                "has_tire" to tab.tire,
            )
            if (tab.tire) {
                wheel["tire_width_mm"] = payloadInt(form.tireWidth)
                wheel["tire_height_pct"] = payloadInt(form.tireHeight)
                payloadOpt(form.tireDiameter)?.let { wheel["tire_diameter_inch"] = it }
                wheel["tire_season"] = form.tireSeason
                wheel["tire_producer"] = form.tireProducer
                wheel["tire_wear_pct"] = payloadInt(form.tireWear)
            }
            if (tab.rim) {
                wheel["rim_type"] = form.rimType
                payloadOpt(form.rimDiameter)?.let { wheel["rim_diameter_inch"] = it }
                payloadOpt(form.rimWidth)?.let { wheel["rim_width_inch"] = it }
                wheel["rim_pcd"] = form.rimPcd
                wheel["rim_offset_mm"] = payloadInt(form.rimOffset)
                wheel["rim_producer"] = form.rimProducer
            }
            body["wheel"] = wheel
        }
        // True exactly when a donor is given.
        body["inherit_applicability"] = (donor != null)
        return body
    }

    /** Map→JSONObject для org.json (вложенные Map/List рекурсивно). */
    fun toJson(map: Map<String, Any?>): JSONObject =
        JSONObject().also { o -> map.forEach { (k, v) -> o.put(k, jsonValue(v)) } }

    /**
     * null becomes JSONObject.NULL because org.json's put with a Java null removes the key instead
     * of storing an explicit null. Map keys are stringified, and other values pass through
     * unchanged.
     */
    private fun jsonValue(v: Any?): Any = when (v) {
        null -> JSONObject.NULL
        is Map<*, *> -> JSONObject().also { o -> v.forEach { (k, x) -> o.put(k.toString(), jsonValue(x)) } }
        is List<*> -> JSONArray().also { a -> v.forEach { a.put(jsonValue(it)) } }
        else -> v
    }

    /**
    * Результат копирования: вкладка, форма, донор и склад (null, если не заданы).
    */
    data class Copied(val tab: StationTab, val form: StationForm, val donor: Int?, val warehouse: Int?)

    /**
     * A missing object, a missing key or a JSON null all give "".
     */
    private fun JSONObject?.copyFromStr(s: String): String =
        if (this == null || isNull(s)) "" else optString(s)
    /**
     * A number is rendered with toString, so 205 → "205".
     */
    private fun JSONObject?.copyFromNum(s: String): String =
        if (this == null || isNull(s)) "" else opt(s)?.toString().orEmpty()

    fun copyFrom(product: JSONObject): Copied {
        val part = product.optJSONObject("part")
        val wheel = product.optJSONObject("wheel")
        /**
         * The type defaults to "part". A rim or tire flag is set only when the wheel object holds
         * true for it.
         */
        val tab = StationTab.of(
            product.copyFromStr("type").ifEmpty { "part" },
            wheel?.optBoolean("has_rim") == true,
            wheel?.optBoolean("has_tire") == true,
        )
        val (fb, lr) = positionPair(part.copyFromStr("position"))
        val crossRaw = part?.optJSONArray("cross_numbers")
        /**
         * Empty entries are dropped. A missing array gives an empty list.
         */
        val cross = crossRaw?.let { a ->
            (0 until a.length()).map { a.optString(it) }.filter { it.isNotEmpty() }
        }.orEmpty()
        val retail = product.copyFromStr("price_retail").toDoubleOrNull()
        val name = product.copyFromStr("name_freetext").ifEmpty { product.copyFromStr("display_name") }
        val color = part.copyFromStr("color")
        val producer = part.copyFromStr("producer")
        val producerNumber = part.copyFromStr("producer_number")
        val note = product.copyFromStr("note")
        val description = product.copyFromStr("description")
        /**
         * The price is rounded to a whole number, so "1499.6" → "1500". Zero, negative or
         * unparsable values give "".
         */
        val price = retail?.takeIf { it > 0 }?.let { Math.round(it).toString() }.orEmpty()
        /**
         * Clamped to 0..5, and 0 means no rating.
         */
        val condition = product.optInt("condition_rating", 0).coerceIn(0, 5)
        val contract = product.copyFromStr("goods_category") == "contract"

        val tireWidth = wheel.copyFromNum("tire_width_mm")
        val tireHeight = wheel.copyFromNum("tire_height_pct")
        val tireDiameter = wheel.copyFromStr("tire_diameter_inch")
        val tireSeason = wheel.copyFromStr("tire_season")
        val tireProducer = wheel.copyFromStr("tire_producer")
        val tireWear = wheel.copyFromNum("tire_wear_pct")
        val rimType = wheel.copyFromStr("rim_type")
        val rimDiameter = wheel.copyFromStr("rim_diameter_inch")
        val rimWidth = wheel.copyFromStr("rim_width_inch")
        val rimPcd = wheel.copyFromStr("rim_pcd")
        val rimOffset = wheel.copyFromNum("rim_offset_mm")
        val rimProducer = wheel.copyFromStr("rim_producer")

        val form = StationForm(
            name = name, fb = fb, lr = lr, color = color, producer = producer,
            producerNumber = producerNumber, cross = cross, note = note, description = description,
            price = price, condition = condition, contract = contract,
            tireWidth = tireWidth, tireHeight = tireHeight, tireDiameter = tireDiameter,
            tireSeason = tireSeason, tireProducer = tireProducer, tireWear = tireWear,
            rimType = rimType, rimDiameter = rimDiameter, rimWidth = rimWidth,
            rimPcd = rimPcd, rimOffset = rimOffset, rimProducer = rimProducer,
        )
        /**
         * A donor or warehouse of 0, or a missing one, becomes null.
         */
        return Copied(tab, form, product.optInt("donor", 0).takeIf { it > 0 }, product.optInt("warehouse", 0).takeIf { it > 0 })
    }

    // ═══ Текст ошибки: список «Поле: причина» вместо одной строки ════════════

    // 4xx (кроме 401) → flatten(тело как JSON), первые 4 distinct; иначе serverMessage, если не пустой;
    // в остальных случаях — humanized(e).
    private val fieldLabels = mapOf(
        "name_freetext" to "Наименование", "warehouse" to "Склад", "donor" to "Донор",
        "price_retail" to "Цена", "price_wholesale" to "Оптовая цена", "purchase_price" to "Закупочная цена",
        "cost_price" to "Себестоимость", "quantity" to "Количество", "condition_rating" to "Оценка состояния",
        "part" to "Запчасть", "wheel" to "Шина/диск", "producer_number" to "Оригинальный номер",
        "producer" to "Производитель", "cross_numbers" to "Кросс-номера", "color" to "Цвет",
        "position" to "Положение", "tire_width_mm" to "Ширина шины", "tire_height_pct" to "Профиль шины",
        "tire_diameter_inch" to "Диаметр шины", "tire_wear_pct" to "Износ шины", "rim_diameter_inch" to "Диаметр диска",
        "rim_width_inch" to "Ширина диска", "rim_offset_mm" to "Вылет диска", "rim_pcd" to "Сверловка",
        "receipt" to "Поступление",
    )

    /**
     * Only 4xx statuses other than 401 try the body, which is parsed as a JSON object. Example:
     * {"price_retail":["Required"]} → "Цена: Required". At most four distinct lines are returned.
     * A parse failure or a body with no strings falls back to serverMessage, then to humanized.
     */
    fun errorText(e: Throwable): String {
        if (e is ApiError.Http && e.status in 400..499 && e.status != 401) {
            runCatching { flatten(JSONObject(e.body ?: ""), emptyList()) }
                .getOrDefault(emptyList())
                .takeIf { it.isNotEmpty() }
                ?.let { return it.distinct().take(4).joinToString("\n") }
            e.serverMessage?.takeIf { it.isNotBlank() }?.let { return it }
        }
        return humanized(e)
    }

    // flatten(el, path) — JSONObject рекурсивно (ключи detail/non_field_errors в путь не попадают),
    // JSONArray рекурсивно, String → нечисловые ключи пути через « · » с подписями: "Имя · Имя: сообщ" или сообщ.
    private fun flatten(el: Any?, path: List<String>): List<String> = when (el) {
        is JSONObject -> el.keys().asSequence().flatMap { k ->
            flatten(el.opt(k), if (k == "detail" || k == "non_field_errors") path else path + k)
        }.toList()
        is JSONArray -> (0 until el.length()).flatMap { flatten(el.opt(it), path) }
        is String -> {
            // Numeric keys, such as item indices, are left out of the label. Known keys are shown
            // by their label and unknown keys raw. Example:
            // {"part":{"cross_numbers":{"0":["bad"]}}} → "Запчасть · Кросс-номера: bad". Numbers,
            // booleans and nulls in the body produce no line.
            val label = path.filter { it.toIntOrNull() == null }.joinToString(" · ") { fieldLabels[it] ?: it }
            // A message with no named path, such as a top-level detail, is returned bare.
            listOf(if (label.isEmpty()) el else "$label: $el")
        }
        else -> emptyList()
    }
}
