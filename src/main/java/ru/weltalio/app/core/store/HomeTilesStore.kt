/*
 * Keeps the set of hidden home-tile keys and the saved tile order in SharedPreferences, and
 * mirrors each in a StateFlow that is read once when the store is built. Every mutator sets the
 * flow first and then writes the same value back with apply(), so observers see the change before
 * the disk write finishes. The order is stored as one comma-joined string of tile keys. move
 * rebuilds the full order through arrangeHomeTiles before saving it.
 */
package ru.weltalio.app.core.store

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import ru.weltalio.app.features.dashboard.HomeTile
import ru.weltalio.app.features.dashboard.arrangeHomeTiles

/**
 * Скрытие и порядок плиток главного экрана — ЛОКАЛЬНО.
 *
 * Хранение — SharedPreferences.
 */
class HomeTilesStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private val _hidden = MutableStateFlow(
        prefs.getStringSet(KEY_HIDDEN, null)?.toSet() ?: emptySet(),
    )
    val hidden: StateFlow<Set<String>> = _hidden

    /**
     * A stored empty string splits to a single blank entry, which the filter drops, so the result
     * is an empty list.
     */
    private val _order = MutableStateFlow<List<String>>(
        prefs.getString(KEY_ORDER, null)?.split(",")?.filter { it.isNotBlank() }
            ?: emptyList(),
    )
    val order: StateFlow<List<String>> = _order

    fun setVisible(tile: HomeTile, visible: Boolean) {
        // Set plus and minus make repeated hides or shows of the same tile no-ops.
        _hidden.value = if (visible) _hidden.value - tile.key else _hidden.value + tile.key
        prefs.edit().putStringSet(KEY_HIDDEN, _hidden.value.toSet()).apply()
    }

    /**
     * Сдвинуть видимую плитку [tile] на [offset] шагов среди видимых [among]
     * (в текущем порядке отображения). Плитки, которых нет в [among],
     * остаются на своих местах в общем порядке.
     */
    fun move(tile: HomeTile, offset: Int, among: List<HomeTile>) {
        val fromIndex = among.indexOf(tile)
        if (fromIndex < 0) return
        val toIndex = fromIndex + offset
        // Moves past either end do nothing, for example the first visible tile with offset -1.
        if (toIndex !in among.indices) return
        // This swaps two entries rather than shifting the ones between them, so an offset of 2
        // exchanges two tiles.
        val reorderedVisible = among.toMutableList().also {
            val t = it[fromIndex]
            it[fromIndex] = it[toIndex]
            it[toIndex] = t
        }
        val fullOrder = arrangeHomeTiles(HomeTile.entries, _order.value)
        val it = reorderedVisible.iterator()
        // The iterator hands out reordered visible tiles in the slots that visible tiles held. For
        // example, full [A,B,C,D] with among [A,C,D] and C moved by -1 gives [C,A,D], which maps
        // to [C,B,A,D].
        val newOrder = fullOrder.map { t -> if (t in among) it.next() else t }
        // After the first move, the saved order lists every tile key.
        _order.value = newOrder.map { it.key }
        prefs.edit().putString(KEY_ORDER, _order.value.joinToString(",")).apply()
    }

    fun reset() {
        _hidden.value = emptySet()
        _order.value = emptyList()
        prefs.edit().remove(KEY_HIDDEN).remove(KEY_ORDER).apply()
    }

    private companion object {
        const val PREFS = "weltalio.homeTiles"
        const val KEY_HIDDEN = "hidden"
        const val KEY_ORDER = "order"
    }
}
