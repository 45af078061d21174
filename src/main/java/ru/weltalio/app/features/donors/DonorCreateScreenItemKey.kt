/*
 * Maps a list index to the key the given function returns for items[index].
 */
package ru.weltalio.app.features.donors

@Suppress("FunctionName")
internal class DonorCreateScreenItemKey(
    private val key: (PendingPhoto) -> Any,
    private val items: List<PendingPhoto>
) : Function1<Int, Any?> {

    override fun invoke(p1: Int): Any = key(items[p1])
}
