/*
 * Recognition result; the defaults let a response missing any key still decode, with status
 * "unknown".
 */
package ru.weltalio.app.features.products

import kotlinx.serialization.Serializable

@Serializable
data class OcrResult(
    val status: String = "unknown",
    val candidates: List<OcrCandidate> = emptyList(),
    val error: String? = null,
)
