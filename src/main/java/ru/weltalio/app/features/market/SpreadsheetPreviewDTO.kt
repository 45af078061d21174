/*
 * Spreadsheet preview; absent name or sheets decode as empty.
 */
package ru.weltalio.app.features.market

import kotlinx.serialization.Serializable

@Serializable
data class SpreadsheetPreviewDTO(
    val name: String = "",
    val sheets: List<SpreadsheetSheetDTO> = emptyList(),
)
