/*
 * Holds per-group counts decoded via kotlinx.serialization, each defaulting to zero when missing
 * from the input, and looks them up by key.
 */
package ru.weltalio.app.features.products

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Сводки по группам. */
@Serializable
data class GroupCounts(
    val posted: Int = 0,
    val reserved: Int = 0,
    val draft: Int = 0,
    val sold: Int = 0,
    @SerialName("written_off") val writtenOff: Int = 0,
    val deleted: Int = 0,
    val all: Int = 0,
) {
    /**
     * Keys match the serialized names, so "written_off" maps to writtenOff; any unmatched key
     * returns all.
     */
    fun count(key: String): Int = when (key) {
        "posted" -> posted
        "reserved" -> reserved
        "draft" -> draft
        "sold" -> sold
        "written_off" -> writtenOff
        "deleted" -> deleted
        else -> all
    }
}
