/*
 * Turns a per-group content-type function into the index form by applying it to items[index].
 */
package ru.weltalio.app.features.inventory

class InventoryItemContentType(
    private val contentType: Function1<Pair<String, List<InventoryDTO>>, Any?>,
    private val items: List<Pair<String, List<InventoryDTO>>>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? { return contentType(items[index]) }
}
