package ru.weltalio.app.features.deals

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Holds the skeleton-row item lambda, created once instead of on each use.
 */
internal object ComposableSingletonsDealsListScreenKt {
    /** Элемент списка сделок со скелетоном строки ([DealRowSkeleton]). */
    val dealRowSkeletonItem: @Composable LazyItemScope.() -> Unit = {
        DealRowSkeleton()
    }
}
