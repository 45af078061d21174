package ru.weltalio.app.features.crm

import kotlinx.serialization.Serializable

/** Страница списка CRM: `{ count, next, results }`. */
@Serializable
data class CrmPage<T>(
    val count: Int = 0,
    val next: String? = null,
    val results: List<T> = emptyList(),
)

/** Обёртка списка без пагинации: `{ results }`. */
@Serializable
data class CrmResults<T>(val results: List<T> = emptyList())
