/*
 * Sorts ChatRow values by title, ignoring case via root-locale lowercasing; other arguments fail
 * the cast.
 */
package ru.weltalio.app.features.team

import java.util.Locale

class ChatTitleComparator<T> : Comparator<Any?> {
    override fun compare(o1: Any?, o2: Any?): Int = compareValues(
        (o1 as ChatRow).title.lowercase(Locale.ROOT),
        (o2 as ChatRow).title.lowercase(Locale.ROOT),
    )
}
