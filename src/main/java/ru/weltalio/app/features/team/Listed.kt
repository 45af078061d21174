package ru.weltalio.app.features.team

import kotlinx.serialization.Serializable

/** Обёртка списка: `{ "results": [...] }`. */
@Serializable
private data class Listed<T>(val results: List<T> = emptyList())
