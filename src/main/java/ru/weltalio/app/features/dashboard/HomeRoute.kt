package ru.weltalio.app.features.dashboard

/**
 * Private, so only code in this file can name these routes.
 */
private enum class HomeRoute {
    HOME, DEALS, RECEIPTS, WRITEOFFS, INVENTORY, RETURNS, TRANSFERS, PAYMENTS,
    SALES, LOGISTICS, ANALYTICS, MARKET, TEAM_CHAT, TASKS, DONORS, NEWS, PRODUCTS, PROFILE
}
