/*
 * Decodes AHO response bodies with the shared appJson instance. scan maps the server's kind string
 * onto an AhoScanResult variant, and locations accepts either a flat array or a paginated object.
 */
package ru.weltalio.app.features.aho

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import ru.weltalio.app.core.net.appJson

/**
 * Единый JSON-декодер АХО для HTTP-контура Android.
 */
object AhoJson {

    fun scan(raw: String): AhoScanResult {
        val res = appJson.decodeFromString(AhoScanResponse.serializer(), raw)
        // For "aho_item" with no item, or "aho_location" with no location, the result degrades to
        // Unknown carrying the kind instead of throwing.
        return when (res.kind) {
            "aho_item" -> res.item?.let { AhoScanResult.Item(it) }
                ?: AhoScanResult.Unknown(res.kind)
            "aho_location" -> res.location?.let { AhoScanResult.Location(it, res.items) }
                ?: AhoScanResult.Unknown(res.kind)
            "not_found" -> AhoScanResult.NotFound
            else -> AhoScanResult.Unknown(res.kind)
        }
    }

    fun item(raw: String): AhoItem = appJson.decodeFromString(AhoItem.serializer(), raw)

    /** Плоский массив или пагинированный {results}. */
    fun locations(raw: String): List<AhoLocation> {
        // The body is parsed to a tree first because its shape is known only after inspection.
        val el = appJson.parseToJsonElement(raw)
        val arr = when (el) {
            is JsonArray -> el
            is JsonObject -> el["results"]?.jsonArray ?: JsonArray(emptyList())
            else -> JsonArray(emptyList())
        }
        return appJson.decodeFromJsonElement(ListSerializer(AhoLocation.serializer()), arr)
    }
}
