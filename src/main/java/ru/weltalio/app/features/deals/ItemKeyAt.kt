package ru.weltalio.app.features.deals

// Ключ позиции по индексу: key от элемента items[index].
private class ItemKeyAt(
    private val key: (CustomerOption) -> Any,
    private val items: List<CustomerOption>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException for an index outside items; the key must be non-null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
