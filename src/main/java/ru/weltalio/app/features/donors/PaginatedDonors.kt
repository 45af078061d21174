package ru.weltalio.app.features.donors

import kotlinx.serialization.Serializable

/** Страница листинга доноров. */
@Serializable
data class PaginatedDonors(
    val count: Int = 0,
    val next: String? = null,
    val results: List<DonorList> = emptyList(),
)
