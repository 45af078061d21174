package ru.weltalio.app.features.market

import kotlinx.serialization.Serializable

/** Диапазон годов выпуска на витрине; null — границы нет. */
@Serializable
data class FacetYearRange(val min: Int? = null, val max: Int? = null)
