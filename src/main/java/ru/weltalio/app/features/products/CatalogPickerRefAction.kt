/*
 * A no-argument action that calls the held callback with its stored catalog reference.
 */
package ru.weltalio.app.features.products

private class CatalogPickerRefAction(
    private val onPick: (CatalogRef) -> Unit,
    private val ref: CatalogRef,
) : () -> Unit {
    override fun invoke() = onPick(ref)
}
