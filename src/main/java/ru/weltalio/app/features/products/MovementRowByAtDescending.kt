package ru.weltalio.app.features.products

/** Движения новые → старые (по дате, desc); без даты — в конец. Сравнение строк лексикографическое. */
private object MovementRowByAtDescending : Comparator<ProductMovementRow> {
    /**
     * A null at is compared as "", which sorts lowest, so undated rows go last. Comparing strings
     * orders by date only while all values share one format.
     */
    override fun compare(a: ProductMovementRow, b: ProductMovementRow): Int =
        compareValues(b.at ?: "", a.at ?: "")
}
