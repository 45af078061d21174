/*
 * Maps the JSON field task_id onto taskId when decoding a response.
 */
package ru.weltalio.app.features.products

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OcrTaskResponse(
    @SerialName("task_id") val taskId: String = ""
)
