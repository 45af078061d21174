package ru.weltalio.app.features.market

/**
 * Two items with equal url and isVideo compare equal.
 */
data class MarketSaveItem(val url: String, val isVideo: Boolean)
