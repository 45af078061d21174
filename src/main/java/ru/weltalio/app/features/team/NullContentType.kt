package ru.weltalio.app.features.team

/** Тип контента по умолчанию: null для любого элемента. */
private object NullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
