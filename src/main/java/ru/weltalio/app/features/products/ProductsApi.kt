package ru.weltalio.app.features.products

import org.json.JSONArray

/** A product lookup with several matches needs a choice when any of them is deleted. */
fun BarcodeLookupResponse.needsChoice(): Boolean =
    kind == "product" && products.size > 1 && products.any { it.isDeleted }

/**
 * Keeps list order and duplicates; an empty list gives an empty array.
 */
fun jsonArray(items: List<String>): JSONArray {
    val array = JSONArray()
    for (item in items) {
        array.put(item)
    }
    return array
}

/**
 * Ten minutes.
 */
private const val VIDEO_UPLOAD_TIMEOUT_SECONDS = 600L
