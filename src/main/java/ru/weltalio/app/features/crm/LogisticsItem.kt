/*
 * Serializable title and count pair; absent keys decode to an empty title or zero.
 */
package ru.weltalio.app.features.crm

import kotlinx.serialization.Serializable

@Serializable
data class LogisticsItem(
    val title: String = "",
    val count: Int = 0,
)
