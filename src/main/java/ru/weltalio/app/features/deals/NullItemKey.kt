package ru.weltalio.app.features.deals

// Значение по умолчанию для items(): null для любого элемента.
private object NullItemKey : (Any?) -> Nothing? {
    /**
     * The Nothing? return type means null is the only possible result, whatever the item.
     */
    override fun invoke(item: Any?): Nothing? = null
}
