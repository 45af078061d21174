package ru.weltalio.app.features.inventory

import kotlinx.serialization.Serializable

/** Перемещение отсутствующих: сколько перемещено и на какую полку. */
@Serializable
data class MoveMissingResponse(val moved: Int = 0, val shelf: String = "")
