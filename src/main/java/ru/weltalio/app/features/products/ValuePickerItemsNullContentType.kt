/*
 * A function that ignores its argument and always returns null as the content type.
 */
package ru.weltalio.app.features.products

private object ValuePickerItemsNullContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
