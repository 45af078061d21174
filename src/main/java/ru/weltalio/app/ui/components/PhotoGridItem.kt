package ru.weltalio.app.ui.components

/**
 * When full is omitted, the viewer gets the same value as the tile.
 */
data class PhotoGridItem(
    val key: String,
    /** Лёгкое значение для плитки. */
    val model: Any?,
    /** Полноразмерное значение для viewer. */
    val full: Any? = model
)
