package ru.weltalio.app.features.crm

import kotlinx.serialization.Serializable

/** Сводные счётчики. */
@Serializable
data class CrmCounts(
    val all: Int = 0,
    val unread: Int = 0,
    val important: Int = 0,
    val awaiting: Int = 0,
    val mine: Int = 0,
)
