/*
 * A key function that ignores its item and returns null for every input.
 */
package ru.weltalio.app.features.documents

object TransfersItemsDefaultKey : (Any?) -> Any? {

    override fun invoke(item: Any?): Any? {
        return null
    }

}
