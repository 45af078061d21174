package ru.weltalio.app.features.writeoffs

/** Default content type for list items: every item has no content type. */
object NullItemContentType : Function1<Any?, Nothing?> {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
