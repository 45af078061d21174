/*
 * Serializable location record whose getters build a display label and a scan code from whichever
 * identifiers are set.
 */
package ru.weltalio.app.features.aho

import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AhoLocation(
    val id: Int,
    val seq: Int? = null,
    val number: String = "",
    val barcode: String = "",
    val title: String = "",
    val note: String = "",
    @SerialName("items_count") val itemsCount: Int? = null,
) {
    val numberLabel: String get() = numberLabel(number, seq)
    /**
     * A non-empty barcode wins; otherwise seq 7 gives "00L0007"; otherwise the number goes through
     * AhoCode.normalize, and the raw number is used if that returns null.
     */
    val scanCode: String get() = if (barcode.isNotEmpty()) barcode
        else if (seq != null) "00L" + "%04d".format(Locale.ROOT, seq)
        else AhoCode.normalize(number) ?: number

    companion object {
        /** Номер, если он задан; иначе seq форматируем как "М-NNNN". */
        fun numberLabel(number: String, seq: Int?): String = when {
            // A non-empty number wins even when seq is also set.
            number.isNotEmpty() -> number
            seq != null -> "М-" + "%04d".format(Locale.ROOT, seq)
            else -> ""
        }
    }
}
