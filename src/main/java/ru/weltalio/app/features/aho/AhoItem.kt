/*
 * Deserializes an equipment record with kotlinx.serialization. Every field except id has a
 * default, so missing JSON keys become empty strings, an empty photo list or nulls. The display
 * labels below are recomputed from the raw fields on every read.
 */
package ru.weltalio.app.features.aho

import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Техника АХО. */
@Serializable
data class AhoItem(
    val id: Int,
    val section: String = "",
    val group: String = "",
    val title: String = "",
    val status: String = "",
    @SerialName("inv_no") val invNo: String = "",
    val holder: String = "",
    @SerialName("assignee_name") val assigneeName: String = "",
    val department: String = "",
    val note: String = "",
    val photos: List<AhoPhotoRef> = emptyList(),
    val seq: Int? = null,
    val number: String = "",          // номер по системе, напр. Т-000322
    val barcode: String = "",
    val location: AhoLocationRef? = null,
) {
    /** Номер по системе. Если не пришёл — считаем из seq. */
    val numberLabel: String
        get() = when {
            // A non-empty number from the payload takes priority over seq.
            number.isNotEmpty() -> number
            // Zero-pads seq to six digits using Locale.ROOT, so the digits stay ASCII in any
            // locale; seq 322 gives "Т-000322".
            seq != null -> "Т-" + String.format(Locale.ROOT, "%06d", seq)
            else -> ""
        }

    /**
     * Uses holder only when assigneeName is empty, so the result can still be empty.
     */
    val holderLabel: String get() = if (assigneeName.isNotEmpty()) assigneeName else holder

    /**
     * Any status code not listed, including an empty one, maps to an empty label.
     */
    val statusLabel: String
        get() = when (status) {
            "work" -> "В работе"
            "done" -> "Сделано"
            "off" -> "Списано"
            "new" -> "Новая"
            "replace" -> "Пора менять"
            "repair" -> "В ремонте"
            "ok" -> "Исправно"
            else -> ""
        }
}
