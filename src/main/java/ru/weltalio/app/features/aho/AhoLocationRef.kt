/*
 * Serializable location reference with a derived display label.
 */
package ru.weltalio.app.features.aho

import kotlinx.serialization.Serializable

@Serializable
data class AhoLocationRef(val id: Int, val seq: Int? = null, val number: String = "", val title: String = "") {
    /**
     * Empty parts are dropped before joining with a middle dot, so a blank title leaves just the
     * number label.
     */
    val label: String get() = listOf(AhoLocation.numberLabel(number, seq), title).filter { it.isNotEmpty() }.joinToString(" · ")
}
