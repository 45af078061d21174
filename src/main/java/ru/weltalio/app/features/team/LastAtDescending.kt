/*
 * Orders ChatRow items newest lastAt first; a null lastAt counts as empty, so it sorts last.
 */
package ru.weltalio.app.features.team

import kotlin.comparisons.compareValues

/** Сортировка по lastAt по убыванию. */
internal class LastAtDescending<T> : Comparator<T> {
    override fun compare(o: T, o1: T): Int {
        return compareValues((o1 as ChatRow).lastAt ?: "", (o as ChatRow).lastAt ?: "")
    }
}
