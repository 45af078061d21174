/*
 * Maps a list index to the content type that the given function assigns to items[index].
 */
package ru.weltalio.app.features.donors

@Suppress("FunctionName")
internal class DonorCreateScreenItemContentType(
    private val contentType: (PendingPhoto) -> Any?,
    private val items: List<PendingPhoto>
) : Function1<Int, Any?> {

    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
