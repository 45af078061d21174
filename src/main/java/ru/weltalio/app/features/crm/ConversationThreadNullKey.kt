/*
 * Function that ignores its argument and always returns null.
 */
package ru.weltalio.app.features.crm

internal object ConversationThreadNullKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
