package ru.weltalio.app.features.dashboard

/**
 * Internal: the dashboard pieces in the other files name these routes.
 */
internal enum class HomeRoute {
    HOME, DEALS, RECEIPTS, WRITEOFFS, INVENTORY, RETURNS, TRANSFERS, PAYMENTS,
    SALES, LOGISTICS, ANALYTICS, MARKET, TEAM_CHAT, TASKS, DONORS, NEWS, PRODUCTS, PROFILE
}
