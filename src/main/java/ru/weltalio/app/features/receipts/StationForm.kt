package ru.weltalio.app.features.receipts

/**
 * Состояние формы приёмки: значения полей и их дефолты.
 */
data class StationForm(
    val name: String = "",
    val fb: String = "",
    val lr: String = "",
    val color: String = "",
    val producer: String = "",
    val producerNumber: String = "",
    val cross: List<String> = emptyList(),
    val note: String = "",
    val description: String = "",
    val price: String = "",
    val purchase: String = "",
    val cost: String = "",
    val wholesale: String = "",
    val quantity: String = "1",
    val condition: Int = 0,
    val contract: Boolean = false,
    val tireWidth: String = "",
    val tireHeight: String = "",
    val tireDiameter: String = "",
    val tireSeason: String = "",
    val tireProducer: String = "",
    val tireWear: String = "",
    val rimType: String = "",
    val rimDiameter: String = "",
    val rimWidth: String = "",
    val rimPcd: String = "",
    val rimOffset: String = "",
    val rimProducer: String = "",
) {
    /**
     * Ввод поля «Покупка»: если cost пуст или совпадает со старым значением
     * purchase — он получает то же новое значение, иначе остаётся как есть.
     */
    fun withPurchase(value: String): StationForm =
        copy(purchase = value, cost = if (cost.isEmpty() || cost == purchase) value else cost)

    /**
     * После создания запчасти — начать следующую с нуля, КРОМЕ полей, помеченных
     * галкой: их сохранённое значение возвращается как новое начальное.
     * Остальные поля всегда получают значения по умолчанию.
     */
    fun afterCreate(pinned: Set<String>): StationForm {
        // Start from defaults with the part-tab name, so quantity returns to "1". Cross, note,
        // description, producer number and the tire and rim fields have no pin and always reset.
        var next = StationForm(name = "Автозапчасть")
        if (PIN_NAME in pinned) next = next.copy(name = name)
        if (PIN_FB in pinned) next = next.copy(fb = fb)
        if (PIN_LR in pinned) next = next.copy(lr = lr)
        if (PIN_COLOR in pinned) next = next.copy(color = color)
        if (PIN_PRODUCER in pinned) next = next.copy(producer = producer)
        // The four money fields are pinned together so cost keeps its tie to purchase. With
        // purchase "500" and cost "500" both kept, typing "600" in withPurchase moves both to
        // "600".
        if (PIN_PRICE in pinned) next = next.copy(price = price, purchase = purchase, cost = cost, wholesale = wholesale)
        if (PIN_CONDITION in pinned) next = next.copy(condition = condition)
        if (PIN_CONTRACT in pinned) next = next.copy(contract = contract)
        return next
    }

    /**
     * Дефолт «Наименования» по разделу: не-«Запчасти» — пусто,
     * «Запчасти» — «Автозапчасть». Затирает ТОЛЬКО дефолтное/пустое
     * значение — не теряем введённое вручную.
     */
    fun forTab(tab: StationTab): StationForm {
        // Only the exact default or an empty name is replaced. Switching part → other → part gives
        // "Автозапчасть" → "" → "Автозапчасть".
        if (!tab.isPart && name == "Автозапчасть") return copy(name = "")
        if (tab.isPart && name.isEmpty()) return copy(name = "Автозапчасть")
        return this
    }

    companion object {
        /**
         * These are the keys checked in afterCreate's pinned set; any other string there has no
         * effect.
         */
        const val PIN_NAME = "name"
        const val PIN_FB = "fb"
        const val PIN_LR = "lr"
        const val PIN_COLOR = "color"
        const val PIN_PRODUCER = "producer"
        const val PIN_PRICE = "price"
        const val PIN_CONDITION = "condition"
        const val PIN_CONTRACT = "contract"
    }
}
