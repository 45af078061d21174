/*
 * Serializable location of a deal as a zone label, shelf list and count of goods without a shelf,
 * rendered by the computed title.
 */
package ru.weltalio.app.features.team

import kotlinx.serialization.Serializable

// Локация сделки «зона + полка».
@Serializable
data class DealFloors(
    val deal: String = "",
    val floors: List<String> = emptyList(),
    val unplaced: Int = 0,                  // товары без полки
    val label: String = ""
) {
    val title: String
        get() {
            val z = label.ifEmpty { "Зона" }
            if (floors.isEmpty()) return "$z: товары не на полке"
            val base = "$z " + floors.joinToString(", ")
            // Label "A", floors ["1","2"] and unplaced 3 give "A 1, 2 · без полки: 3".
            return if (unplaced > 0) "$base · без полки: $unplaced" else base
        }
}
