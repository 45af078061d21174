/*
 * Holds one digitization record read from JSON, mapping snake_case keys such as worker_name onto
 * Kotlin properties.
 */
package ru.weltalio.app.features.receipts

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization uses it for any key missing from the
 * input; worker, deadline and manualBalls then stay null.
 */
@Serializable
data class Digitization(
    val worker: Int? = null,
    @SerialName("worker_name") val workerName: String = "",
    val stage: String = "photo",
    @SerialName("stage_display") val stageDisplay: String = "",
    val done: Boolean = false,
    val deadline: String? = null,
    @SerialName("manual_balls") val manualBalls: Int? = null,
    @SerialName("auto_balls") val autoBalls: Int = 0,
    @SerialName("items_count") val itemsCount: Int = 0,
    val balls: Int = 0,
    val comment: String = "",
)
