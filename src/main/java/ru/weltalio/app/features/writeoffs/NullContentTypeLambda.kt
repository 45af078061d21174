package ru.weltalio.app.features.writeoffs

// Default content type for the picker's list items: always null.
object NullContentTypeLambda : (Any?) -> Nothing? {
    /**
     * The item is ignored; every entry shares one null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
