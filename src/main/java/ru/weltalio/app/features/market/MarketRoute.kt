package ru.weltalio.app.features.market

/**
 * Private, so only code in this file can name these screens.
 */
private enum class MarketRoute { HOME, SHOWCASE, ORDERS, SUPPLIES, SALES, CUSTOMERS, ANALYTICS, PRODUCTS, SETTINGS, MESSAGES, PAYMENTS, LEVELS, CABINET, CONNECT }
