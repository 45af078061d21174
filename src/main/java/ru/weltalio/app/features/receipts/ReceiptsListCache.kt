/*
 * A process-wide cache of receipt list snapshots, scoped to one tenant slug at a time.
 */
package ru.weltalio.app.features.receipts

// Кэш страниц списка приёмок. Сбрасывается при смене тенанта (slug).
internal object ReceiptsListCache {
    class Snapshot(val items: List<ReceiptRow>, val hasMore: Boolean, val page: Int)

    private var slug: String? = null
    private val map = mutableMapOf<String, Snapshot>()

    /**
     * Switching slug clears all snapshots, and the same live map is returned for callers to read
     * and write.
     */
    fun forTenant(currentSlug: String): MutableMap<String, Snapshot> {
        if (slug != currentSlug) {
            map.clear()
            slug = currentSlug
        }
        return map
    }
}
