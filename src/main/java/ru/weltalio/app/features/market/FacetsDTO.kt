package ru.weltalio.app.features.market

import kotlinx.serialization.Serializable

/**
 * DTO фасетов каталога: счётчики, списки значений для фильтров и диапазоны года и цены.
 */
@Serializable
data class FacetsDTO(
    val total: Int = 0,
    val active: Int = 0,
    val brands: List<FacetNameCount> = emptyList(),

    val models: List<FacetModel> = emptyList(),

    val cities: List<FacetNameCount> = emptyList(),
    val sellers: List<FacetSeller> = emptyList(),

    val supplies: List<FacetSupply> = emptyList(),
    val locations: List<FacetLocation> = emptyList(),

    val year: FacetYearRange = FacetYearRange(),
    val price: FacetPriceRange = FacetPriceRange()
)
