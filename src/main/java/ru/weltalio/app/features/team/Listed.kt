package ru.weltalio.app.features.team

import kotlinx.serialization.Serializable

/** Обёртка списка: `{ "results": [...] }`. */
@Serializable
internal data class Listed<T>(val results: List<T> = emptyList())
