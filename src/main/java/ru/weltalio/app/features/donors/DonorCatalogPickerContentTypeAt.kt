/*
 * Adapts a per-item content-type function into an index lookup over items.
 */
package ru.weltalio.app.features.donors

import ru.weltalio.app.features.products.CatalogRef

internal class DonorCatalogPickerContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<CatalogRef>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
