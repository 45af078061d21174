package ru.weltalio.app.features.donors

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ── Photo ───────────────────────────────────────────────────────────

/**
 * Фото донора.
 */
@Serializable
data class DonorPhotoDTO(
    val id: Int = 0,
    @SerialName("effective_url") val effectiveUrl: String = "",
    val url: String? = null,
)
