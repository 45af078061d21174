package ru.weltalio.app.features.products

import kotlinx.serialization.Serializable

/**
 * Страница справочника: список элементов в `results`.
 */
@Serializable
data class CatalogRefPage(
    val results: List<CatalogRef> = emptyList(),
)
