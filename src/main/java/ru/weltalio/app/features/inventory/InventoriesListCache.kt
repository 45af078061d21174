package ru.weltalio.app.features.inventory

/**
 * In-memory list cache: one map of snapshots for the current tenant slug.
 */
internal object InventoriesListCache {
    private var slug: String? = null
    private val map = mutableMapOf<String, Snapshot>()
    class Snapshot(val items: List<InventoryDTO>, val hasMore: Boolean, val page: Int)
    /** Cache map for the given tenant slug (flushed when the tenant changes). */
    fun forTenant(currentSlug: String?): MutableMap<String, Snapshot> {
        // Comparing against the stored slug, null included, empties every snapshot whenever the
        // tenant changes, before the map is handed out.
        if (slug != currentSlug) { map.clear(); slug = currentSlug }
        return map
    }
}
