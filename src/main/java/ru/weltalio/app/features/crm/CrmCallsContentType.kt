/*
 * Maps a list index to the content type of the call there.
 */
package ru.weltalio.app.features.crm

internal class CrmCallsContentType(
    private val contentType: (CrmCall) -> Any?,
    private val items: List<CrmCall>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
