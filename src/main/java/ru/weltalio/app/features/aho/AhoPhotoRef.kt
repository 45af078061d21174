/*
 * Serializable reference that identifies a photo only by its integer id.
 */
package ru.weltalio.app.features.aho

import kotlinx.serialization.Serializable

@Serializable
data class AhoPhotoRef(val id: Int)
