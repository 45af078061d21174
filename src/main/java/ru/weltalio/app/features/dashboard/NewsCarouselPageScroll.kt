/*
 * Animates the given pager to the fixed page index next when invoked from a coroutine.
 */
package ru.weltalio.app.features.dashboard

import androidx.compose.foundation.pager.PagerState

internal class NewsCarouselPageScroll(
    private val pagerState: PagerState,
    private val next: Int,
) {
    suspend operator fun invoke() {
        pagerState.animateScrollToPage(next)
    }
}
