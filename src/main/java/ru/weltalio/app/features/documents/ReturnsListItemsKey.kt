/*
 * Maps a list index to its item's key through the key function.
 */
package ru.weltalio.app.features.documents

internal class ReturnsListItemsKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
