/*
 * Maps a list index to the key that key returns for that item.
 */
package ru.weltalio.app.features.donors

import ru.weltalio.app.features.products.CatalogRef

internal class DonorCatalogPickerKeyAt(
    private val key: (CatalogRef) -> Any,
    private val items: List<CatalogRef>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
