/*
 * Adapts a two-argument key function into a per-index key lookup over a fixed donor list.
 */
package ru.weltalio.app.features.donors

internal class DonorItemKey(
    private val key: (Int, DonorList) -> Any?,
    private val items: List<DonorList>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
