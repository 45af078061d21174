/*
 * Sorts pairs keyed "deleted" after all others, since compareValues ranks false before true.
 */
package ru.weltalio.app.features.barcode

import kotlin.Pair
import kotlin.comparisons.compareValues

internal class DeletedLastComparator<T> : Comparator<Pair<String, T>> {
    override fun compare(a: Pair<String, T>, b: Pair<String, T>): Int =
        compareValues(a.first == "deleted", b.first == "deleted")
}
