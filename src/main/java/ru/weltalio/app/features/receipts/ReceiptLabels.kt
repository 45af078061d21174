package ru.weltalio.app.features.receipts

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** `lines_total` как строку независимо от того, прислал число или строку; иначе "0". */
internal fun JsonElement?.flexString(): String =
    (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content ?: "0"

/**
 * Any other value, including empty or unknown, is labelled as used.
 */
fun receiptCategoryLabel(raw: String): String = when (raw) {
    "new" -> "Новые"
    "contract" -> "Контрактные"
    else -> "Б/У"
}
