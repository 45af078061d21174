package ru.weltalio.app.core

/**
 * Адреса API, медиа и публичных страниц.
 * Для медиа и публичных страниц при известном тенанте используется tenant-хост.
 */
object ApiConfig {
    /** Системное свойство `weltalio.apiBaseUrl` направляет приложение на другой сервер. */
    val baseUrl: String = (System.getProperty("weltalio.apiBaseUrl") ?: "https://api.shop.example").trimEnd('/')

    const val API_PREFIX = "/api/v1"

    fun url(path: String): String {
        return "$baseUrl$API_PREFIX$path"
    }

    /** Источник slug текущего тенанта; null — тенант неизвестен. */
    var tenantSlugProvider: (() -> String?)? = null

    /**
     * Абсолютный URL медиа. Абсолютные ссылки вида `<baseUrl>/media/...`, как и
     * относительные `/media/...`, переводятся на tenant-хост, если тенант известен.
     */
    fun mediaUrl(raw: String?): String? {
        val v = raw?.trim().orEmpty()
        if (v.isEmpty()) return null
        if (v.startsWith("http://") || v.startsWith("https://")) {
            val apiPrefix = "$baseUrl/media/"
            if (v.startsWith(apiPrefix)) {
                // Only links under baseUrl/media/ are moved to the tenant host; absolute links to
                // other hosts pass through unchanged.
                tenantMediaBase()?.let { return "$it/media/${v.removePrefix(apiPrefix)}" }
            }
            return v
        }
        // "media/a.jpg" becomes "/media/a.jpg", so it still matches the tenant check below.
        val path = if (v.startsWith("/")) v else "/$v"
        if (path.startsWith("/media/")) {
            tenantMediaBase()?.let { return it + path }
        }
        return baseUrl + path
    }

    fun publicPageUrl(raw: String?): String? {
        val v = raw?.trim().orEmpty()
        if (v.isEmpty()) return null
        if (v.startsWith("http://") || v.startsWith("https://")) return v
        val path = if (v.startsWith("/")) v else "/$v"
        val base = tenantMediaBase() ?: baseUrl
        return base + path
    }

    private fun tenantMediaBase(): String? {
        val slug = tenantSlugProvider?.invoke() ?: return null
        // Returns null unless the API host starts with "api."; callers then keep baseUrl or the
        // link as given.
        if (!baseUrl.startsWith("https://api.")) return null
        return "https://" + slug + "." + baseUrl.removePrefix("https://api.")
    }
}
