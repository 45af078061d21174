/*
 * Holds one order record with its contact, line items, amounts and tracking fields, read from and
 * written to JSON with kotlinx.serialization, which maps the snake_case keys onto these
 * properties.
 */
package ru.weltalio.app.features.crm

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, only id must be present. Any other missing key takes its default, so total and
 * deliveryCost stay the string "0", deal and conversation stay null, and archived stays false.
 */
@Serializable
data class LogisticsOrder(
    val id: Int,
    val source: String = "",
    val stage: String = "",
    @SerialName("contact_name") val contactName: String = "",
    @SerialName("contact_phone") val contactPhone: String = "",
    val title: String = "",
    val items: List<LogisticsItem> = emptyList(),
    val total: String = "0",
    @SerialName("delivery_cost") val deliveryCost: String = "0",
    val track: String = "",
    val deal: Int? = null,
    @SerialName("deal_number") val dealNumber: String = "",
    val conversation: Int? = null,
    val account: String = "",
    @SerialName("avito_status") val avitoStatus: String = "",
    @SerialName("avito_order_no") val avitoOrderNo: String = "",
    val archived: Boolean = false,
)
