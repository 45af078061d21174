/*
 * Decodes a photo-list body; a missing "photos" key gives an empty list.
 */
package ru.weltalio.app.features.deals

import kotlinx.serialization.Serializable

@Serializable
data class DealPhotosResponse(val photos: List<DealPhoto> = emptyList())
