package ru.weltalio.app.features.market

/**
 * Default item mapper for [androidx.compose.foundation.lazy.LazyListScope.items]:
 * yields `null` for every item.
 */
internal val analyticsNoKey: (Any?) -> Any? = { null }
