package ru.weltalio.app.features.market

/**
 * Лямбда по умолчанию `{ null }` для элементов списка.
 */
internal object DefaultItemKey : (Any?) -> Any? {
    /**
     * Every item gets a null key, including non-null items.
     */
    override fun invoke(item: Any?): Any? = null
}
