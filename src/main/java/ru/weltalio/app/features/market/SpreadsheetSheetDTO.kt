/*
 * One sheet's cells as rows of strings.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SpreadsheetSheetDTO(
    val name: String = "",
    val rows: List<List<String>> = emptyList(),
    @SerialName("truncated_rows") val truncatedRows: Boolean = false,
    @SerialName("truncated_cols") val truncatedCols: Boolean = false,
)
