/*
 * Serializable reply with an added count and a WriteoffDTO, each defaulted when absent.
 */
package ru.weltalio.app.features.writeoffs

import kotlinx.serialization.Serializable

@Serializable
data class WriteoffAddLinesResponse(
    val added: Int = 0,
    val writeoff: WriteoffDTO = WriteoffDTO()
)
