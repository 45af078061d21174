/*
 * Delegates to the previous comparator and breaks ties by ascending ChatRow title; both arguments
 * must be ChatRow.
 */
package ru.weltalio.app.features.team

import kotlin.comparisons.compareValues

/** Тай-брейк по имени при равной актуальности. */
internal class ThenByTitle<T>(private val previous: Comparator<T>) : Comparator<T> {
    override fun compare(o: T, o1: T): Int {
        val cmp = previous.compare(o, o1)
        if (cmp != 0) {
            return cmp
        }
        return compareValues((o as ChatRow).title, (o1 as ChatRow).title)
    }
}
