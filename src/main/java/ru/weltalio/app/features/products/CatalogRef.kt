package ru.weltalio.app.features.products

import kotlinx.serialization.Serializable

/**
 * Элемент справочника с бэка: `id` + `name`. Выбираем id на форме, на сервер уходит id.
 */
@Serializable
data class CatalogRef(
    val id: Int,
    val name: String = "",
)
