/*
 * Holds a wheel product's optional rim and tire attributes, decoded from snake_case JSON keys.
 */
package ru.weltalio.app.features.products

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so a missing key or a JSON null decodes without error.
 */
@Serializable
data class ProductWheelNested(
    @SerialName("rim_type") val rimType: String? = null,
    @SerialName("rim_diameter_inch") val rimDiameterInch: String? = null,
    @SerialName("rim_width_inch") val rimWidthInch: String? = null,
    @SerialName("rim_pcd") val rimPcd: String? = null,
    @SerialName("rim_producer") val rimProducer: String? = null,
    @SerialName("tire_season") val tireSeason: String? = null,
    @SerialName("tire_wear_pct") val tireWearPct: Int? = null,
    @SerialName("tire_producer") val tireProducer: String? = null
)
