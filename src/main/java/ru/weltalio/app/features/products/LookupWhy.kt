package ru.weltalio.app.features.products

/**
 * Почему товар попал в результат поиска: совпал артикул или номер нашёлся
 * в кроссах.
 */
object LookupWhy {
    const val BY_ARTICLE = "совпал артикул"
    const val BY_CROSS = "номер в кроссах"

    /**
     * Номер без пробелов, в верхнем регистре и без всего до последней буквы B
     * включительно. Если остаток пуст или в нём есть не только цифры — null.
     * Ведущие нули отрезаются; номер из одних нулей становится «0».
     */
    fun normalizedNumber(raw: String): String? {
        val up = raw.filterNot { it.isWhitespace() }.uppercase()
        // Uppercasing first lets a lowercase b prefix be cut as well, e.g. " b 0120 " becomes
        // "B0120", then "0120", and returns "120".
        val unprefixed = if ('B' in up) up.substringAfterLast('B') else up
        if (unprefixed.isEmpty() || !unprefixed.all { it in '0'..'9' }) return null
        return unprefixed.trimStart('0').ifEmpty { "0" }
    }

    /**
     * Артикул совпадает, если равен запросу как есть (без краевых пробелов)
     * или его нормализованному виду.
     */
    fun articleMatches(productNumber: String, code: String): Boolean {
        val c = code.trim()
        if (c.isEmpty()) return false
        // The exact comparison runs before normalization, so articles containing letters can still
        // match; they never equal the digits-only normalized form.
        if (productNumber == c) return true
        val cNorm = normalizedNumber(c) ?: return false
        return productNumber == cNorm
    }

    /**
     * Артикул проверяется первым; всё остальное считается совпадением по кроссам.
     */
    fun reason(product: ProductList, code: String): String =
        if (articleMatches(product.productNumber, code)) BY_ARTICLE else BY_CROSS

    /** Человеческое слово статуса; неизвестный статус возвращается как есть. */
    fun statusWord(receiptStatus: String): String = when (receiptStatus) {
        "deleted" -> "удалена"
        "posted" -> "в продаже"
        "reserved" -> "в резерве"
        "sold" -> "продано"
        "written_off" -> "списано"
        "draft" -> "черновик"
        else -> receiptStatus.ifBlank { "без статуса" }
    }

    /**
     * Сводка по найденному: число товаров в каждом статусе. Сначала известные
     * статусы по порядку, затем прочие, удалённые — последними.
     */
    fun statusSummary(products: List<ProductList>): String {
        val order = listOf(
            "posted", "reserved", "sold", "written_off", "draft",
        )
        // Each status appears once: unknown ones are deduplicated and exclude both the fixed list
        // and "deleted", which is appended last.
        val statusOrder = order + products.map { it.receiptStatus }.distinct()
            .filter { it !in order && it != "deleted" } +
            listOf("deleted")
        val byStatus = products.groupingBy { it.receiptStatus }.eachCount()
        return statusOrder
            .mapNotNull { s ->
                val n = byStatus[s] ?: return@mapNotNull null
                if (n <= 0) null else "${statusWord(s)} $n"
            }
            .joinToString(" · ")
    }
}
