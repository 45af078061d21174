/*
 * Turns a list index into the key of the call there.
 */
package ru.weltalio.app.features.crm

internal class CrmCallsItemKey(
    private val key: (CrmCall) -> Any,
    private val items: List<CrmCall>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
