package ru.weltalio.app.features.products

// Одно изменённое поле: подпись, значение до и значение после.
internal data class Change(
    val label: String?,
    val old: String?,
    val new: String?,
)
