/*
 * Serializable generic wrapper for a results list, which defaults to empty when absent.
 */
package ru.weltalio.app.features.receipts

import kotlinx.serialization.Serializable

@Serializable
data class OptionsPage<T>(
    val results: List<T> = emptyList()
)
