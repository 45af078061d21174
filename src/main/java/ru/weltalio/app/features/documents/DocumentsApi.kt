package ru.weltalio.app.features.documents

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** Содержимое JSON-примитива как строка; null и не-примитивы → "0". */
internal fun flexString(raw: JsonElement?): String =
    (raw as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content ?: "0"
