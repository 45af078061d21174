/*
 * Serializable board holding date, from and to strings and its rows, each empty when absent.
 */
package ru.weltalio.app.features.hr

import kotlinx.serialization.Serializable

@Serializable
data class HrBoard(
    val date: String = "",
    val from: String = "",
    val to: String = "",
    val rows: List<HrBoardRow> = emptyList(),
)
