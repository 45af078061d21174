/*
 * Deal photo record; defaults fill absent fields, and absoluteUrl resolves url through
 * ApiConfig.mediaUrl on each read.
 */
package ru.weltalio.app.features.deals

import kotlinx.serialization.Serializable
import ru.weltalio.app.core.ApiConfig

@Serializable
data class DealPhoto(
    val name: String = "",
    val url: String = "",
    val size: Long? = null,
    val at: Double? = null,
) { val absoluteUrl: String? get() = ApiConfig.mediaUrl(url) }
