package ru.weltalio.app.features.deals

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

// Содержимое JSON-примитива строкой; null и не-примитивы → "0".
internal fun JsonElement?.flexString(): String =
    (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content ?: "0"
