/*
 * Holds a serializable news entry whose missing fields default to empty values, and derives
 * display values from it: a fallback emoji, a preview taken from the blocks, and an ISO date
 * reformatted in Russian.
 */
package ru.weltalio.app.features.news

import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.serialization.Serializable

@Serializable
data class NewsItem (
    val id: Int,
    val title: String = "",
    val emoji: String = "",
    val date: String = "",
    val blocks: List<NewsBlock> = emptyList()
) {
    val displayEmoji: String
        get() = emoji.ifEmpty { "📣" }
    val previewText: String
        get() = blocks.firstOrNull { !it.isImage && it.text.isNotEmpty() }?.text ?: ""

    // Falls back to the raw date string when it cannot be parsed
    val displayDate: String
        get() = try {
            // Both formatters are built on each access.
            val src = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            val out = SimpleDateFormat("d MMMM yyyy", Locale("ru"))
            out.format(src.parse(date)!!)
        } catch (e: Exception) {
            date
        }
}
