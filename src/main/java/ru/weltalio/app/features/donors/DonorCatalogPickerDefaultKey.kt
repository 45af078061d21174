/*
 * Key function that ignores its argument and always returns null.
 */
package ru.weltalio.app.features.donors

internal object DonorCatalogPickerDefaultKey : (Any?) -> Any? {
    override fun invoke(ref: Any?): Any? = null
}
