/*
 * One serializable page of deal rows; absent JSON fields fall back to defaults.
 */
package ru.weltalio.app.features.deals

import kotlinx.serialization.Serializable

@Serializable
data class PaginatedDeals(val count: Int = 0, val next: String? = null, val results: List<DealRow> = emptyList())
