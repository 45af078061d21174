/*
 * Holds one serializable page of results; missing fields decode as 0, null or an empty list.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.Serializable

@Serializable
data class MarketPaginated<T>(
    val count: Int = 0,
    val next: String? = null,
    val results: List<T> = emptyList(),
)
