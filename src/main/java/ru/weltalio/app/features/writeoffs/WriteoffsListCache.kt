package ru.weltalio.app.features.writeoffs

/** Process-lifetime cache of the last-loaded writeoffs list; cleared when the tenant slug changes. */
internal object WriteoffsListCache {
    private var slug: String? = null
    private val map = mutableMapOf<String, Snapshot>()

    fun forTenant(currentSlug: String?): MutableMap<String, Snapshot> {
        // Any slug change, to or from null too, empties the map before reuse.
        if (slug != currentSlug) {
            map.clear()
            slug = currentSlug
        }
        // Returns the live map, so caller writes persist.
        return map
    }

    class Snapshot(val items: List<WriteoffDTO>, val hasMore: Boolean, val page: Int)
}
