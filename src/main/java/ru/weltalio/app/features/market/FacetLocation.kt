package ru.weltalio.app.features.market

import kotlinx.serialization.Serializable

/** Код + читаемое имя + кол-во */
@Serializable
data class FacetLocation(val code: String = "", val label: String = "", val count: Int = 0)
