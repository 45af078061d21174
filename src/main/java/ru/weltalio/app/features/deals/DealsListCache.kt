package ru.weltalio.app.features.deals

/**
 * Session cache of pages in the deals list, keyed by the exact request.
 * On tenant switching the in-memory map is reset (isolation).
 */
internal object DealsListCache {
    private var slug: String? = null
    private val map = mutableMapOf<String, Snapshot>()

    fun forTenant(currentSlug: String?): MutableMap<String, Snapshot> {
        // Any change of slug, including to or from null, drops all cached pages before the map is
        // returned.
        if (slug != currentSlug) { slug = currentSlug; map.clear() }
        return map
    }

    class Snapshot(
        val items: List<DealRow>,
        val hasMore: Boolean,
        val page: Int,
        val total: Int,
    )
}
