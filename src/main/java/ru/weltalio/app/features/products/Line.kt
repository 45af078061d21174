/*
 * Closed, file-private set of text line kinds, allowing exhaustive when matching.
 */
package ru.weltalio.app.features.products

private sealed class Line {
    data class Main(val text: String) : Line()
    data class Sub(val text: String) : Line()
    data class Note(val text: String) : Line()
    data class Item(val text: String, val muted: Boolean = false) : Line()
    /**
     * Label, old and new values may each be null.
     */
    data class Diff(val label: String?, val old: String?, val new: String?) : Line()
}
