/*
 * Maps every list item to a null content type, whatever its value.
 */
package ru.weltalio.app.features.receipts

object ReceiptsListDefaultContentType : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
