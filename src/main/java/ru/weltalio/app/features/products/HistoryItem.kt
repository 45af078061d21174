/*
 * File-private record of a nullable display name, number and amount.
 */
package ru.weltalio.app.features.products

private data class HistoryItem(
    val displayName: String?,
    val number: String?,
    val amount: Int?,
)
