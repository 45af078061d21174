/*
 * Scrolls the pager with animation to page 0 for chat and page 1 otherwise.
 */
package ru.weltalio.app.features.team

import androidx.compose.foundation.pager.PagerState

internal suspend fun animateToTab(pager: PagerState, chat: Boolean) {
    pager.animateScrollToPage(if (chat) 0 else 1)
}
