package ru.weltalio.app.features.documents

import kotlinx.serialization.Serializable

/** Страница списка документов. */
@Serializable
data class DocPage<T>(
    val count: Int = 0,
    val next: String? = null,
    val results: List<T> = emptyList(),
)
