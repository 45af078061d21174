package ru.weltalio.app.features.receipts

import kotlinx.serialization.Serializable

/** Счётчики по статусам. */
@Serializable
data class ReceiptGroupCounts(
    val draft: Int = 0,
    val posted: Int = 0,
    val cancelled: Int = 0,
    val all: Int = 0,
)
