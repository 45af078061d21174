/*
 * A function that ignores its argument and always returns null.
 */
package ru.weltalio.app.features.barcode

internal object ShelfResultItemNull : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
