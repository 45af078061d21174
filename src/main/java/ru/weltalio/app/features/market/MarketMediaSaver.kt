/*
 * Holds Compose-observable progress for saving media, while the saving itself runs through the
 * startWithPermission callback. The busy, done and total values are settable only inside the
 * module; the UI reads them through progressText.
 */
package ru.weltalio.app.features.market

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Состояние сохранения медиа; сам запуск идёт через startWithPermission.
 */
class MarketMediaSaver(
    private val startWithPermission: (List<MarketSaveItem>) -> Unit,
) {
    var busy by mutableStateOf(false)
        internal set
    var done by mutableIntStateOf(0)
        internal set
    var total by mutableIntStateOf(0)
        internal set

    fun save(items: List<MarketSaveItem>) {
        // Calls made while busy or with no items are ignored.
        if (busy || items.isEmpty()) return
        startWithPermission(items)
    }

    val progressText: String?
        get() = when {
            !busy -> null
            total > 1 -> "Сохраняю $done / $total…"
            else -> "Сохраняю…"
        }
}
