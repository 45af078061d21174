/*
 * Serializable page of ReceiptRow results with a count and nullable next; absent fields take their
 * defaults.
 */
package ru.weltalio.app.features.receipts

import kotlinx.serialization.Serializable

@Serializable
data class PaginatedReceipts(
    val count: Int = 0,
    val next: String? = null,
    val results: List<ReceiptRow> = emptyList()
)
