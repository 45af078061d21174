/*
 * App tabs with Russian titles; each tab may require a permission string, which is checked against
 * a granted set.
 */
package ru.weltalio.app.ui

enum class Tab(val title: String) {
    TEAM("Команда"),
    PRODUCTS("Товары"),
    WAREHOUSE("Склад"),
    DEALS("Сделки"),
    PROFILE("Профиль");

    val permission: String?
        get() = when (this) {
            PRODUCTS -> "product.view"
            DEALS -> "deal.view"
            TEAM, WAREHOUSE, PROFILE -> null
        }

    /**
     * A tab with no permission is always allowed; otherwise its own permission or "crm.access"
     * allows it, so PRODUCTS passes with {"crm.access"}.
     */
    fun isAllowed(granted: Set<String>): Boolean {
        return permission?.let { required ->
            required in granted || "crm.access" in granted
        } ?: true
    }
}
